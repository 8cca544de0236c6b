package at.ac.tuwien.kr.kmonitorAgent.kda.responder;

import at.ac.tuwien.kr.kmonitorAgent.common.KAgentException;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.common.TransmissionHelper;
import at.ac.tuwien.kr.kmonitorAgent.common.data.KmaOnKda;
import at.ac.tuwien.kr.kmonitorAgent.common.data.PaaOnKma;
import at.ac.tuwien.kr.kmonitorAgent.common.data.StateData;
import at.ac.tuwien.kr.kmonitorAgent.kda.KdaAgent;

import jade.core.behaviours.Behaviour;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;

/**
 * This Behaviour responds to a KMA-DIAGNOSIS request of a KMA-Agent.
 * We receive the state data as a transmitted object with the message, a
 * diagnosis is done and the result is sent back.
 *
 */

public class KdaPaaDiagnosisResBehaviour extends Behaviour
{

  // The KDA-Agent which runs with this behaviour
  private KdaAgent m_myKdaAgent;


  // The template to filter the messages
  private MessageTemplate m_mesTemplate;
  
  
  // The KMA described at the moment
  private KmaOnKda m_actKma;

  // The PAA for which the behaviour is running
  
  private PaaOnKma m_actPaa;
  
  
  
  /**
   * Store the KMA and paa
   */
  
  public KdaPaaDiagnosisResBehaviour (KmaOnKda kma, PaaOnKma paa)
  {
    m_actKma = kma;
    m_actPaa = paa;
  }

  

  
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
      // false means nothing was handled, or the message was handed back for another PAA. The
      // behaviour then blocks until a new message arrives.
      if (!(respondKmaDiagnosis ())) block ();
    }
    catch (Exception e)
    {
      KAgentLogger.msg(
        KAgentLogger.ERROR,
        m_myKdaAgent,
        this,
        "KMA-Request for Diagnosis failed",
        e);
      m_myKdaAgent.endTheAgent ();
    }

  } // action

  
  
  /**
   * This behaviour runs until the PAA is finished
   */

  public boolean done ()
  {
    // The behaviour ends once its PAA is marked finished.
    return m_actPaa.paaFinished;
  } // done



  /**
   * This routine does the work for requesting for diagnosis behaviour of the KMA's
   */

  private boolean respondKmaDiagnosis ()
    throws Exception
  {

    // build a template to wait for a message

    m_mesTemplate = MessageTemplate.and (
       MessageTemplate.MatchConversationId ("KMA-DIAGNOSIS"),
       MessageTemplate.and (
         MessageTemplate.MatchPerformative (ACLMessage.QUERY_REF),
         MessageTemplate.MatchSender (m_actKma.kmaAID)));

    // receive a message

    ACLMessage aclMsg = m_myKdaAgent.receive (m_mesTemplate);

    // if no message received, block

    if (aclMsg == null) return false;

    // save the message

    m_actPaa.actPaaMsg = aclMsg;

    // now, try to look at its content

    StateData stState;
    
    // The template matches only the KMA, and one such behaviour runs per PAA of that KMA. The PAA
    // is therefore told apart by the content.
    if (m_actPaa.actPaaMsg.getLanguage ().equalsIgnoreCase ("STATE-DATA"))
    {
      // The state data arrives as a serialized StateData object in the byte-sequence content.
      stState = (StateData)TransmissionHelper.receiveObject (m_actPaa.actPaaMsg.getByteSequenceContent());

      // test, if paa is the right one, else the request goes back for the behaviour of its paa

      if (!(stState.acceptedPaaID.equalsIgnoreCase (m_actPaa.paaID)))
      {
        // The message belongs to another PAA of the same KMA. It goes back into the queue for that
        // PAA's behaviour.
        m_myKdaAgent.putBack (aclMsg);
        return false;
      }
      
      KAgentLogger.msg (
        "RESPOND",
        m_myKdaAgent,
        this,
        "diagnosis for PAA/timestamp: "+stState.acceptedPaaID+"/"+stState.timeStamp,
        m_actPaa.actPaaMsg);
      // doDiagnosis receives only the KMA and the PAA, so the message and the state are stored on
      // the PAA before the call.
      m_actPaa.stateData = stState;

      // and do a diagnosis
      
      try
      {
        m_myKdaAgent.doDiagnosis (m_actKma,m_actPaa);
      }
      catch (Exception e)
      {
        KAgentLogger.msg(
          KAgentLogger.ERROR,
          m_myKdaAgent,
          this,
          "doDiagnosis failed",
          e);

        // A failed diagnosis is answered with FAILURE and does not end the agent. The content
        // names the timestamp of the rejected state data.
        ACLMessage anMsg = m_actPaa.actPaaMsg.createReply ();
        anMsg.setPerformative (ACLMessage.FAILURE);
        anMsg.setLanguage ("FAILED-FILE");
        anMsg.setContent ("Statedata for Timestamp "+m_actPaa.stateData.timeStamp);
        KAgentLogger.msg (
          "SEND",
          m_myKdaAgent,
          this,
          "diagnosis with wrong data: "+stState.acceptedPaaID+"/"+stState.timeStamp,
          anMsg);
        m_myKdaAgent.send (anMsg);
        return true;
      }

      // no error occured during diagnosis, give back the result

      ACLMessage anMsg = m_actPaa.actPaaMsg.createReply ();
      anMsg.setPerformative (ACLMessage.INFORM);
      anMsg.setLanguage ("DIAGNOSIS-RESULT");
      // The result object is serialized back as byte-sequence content.
      anMsg.setByteSequenceContent (TransmissionHelper.transmitObject (m_actPaa.diagResult));
      KAgentLogger.msg (
        "SEND",
        m_myKdaAgent,
        this,
        "diagnosis result ("+stState.acceptedPaaID+"/"+stState.timeStamp+"): "+m_actPaa.diagResult.result,
        anMsg);
      m_myKdaAgent.send (anMsg);

      return true;
    } // STATE-DATA
    else
    {
      // Any other language ends the whole agent through the catch in action.
      throw new KAgentException (
        0,
        "Unknown Language-ID for KMA-Diagnosis: "+m_actPaa.actPaaMsg.getLanguage ());
    }

  } // respondKmaDiagnosis
  

} // class KdaPaaDiagnosisResBehaviour
