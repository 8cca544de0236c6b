package at.ac.tuwien.kr.kmonitorAgent.kma.initiator;

import at.ac.tuwien.kr.kmonitorAgent.common.InternalCom;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentException;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.common.data.AgentListElem;
import at.ac.tuwien.kr.kmonitorAgent.kma.KmaAgent;
import at.ac.tuwien.kr.kmonitorAgent.kma.responder.KmaLoginPart1ResBehaviour;
import at.ac.tuwien.kr.kmonitorAgent.kma.responder.KmaLoginPart2ResBehaviour;

import jade.core.AID;
import jade.core.behaviours.Behaviour;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;

import java.util.ArrayList;

/**
 * Behaviour initiating the KMA-Login.
 */ 
public class KmaLoginIniBehaviour extends Behaviour {
	private KmaAgent m_myKmaAgent;
	private int m_protocolStep;
	private MessageTemplate m_mesTemplate;
	private int m_repliesCnt;

/**
 * The Constructer of the behaviour.
 */ 
	public KmaLoginIniBehaviour() {
		m_protocolStep = 0;
		m_repliesCnt = 0;
	}

/**
 * @see jade.core.behaviours.Behaviour#action()
 */ 
	public void action() {
		m_myKmaAgent = (KmaAgent) myAgent;

		try {
			switch (m_protocolStep) {
				case 0:
					sendRequestForLogin();
					m_protocolStep=1;
					break;
				case 1:
					// A return of 2 matches no case, so the step stays 1 and the behaviour is not
					// blocked; action() runs again at once and reads the next queued reply.
					switch (replyLoginPossible()) {	//received all replys
						case 0:
							m_protocolStep=2;
							break;
						case 1:
							block();
							break;
					}
					break;
				case 2:
					sendConcreteLogin();
					m_protocolStep=3;
					break;
				case 3:
					switch (replyConcreteLoginOK()) {
						case 0:
							m_protocolStep=4;
							/* For receiving replys from initiated KDA-login and moni */
							m_myKmaAgent.addBehaviour(new KmaLoginPart1ResBehaviour());
							m_myKmaAgent.addBehaviour(new KmaLoginPart2ResBehaviour());
							break;
						case 1:
							block();
							break;
						case 2:
							// The refusing KDA was set to zero places, so the next
							// sendConcreteLogin picks the next best one. Once every KDA is at zero
							// it throws, and the agent ends.
							m_protocolStep=2;
							break;
					}
					break;
			}
		} catch (Exception e) {
			KAgentLogger.msg(KAgentLogger.ERROR, m_myKmaAgent, this, "KMA-Login to KDA failed", e);
			m_myKmaAgent.endTheAgent();
		}
	}
/**
 * @see jade.core.behaviours.Behaviour#done()
 */ 
	public boolean done() {
		return (m_protocolStep == 4);
	}

/**
 * sends the ACL-message to the list of KDA agents, that initiates the LOGIN  of the KMA-agent.
 */ 
	private void sendRequestForLogin() 
	{
		ACLMessage mes;
		mes=new ACLMessage(ACLMessage.CFP);
		String kdas = "";

		for (AgentListElem a : (ArrayList<AgentListElem>) m_myKmaAgent.m_kdaAgents) {
			mes.addReceiver(a.agentAID);
			kdas = kdas + " " + a.agentID;
		}

		mes.setContent(null);
		mes.setConversationId("KMA-LOGIN");
		mes.setReplyWith("REPLY" + System.currentTimeMillis()); 
		// Unique value

		KAgentLogger.msg("SEND", m_myKmaAgent, this, 
			"Request for Login to KDA" + kdas, mes);

		m_myKmaAgent.send(mes);
		
		// All CFP replies carry the same in-reply-to value, so this one template collects every
		// KDA's answer.
		m_mesTemplate = MessageTemplate.and(
			MessageTemplate.MatchConversationId("KMA-LOGIN"),
			MessageTemplate.MatchInReplyTo(mes.getReplyWith()));
	}

/**
 * Handles the incoming ACL-message of the KDA with info if a concrete login is possible at this KDA.
 * The free places of all KDA agent are accounted to choose a concrete KDA agent for the login.
 * 
 * @return 0, if all KDA-agents answered with the free places. 1, if there was no message to process. 2, if 
 * 	message was received, but still waiting for other KDAs.
 */ 
	private int replyLoginPossible() {
		ACLMessage mes = m_myKmaAgent.receive(m_mesTemplate);

		if ( mes == null ) {
			return 1;
		} else {
			if ( (mes.getPerformative() == ACLMessage.PROPOSE) || (mes.getPerformative() == ACLMessage.REFUSE) )
			{
				AID sen = mes.getSender();
				AgentListElem eKda = null;
				for (AgentListElem a : (ArrayList<AgentListElem>) m_myKmaAgent.m_kdaAgents) {
					if ( sen.equals(a.agentAID) ) {
						eKda = a;
						break;
					}
				}

				if (eKda != null) {
					++m_repliesCnt;
					eKda.agentResponds = true;
					if ((mes.getPerformative() == ACLMessage.PROPOSE) && mes.getLanguage().equalsIgnoreCase("FREE-PLACES")) {
						try {
							eKda.freePlaces = Integer.parseInt(mes.getContent());
						} catch (Exception e) {
							// Missing or unparsable FREE-PLACES content counts as zero places, so
							// that KDA is never chosen.
							eKda.freePlaces = 0;
						}
					}
					/*If the maximum number of KMA's had been reached the agent cannot
					login any more. */
					if (mes.getPerformative() == ACLMessage.REFUSE)
						eKda.freePlaces = 0;
					KAgentLogger.msg("RESPOND", m_myKmaAgent, this, 
						"free places: " + eKda.freePlaces, mes);	
				}
			}

			// Completion counts accepted replies against the list size. Replies from senders not
			// in m_kdaAgents are not counted, so such a reply can never finish this step.
			if (m_repliesCnt >= m_myKmaAgent.m_kdaAgents.size()) 
				return 0;

			return 2;
		}
	}


/**
 * Chooses a KDA-agent and sends the ACL-message to this KDA for concrete LOGIN of the KMA-agent.
 * 
 * @throws KAgentException if there is no KDA agent with free places.
 */ 
	private void sendConcreteLogin() throws KAgentException
	{
		ACLMessage mes;
		int m = 0;

		m_myKmaAgent.m_theKda = null;
		for (AgentListElem a : (ArrayList<AgentListElem>) m_myKmaAgent.m_kdaAgents) {
			// The comparison is strict and starts at 0, so KDAs with zero places are never chosen
			// and ties go to the earlier entry. For example, places 3, 5, 5 choose the second KDA.
			if (a.freePlaces > m) {
				m = a.freePlaces;
				m_myKmaAgent.m_theKda = a;
			}
		}

		if (m_myKmaAgent.m_theKda == null) 
			throw new KAgentException(0, "No K-Diagnosis-Agent with free places");
	
		mes=new ACLMessage(ACLMessage.ACCEPT_PROPOSAL);
		mes.setLanguage("AGENT-ID");
		mes.setContent(m_myKmaAgent.getAgentID());

		mes.addReceiver(m_myKmaAgent.m_theKda.agentAID);
		mes.setConversationId("KMA-LOGIN");
		mes.setReplyWith("REPLY" + System.currentTimeMillis()); 
		// Unique value

		KAgentLogger.msg("SEND", m_myKmaAgent, this, "Concrete Login", mes);

		m_myKmaAgent.send(mes);
		
		// This replaces the CFP template, so late replies to the call for proposals no longer
		// match.
		m_mesTemplate = MessageTemplate.and(
			MessageTemplate.MatchConversationId("KMA-LOGIN"),
			MessageTemplate.MatchInReplyTo(mes.getReplyWith()));
	}


/**
 * Handles the incoming ACL-message of the KDA with info if the concrete login was ok.
 * 
 * @return 0, if the login was ok. 1, if there was no message to process. 2, if 
 * 	the concrete login was not possible.
 * @throws KAgentException if the KDA replies with an unexpected language.
 */ 
	private int replyConcreteLoginOK() throws KAgentException {
		ACLMessage mes = m_myKmaAgent.receive(m_mesTemplate);

		if ( mes == null ) {
			return 1;
		} else {

			if ( mes.getPerformative() == ACLMessage.INFORM ) {
				// The accepted ID is cleared first, so it stays null unless the KDA sends
				// ACCEPTED-ID.
				m_myKmaAgent.m_acceptedAgentID = null;
				if (mes.getLanguage().equalsIgnoreCase("ACCEPTED-ID")) {
					m_myKmaAgent.m_acceptedAgentID = mes.getContent();
					KAgentLogger.msg("RESPOND", m_myKmaAgent, this, 
						"Concrete Login ok - Accepted ID: " + m_myKmaAgent.m_acceptedAgentID, mes);
					// The KMA is marked online only after an accepted ID has been stored.
					InternalCom.getSetKmaOnline(InternalCom.SET, true);	//we are online now
					return 0;
				} else {
					throw new KAgentException(0, "KDA replys no agent-ID");
				}
			} else if ( mes.getPerformative() == ACLMessage.FAILURE ) {
				if (mes.getLanguage().equalsIgnoreCase("LOGIN-NOT-POSSIBLE")) {
					m_myKmaAgent.m_theKda.freePlaces = 0;
					KAgentLogger.msg("RESPOND", m_myKmaAgent, this, 
						"Concrete Login in 2nd step not possible", mes);
					return 2;
				} else {
					throw new KAgentException(0, "KDA replys with unknown error");
				}
			}
		}
		// Reached when the reply is neither INFORM nor FAILURE.
		throw new KAgentException(0, "KDA replys with unknown error");
	}
}
