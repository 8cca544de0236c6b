package at.ac.tuwien.kr.kmonitorAgent.kma;

import at.ac.tuwien.kr.kmonitorAgent.common.CommonAgent;
import at.ac.tuwien.kr.kmonitorAgent.common.InternalCom;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentException;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.common.PropertiesFile;
import at.ac.tuwien.kr.kmonitorAgent.common.data.AgentListElem;
import at.ac.tuwien.kr.kmonitorAgent.common.data.PaaOnKma;
import at.ac.tuwien.kr.kmonitorAgent.kma.performer.KmaInitialPerBehaviour;

import jade.lang.acl.ACLMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * The base-class for all Kma-Agents.
 */

public abstract class KmaAgent extends CommonAgent {

  /**
   * Sent as the message content when logging out from the KDA in endTheAgent.
   */
  public String               m_acceptedAgentID;

  public ArrayList            m_kdaAgents          = new ArrayList();             //of AgentListElem
  public AgentListElem        m_theKda             = null;                        //the classes PerBehaviours should use
  
  //todo local monitoring, what about PAAs from remote sites?
  public ArrayList            m_paaAgents          = new ArrayList();             //of PaaOnKma
  
  /**
   * Read from kma.max.number.paa in checkProperties.
   */
  public int                  m_maxPaa;                  

  public boolean              m_diagnosisWithAgent;
  public String               m_diagnosisProperties;
  public String               m_workDir;
  public String               m_prefixState;
  public String               m_prefixCstate;
  public boolean              m_deleteWorkFiles;
  public String               m_rootProc;

  
  /**
   * Setup of the agent. This method is part of the {@link jade.core.Agent}-Class,
   * see also JADE-documentation.<br>
   * 1. The method {@link CommonAgent#init()} is called, so the properties file will be loaded.<br>
   * 2. The method checkProperties() is called to check all properties in the properties file.<br>
   * 3. The method enhanceInit() is called for optional actions.<br>
   * 4. The initial behaviour is added here to this agent.
   */
  protected void setup() {
    try {
      //load and check the properties-file
      super.init();
      // Properties are checked before enhanceInit, so subclasses can rely on m_workDir existing
      // and all base fields being set.
      checkProperties(getPropertiesFile());
      enhanceInit();
    }
    catch(Exception ke) {
      // On failure the agent is ended, but setup still falls through and adds the initial
      // behaviour below.
      KAgentLogger.msg(KAgentLogger.ERROR,this,this,"Setup failed",ke);
      endTheAgent();
    }

    //all KMA use the same initial-behaviour
    addBehaviour(new KmaInitialPerBehaviour());
  }

  /**
   * The method is called, when the agent is terminating. This method is part of the {@link jade.core.Agent}-Class,
   * see also JADE-documentation.
   */
  protected void takeDown() {
    KAgentLogger.msg(KAgentLogger.PROT,this,"KMA-Agent "+getAID().getName()+" terminating.");
  }

  /**
   * Enhanced initialization, must be implemented. This method will be called by setup(). Usually
   * the properties will be checked by this method.
   * @throws Exception if an error occured
   */
  protected abstract void enhanceInit() throws Exception;
  
  /**
   * Will be called from the InitialPerBehaviour (Behaviour<start-action>). Can
   * be used to add additional Behaviours.
   * @throws Exception if an error occured
   */
  public abstract void enhanceInitialPerBehaviour() throws Exception;
  
  /**
   * Will be called from endTheAgent(), before the Agent is deleted. Can be used
   * to do additional work, e.g. delete files.
   */
  public abstract void finishKmaAgent();
  
  /**
   * Controls the total monitoring-process. Will be called and executed after the
   * InitialPerformer has successfully finished and determined all 'next free paa'.
   * @param paa the PAA which will be monitored
   * @return 0 ... monitoring will continue
   *        -1 ... normal end of monitoring results in a diagnosis
   * @throws Exception if an error occured
   */
  public abstract int doMonitoring(PaaOnKma paa) throws Exception;
  
  /**
   * Calls the KMT-library directly (JNI). Will be implemented in recursive methods.
   * @param paa the PAA which will be diagnosed
   * @throws Exception if an error occured
   */
  public abstract void doDiagnosisDirect(PaaOnKma paa) throws Exception;
  
  /**
   * Is called from the OptionalSaveBehaviour. Can be used to dump and/or inform data
   * after successfully saving of the current-state. E.g. can be used to inform the PAA
   * about successfully saving and so the process can continue.
   * @param paa the PAA which will be monitored
   * @throws Exception if an error occured
   */
  public abstract void finishMonitoring(PaaOnKma paa) throws Exception;
  
