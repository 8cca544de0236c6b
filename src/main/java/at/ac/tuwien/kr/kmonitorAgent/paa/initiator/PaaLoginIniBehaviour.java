package at.ac.tuwien.kr.kmonitorAgent.paa.initiator;

import at.ac.tuwien.kr.kmonitorAgent.common.KAgentException;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.common.TransmissionHelper;
import at.ac.tuwien.kr.kmonitorAgent.common.data.AcceptedAndRelStates;
import at.ac.tuwien.kr.kmonitorAgent.common.data.AgentListElem;
import at.ac.tuwien.kr.kmonitorAgent.common.data.InitDataContent;
import at.ac.tuwien.kr.kmonitorAgent.paa.PaaAgent;
import at.ac.tuwien.kr.kmonitorAgent.paa.performer.PaaPlanExecutionPerBehaviour;

import jade.core.AID;
import jade.core.behaviours.Behaviour;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Initiator behaviour for the login-protocoll.
 */
public class PaaLoginIniBehaviour extends Behaviour {
    // my agent
    private PaaAgent m_myPaaAgent;
    // the step in the protocoll
    private int m_protocolStep;
    // the message-template for addressing the reply
    private MessageTemplate m_mesTemplate;
    // agents who replied on a query
    private int m_repliesCnt;
    // the init data content
    public InitDataContent m_initDataCont;

    /**
     * Constructor
     */
    public PaaLoginIniBehaviour() {
	// The init-data content stays null until the first concrete login that sends file content
	// reads it; retries then reuse it.
	m_initDataCont = null;
	m_protocolStep = 0;
	m_repliesCnt = 0;
    }

    /**
     * Login-protocol
     */
    @Override
    public void action() {
	// know my agent
        m_myPaaAgent = (PaaAgent) this.myAgent;

        // The agent is taken from myAgent on every call because the constructor receives none; it
        // is only known once the behaviour has been added to an agent.
        try {
            // do the protocol step
            switch (m_protocolStep) {
                // send query for login to all K-Monitor-Agents
                case (0): {
                    this.sendRequestForLogin();
                    m_protocolStep = 1;
                    break;
                }
                // replies for query from all K-Monitor-Agents received ?
                case (1): {
                    // replyLoginPossible also returns 2 when some but not all replies are in.
                    // There is no case for it, so the step stays 1 without blocking, and the next
                    // action call tries receive again at once.
                    switch (this.replyLoginPossible()) {
                        case (0): {
                            // all replies received -> send login message to "best" K-Monitor-Agent
                            m_protocolStep = 2;
                            break;
                        }
                        // block() suspends this behaviour until a new message reaches the agent.
                        // The step is unchanged, so the receive is retried then.
                        case (1): {
                            // no reply received -> block until replies arrive
                            this.block();
                            break;
                        }
                    }
                    break;
                }
                // send concrete login to a K-Monitor-Agent
                case (2): {
                    this.sendConcreteLogin();
                    m_protocolStep = 3;
                    break;
                }
                // the 2nd login step ok ?
                case (3): {
                    switch (this.replyConcreteLoginOK()) {
                        case (0): {
                            // 2nd login step ok -> add the next behaviour, setup finished
                            m_protocolStep = 4;
                            // Plan execution is added only here, once per successful login, with
                            // the agent's configured period.
                            m_myPaaAgent.addBehaviour(new PaaPlanExecutionPerBehaviour(m_myPaaAgent, m_myPaaAgent.m_planExecPeriod));
                            break;
                        }
                        case (1): {
                            // no response received -> block till replies arrive
                            this.block();
                            break;
                        }
                        // The refused agent's freePlaces was set to 0, so step 2 now picks the
                        // next agent with the most free places. Once no agent has more than 0,
                        // sendConcreteLogin throws and the agent is ended.
                        case (2): {
                            // login not possible -> reset and retry 2nd login part
                            m_protocolStep = 2;
                            break;
                        }
                    }
                    break;
                }
            }
        }
        catch (Exception e) {
            // No step is retried after an exception, whether from reading files, choosing an agent
            // or an error reply. It is logged, the agent is ended, and done() stays false because
            // the step never reaches 4.
            KAgentLogger.msg(KAgentLogger.ERROR,
                             m_myPaaAgent,
                             this,
                             "PAA-Login to KMA failed",
                             e);
            m_myPaaAgent.endTheAgent();
        }
    }

