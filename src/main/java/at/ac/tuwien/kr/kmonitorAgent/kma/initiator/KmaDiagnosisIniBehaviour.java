package at.ac.tuwien.kr.kmonitorAgent.kma.initiator;

import at.ac.tuwien.kr.kmonitorAgent.common.KAgentException;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.common.TransmissionHelper;
import at.ac.tuwien.kr.kmonitorAgent.common.data.DiagnosisResult;
import at.ac.tuwien.kr.kmonitorAgent.common.data.PaaOnKma;
import at.ac.tuwien.kr.kmonitorAgent.kma.KmaAgent;
import at.ac.tuwien.kr.kmonitorAgent.kma.responder.KmaMoniFinishIniBehaviour;

import jade.core.behaviours.Behaviour;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;

/**
 * Behaviour initiating a KMA-Diagnosis of an PAA of a concrete KDA agent.
 */ 
public class KmaDiagnosisIniBehaviour extends Behaviour {
	private KmaAgent m_myKmaAgent;
	private PaaOnKma m_actPaa;
	private int m_protocolStep;
	private MessageTemplate m_mesTemplate;

/**
 * The Constructer of the behaviour.
 * 
 * @param paa The PAA of the KMA-agent, that is used for the diagnosis.
 */ 
	public KmaDiagnosisIniBehaviour(PaaOnKma paa) {
		m_actPaa = paa;
		m_protocolStep = 0;
	}

/**
 * @see jade.core.behaviours.Behaviour#action()
 */ 
	public void action() {
		// myAgent is set only once the behaviour has been added to an agent, so the cast happens
		// here and not in the constructor.
		m_myKmaAgent = (KmaAgent) myAgent;

		try {
			switch (m_protocolStep) {
				case 0:
					sendDiagnosisQuery();
					m_protocolStep=1;
					break;
				case 1:
					switch (replyDiagnosisResult()) {
						case 0:
							m_protocolStep=2;
							break;
						default:
							// Suspends the behaviour until a new message arrives, so action() is
							// not polled in a busy loop while the reply is outstanding.
							block();
							break;
					}
					break;
			}
		} catch (Exception e) {
			// Any exception, including an unexpected reply language, ends the whole agent, not
			// just this behaviour.
			KAgentLogger.msg(KAgentLogger.ERROR, m_myKmaAgent, this, "KMA-Diagnosis failed", e);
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
 * sends the ACL-message, that initiates the concrete KMA-Diagnosis.
 * 
 * @throws Exception if sending the message failed.
 */ 
	private void sendDiagnosisQuery() throws Exception 
	{
		ACLMessage mes = new ACLMessage(ACLMessage.QUERY_REF);
		mes.setLanguage("STATE-DATA");
		mes.setByteSequenceContent(TransmissionHelper.transmitObject(m_actPaa.stateData));
		mes.addReceiver(m_myKmaAgent.m_theKda.agentAID);
		mes.setConversationId("KMA-DIAGNOSIS");
		mes.setReplyWith("REPLY" + System.currentTimeMillis()); 
		// Unique value

		KAgentLogger.msg("SEND", m_myKmaAgent, this,
				"Diagnosis-Request for PAA/timestamp: " + m_actPaa.stateData.acceptedPaaID + "/" + m_actPaa.stateData.timeStamp, mes);

		m_myKmaAgent.send(mes);
		
		// The template is built after sending, from this message's reply-with value, so only the
		// KDA's answer to this query is taken and other messages stay queued for other behaviours.
		m_mesTemplate = MessageTemplate.and(
			MessageTemplate.MatchConversationId("KMA-DIAGNOSIS"),
			MessageTemplate.MatchInReplyTo(mes.getReplyWith()));
	}


/**
 * Handles the incoming ACL-message of the KDA with the result of the diagnosis query.
 * If a diagnosis result or an error exists, the result is stored in the 
 * <code>PaaOnKma</code> instance.
 * A <code>KmaMoniFinishIniBehaviour</code> is launched, that sends the diagnosis
 * result to the PAA agent.
 * 
 * @return 0, if a message was processed, 1, if there was no message to process.
 * @throws KAgentException if the KDA replies with an unexpected language.
 */ 
	private int replyDiagnosisResult() throws KAgentException {
		ACLMessage mes = m_myKmaAgent.receive(m_mesTemplate);

		if ( mes == null ) {
			return 1;
		} else {
			if ( mes.getPerformative() == ACLMessage.INFORM ) {
				if (mes.getLanguage().equalsIgnoreCase("DIAGNOSIS-RESULT")){
					m_actPaa.diagResult = 
						(DiagnosisResult) TransmissionHelper.receiveObject(mes.getByteSequenceContent());
					// diagResult and failedFile exclude each other: a result clears failedFile,
					// and a failure clears diagResult.
					m_actPaa.failedFile = null;
					KAgentLogger.msg("RESPOND", m_myKmaAgent, this, 
						"diagnosis result (" + m_actPaa.stateData.acceptedPaaID  + "/" + m_actPaa.stateData.timeStamp  + "): " + m_actPaa.diagResult.result, mes);	
				} else {
					throw new KAgentException(0, "KDA replys no diagnosis-result");
				}
			} else if ( mes.getPerformative() == ACLMessage.FAILURE ) {
				if (mes.getLanguage().equalsIgnoreCase("FAILED-FILE")){
					m_actPaa.diagResult = null;
					m_actPaa.failedFile = mes.getContent();
					KAgentLogger.msg("RESPOND", m_myKmaAgent, this, 
						"diagnosis failed (" + m_actPaa.stateData.acceptedPaaID  + "/" + m_actPaa.stateData.timeStamp  + "): " + m_actPaa.failedFile, mes);	
				} else {
					throw new KAgentException(0, "KDA replys with unknown error");
				}
			}
	
			// The finish behaviour is started for a result and for a failure alike; the PaaOnKma
			// fields tell the two apart.
			m_myKmaAgent.addBehaviour(new KmaMoniFinishIniBehaviour(m_actPaa));

			return 0;
		}
	}

}
