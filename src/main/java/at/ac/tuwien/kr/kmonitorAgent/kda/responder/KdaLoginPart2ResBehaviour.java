package at.ac.tuwien.kr.kmonitorAgent.kda.responder;

import at.ac.tuwien.kr.kmonitorAgent.common.KAgentException;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.common.data.KmaOnKda;
import at.ac.tuwien.kr.kmonitorAgent.kda.KdaAgent;

import jade.core.AID;
import jade.core.behaviours.CyclicBehaviour;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * This Behaviour responds to the concrete accept-proposal of the KMA.  The
 * provided ID is checked and used as identifier.
 *
 */

public class KdaLoginPart2ResBehaviour extends CyclicBehaviour
{

  // The KDA-Agent which runs with this behaviour
  private KdaAgent m_myKdaAgent;


  // The template to filter the messages
  private MessageTemplate m_mesTemplate;
  
  
  // The new kma, which has been built
  private KmaOnKda m_actKma;
  
  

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
      // 0 means an ACCEPT_PROPOSAL was handled and the behaviour runs again at once. Otherwise it
      // blocks until a new message arrives.
      switch (respondConcreteLogin ())
      {
        case 0:  break;
        default: block ();
      }
    }
    catch (Exception e)
    {
      KAgentLogger.msg(
        KAgentLogger.ERROR,
        m_myKdaAgent,
        this,
        "KMA concrete login failed",
        e);
      m_myKdaAgent.endTheAgent ();
    }

  } // action

  
  
  /**
   * This routine does the work for concrete login of the KMA's
   */

  private int respondConcreteLogin ()
    throws Exception
  {
    
    // build a template to wait for a message

    m_mesTemplate = MessageTemplate.and (
       MessageTemplate.MatchPerformative (ACLMessage.ACCEPT_PROPOSAL),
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
      "Concrete Login",
      aclMsg);

    // generate the answer
    
    ACLMessage anMsg = aclMsg.createReply ();

    // look if we have a free place left

    if ((m_myKdaAgent.m_kmaAgents.size ()) >= m_myKdaAgent.m_maxKma)
    {
      // Capacity is checked again because the earlier PROPOSE reserved no place. Another KMA may
      // have filled it since.
      anMsg.setPerformative (ACLMessage.FAILURE);
      anMsg.setLanguage ("LOGIN-NOT-POSSIBLE");
      KAgentLogger.msg (
        "SEND",
        m_myKdaAgent,
        this,
        "No place free",
        anMsg);
      m_myKdaAgent.send (anMsg);
      return 0;
    }

    // get the reqested language and a new kma; if this fails, the login is not possible
    
    String lang = aclMsg.getLanguage ();
    try
    {
      // Only the language "AGENT-ID" is accepted, in any case. A missing language is refused with
      // FAILURE rather than ending the agent.
      if ((lang == null) || !(lang.equalsIgnoreCase ("AGENT-ID")))
      {
        throw new KAgentException (
          0,
          "Wrong Language-ID in ACCEPT-PROPOSAL-msg: "+lang);
      }

      // get a new kma

      m_actKma = getNewKma (aclMsg);
    }
    catch (KAgentException e)
    {
      // Only KAgentException becomes a FAILURE reply. Other exceptions reach action and end the
      // agent.
      KAgentLogger.msg (KAgentLogger.ERROR, m_myKdaAgent, this, "KMA concrete login failed", e);
      anMsg.setPerformative (ACLMessage.FAILURE);
      anMsg.setLanguage ("LOGIN-NOT-POSSIBLE");
      KAgentLogger.msg (
        "SEND",
        m_myKdaAgent,
        this,
        "Login not possible",
        anMsg);
      m_myKdaAgent.send (anMsg);
      return 0;
    }

    // send the login-info

    anMsg.setPerformative (ACLMessage.INFORM);
    anMsg.setLanguage ("ACCEPTED-ID");
    // The KMA has to use this accepted ID from now on. It can differ from the ID it proposed.
    anMsg.setContent (m_actKma.acceptedKmaID);
    KAgentLogger.msg (
      "SEND",
      m_myKdaAgent,
      this,
      "accepted ID is "+m_actKma.acceptedKmaID,
      anMsg);
    m_myKdaAgent.send (anMsg);

    // and create new behaviours for this login
    
    m_myKdaAgent.addBehaviour (new KdaPaaLoginResBehaviour (m_actKma));
    // These are added only after the INFORM has gone out and the KMA entry is in the list.
    m_myKdaAgent.addBehaviour (new KdaLogoutResBehaviour (m_actKma));
    
    return 0;

  } // respondConcreteLogin


  
  /**
   * This method generates the KMA-entries and the work-directories
   */

  private KmaOnKda getNewKma (ACLMessage mes)
    throws KAgentException
  {

    // get the wanted ID of the kma

    String proposedID = mes.getContent ();
    String acceptedID = proposedID;

    // get the agent-id of the kma
    
    AID kmaAID = mes.getSender ();

    // test for identical entry

    int cur = 0;
    boolean IDfound = false;
    
    // IDs are compared ignoring case. On a clash the suffix is appended to the proposed ID, not to
    // the last candidate, and the whole list is scanned again. For example, with "kma" and "kma_0"
    // taken, the result is "kma_1".
    do
    {
      IDfound = false;
      for (KmaOnKda kma : (ArrayList<KmaOnKda>) m_myKdaAgent.m_kmaAgents)
      {
        // test for identity
        
        if ((kma.acceptedKmaID.equalsIgnoreCase (acceptedID)))
        {
          IDfound=true;
          break;
        }
      } // for all kmas
      if (IDfound)
      {
        acceptedID = proposedID+"_"+cur;
        ++cur;
      }
    }
    while (IDfound);

    // the id names a work-directory directly below the work-directory of the KDA

    StringBuffer baseDirPath = new StringBuffer ();
    baseDirPath.append (m_myKdaAgent.m_workDir);
    baseDirPath.append (File.separator);
    String baseDir = baseDirPath.toString ();
    // The canonical check rejects IDs such as "..", "a/b" or an absolute path, which would resolve
    // outside the KDA work directory or deeper than one level below it.
    if (!isDirectSubdirectory (baseDir, baseDir+acceptedID))
    {
      throw new KAgentException (
        0,
        "Invalid KMA-ID for a KMA-subdirectory: "+acceptedID);
    }

    // so we have a new unique kma id, then build the nodes on the kda

    KmaOnKda newKma = new KmaOnKda ();
    // kmaID keeps what the KMA asked for. acceptedKmaID is the unique value used for the directory
    // and the replies.
    newKma.kmaID = proposedID;
    newKma.acceptedKmaID = acceptedID;
    newKma.kmaAID = kmaAID;
    
    // put the new kma into the list of them

    m_myKdaAgent.m_kmaAgents.add (newKma);

    // Now create a work-directory on the KDA
    
    StringBuffer workDirPath = new StringBuffer ();
    workDirPath.append (m_myKdaAgent.m_workDir);
    workDirPath.append (File.separator);
    workDirPath.append (acceptedID);
    String workDir = workDirPath.toString ();

    // turn it to the file - DIR object

    try
    {
      File dirFile = new File (workDir);
      // An existing directory is reused. mkdir creates only the last level, so the KDA work
      // directory must already exist.
      if (!dirFile.isDirectory ())
      {
        if (!dirFile.mkdir ())
        {
          throw new KAgentException (
            0,
            "Cannot create KMA-subdirectory: "+workDir);
        }
      }
    }
    catch (Exception e)
    {
      // The KAgentException thrown above is caught here as well. In every failure case the entry
      // is taken out again so that the list and its capacity count stay as before.
      m_myKdaAgent.m_kmaAgents.remove (newKma);
      throw new KAgentException (
        0,
        "Cannot create KMA-subdirectory: "+workDir,
        e);
    }

    // and return the thing

    return newKma;
    
  } // getNewKma


  
  /**
   * Tests whether the given directory lies directly below the base directory
   */

  private boolean isDirectSubdirectory (String baseDir, String dir)
  {
    try
    {
      File base = new File (baseDir).getCanonicalFile ();
      File sub = new File (dir).getCanonicalFile ();
      // The parent of the canonical subpath equals the base only for an entry exactly one level
      // below it. An IOException counts as not below.
      return base.equals (sub.getParentFile ());
    }
    catch (IOException e)
    {
      return false;
    }
  } // isDirectSubdirectory
  


} // class KdaLoginPart2ResBehaviour
