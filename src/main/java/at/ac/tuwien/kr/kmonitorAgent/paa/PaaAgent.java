package at.ac.tuwien.kr.kmonitorAgent.paa;

import at.ac.tuwien.kr.kmonitorAgent.common.CommonAgent;
import at.ac.tuwien.kr.kmonitorAgent.common.InternalCom;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentException;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.common.PropertiesFile;
import at.ac.tuwien.kr.kmonitorAgent.common.data.AgentListElem;
import at.ac.tuwien.kr.kmonitorAgent.common.data.InitDataRef;
import at.ac.tuwien.kr.kmonitorAgent.common.data.MonitorResult;
import at.ac.tuwien.kr.kmonitorAgent.common.data.StateData;
import at.ac.tuwien.kr.kmonitorAgent.paa.performer.PaaInitialPerBehaviour;

import jade.lang.acl.ACLMessage;

import java.io.File;
import java.util.ArrayList;

/**
 * DESCRIPTION:
 *
 *  Base plan execution agent for the K-framework, which must be enhanced, if you
 *  want implement a specific plan execution agent.
 */
public abstract class PaaAgent extends CommonAgent
{
  // accepted ID as basis for a planID
  public String m_acceptedAgentID;

  // list with all addresses of kma-agents
  public ArrayList m_kmaAgents = new ArrayList();

  // reference to the answer from kma-agent
  public InitDataRef m_initData = new InitDataRef();

  // reference to the monitor agent which regulates the acceptance of the paa-agent
  public AgentListElem m_theKma = null;

  // present states, if we send more than one state to paa
  public ArrayList m_relevantStates;


  //
  // properties:
  //
  // complete: if true the agent has the complete state, if false the state can be combined unchanged with a safed state
  public boolean m_stateComplete;
	
  // time for a single execute of the plan
  public long m_planExecPeriod;

  // if a final state or a safe-file is available, then the state of environment with this text can be send to the 
  // resource based PAA
  public boolean m_sendInitReference;

  // initial file or directory with the fragments for the PAA-resource
  public String m_dirInitData;

  // initial definition of the K-plan
  public String m_initKPlan;

  // initial definition of the background
  public String m_initBackgroundDl;

  // initial definition of the plan
  public String m_initPlan;

  // initial definition of the trajectory based plan
  public String m_initTPlan;

  // initial definition of the class for static checkpointing
  public String m_initStaticCp;

  // initial definition of the class for dynamic checkpointing
  public String m_initDynamicCp;

  // initial definition of the class for sleep checkpointing
  public String m_initSleepCp;

  // type of the trajectory, which is inserted into the monitor module: add, new or ext
  public String m_initTrajType;


  //
  // permanent
  //
  // timestamp of state, which is now in execution
  public int m_actTimeStamp;

  // the state, which has to be analized
  public StateData m_actState;

  // if a final state or a safe-file is available, then the state of environment with this text can be send to the 
  // resource based PAA
  public boolean m_sendStateReference;

  // the result from the monitor agent
  public MonitorResult m_actStateMonitorResult;

  // if true the state execution is blocked
  public boolean m_blockPlanExecution;

  // if true then the planExecution can end; final data can be sent to the kma-agent
  public boolean m_endPlanExecution = false;

  // if true, then the behaviour for the protocol is done
  public boolean m_doInitialPerBehaviour = true;



  /**
   * Here we init the agent: the common part, the properties of the plan-exec-agent
   * and the enhancements of the subclass; then the initial behaviour is added.
   */
  protected void setup()
  {
    try
    {
      // Common init must run first, because checkProperties reads the properties file that it
      // provides.
      super.init();

      // check the properties for plan-exec-agent
      checkProperties(this.getPropertiesFile());

      // and now the enhancements
      enhanceInit();
    }
    catch (Exception e)
    {
      // ERROR is used for every fatal report in these agents; the exception is logged before the
      // agent is torn down.
      KAgentLogger.msg(KAgentLogger.ERROR, this, this, "Setup failed", e);

      // Any failure in init, property checks or enhanceInit ends here; the initial behaviour below
      // is still added, because it sits outside the try block.
      endTheAgent();
    }

    // add the initial behaviour
    this.addBehaviour(new PaaInitialPerBehaviour());
  }