  /**
   * Is called from the AcknowledgeInformPerBehaviour. Can be used to init the Datas
   * which are relevant to monitoring and diagnosis.
   * @param paa the PAA which will be monitored / diagnosed
   * @throws Exception if an error occured
   */
  public abstract void initDatasAndRelevantStates(PaaOnKma paa) throws Exception;
  
  /**
   * Is called from protocolStart(). Can be implemented to do additional
   * start protocolling.
   */
  public abstract void protocolStartSubAgent();
  

  
  /////////////////////////////////////////////////////////////////////////
  // HELPER METHODS

  /**
   * Ends the Kma. If a KDA is known, a logout message is sent to it.
   */
  public void endTheAgent() {
    // The logout is only sent when a KDA was chosen; a failed send is logged and shutdown
    // continues, so finishKmaAgent and doDelete always run.
    if (m_theKda != null) {
      try {
        ACLMessage kdaEndMsg = new ACLMessage(ACLMessage.CANCEL);
        // The KDA receives the accepted ID as content with language "ACCEPTED-ID" and conversation
        // "KMA-LOGOUT" under a CANCEL performative.
        kdaEndMsg.setLanguage("ACCEPTED-ID");
        kdaEndMsg.setContent(m_acceptedAgentID);
        kdaEndMsg.addReceiver(m_theKda.agentAID);
        kdaEndMsg.setConversationId("KMA-LOGOUT");
        send(kdaEndMsg);
      }
      catch(Exception xe) {
        KAgentLogger.msg(KAgentLogger.ERROR,this,this,"KMA-Logout failed",xe);
      }
    }
    finishKmaAgent();
    // Marks this KMA offline in the shared InternalCom state before the JADE agent is deleted.
    InternalCom.getSetKmaOnline(InternalCom.SET,false);
    doDelete();
  }
  
  /**
   * Does protocol output. Can be overwritten.
   */
  public void protocolStart() {
    KAgentLogger.msg(KAgentLogger.PROT,this,"====================================================");
    KAgentLogger.msg(KAgentLogger.PROT,this,"==  START OF THE MONITOR-AGENT: "+this.getAgentID());
    KAgentLogger.msg(KAgentLogger.PROT,this,"====================================================");
    KAgentLogger.msg(KAgentLogger.PROT,this,"==  PROPERTIES:");
    
    KAgentLogger.msg(KAgentLogger.PROT,this,"==  monitor.mode: "+getMonitorMode());
    KAgentLogger.msg(KAgentLogger.PROT,this,"==  kma.root.proc: "+m_rootProc);
    KAgentLogger.msg(KAgentLogger.PROT,this,"==  kma.delete.work.files: "+(m_deleteWorkFiles?"true":"false"));
    KAgentLogger.msg(KAgentLogger.PROT,this,"==  kma.work.dir: "+m_workDir);
    KAgentLogger.msg(KAgentLogger.PROT,this,"==  kma.max.number.paa: "+m_maxPaa);
    KAgentLogger.msg(KAgentLogger.PROT,this,"==  kma.diagnosis.with.agent: "+(m_diagnosisWithAgent?"true":"false"));
    
    // Subclass output is placed between the base properties and the closing line.
    protocolStartSubAgent();

    KAgentLogger.msg(KAgentLogger.PROT,this,"==  END OF PROPERTIES:");
  }

