/*
 * Waits for monitoring requests from one PAA and carries each through monitoring and, when needed,
 * diagnosis. Each action call polls for a QUERY_REF in conversation "PAA-MONITORING" from that PAA
 * and blocks when none matches; the behaviour keeps running until the shared PaaOnKma's
 * paaFinished flag is set. A received request replaces actPaaMsg and its decoded StateData
 * replaces stateData, so later reply behaviours answer that request. The value returned by
 * doMonitoring picks the next step: a finish behaviour, direct diagnosis, or a hand-off to
 * KmaDiagnosisIniBehaviour.
 */
package at.ac.tuwien.kr.kmonitorAgent.kma.responder;

import at.ac.tuwien.kr.kmonitorAgent.common.KAgentException;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.common.TransmissionHelper;
import at.ac.tuwien.kr.kmonitorAgent.common.data.PaaOnKma;
import at.ac.tuwien.kr.kmonitorAgent.common.data.StateData;
import at.ac.tuwien.kr.kmonitorAgent.kma.KmaAgent;
import at.ac.tuwien.kr.kmonitorAgent.kma.initiator.KmaDiagnosisIniBehaviour;

import jade.core.behaviours.Behaviour;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;

/**
 * KMA-Respond-Behaviour
 *  PAA - Monitoring -Request
 *
 */
public class KmaMonitoringResBehaviour extends Behaviour {
    private KmaAgent m_myKmaAgent;
    /**
     * Rebuilt on every poll; it matches only this PAA's sender AID, so with several PAAs logged in
     * each responder takes only its own requests.
     */
    private MessageTemplate m_mesTemplate;
    private PaaOnKma m_actPaa;

    /**
     * Constructor
     */
    public KmaMonitoringResBehaviour(PaaOnKma p_actPaa){
        m_actPaa = p_actPaa;
    }

    public void action() {
        m_myKmaAgent = (KmaAgent)myAgent;
        try {
            boolean paaAnswered = respondPaaMonitoring();
            // block() suspends the behaviour until a new message arrives; after a handled request
            // action runs again at once, so queued requests are taken one per call.
            if (!paaAnswered ) { block(); }
        }
        catch (Exception e) {
            // An unknown language or a decoding failure ends the agent here, unlike monitoring or
            // diagnosis errors, which are answered with FAILURE.
            KAgentLogger.msg
                (KAgentLogger.ERROR,m_myKmaAgent,this,
                 "PAA-Request for Monitoring failed",
                 e);
            m_myKmaAgent.endTheAgent();
        }
    } // end of action

    // Behaviour finished?
    public boolean done() { return m_actPaa.paaFinished; } // end of done

