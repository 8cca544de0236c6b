package at.ac.tuwien.kr.kmonitorAgent.kda.responder;

import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.kda.KdaAgent;

import jade.core.behaviours.CyclicBehaviour;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;

/**
 * This Behaviour responds to a KMA-LOGIN call for proposals of a KMA-Agent.
 * The KDA-Agent sends back the number of free places, which he can handle at
 * the moment.
 *
 */

public class KdaLoginPart1ResBehaviour extends CyclicBehaviour
{

  // The KDA-Agent which runs with this behaviour
  private KdaAgent m_myKdaAgent;


  // The template to filter the messages
  private MessageTemplate m_mesTemplate;
  
  
  
  /**
   * Respond to a message and block if none arrived
   */

  public void action ()
  {

    // cast the agent
    m_myKdaAgent = (KdaAgent)myAgent;

    // and scan for messages
      
    try
    {
      // 0 means a CFP was answered, so the behaviour runs again at once to drain further CFPs. Any
      // other value means no matching message was queued, and block() suspends the behaviour until
      // a new message arrives.
      switch (respondRequestForLogin ())
      {
        case 0:  break;
        default: block ();
      }
    }
    catch (Exception e)
    {
      // A failed answer ends the whole agent, not just this login.
      KAgentLogger.msg(
        KAgentLogger.ERROR,
        m_myKdaAgent,
        this,
        "KMA-Request fo login failed",
        e);
      m_myKdaAgent.endTheAgent ();
    }

  } // action

  
  
  /**
   * This routine does the work for requesting for login behaviour of the KMA's
   */

  private int respondRequestForLogin ()
    throws Exception
  {
    
    // build a template to wait for a message

    m_mesTemplate = MessageTemplate.and (
       MessageTemplate.MatchPerformative (ACLMessage.CFP),
       MessageTemplate.MatchConversationId ("KMA-LOGIN"));

    // receive a message

    ACLMessage aclMsg = m_myKdaAgent.receive (m_mesTemplate);

    // if no message received, block

    if (aclMsg == null) return 1;

    // now, try to look at its content and react if necessary
    
    KAgentLogger.msg (
      "RESPOND",
      m_myKdaAgent,
      this,
      "Request for Login",
      aclMsg);

    // generate the answer
    
    ACLMessage anMsg = aclMsg.createReply ();

    // look if we have a free place left

    if ((m_myKdaAgent.m_kmaAgents.size ()) >= m_myKdaAgent.m_maxKma)
    {
      // REFUSE is sent when the list is at or above m_maxKma, so also when it holds more entries
      // than the maximum.
      anMsg.setPerformative (ACLMessage.REFUSE);
      KAgentLogger.msg (
        "SEND",
        m_myKdaAgent,
        this,
        "No place free",
        aclMsg);
    }
    else
    {
      anMsg.setPerformative (ACLMessage.PROPOSE);
      anMsg.setLanguage ("FREE-PLACES");
      // Free places are the maximum minus the logged-in KMAs. For example, m_maxKma 5 with 3 KMAs
      // sends "2". Nothing is reserved here.
      anMsg.setContent (""+(m_myKdaAgent.m_maxKma-(m_myKdaAgent.m_kmaAgents.size ())));
      KAgentLogger.msg (
        "SEND",
        m_myKdaAgent,
        this,
        "Free places: "+anMsg.getContent (),
        anMsg);
    }

    // and send it

    m_myKdaAgent.send (anMsg);

    return 0;

  } // respondRequestForLogin

  


} // class KdaLoginPart1ResBehaviour