  /**
   * Checks the properties file in setup(). Loads all properties into the handler and
   * check if they are valid.
   * @param pFile the loaded properties file
   * @throws Exception if an error occured
   */
  protected void checkProperties(PropertiesFile pFile) throws Exception {
    String tmp = null;

    //process which will be monitored
    m_rootProc = pFile.getProperty("kma.root.proc", "NO_VAL");
    // "NO_VAL" is the sentinel default for a missing key; a property whose value is literally
    // "NO_VAL" in any case is treated as missing too.
    if (m_rootProc.equalsIgnoreCase("NO_VAL"))
      throw new KAgentException(0,"Property kma.root.proc is missing");
    
    //should the temporary work-files be deleted?
    if ((tmp=pFile.getProperty("kma.delete.work.files","NO_VAL")).equalsIgnoreCase("NO_VAL"))
      throw new KAgentException(0,"Property kma.delete.work.files is missing");
    // Any value other than "true" (ignoring case), including typos, is read as false.
    m_deleteWorkFiles = tmp.equalsIgnoreCase("true");
    
    //working directory of the kma
    m_workDir = pFile.getProperty("kma.work.dir","NO_VAL");
    if (m_workDir.equalsIgnoreCase("NO_VAL"))
      throw new KAgentException(0,"Property kma.work.dir is missing");
    try {
      File fworkDir = new File(m_workDir);
      // Only the last path element is created; mkdir fails if a parent directory is missing.
      if (!fworkDir.isDirectory()) {
        if (!fworkDir.mkdir())
          throw new KAgentException(0,"Cannot create KMA-working-directory: "+m_workDir);
      }
    }
    catch(Exception ke) {
      // The inner KAgentException is caught here too and rewrapped with the same message.
      throw new KAgentException(0,"Cannot create KMA-working-directory: "+m_workDir,ke);
    }
    
    //how many PAAs accepted at the same time
    tmp = pFile.getProperty("kma.max.number.paa","NO_VAL");
    if (tmp.equalsIgnoreCase("NO_VAL"))
      throw new KAgentException(0,"Property kma.max.number.paa is missing");
    try {
      // Any integer is accepted, including zero and negative values.
      m_maxPaa = Integer.parseInt(tmp);
    }
    catch(Exception ke) {
      throw new KAgentException(0,"Property kma.max.number.paa is not numeric");
    }
    
    //should the diagnosis be done by an agent?
    tmp = pFile.getProperty("kma.diagnosis.with.agent","NO_VAL");
    if (tmp.equalsIgnoreCase("NO_VAL"))
      throw new KAgentException(0,"Property kma.diagnosis.with.agent is missing");
    // As with kma.delete.work.files, any value except "true" means false.
    m_diagnosisWithAgent = tmp.equalsIgnoreCase("true");

    //name of the properties file for diagnosis
    tmp = pFile.getProperty("kma.diagnosis.properties","NO_VAL");
    if (tmp.equalsIgnoreCase("NO_VAL"))
      throw new KAgentException(0,"Property kma.diagnosis.properties is missing");
    //the diagnosis properties file is located in the same directory as the kma properties
    int lastSlash = getPropertiesFileName().lastIndexOf(File.separatorChar);
    m_diagnosisProperties = getPropertiesFileName().substring(0,lastSlash+1)+tmp;
  }

  /**
   * Starts a system-process. If there are errors returned from the system, they will be logged.
   * @param exec the command to execute
   * @param outputMessage the name of the process, used in the error log
   * @return 999 ... an error occured
   *         -100 ... the process wrote to its error output
   *         otherwise the exit value of the process
   * @throws Exception if an error occured
   */
  protected int callProcess(String exec, String outputMessage) throws Exception {
    // Every call reuses the same two fixed file names in m_workDir, so two concurrent callProcess
    // calls on one agent would overwrite each other's script and error output.
    String errMsg = m_workDir+File.separator+"tempErrMsg.txt";
    String commandFile = m_workDir+File.separator+"tempCommand.bat";
    String cDir = null;
    Process cmd = null;
    int retVal = 0;

    cDir = System.getProperty("user.dir");
    File currentDir = new File(cDir);
    // Only standard error is redirected into the temp file; standard output of the command is
    // read and dropped, so that the command can't block on a full pipe.
    String totalCommand = exec+" 2> "+errMsg;

    try {
      //make the command to a bat-script
      PrintWriter commandWriter = new PrintWriter(new FileWriter(commandFile,false));
      commandWriter.println(totalCommand);
      commandWriter.close();
      
      //try to give the script full-permission
      String operatingSystem = System.getProperty("os.name");
      // The permission change runs only when os.name is exactly "Linux" ignoring case; on other
      // systems the script is started as written.
      if (operatingSystem.equalsIgnoreCase("Linux"))
        Runtime.getRuntime().exec("chmod a+x "+commandFile,null,currentDir).waitFor();
      
      //delete error-messages
      File errMsgFile = new File(errMsg);
      errMsgFile.delete();
      
      //start process
      cmd = Runtime.getRuntime().exec(commandFile,null,currentDir);
      cmd.getInputStream().transferTo(OutputStream.nullOutputStream());
      cmd.waitFor();
      
      //get status-code from system
      retVal = cmd.exitValue();
      
      //check if the temp-message-file is non-empty, then there were errors at the process
      if (errMsgFile.length() > 0) {
        KAgentLogger.msg(KAgentLogger.OUTPUT,this,this,"===== ERRORS from "+outputMessage);
        try (BufferedReader errReader = new BufferedReader(new InputStreamReader(new FileInputStream(errMsg)))) {
          String oneLine = "";
          while((oneLine=errReader.readLine()) != null) {
            KAgentLogger.msg(KAgentLogger.OUTPUT,this,this,oneLine);
          }
        }
        // Any stderr output overrides the exit value, so a command that exits 0 but prints
        // warnings still yields -100.
        retVal = -100;
      }
    }
    catch(Exception e) {
      KAgentLogger.msg(KAgentLogger.ERROR,this,this,"callProcess failed",e);
      // 999 is returned for any exception, including failures to write the script or start the
      // process, so callers cannot tell these apart from a real exit code of 999.
      retVal = 999;
    }
    return retVal;
  }
}
