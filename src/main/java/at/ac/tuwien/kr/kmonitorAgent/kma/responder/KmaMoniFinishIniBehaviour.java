/*
 * Ends monitoring for one PAA and reports the outcome as an INFORM reply to that PAA's latest
 * stored message. It first calls finishMonitoring on the agent, then serializes either the bare
 * monitor result or the result bundled with the PAA's relevant states. The monitoring responder
 * adds it as a one-shot step after a request is processed, so actPaaMsg is the request being
 * answered. Any exception is logged and ends the whole agent, so no reply reaches the PAA in that
 * case.
 */
package at.ac.tuwien.kr.kmonitorAgent.kma.responder;

import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.common.TransmissionHelper;
import at.ac.tuwien.kr.kmonitorAgent.common.data.MonitorResultAndRelStates;
import at.ac.tuwien.kr.kmonitorAgent.common.data.PaaOnKma;
import at.ac.tuwien.kr.kmonitorAgent.common.literals.CheckPolicy;
import at.ac.tuwien.kr.kmonitorAgent.kma.KmaAgent;

import jade.core.behaviours.OneShotBehaviour;
import jade.lang.acl.ACLMessage;

import java.util.Iterator;

/**
 * One-Shot Behaviour
 * - finish monitoring and inform PAA
 *
 */
public class KmaMoniFinishIniBehaviour extends OneShotBehaviour {
    /**
     * Cast from myAgent at each action call; the behaviour assumes it runs inside a KmaAgent.
     */
    private KmaAgent m_myKmaAgent;
    /**
     * Shared PAA record; moniResult, relevantStates and the init data decide the reply's content.
     */
    private PaaOnKma m_actPaa;

    /**
     * Constructor
     */
    public KmaMoniFinishIniBehaviour(PaaOnKma p_actPaa) {
        m_actPaa = p_actPaa;
    }

    public void action() {
        m_myKmaAgent = (KmaAgent)myAgent;
        // finishMonitoring runs before the reply is built, so a failure there means nothing is
        // sent.
        try {
            // finish monitoring
            m_myKmaAgent.finishMonitoring(m_actPaa);

            // inform PAA
            ACLMessage reply = m_actPaa.actPaaMsg.createReply();
            reply.setPerformative(ACLMessage.INFORM);

            // The plain result is sent when either init part is present with a STATIC check
            // policy, or when there are no relevant states. E.g. initContent null, initRef STATIC
            // and relevantStates non-null still sends the plain result. The bundle is sent only
            // when states exist and no present init part is STATIC.
            if ( // (no check policy)
                 (( m_actPaa.initContent != null &&
                    m_actPaa.initContent.typeCheckpolicy == CheckPolicy.STATIC ) ||
                  ( m_actPaa.initRef     != null &&
                    m_actPaa.initRef.typeCheckpolicy == CheckPolicy.STATIC ))
                // or (no relevant states)
                 || ( m_actPaa.relevantStates == null )
                 ) {

                // The PAA must read this language tag to know the bytes hold a bare monitor
                // result.
                reply.setLanguage("MONITOR-RESULT");
                reply.setByteSequenceContent(
                    TransmissionHelper.transmitObject(m_actPaa.moniResult));
                // Reading moniResult.result here means a null moniResult throws and ends the
                // agent.
                KAgentLogger.msg( "SEND", m_myKmaAgent,this,
                                  "Monitoring - result: "+
                                    m_actPaa.moniResult.result,reply);
            }
            else {
                // prepare result with relevant states
                MonitorResultAndRelStates myMonitorResultAndRelStates =
                    new MonitorResultAndRelStates();
                myMonitorResultAndRelStates.moniResult =
                    m_actPaa.moniResult;
                myMonitorResultAndRelStates.relevantStates =
                    m_actPaa.relevantStates;

                // inform PAA
                reply.setLanguage("MONITOR-RESULT-AND-REL-STATES");
                reply.setByteSequenceContent(
                    TransmissionHelper.transmitObject(myMonitorResultAndRelStates));

                // Log-only text of the states, e.g. states 2 and 5 give " 2 5"; elements must be
                // Integer or the cast throws.
                String relStatesString = "";
                Iterator si = m_actPaa.relevantStates.iterator();
                while ( si.hasNext() ) {
                    relStatesString += " "+
                        ((Integer)(si.next())).intValue();
                } // end of while
                KAgentLogger.msg( "SEND", m_myKmaAgent,this,
                                  "Monitoring - result: "+
                                  m_actPaa.moniResult.result+
                                  " - relevant states:"+relStatesString,reply);
            } // end of if with or without relevant states
            // One send after either branch; there is no retry if it fails.
            m_myKmaAgent.send(reply);
        }
        catch (Exception e) {
            KAgentLogger.msg (KAgentLogger.ERROR,m_myKmaAgent,this,
                              "Finish Monitoring failed",
                              e);
            m_myKmaAgent.endTheAgent();
        }
    } // end of action

}