    /**
     * Returns true if the behaviour has done everything it was programmed to do and it has be terminated (in that case it will not be executed).
     */
    public boolean done() {
        // Step 4 is reached only after the KMA accepts the concrete login.
        return (m_protocolStep == 4);
    }

    /**
     * Reads the whole PAA-init-data (timestamp, agid, ..., k-plan, bd-plan, plan, ...),
     * reads the content of these files and stores them in instance of "InitDataContent".
     * @throws KAgentException
     */
    private void readInitData()
        throws KAgentException {
        String str = null;
        int slashPos;

        m_initDataCont = new InitDataContent();

        // store agent-ID
        m_initDataCont.agentID = m_myPaaAgent.getAgentID();
        m_initDataCont.agentAID = m_myPaaAgent.getAID();

        // read KPlan
        try {
            // store KPlan-filename
            slashPos = m_myPaaAgent.m_initData.fileKPlan.lastIndexOf(File.separatorChar);
            // Only the part after the last File.separatorChar is kept as the name. On a '/' system
            // "plans/k.txt" gives "k.txt"; with no separator lastIndexOf is -1 and the whole
            // string is kept.
            m_initDataCont.nameKPlan = m_myPaaAgent.m_initData.fileKPlan.substring(slashPos + 1);

            // store KPlan-filecontent
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(m_myPaaAgent.m_initData.fileKPlan)));
            m_initDataCont.contentKPlan = new ArrayList<String>();
            while ((str = bufReader.readLine()) != null) {
                // Every line is trimmed, so leading and trailing whitespace is not transmitted; an
                // empty file gives an empty list.
                m_initDataCont.contentKPlan.add(str.trim());
            }
            bufReader.close();
        }
        catch (Exception e) {
            // The message names the failing path and keeps the original exception as the cause.
            // action's catch then ends the agent.
            throw new KAgentException(0, "Can't read the content of file: " + m_myPaaAgent.m_initData.fileKPlan, e);
        }

        // read Background-Dl
        try {
            // store Background-Dl-filename
            slashPos = m_myPaaAgent.m_initData.fileBackgroundDl.lastIndexOf(File.separatorChar);
            m_initDataCont.nameBackgroundDl = m_myPaaAgent.m_initData.fileBackgroundDl.substring(slashPos + 1);

            // store Background-Dl-filecontent
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(m_myPaaAgent.m_initData.fileBackgroundDl)));
            m_initDataCont.contentBackgroundDl = new ArrayList<String>();
            while ((str = bufReader.readLine()) != null) {
                m_initDataCont.contentBackgroundDl.add(str.trim());
            }
            bufReader.close();
        }
        catch (Exception e) {
            throw new KAgentException(0, "Can't read the content of file: " + m_myPaaAgent.m_initData.fileBackgroundDl, e);
        }

        // read plan
        try {
            // store plan-filename
            slashPos = m_myPaaAgent.m_initData.filePlan.lastIndexOf(File.separatorChar);
            m_initDataCont.namePlan = m_myPaaAgent.m_initData.filePlan.substring(slashPos + 1);

            // store plan-filecontent
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(m_myPaaAgent.m_initData.filePlan)));
            m_initDataCont.contentPlan = new ArrayList<String>();
            while ((str = bufReader.readLine()) != null) {
                m_initDataCont.contentPlan.add(str.trim());
            }
            bufReader.close();
        }
        catch (Exception e) {
            throw new KAgentException(0, "Can't read the content of file: " + m_myPaaAgent.m_initData.filePlan, e);
        }

        // type of trajectory
        m_initDataCont.typeTrajectory = m_myPaaAgent.m_initData.typeTrajectory;

        // read trajectory-plan
        try {
            // store t-plan-filename
            slashPos = m_myPaaAgent.m_initData.fileTPlan.lastIndexOf(File.separatorChar);
            m_initDataCont.nameTPlan = m_myPaaAgent.m_initData.fileTPlan.substring(slashPos + 1);

            // store t-plan-filecontent
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(m_myPaaAgent.m_initData.fileTPlan)));
            m_initDataCont.contentTPlan = new ArrayList<String>();
            while ((str = bufReader.readLine()) != null) {
                m_initDataCont.contentTPlan.add(str.trim());
            }
            bufReader.close();
        }
        catch (Exception e) {
            throw new KAgentException(0, "Can't read the content of file: " + m_myPaaAgent.m_initData.fileTPlan, e);
        }

        // read checkpolicy
        m_initDataCont.typeCheckpolicy = m_myPaaAgent.m_initData.typeCheckpolicy;

        try {
            // store checkpolicy-filename
            slashPos = m_myPaaAgent.m_initData.fileCheckpolicy.lastIndexOf(File.separatorChar);
            m_initDataCont.nameCheckpolicy = m_myPaaAgent.m_initData.fileCheckpolicy.substring(slashPos + 1);

            // store checkpolicy-filecontent
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(m_myPaaAgent.m_initData.fileCheckpolicy)));
            m_initDataCont.contentCheckpolicy = new ArrayList<String>();
            while ((str = bufReader.readLine()) != null) {
                m_initDataCont.contentCheckpolicy.add(str.trim());
            }
            bufReader.close();
        }
        catch (Exception e) {
            throw new KAgentException(0, "Can't read the content of file: " + m_myPaaAgent.m_initData.fileCheckpolicy, e);
        }
    }

    /**
     * Query all known K-Monitor-Agents for login. So PAA win know which K-Monitor-Agents have free places
     * and is able to choose the best.
     */
    private void sendRequestForLogin() {
	// build message
	ACLMessage cfp = new ACLMessage(ACLMessage.CFP);
	// Space-separated agent IDs, used only in the log line.
	String helpAgentIDs = "";

	// add all "known" K-Monitor-Agents
	for (AgentListElem agentListElem : (ArrayList<AgentListElem>) m_myPaaAgent.m_kmaAgents) {
	    cfp.addReceiver(agentListElem.agentAID);
	    // for messaging
	    helpAgentIDs = helpAgentIDs + " " + agentListElem.agentID;
	}

	// set content - null, because the result is the only necessary information
        cfp.setContent(null);

        // login info
        cfp.setConversationId("PAA-LOGIN");
       	// The reply-with token is built from the current time in milliseconds. It sets replies to
       	// this CFP apart from later messages in the same PAA-LOGIN conversation.
       	cfp.setReplyWith("REPLY" + System.currentTimeMillis());

       	// send query for login
        KAgentLogger.msg("SEND",
                         m_myPaaAgent,
                         this,
                         "Request for Login to KMA" + helpAgentIDs,
                         cfp);
        // The template set after sending matches only replies to this CFP, so replyLoginPossible
        // leaves other messages in the queue.
        m_myPaaAgent.send(cfp);

        // prepare for reply
        m_mesTemplate = MessageTemplate.and(MessageTemplate.MatchConversationId("PAA-LOGIN"),
                                            MessageTemplate.MatchInReplyTo(cfp.getReplyWith()));
    }

    /**
     * Handle incoming replies from K-Monitor-Agents on query for login. Stores this info temporary
     * in list "m_agentList". The PAA chooses one K-Monitor-Agent (with most free places) and sends
     * a concrete login. @see "sendConcreteLogin".
     * @return int 0 -all replies received 1 -no reply received so far 2 -not all replies received.
     */
    private int replyLoginPossible() {
	ACLMessage msg;
	int retVal;
	AID agentAID = null;

	// hier sollte evtl. ein timer eingbaut werden, damit der PAA nicht haengen bleibt, wenn ein
	// K-Monitor-Agent, aus welchen grund auch immer, keine antwort liefert

        // any reply received ?
        msg = m_myPaaAgent.receive(m_mesTemplate);

	// One message is consumed per call. A reply from an agent that is not in the list is taken
	// from the queue without being counted, and so is a reply with another performative.
	if(msg == null) {
            // no reply received so far
            retVal = 1;
        }
        else {
            // reply/s received - proof reply/s
            if ((msg.getPerformative() == ACLMessage.PROPOSE) ||
                (msg.getPerformative() == ACLMessage.REFUSE)) {
                // find K-Monitor-Agent in list and store conditions for login
                agentAID = msg.getSender();
	    	for (AgentListElem agentListElem : (ArrayList<AgentListElem>) m_myPaaAgent.m_kmaAgents) {
		    if (agentAID.equals(agentListElem.agentAID)) {
		    	// Each counted reply raises m_repliesCnt. All replies are in once it reaches the
		    	// size of m_kmaAgents.
		    	m_repliesCnt++;

		    	agentListElem.agentResponds = true;
		    	// A PROPOSE in another language leaves freePlaces at its previous value. An
		    	// unparsable count sets it to 0, so that agent is never chosen.
		    	if ((msg.getPerformative() == ACLMessage.PROPOSE) &&
                            (msg.getLanguage().equalsIgnoreCase("FREE-PLACES"))) {
                            // can login
                            try {
                                agentListElem.freePlaces = Integer.parseInt(msg.getContent());
                            }
                            catch (Exception e) {
		    		// can't conversion in number
				agentListElem.freePlaces = 0;
		    	    }
		    	}
		    	if (msg.getPerformative() == ACLMessage.REFUSE) {
			    // can't login
                            agentListElem.freePlaces = 0;
		    	}

		    	KAgentLogger.msg("RESPOND",
                                         m_myPaaAgent,
                                         this,
                                         "free places: " + agentListElem.freePlaces,
                                         msg);
		    	// Only the first list entry with the sender's AID is updated.
		    	break;
		    }
		}
	    }

	    // proof for all replies
	    if (m_repliesCnt < m_myPaaAgent.m_kmaAgents.size()) {
		// not all replies received -> wait for next one
                retVal = 2;
	    }
	    else {
	    	// all replies received
                retVal = 0;
	    }
	}
        return retVal;
    }

    /**
     * Send a concrete login message to the K-Monitor-Agent with most free places. Either send the
     * content of the init-files or the references. @see PAAInitData-Object.
     */
    private void sendConcreteLogin()
        throws KAgentException {
	// The maximum starts at 0 and the comparison is strict, so agents with 0 or fewer free places
	// are never chosen, and on a tie the first in list order wins. For free places 3, 5, 5 the
	// second agent is picked.
	int maxFreePlaces = 0;

	// get K-Monitor-Agent with most free places
	m_myPaaAgent.m_theKma = null;
	for (AgentListElem agentListElem : (ArrayList<AgentListElem>) m_myPaaAgent.m_kmaAgents) {
	    if (agentListElem.freePlaces > maxFreePlaces) {
	    	maxFreePlaces = agentListElem.freePlaces;
	    	m_myPaaAgent.m_theKma = agentListElem;
	    }
	}
	// No agent offered a free place; the exception ends the agent via action's catch.
	if (m_myPaaAgent.m_theKma == null) {
	    throw new KAgentException(0,
                                      "No K-Monitor-Agent with free places");
	}

	// build message
	ACLMessage concreteCfp = new ACLMessage(ACLMessage.ACCEPT_PROPOSAL);

	// send the content of the init-files or the references
        if (m_myPaaAgent.m_sendInitReference == false) {
        	// read init-data from file
        	if (m_initDataCont == null) {
        	    // The init files are read only once. A retry after LOGIN-NOT-POSSIBLE sends the
        	    // content already read.
        	    readInitData();
        	}
        	// The language tells the KMA whether the bytes hold the file contents
        	// (InitDataContent) or the init-data object with the file references.
        	concreteCfp.setLanguage("INIT-CONTENT");
                concreteCfp.setByteSequenceContent(TransmissionHelper.transmitObject(m_initDataCont));
	}
        else {
        	// send the reference
        	concreteCfp.setLanguage("INIT-REF");
                concreteCfp.setByteSequenceContent(TransmissionHelper.transmitObject(m_myPaaAgent.m_initData));
	}
	concreteCfp.addReceiver(m_myPaaAgent.m_theKma.agentAID);

	// login info
    concreteCfp.setConversationId("PAA-LOGIN");
    // A new reply-with token, so the template below stops matching late replies to the earlier
    // CFP.
    concreteCfp.setReplyWith("REPLY" + System.currentTimeMillis());

    // send message
    KAgentLogger.msg("SEND",
                     m_myPaaAgent,
                     this,
                     "Concrete Login",
                     concreteCfp);
    m_myPaaAgent.send(concreteCfp);

	// prepare for reply
	m_mesTemplate = MessageTemplate.and(MessageTemplate.MatchConversationId("PAA-LOGIN"),
                                            MessageTemplate.MatchInReplyTo(concreteCfp.getReplyWith()));
    }

    /**
     *	Handles the incoming replies from a K-Monitor-Agent for a concrete login.
     *  @return int 0 - login ok  1 - no reply received so far  2 - repeat 2nd step - send concrete login again.
     * @throws KAgentException
     */
    private int replyConcreteLoginOK()
        throws KAgentException {
        ACLMessage msg;
        int retVal = 0;

	// hier koennte evtl. ein timer beim akzeptiert-modus eingbaut werden

	// any reply received ?
	msg = m_myPaaAgent.receive(m_mesTemplate);
	if (msg == null) {
	    // no reply received so far -> wait for reply
	    retVal = 1;
	}
	else {
    	    // reply/s received - proof reply/s
    	    if (msg.getPerformative() == ACLMessage.INFORM) {
        	// reset stored data
        	m_myPaaAgent.m_acceptedAgentID = null;
        	// Both values are cleared first. A plain ACCEPTED-ID reply therefore leaves
        	// m_relevantStates null instead of keeping older values, and an unknown language
        	// leaves both null before the exception.
        	m_myPaaAgent.m_relevantStates = null;

        	// login ok - K-Monitor-Agent is ready
        	if (msg.getLanguage().equalsIgnoreCase("ACCEPTED-ID")) {
        	    // got new accepted ID
              	    m_myPaaAgent.m_acceptedAgentID = msg.getContent();
               	    retVal = 0;

            	    KAgentLogger.msg("RESPOND", m_myPaaAgent, this, "Concrete Login ok - accepted ID: " + m_myPaaAgent.m_acceptedAgentID, msg);
            	    KAgentLogger.msg(KAgentLogger.PROT, m_myPaaAgent, "Logged in to monitor-agent: " + m_myPaaAgent.m_theKma.agentID);
        	}
        	else {
        	    // got new accepted ID AND relevant states
        	    if (msg.getLanguage().equalsIgnoreCase("ACCEPTED-ID-AND-REL-STATES")) {
                        // The bytes must deserialize to AcceptedAndRelStates; any other type fails
                        // the cast and ends the agent via action's catch.
                        AcceptedAndRelStates accepted = (AcceptedAndRelStates) TransmissionHelper.receiveObject(msg.getByteSequenceContent());
            	        m_myPaaAgent.m_acceptedAgentID = accepted.acceptedID;
            	        m_myPaaAgent.m_relevantStates = accepted.relevantStates;
               	        retVal = 0;

            	        // logging
                        String moniTimpstamp = "";
                        for (Iterator<Integer> iter = m_myPaaAgent.m_relevantStates.iterator(); iter.hasNext();) {
                            moniTimpstamp = moniTimpstamp + " " + iter.next();
                        }

                        KAgentLogger.msg("RESPOND", m_myPaaAgent, this, "Concrete Login ok - accepted ID: " + m_myPaaAgent.m_acceptedAgentID + " - relevant states:" + moniTimpstamp, msg);
            	        KAgentLogger.msg(KAgentLogger.PROT, m_myPaaAgent, "Logged in to monitor-agent: " + m_myPaaAgent.m_theKma.agentID);
            	        KAgentLogger.msg(KAgentLogger.PROT, m_myPaaAgent, "Relevant timestamps: " + moniTimpstamp);
        	    }
        	    else {
        	        throw new KAgentException(0,
                                                  "KMA replys no agent-ID");
        	    }
        	}
    	    }
    	    else {
        	// recevied a reply message with a wrong performative (not INFORM) or with a detail, which will not let the PAA to work propertly
        	if (msg.getPerformative() == ACLMessage.FAILURE) {
        	    // FAILED-FILE and any unknown failure end the login. Only LOGIN-NOT-POSSIBLE leads
        	    // to a retry with another agent.
        	    if (msg.getLanguage().equalsIgnoreCase("FAILED-FILE")) {
        		// KMA can't read the PAA-Init-file -> unusable file
                        throw new KAgentException(0,
                                                  "KMA can't read the init-file: " + msg.getContent());
        	    }
        	    else {
        		if (msg.getLanguage().equalsIgnoreCase("LOGIN-NOT-POSSIBLE")) {
        		    // login not possible -> reinit 2nd login-step
        		    m_myPaaAgent.m_theKma.freePlaces = 0;
        		    retVal = 2;

                            KAgentLogger.msg("RESPOND", m_myPaaAgent, this, "Concrete Login in 2nd step not possible", msg);
        		}
                        else {
                            // receivced another KMA-failure -> raise exception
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
