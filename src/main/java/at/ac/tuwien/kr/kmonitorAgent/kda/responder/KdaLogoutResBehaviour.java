package at.ac.tuwien.kr.kmonitorAgent.kda.responder;

import at.ac.tuwien.kr.kmonitorAgent.common.KAgentException;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.common.data.KmaOnKda;
import at.ac.tuwien.kr.kmonitorAgent.common.data.PaaOnKma;
import at.ac.tuwien.kr.kmonitorAgent.kda.KdaAgent;

import jade.core.behaviours.Behaviour;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;

import java.io.File;
import java.util.ArrayList;

/**
 * This Behaviour responds to a KMA-LOGOUT request of a KMA-Agent.  The
 * KDA sends a logout to all running PAA-Agents of the KMA, removes the
 * work-directory if configured and removes the KMA-Agent.
 *
 */

public class KdaLogoutResBehaviour extends Behaviour
{

  // The KDA-Agent which runs with this behaviour
  private KdaAgent m_myKdaAgent;


  // The template to filter the messages
  private MessageTemplate m_mesTemplate;
  
  
  // The KMA described at the moment
  private KmaOnKda m_actKma;

  
  
  /**
   * Store the KMA
   */
  
  public KdaLogoutResBehaviour (KmaOnKda kma)
  {
    // One instance exists per logged-in KMA. Its template matches only messages from this KMA's
    // AID.
    m_actKma = kma;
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
      // false means no CANCEL from this KMA was queued, so the behaviour blocks until a new
      // message arrives.
      if (!(respondKmaLogout ())) block ();
    }
    catch (Exception e)
    {
      KAgentLogger.msg(
        KAgentLogger.ERROR,
        m_myKdaAgent,
        this,
        "KMA-Request for Logout failed",
        e);
      m_myKdaAgent.endTheAgent ();
    }

  } // action

  
  
  /**
   * This behaviour runs until the KMA has logged out
   */

  public boolean done ()
  {
    // Once this returns true, JADE removes the behaviour from the agent.
    return m_actKma.kmaFinished;
  } // done



  /**
   * This routine does the work for requesting for logout behaviour of the KMA's
   */

  private boolean respondKmaLogout ()
    throws Exception
  {
    
    // build a template to wait for a message

    m_mesTemplate = MessageTemplate.and (
       MessageTemplate.MatchConversationId ("KMA-LOGOUT"),
       MessageTemplate.and (
         MessageTemplate.MatchPerformative (ACLMessage.CANCEL),
         MessageTemplate.MatchSender (m_actKma.kmaAID)));

    // receive a message

    ACLMessage aclMsg = m_myKdaAgent.receive (m_mesTemplate);

    // if no message received, block

    if (aclMsg == null) return false;

    // now, try to look at its content and react if necessary
    
    KAgentLogger.msg (
      "RESPOND",
      m_myKdaAgent,
      this,
      "Logout",
      aclMsg);
    
    // send a logout to the paa
    
    for (PaaOnKma paa : new ArrayList<PaaOnKma> (m_actKma.paaAgents))
    {
      // The loop runs over a copy, so it stays valid if paaAgents changes while the PAAs are being
      // logged out.
      paa.paaLogout.doPaaLogout ();
    }
    
    // remove the KDA work-directory if necessary

    if (m_myKdaAgent.m_deleteWorkFiles)
    {
      StringBuffer workDirPath = new StringBuffer ();
      workDirPath.append (m_myKdaAgent.m_workDir);
      workDirPath.append (File.separator);
      workDirPath.append (m_actKma.acceptedKmaID);
      String workDir = workDirPath.toString ();
      try
      {
        // first the folders that the PAAs left in it, with their files
        File[] paaDirs = (new File (workDir)).listFiles ();
        // listFiles returns null for a non-directory or an I/O error, which ends the loop. Only
        // two levels are cleared, and File.delete signals failure by returning false, not by
        // throwing.
        for (int i = 0; (paaDirs != null) && (i < paaDirs.length); i++)
        {
          File[] paaFiles = paaDirs[i].listFiles ();
          for (int j = 0; (paaFiles != null) && (j < paaFiles.length); j++)
          {
            paaFiles[j].delete ();
          }
          paaDirs[i].delete ();
        }
        (new File (workDir)).delete ();
      }
      catch (Exception e)
      {
        throw new KAgentException (
          0,
          "Couldn't delete KMA-work-directory on KDA: "+workDir,
          e);
        
      }
    }

    // and remove him
    
    m_actKma.kmaFinished = true;
    // Removing the entry frees a place for the login responders. kmaFinished is set first so that
    // this behaviour finishes.
    m_myKdaAgent.m_kmaAgents.remove (m_actKma);
    
    return true;

  } // respondKmaLogout

  


} // class KdaLogoutResBehaviour