  /**
   * If the plan-exec-agent terminates we log a final information.
   */
  protected void takeDown()
  {
    // Logged at level PROT, the same level as the start protocol, so start and end show up together.
    KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("PAA-Agent ").append(this.getAID().getName())
        .append(" terminating.").toString());
  }


  /**
   * Enhancements of the initialisation, done by the specific agent.
   */
  protected abstract void enhanceInit() throws Exception;


  /**
   * The PAA manages the environment of the physical agent. In some cases the PAA has
   * a lot of work to do, before the planning can begin. In this case this method is useful.
   */
  public abstract void enhanceInitialPerBehaviour() throws Exception;


  /**
   * Perform one step of the plan.
   */
  public abstract void planStateExecution() throws Exception;


  /**
   * This function is called before planStateExecution. If something is done here,
   * the perform of the state should do nothing.
   */
  public abstract void finishPlanStateExecution() throws Exception;


  /**
   * This function is calles just before the PAA-agent terminates.
   * This method is for freeing resources.
   */
  public abstract void finishPaaAgent();


  /**
   * Log the properties of the specific agent.
   */
  public abstract void protocolStartSubAgent();


  /**
   * Sends a logout-message to the KMA-Agent, if one is known, and deletes this agent.
   */
  public void endTheAgent()
  {
    // The logout is sent only once a KMA has accepted this agent; before that there is no receiver
    // and no accepted ID to report.
    if (m_theKma != null)
    {
      try
      {
        // *** 1. send a logout-message to KMA
        ACLMessage logoutMsg = new ACLMessage(ACLMessage.CANCEL);
        // The KMA gets the accepted ID as content under the conversation "PAA-LOGOUT", so the
        // language and conversation ID must match what the KMA filters on.
        logoutMsg.setLanguage("ACCEPTED-ID");
        logoutMsg.setContent(m_acceptedAgentID);
        logoutMsg.addReceiver(m_theKma.agentAID);
        logoutMsg.setConversationId("PAA-LOGOUT");
        this.send(logoutMsg);
      }
      catch (Exception e)
      {
        // A failed logout is only logged, so finishPaaAgent, going offline and doDelete still run.
        KAgentLogger.msg(KAgentLogger.ERROR, this, this, "PAA-Logout failed", e);
      }
    }

    // do some final work
    finishPaaAgent();

    // Stop this live
    InternalCom.getSetPaaOnline(InternalCom.SET, false);

    // and delete this agent
    this.doDelete();
  }


  /**
   * Log a starter information for this agent.
   */
  public void protocolStart()
  {
    // The order of this block is the order of the startup log; subclass properties are inserted
    // before the closing line.
    KAgentLogger.msg(KAgentLogger.PROT, this, "====================================================");
    KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("==  START OF THE PLAN-EXECUTION-AGENT: ").
        append(this.getAgentID()).toString());
    KAgentLogger.msg(KAgentLogger.PROT, this, "====================================================");
    KAgentLogger.msg(KAgentLogger.PROT, this, "==  PROPERTIES:");
    KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("==  monitor.mode: ").append(getMonitorMode()).toString());
    KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("==  paa.dir.init.data: ").append(m_dirInitData).toString());
    KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("==  paa.init.k.plan: ").append(m_initKPlan).toString());
    KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("==  paa.init.background.dl: ").append(m_initBackgroundDl).toString());
    KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("==  paa.init.plan: ").append(m_initPlan).toString());
    KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("==  paa.init.t.plan: ").append(m_initTPlan).toString());
    KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("==  paa.init.static.cp: ").append(m_initStaticCp).toString());
    KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("==  paa.init.dynamic.cp: ").append(m_initDynamicCp).toString());
    KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("==  paa.init.sleep.cp: ").append(m_initSleepCp).toString());
    KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("==  paa.init.traj.type: ").append(m_initTrajType).toString());
    KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("==  paa.send.init.reference: ").append(m_sendInitReference?"true":"false").toString());
    KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("==  paa.send.state.reference: ").append(m_sendStateReference?"true":"false").toString());
    KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("==  paa.state.complete: ").append(m_stateComplete?"true":"false").toString());
    KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("==  paa.plan.exec.period: ").append(m_planExecPeriod).toString());

    // and a very few variables
    protocolStartSubAgent();

    // protocolStartSubAgent runs before this line, so subclass properties fall inside the framed
    // block.
    KAgentLogger.msg(KAgentLogger.PROT, this, "==  END OF PROPERTIES:");
  }


  /**
   * Checks all properties, which are globale of paa.
   *
   * @param _prop The whole property database.
   */
  protected void checkProperties(PropertiesFile _prop) throws Exception
  {
    String help;
    File contentArrayOfFiles;

    // *** 1. properties for fragments of the paa, which must be sent to the kma for planning:
    // ***    paa.dir.init.data, paa.init.k.plan, paa.init.background.dl, 
    // ***    paa.init.plan, paa.init.t.plan, paa.init.static.cp, paa.init.dynamic.cp, paa.init.sleep.cp and paa.init.traj.type
    // initial file or directory with the fragments for the PAA-resource
    m_dirInitData = _prop.getProperty("paa.dir.init.data", "NO_VAL");
    if (m_dirInitData.equalsIgnoreCase("NO_VAL")) // the property must exist
    {
      throw new KAgentException(0,
                                "Property paa.dir.init.data is missing");
    }
    // test, if the datadirectory is a real directory:
    contentArrayOfFiles = new File(m_dirInitData);
    // isDirectory also fails for paths that do not exist.
    if (!contentArrayOfFiles.isDirectory())
    {
      throw new KAgentException(0,
                                new StringBuffer().append("Init-directory isn't a directory: ").append(m_dirInitData).
                                  toString());
    }

    // initial definition of the K-plan
    m_initKPlan = _prop.getProperty("paa.init.k.plan", "NO_VAL");
    if (m_initKPlan.equalsIgnoreCase("NO_VAL")) // the property must exist
    {
      throw new KAgentException(0,
                                "Property paa.init.k.plan is missing");
    }

    // initial definition of the background
    m_initBackgroundDl = _prop.getProperty("paa.init.background.dl", "NO_VAL");
    if (m_initBackgroundDl.equalsIgnoreCase("NO_VAL")) // the property must exist
    {
      throw new KAgentException(0,
                                "Property paa.init.background.dl is missing");
    }

    // initial definition of the plan
    m_initPlan = _prop.getProperty("paa.init.plan", "NO_VAL");
    if (m_initPlan.equalsIgnoreCase("NO_VAL")) // the property must exist
    {
      throw new KAgentException(0,
                                "Property paa.init.plan is missing");
    }

    // initial definition of the trajectory based plan
    m_initTPlan = _prop.getProperty("paa.init.t.plan", "NO_VAL");
    if (m_initTPlan.equalsIgnoreCase("NO_VAL")) // the property must exist
    {
      throw new KAgentException(0,
                                "Property paa.init.t.plan is missing");
    }

    // initial definition of the classes for checkpointing
    m_initStaticCp = _prop.getProperty("paa.init.static.cp", "NO_VAL");
    m_initDynamicCp = _prop.getProperty("paa.init.dynamic.cp", "NO_VAL");
    m_initSleepCp = _prop.getProperty("paa.init.sleep.cp", "NO_VAL");
    // Only one of the three checkpoint classes is required; missing ones keep the text "NO_VAL",
    // so later code must treat that value as absent.
    if (m_initStaticCp.equalsIgnoreCase("NO_VAL") && m_initDynamicCp.equalsIgnoreCase("NO_VAL") &&
        m_initSleepCp.equalsIgnoreCase("NO_VAL"))
    {
      throw new KAgentException(0,
                                "Property paa.init.static.cp or paa.init.dynamic.cp or paa.init.sleep.cp is missing");
    }

    // type of the trajectory, which is inserted into the monitor module
    m_initTrajType = _prop.getProperty("paa.init.traj.type", "NO_VAL");
    if (m_initTrajType.equalsIgnoreCase("NO_VAL")) // the property must exist
    {
      throw new KAgentException(0,
                                "Property paa.init.traj.type is missing");
    }
    // Case is ignored, so "ADD" passes, and the value is stored exactly as written.
    if (!(m_initTrajType.equalsIgnoreCase("add") ||
          m_initTrajType.equalsIgnoreCase("new") ||
          m_initTrajType.equalsIgnoreCase("ext")))
    {
      throw new KAgentException(0,
                                new StringBuffer().append("Wrong type: paa.init.traj.type = ").append(m_initTrajType).
                                  toString());
    }


    // *** 2. properties for planning and executing
    // if a final state or a safe-file is available, then the state of environment with this text can be send to the 
    // resource based PAA
    help = _prop.getProperty("paa.send.init.reference", "NO_VAL");
    if (help.equalsIgnoreCase("NO_VAL")) // the property must exist
    {
      throw new KAgentException(0,
                                "Property paa.send.init.reference is missing");
    }
    // Any value other than "true" (any case), for example "yes", gives false without an error; the
    // same holds for the next two flags.
    m_sendInitReference = help.equalsIgnoreCase("true");
    // analyze the send the state as reference
    help = _prop.getProperty("paa.send.state.reference", "NO_VAL");
    if (help.equalsIgnoreCase("NO_VAL")) // the property must exist
    {
      throw new KAgentException(0,
                                "Property paa.send.state.reference is missing");
    }
    m_sendStateReference = help.equalsIgnoreCase("true");

    // complete: if true the agent has the complete state, if false the state can be combined unchanged with a safed state
    help = _prop.getProperty("paa.state.complete", "NO_VAL");
    if (help.equalsIgnoreCase("NO_VAL")) // the property must exist
    {
      throw new KAgentException(0,
                                "Property paa.state.complete is missing");
    }
    m_stateComplete = help.equalsIgnoreCase("true");

    // time for a single execute of the plan
    help = _prop.getProperty("paa.plan.exec.period", "NO_VAL");
    if (help.equalsIgnoreCase("NO_VAL")) // the property must exist
    {
      throw new KAgentException(0,
                                "Property paa.plan.exec.period is missing");
    }
    try
    {
      // The value is parsed as an int and then widened to long, so periods beyond
      // Integer.MAX_VALUE are rejected as not numeric.
      m_planExecPeriod = Integer.parseInt(help);
    }
    catch (Exception ex)
    {
      // The parse error is not attached as a cause; only this message reaches the log.
      throw new KAgentException(0, "Property paa.plan.exec.period is not numeric");
    }
  }
}
