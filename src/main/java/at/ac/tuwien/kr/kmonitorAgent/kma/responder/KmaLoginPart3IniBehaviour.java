/*
 * Sends the last reply of the login protocol to one PAA, using fields already stored in its
 * PaaOnKma record. The reply answers the PAA's stored message, so actPaaMsg must be set before
 * this behaviour runs. If a failed file was recorded, the PAA gets a FAILURE naming that file and
 * is dropped from the agent's PAA list. Otherwise it gets an INFORM with its accepted ID, plus its
 * relevant states when those exist, and the monitoring and logout responders for it are started.
 * Any exception is logged and ends the whole agent.
 */
package at.ac.tuwien.kr.kmonitorAgent.kma.responder;

import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.common.TransmissionHelper;
import at.ac.tuwien.kr.kmonitorAgent.common.data.AcceptedAndRelStates;
import at.ac.tuwien.kr.kmonitorAgent.common.data.PaaOnKma;
import at.ac.tuwien.kr.kmonitorAgent.kma.KmaAgent;

import jade.core.behaviours.OneShotBehaviour;
import jade.lang.acl.ACLMessage;

import java.util.Iterator;

/**
 * 3rd step of Login Protocol:
 * - send failed file to Paa (if any)
 * - otherwise send accepted Paa-Id (and relevant states) and
 *   start monitoring and logout responders
 *
 */
public class KmaLoginPart3IniBehaviour extends OneShotBehaviour {
    /**
     * Cast from myAgent in action, outside the try, so running this behaviour in an agent that is
     * not a KmaAgent throws before anything is logged.
     */
    private KmaAgent m_myKmaAgent;
    /**
     * The PAA being answered; its failedFile, acceptedPaaID and relevantStates decide which reply
     * is built.
     */
    private PaaOnKma m_actPaa;

    /**
     * Constructor
     */
    public KmaLoginPart3IniBehaviour(PaaOnKma p_actPaa) {
      m_actPaa = p_actPaa;
    }

    /**
     * assures Reply to Paa
     */
    public void action() {
        m_myKmaAgent = (KmaAgent)myAgent;

        // A failure while building or sending the reply is treated as fatal: it is logged and the
        // agent is ended, with no retry.
        try {
            // Reply to Paa
            respondToPaa();

        } catch (Exception e) {
            KAgentLogger.msg (KAgentLogger.ERROR,m_myKmaAgent,this,
                              "Reply to PAA concrete login failed",
                              e);
            m_myKmaAgent.endTheAgent();
        }
    } // end of action


    /**
     * Send the result of the concrete login to the Paa
     */
    private void respondToPaa() throws Exception {
        // createReply takes the conversation data of the PAA's last message, so the PAA can match
        // this answer to its login request.
        ACLMessage reply = m_actPaa.actPaaMsg.createReply();
        // A non-null failedFile wins: no accepted ID is sent and no responders are started.
        if ( m_actPaa.failedFile != null ) {
            reply.setPerformative(ACLMessage.FAILURE);
            reply.setLanguage("FAILED-FILE");
            reply.setContent(m_actPaa.failedFile);

            KAgentLogger.msg( "SEND", m_myKmaAgent,this,
                              "Failed File in 3rd step: "+
                              m_actPaa.failedFile,reply);
            m_myKmaAgent.send(reply);
            // Removed only on failure; on success the PAA stays in the list while its responders
            // serve it.
            m_myKmaAgent.m_paaAgents.remove(m_actPaa);
        }
        else {
            reply.setPerformative(ACLMessage.INFORM);

            // With relevant states the content is a serialized object set as bytes; without them
            // the ID goes as plain string content, and the language tag tells the PAA which
            // decoding applies.
            if ( m_actPaa.relevantStates != null ) {
                AcceptedAndRelStates myAcceptedAndRelStates =
                    new AcceptedAndRelStates();
                myAcceptedAndRelStates.acceptedID = m_actPaa.acceptedPaaID;
                myAcceptedAndRelStates.relevantStates = m_actPaa.relevantStates;
                reply.setLanguage("ACCEPTED-ID-AND-REL-STATES");
                reply.setByteSequenceContent(
                    TransmissionHelper.transmitObject(myAcceptedAndRelStates));

                // Builds a log-only text of the states, e.g. states 3 and 7 give " 3 7"; each
                // element is cast to Integer, so any other element type throws and ends the agent.
                String relStatesString = "";
                Iterator si = m_actPaa.relevantStates.iterator();
                while ( si.hasNext() ) {
                    relStatesString += " "+
                        ((Integer)(si.next())).intValue();
                } // end of while
                KAgentLogger.msg( "SEND", m_myKmaAgent,this,
                                  "Concrete Login ok - accepted ID: "+
                                  m_actPaa.acceptedPaaID+
                                  " - relevant states:"+relStatesString,
                                  reply);
            }
            else {
                reply.setLanguage("ACCEPTED-ID");
                reply.setContent(m_actPaa.acceptedPaaID);
                KAgentLogger.msg( "SEND", m_myKmaAgent,this,
                                  "Concrete Login ok - accepted ID: "+
                                  m_actPaa.acceptedPaaID,
                                  reply);
            } // end of if
            m_myKmaAgent.send(reply);
            // Both responders are added only after the reply is sent, share m_actPaa, and run
            // until its paaFinished flag is set.
            m_myKmaAgent.addBehaviour
                ( new KmaMonitoringResBehaviour(m_actPaa) );
            m_myKmaAgent.addBehaviour
                ( new KmaLogoutResBehaviour(m_actPaa) );
        } // end of if
    } // end of respondToPaa

}