    /**
     * Process the Monitoring request from PAA
     * - get state data from PAA
     * - perform Monitoring
     * - diagnosis for complete states
     * - finish monitoring and inform PAA
     *
     * @return - true - PAA answered Monitoring / false - no Monitoring request
     */
    private boolean respondPaaMonitoring() throws Exception {
        m_mesTemplate
            = MessageTemplate.and(
                MessageTemplate.MatchConversationId("PAA-MONITORING"),
                MessageTemplate.and(
                    MessageTemplate.MatchPerformative(ACLMessage.QUERY_REF),
                    MessageTemplate.MatchSender(m_actPaa.paaAID) ) );
        ACLMessage p_request = m_myKmaAgent.receive(m_mesTemplate);
        if (p_request == null ) { return false; }

        // Stored before parsing so that failure replies and the finish behaviour answer this
        // request.
        m_actPaa.actPaaMsg = p_request;

        if ( m_actPaa.actPaaMsg.getLanguage().equalsIgnoreCase(
                 "STATE-DATA") ) {
            m_actPaa.stateData = (StateData) TransmissionHelper.
                receiveObject(m_actPaa.actPaaMsg.getByteSequenceContent());
        }
        else {
            // Only STATE-DATA is accepted; any other language tag is fatal for the agent.
            throw new KAgentException(
                0,
                "Unknown Language-ID for PAA-Monitoring: "+
                  m_actPaa.actPaaMsg.getLanguage());
        }
        KAgentLogger.msg( "RESPOND", m_myKmaAgent,this,
                          "Monitorng for timestamp: "+
                            m_actPaa.stateData.timeStamp,p_request);
        int failFlag;
        try{
            // doMonitoring's return value is the flag: 0 leads straight to finishing, any other
            // value may lead to diagnosis.
            failFlag = m_myKmaAgent.doMonitoring(m_actPaa);
        }
        catch ( Exception eMoni ) {
            KAgentLogger.msg( KAgentLogger.ERROR, m_myKmaAgent,this,
                              "doMonitoring failed",eMoni);
            // A monitoring exception is reported to the PAA as FAILURE naming the timestamp, and
            // the request counts as handled; no finish behaviour is added, so no INFORM follows.
            ACLMessage reply = m_actPaa.actPaaMsg.createReply();
            reply.setPerformative(ACLMessage.FAILURE);
            reply.setLanguage("FAILED-FILE");
            reply.setContent("Statedata for timestamp "+
                             m_actPaa.stateData.timeStamp);
            KAgentLogger.msg( "SEND", m_myKmaAgent,this,
                              "Wrong statedata for timestamp "+
                                m_actPaa.stateData.timeStamp,reply);
            m_myKmaAgent.send(reply);
            return true;
        } // end of try catch
        // Any nonzero flag, e.g. 1 or -1, takes the default branch.
        switch ( failFlag ){
          case 0:
            m_myKmaAgent.addBehaviour
                ( new KmaMoniFinishIniBehaviour(m_actPaa) );
           break;
          default:
            // Diagnosis runs only for a complete state; an incomplete one is finished without it.
            if ( m_actPaa.stateData.stateComplete ) {
                diagnosisForTheState();
            }
            else { // state not complete - no diagnosis
                m_myKmaAgent.addBehaviour
                    ( new KmaMoniFinishIniBehaviour(m_actPaa) );
            } // end of if
         break;
        } // end of switch

        return true;
    } // end of respondPaaMonitoring


    /**
     * Generate diagnosis for state
     * - call KMA to do direct diagnoses
     * - or send message to KDA to generate diagnosis
     */
    private void diagnosisForTheState() throws Exception {
        // Without a diagnosis agent the KMA diagnoses in this same behaviour call; otherwise the
        // work is handed to a separate behaviour.
        if ( ! m_myKmaAgent.m_diagnosisWithAgent ) {
            try{
                m_myKmaAgent.doDiagnosisDirect(m_actPaa);
            }
            catch ( Exception eDia ) {
                KAgentLogger.msg( KAgentLogger.ERROR, m_myKmaAgent,this,
                                  "doDiagnosisDirect failed",eDia);
                // Same FAILURE reply as for a monitoring error; returning skips the finish
                // behaviour.
                ACLMessage reply = m_actPaa.actPaaMsg.createReply();
                reply.setPerformative(ACLMessage.FAILURE);
                reply.setLanguage("FAILED-FILE");
                reply.setContent("Statedata for Timestamp "+
                                 m_actPaa.stateData.timeStamp);
                KAgentLogger.msg( "SEND", m_myKmaAgent,this,
                                  "Wrong Statedata for Timestamp "+
                                    m_actPaa.stateData.timeStamp,reply);
                m_myKmaAgent.send(reply);
                return;
            } // end of try catch
            // Finishing is queued only after direct diagnosis succeeded.
            m_myKmaAgent.addBehaviour
                ( new KmaMoniFinishIniBehaviour(m_actPaa) );
        }
        else {
            // In this branch no finish behaviour is added here.
            m_myKmaAgent.addBehaviour
                ( new KmaDiagnosisIniBehaviour(m_actPaa) );
        } // end of if
    } // end of diagnosisForTheState

}
