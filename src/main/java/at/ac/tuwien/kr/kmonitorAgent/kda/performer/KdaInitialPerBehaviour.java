package at.ac.tuwien.kr.kmonitorAgent.kda.performer;

import at.ac.tuwien.kr.kmonitorAgent.common.InternalCom;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentException;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.kda.KdaAgent;
import at.ac.tuwien.kr.kmonitorAgent.kda.responder.KdaLoginPart1ResBehaviour;
import at.ac.tuwien.kr.kmonitorAgent.kda.responder.KdaLoginPart2ResBehaviour;

import jade.core.behaviours.OneShotBehaviour;
import jade.domain.DFService;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.Property;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.domain.FIPAException;

/**
 * This behaviour is started as the first behaviour at start of the agent.  It
 * registers the agent at the DF and starts the login responders.
 *
 *
 */

public class KdaInitialPerBehaviour extends OneShotBehaviour
{

  // The KDA-Agent which runs with this behaviour
  private KdaAgent m_myKdaAgent;

  
  /**
   * Registers the KDA and, if successful, starts the responder behaviours.
   */

  public void action ()
  {

    // cast the agent
    m_myKdaAgent = (KdaAgent)myAgent;

    // The steps run in order and the first exception skips the rest, so the KDA is only marked
    // online, and the login responders are only added, after protocolStart, DF registration and
    // enhanceInitialPerBehaviour have all succeeded.
    block();

    try
    {

      // notify the agent of protocol start

      m_myKdaAgent.protocolStart();
      
      // register the agent on the DF

      registerDFService();
      
      // and do some additional work

      m_myKdaAgent.enhanceInitialPerBehaviour();

      // set the online state of the KDA

      InternalCom.getSetKdaOnline(
        InternalCom.SET,true);

      // add some behaviours which act as responders

      m_myKdaAgent.addBehaviour(new KdaLoginPart1ResBehaviour());
      m_myKdaAgent.addBehaviour(new KdaLoginPart2ResBehaviour());
    }
    catch (Exception e)
    {
      // Any failure in these steps ends the whole agent. This includes the KAgentException wrapped
      // from DF registration.
      KAgentLogger.msg(
        KAgentLogger.ERROR,
        m_myKdaAgent,
        this,
        "InitialPerBehaviour for KMA failed",
        e);
      m_myKdaAgent.endTheAgent();
    }

  } // action
  

  
  /**
   * Register it with the DF
   */

  private void registerDFService ()
    throws Exception
  {

    KAgentLogger.msg(
      KAgentLogger.PROT,
      m_myKdaAgent,
      this,
      "Register DF-Service: K-Diagnose-"+m_myKdaAgent.getAgentID ());

    // get the description
    
    DFAgentDescription dfd = new DFAgentDescription ();
    dfd.setName (m_myKdaAgent.getAID ());

    // and the service
    
    ServiceDescription sd = new ServiceDescription ();
    // Every KDA registers under the same type. The name carries the agent ID so that each
    // registration stays distinct.
    sd.setType ("K-Diagnose");
    sd.setName ("K-Diagnose-"+m_myKdaAgent.getAgentID ());
    // The monitor mode of this KDA is published as a service property.
    sd.addProperties (new Property ("Monitor-Mode",m_myKdaAgent.getMonitorMode ()));
    dfd.addServices (sd);

    // and register the thing
    
    try
    { 
      DFService.register (m_myKdaAgent,dfd);
    }
    catch (FIPAException e)
    {
      // The FIPAException is wrapped so that action only has to catch one exception type.
      throw new KAgentException (
        0,
        "Register the DF-Service 'K-Diagnose' failed",
        e);
    }

  } // registerDFService


  
} // class KdaInitialPerBehaviour
