package at.ac.tuwien.kr.kmonitorAgent.paa.initiator;

import at.ac.tuwien.kr.kmonitorAgent.common.KAgentException;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.common.TransmissionHelper;
import at.ac.tuwien.kr.kmonitorAgent.common.data.MonitorResult;
import at.ac.tuwien.kr.kmonitorAgent.common.data.MonitorResultAndRelStates;
import at.ac.tuwien.kr.kmonitorAgent.paa.PaaAgent;

import jade.core.behaviours.Behaviour;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;

import java.util.Iterator;

/**
 * Initiator behaviour for the monitoring-protocoll.
 */
public class PaaMonitoringIniBehaviour extends Behaviour {
    
    // my agent
    private PaaAgent m_myPaaAgent;
    // the step in the protocoll
    private int m_protocolStep;
    // the message-template for addressing the reply
    private MessageTemplate m_mesTemplate;

    /**
     * Constructor
     */
    public PaaMonitoringIniBehaviour() {
        
        m_protocolStep = 0;
    }

    /**
     * Monitoring protocol
     */
    @Override
    public void action() {
        
        m_myPaaAgent = (PaaAgent) this.myAgent;
        
        try {            
            // Each instance sends one query and handles one result; step 2 ends the behaviour.
            switch (m_protocolStep) {
                // send query for monitoring to the KMA
                case (0): {
                    sendMonitoringQuery();
                    m_protocolStep = 1;
                    break;
                }
                // monitoring-result from the KMA recevied ?
                case (1): {
                    switch (replyMonitoringResult()) {
                        case (0): {
                            // finsihed the monitoring, hand over the result to PAA
                            m_protocolStep = 2;
                            // The result is handed to the agent before m_blockPlanExecution is
                            // cleared. If any step throws, the flag is left unchanged and the
                            // agent is ended instead.
                            m_myPaaAgent.finishPlanStateExecution();
                            m_myPaaAgent.m_blockPlanExecution = false;
                            break;
                        }
                        // Besides 0 only 1 is returned, so every other value means waiting for the
                        // next message.
                        default: {
                            // no reply received -> block until replies arrive
                            block();
                            break;
                        }
                    }
                    break;
                }
            }
        }
        catch (Exception e) {
            
            KAgentLogger.msg(KAgentLogger.ERROR,
                             m_myPaaAgent,
                             this,
                             "PAA-Monitoring failed",
                             e);
            m_myPaaAgent.endTheAgent();
        }
    }

    /**
     * Returns true if the behaviour has done everything it was programmed to do and it has be terminated (in that case it will not be executed).
     */
    @Override
    public boolean done() {
        
        return (m_protocolStep == 2);
    }

    /**
     * Query the KMA for the monitoring.
     * @throws KAgentException
     */
    private void sendMonitoringQuery()
        throws KAgentException {
        String helpStateTimestamps;
	
	// build message
	ACLMessage cfp;
        // The accepted ID from login is copied into the state before it is serialized, so the KMA
        // receives it with the state data. m_theKma must already have been set by the login.
        cfp = new ACLMessage(ACLMessage.QUERY_REF);
        // monitoring directive
        m_myPaaAgent.m_actState.acceptedPaaID = m_myPaaAgent.m_acceptedAgentID;
        cfp.setLanguage("STATE-DATA");
        cfp.setByteSequenceContent(TransmissionHelper.transmitObject(m_myPaaAgent.m_actState));
        // send the message
        cfp.addReceiver(m_myPaaAgent.m_theKma.agentAID);
        // messaging
        helpStateTimestamps = m_myPaaAgent.m_actState.acceptedPaaID + "/" + m_myPaaAgent.m_actState.timeStamp;

        // protocollnamen setzen
        cfp.setConversationId("PAA-MONITORING");
        // Each query gets a new reply-with token, so replies to an earlier monitoring query do not
        // match the template.
        cfp.setReplyWith("REPLY" + System.currentTimeMillis());
        // send query for monitoring
        KAgentLogger.msg("SEND",
                         m_myPaaAgent,
                         this,
                         "Monitoring-Request for PAA/timestamp: " + helpStateTimestamps,
                         cfp);
        m_myPaaAgent.send(cfp);
	// prepare for reply
	m_mesTemplate = MessageTemplate.and(MessageTemplate.MatchConversationId("PAA-MONITORING"),
                                            MessageTemplate.MatchInReplyTo(cfp.getReplyWith()));
    }

