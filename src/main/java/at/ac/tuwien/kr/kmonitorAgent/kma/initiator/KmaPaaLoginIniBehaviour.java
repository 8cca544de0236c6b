package at.ac.tuwien.kr.kmonitorAgent.kma.initiator;

import at.ac.tuwien.kr.kmonitorAgent.common.KAgentException;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.common.TransmissionHelper;
import at.ac.tuwien.kr.kmonitorAgent.common.data.PaaOnKma;
import at.ac.tuwien.kr.kmonitorAgent.kma.KmaAgent;
import at.ac.tuwien.kr.kmonitorAgent.kma.responder.KmaLoginPart3IniBehaviour;

import jade.core.behaviours.Behaviour;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;

/**
 * Behaviour initiating a PAA-Login at a concrete KDA agent.
 */ 
public class KmaPaaLoginIniBehaviour extends Behaviour {
	private KmaAgent m_myKmaAgent;
	private PaaOnKma m_actPaa;
	private int m_protocolStep;
	private MessageTemplate m_mesTemplate;


/**
 * The Constructer of the behaviour.
 * 
 * @param paa The PAA of the KMA-agent, that is logged in at the KDA.
 */ 
	public KmaPaaLoginIniBehaviour(PaaOnKma paa) {
		m_actPaa = paa;
		m_protocolStep = 0;
	}

/**
 * @see jade.core.behaviours.Behaviour#action()
 */ 
	public void action() {
		// myAgent is set only once the behaviour has been added, so the cast is done here.
		m_myKmaAgent = (KmaAgent) myAgent;

		try {
			switch (m_protocolStep) {
				case 0:
					paaLoginOnKda();
					m_protocolStep=1;
					break;
				case 1:
					switch (replyPaaLoginOk()) {
						case 0:
							m_protocolStep=2;
							break;
						default:
							// Waits for the next incoming message instead of polling.
							block();
							break;
					}
					break;
			}
		} catch (Exception e) {
			KAgentLogger.msg(KAgentLogger.ERROR, m_myKmaAgent, this, "PAA-Login on KDA failed", e);
			m_myKmaAgent.endTheAgent();
		}
	}
/**
 * @see jade.core.behaviours.Behaviour#done()
 */ 
	public boolean done() {
		return (m_protocolStep == 2);
	}

/**
 * sends the ACL-message, that initiates the PAA-Login at KDA of the KMA-agent.
 * 
 * @throws KAgentException if preparing the message content failed.
 */ 
	private void paaLoginOnKda() throws KAgentException 
	{
		ACLMessage mes = new ACLMessage(ACLMessage.REQUEST);
		// initRef takes precedence; initContent is sent only when initRef is null, and the
		// language tells the KDA which one it gets.
		if ( m_actPaa.initRef != null ) {
			mes.setLanguage("INIT-REF");
			mes.setByteSequenceContent(TransmissionHelper.transmitObject(m_actPaa.initRef));

		} else {
			mes.setLanguage("INIT-CONTENT");
			mes.setByteSequenceContent(TransmissionHelper.transmitObject(m_actPaa.initContent));
		}

		mes.addReceiver(m_myKmaAgent.m_theKda.agentAID);
		mes.setConversationId("KMA-PAA-LOGIN");
		mes.setReplyWith("REPLY" + System.currentTimeMillis()); 
		// Unique value

		KAgentLogger.msg("SEND", m_myKmaAgent, this,
				"PAA-Login for PAA: " + m_actPaa.paaID, mes);

		m_myKmaAgent.send(mes);
		
		// The template matches only the reply to this request, by conversation ID and this
		// message's reply-with value.
		m_mesTemplate = MessageTemplate.and(
			MessageTemplate.MatchConversationId("KMA-PAA-LOGIN"),
			MessageTemplate.MatchInReplyTo(mes.getReplyWith()));
	}


/**
 * Handles the incoming ACL-message of the KDA and checks if the PAA-Login of the 
 * KMA-agent is OK.
 * A <code>KmaLoginPart3IniBehaviour</code> is launched, the 3rd LOGIN part is individual for PAA agents.
 * 
 * @return 0, if a message was processed, 1, if there was no message to process.
 * @throws KAgentException if the KDA replies with an unknown error.
 */ 
	private int replyPaaLoginOk() throws KAgentException {
		ACLMessage mes = m_myKmaAgent.receive(m_mesTemplate);

		if ( mes == null ) {
			return 1;
		} else {
			// AGREE is the success answer. failedFile is cleared so an earlier failure does not
			// carry over.
			if ( mes.getPerformative() == ACLMessage.AGREE ) {
				// this means OK * LIKE FIPA * 
				m_actPaa.failedFile = null;
				KAgentLogger.msg("RESPOND", m_myKmaAgent, this, 
					"PAA-Login ok: " + m_actPaa.paaID, mes);	
			} else if ( mes.getPerformative() == ACLMessage.FAILURE ) {
				if (mes.getLanguage().equalsIgnoreCase("FAILED-FILE")){
					m_actPaa.failedFile = mes.getContent();
					KAgentLogger.msg("RESPOND", m_myKmaAgent, this, 
						"PAA-Login failed: " + m_actPaa.failedFile, mes);	
				} else {
					throw new KAgentException(0, "KDA replys with unknown error");
				}
			}
	
			// Part 3 is launched after success and after a FAILED-FILE failure alike; failedFile
			// tells the two apart.
			m_myKmaAgent.addBehaviour(new KmaLoginPart3IniBehaviour(m_actPaa));

			return 0;
		}
	}

}