    /**
     * Handles the incoming reply from the KMA for the monitoring.
     * @return int 0 - result received  1 - no reply received so far
     * @throws KAgentException
     */
    private int replyMonitoringResult()
        throws KAgentException {
        ACLMessage msg;
        
        int retVal = 0;
        String moniTimpstamp;
	// hier koennte evtl. ein Timer eingebaut werden, falls der Zustand nicht existiert

	// any reply received ?
	msg = m_myPaaAgent.receive(m_mesTemplate);
	if (msg == null) {
            // no reply received - block
            retVal = 1;
	}
        else {
            // reply/s received - proof reply/s
            if (msg.getPerformative() == ACLMessage.INFORM) {

            	// result received
        	m_myPaaAgent.m_actStateMonitorResult = null;
        	// The result is cleared first, so an unknown language leaves it null when the
        	// exception is thrown. A plain MONITOR-RESULT leaves m_relevantStates unchanged; only
        	// MONITOR-RESULT-AND-REL-STATES replaces it.
        	if (msg.getLanguage().equalsIgnoreCase("MONITOR-RESULT")) {
        	    // got the monitor-result
                    m_myPaaAgent.m_actStateMonitorResult = (MonitorResult) TransmissionHelper.receiveObject(msg.getByteSequenceContent());
       	            retVal = 0;
            	    KAgentLogger.msg("RESPOND", m_myPaaAgent, this, "monitoring result: " + m_myPaaAgent.m_actStateMonitorResult.result, msg);
        	}
        	else {
        	    if (msg.getLanguage().equalsIgnoreCase("MONITOR-RESULT-AND-REL-STATES")) {
        		// got monitor-result AND relevant states
                        MonitorResultAndRelStates monRel = (MonitorResultAndRelStates) TransmissionHelper.receiveObject(msg.getByteSequenceContent());
                        m_myPaaAgent.m_actStateMonitorResult = monRel.moniResult;
            		m_myPaaAgent.m_relevantStates = monRel.relevantStates;
            		retVal = 0;

                        // logging
                        moniTimpstamp = "";
                        for (Iterator<Integer> iter = m_myPaaAgent.m_relevantStates.iterator(); iter.hasNext();) {
                            moniTimpstamp = moniTimpstamp + " " + iter.next();
                        }
            		KAgentLogger.msg("RESPOND", m_myPaaAgent, this, "monitoring result: " + m_myPaaAgent.m_actStateMonitorResult.result + " - relevant states:" + moniTimpstamp, msg);

        	    }
                    else {
        		// unknown content-parameter
                        throw new KAgentException(0,
                                                  "KMA replys no monitoring-result");
        	    }
        	}
    	    }
            else {
    		// recevied a reply message with a wrong performative (not INFORM) or with a detail, which will not let the PAA to work propertly
    		if (msg.getPerformative() == ACLMessage.FAILURE) {
                    // Every FAILURE throws, and so does any performative other than INFORM.
                    // action's catch then ends the agent, and none of these replies is retried.
                    if (msg.getLanguage().equalsIgnoreCase("FAILED-FILE")) {
                        throw new KAgentException(0,
                                                  "KMA can't read the state-file: " + msg.getContent());
    		    }
                    else {
                        if (msg.getLanguage().equalsIgnoreCase("UNKNOWN-PAA")) {
    			    throw new KAgentException(0,
                                                      "KMA dosn't know the PAA");
    		        }
                        else {
                            throw new KAgentException(0,
                                                      "KMA replys with unknown error");
    		        }
    		    }
    		}
    		else {
    		    // received another performative -> raise exception
    		    throw new KAgentException(0,
                                              "KMA replys with unknown error");
    		}
    	   }
	}
        return retVal;
    }
}
