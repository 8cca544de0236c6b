/*
 * Decides, for each incoming state of an accepted plan, whether that state is a checkpoint that
 * needs diagnosis. It writes the state to files in a per-PAA working directory
 * (m_workDir/acceptedPaaID), runs external processes (DLV and two transform programs), and reads
 * the checkpoint timestamps they produce as a sorted integer list. initDatasAndRelevantStates must
 * run first for a PAA: it fills the init data that doMonitoring later reads back from initRefOnKma
 * and creates the _plan.dl file that every DLV call uses. The fields m_actPaa and m_initData are
 * overwritten on each call, so every public method acts on the PAA passed to it.
 */
package at.ac.tuwien.kr.kmonitorAgent.kma;

import at.ac.tuwien.kr.kmonitorAgent.common.KAgentException;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.common.PropertiesFile;
import at.ac.tuwien.kr.kmonitorAgent.common.data.InitDataRef;
import at.ac.tuwien.kr.kmonitorAgent.common.data.MonitorResult;
import at.ac.tuwien.kr.kmonitorAgent.common.data.PaaOnKma;
import at.ac.tuwien.kr.kmonitorAgent.common.literals.CheckPolicy;
import at.ac.tuwien.kr.kmonitorAgent.kda.KdaAgentStd;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The KmaAgentStd class for the Kma Agent.
 *
 */
public class KmaAgentStd extends KmaAgent {
	
  /** 
   * Standard definitions
   */
  public static final int RESULT_NO_ERROR = 250;

  /** 
   * Definitions for working-files
   */
  public static final String TEMPFILE_NOW = "_now";
  /**
   * The working-file names are each appended to m_workDir/acceptedPaaID, so every PAA gets its own
   * set, and each monitoring call overwrites the files from the previous one.
   */
  public static final String TEMPFILE_CSTATE = "_cstate";
  public static final String TEMPFILE_CHECKPOINTS = "_checkpoints";
  /**
   * Holds the output of the second transform program; makeArrayFromFile keeps only its lines that
   * parse as integers.
   */
  public static final String TEMPFILE_CHECKPOINTS2 = "_checkpoints2";
  public static final String TEMPFILE_PLAN_DL = "_plan.dl";
  
   
  // Private data
  private PaaOnKma m_actPaa;
  /**
   * Set by fillPrivateInitData during initialisation and rebound from initRefOnKma at the start of
   * each doMonitoring call.
   */
  private InitDataRef m_initData;

  // Properties of the KmaAgent
  private String m_procDlv;
  /**
   * Used by createPlanDl to turn the plan file into _plan.dl.
   */
  private String m_procPlanTransform1;
  /**
   * Used by makeArrayFromFile to turn raw DLV output in _checkpoints into _checkpoints2.
   */
  private String m_procPlanTransform2;

  
  /**
   * Setup-Method of the Agent.
   * @see at.ac.tuwien.kr.kmonitorAgent.kma.KmaAgent#setup()
   */
  protected void setup() {
  	
  	// At first call setup of the super class
  	super.setup();

  }// end setup()

  
  /**
   * Reads the five required properties; the first missing one aborts initialisation with a
   * KAgentException.
   */
  protected void enhanceInit() throws Exception {

    // Check my own Properties
    this.checkMyProperties(getPropertiesFile());

  }// end enhanceInit()

  
  public void enhanceInitialPerBehaviour() throws Exception {

  }// end enhanceInitialPerBehaviour()
  
  
  /**
   * The order of steps matters: createPlanDl needs m_initData.filePlan from fillPrivateInitData,
   * and findRelevantStatesForStatic needs the _plan.dl that createPlanDl writes.
   */
  public void initDatasAndRelevantStates(PaaOnKma actPaa) throws Exception {
     
    // Store the current PAA
    m_actPaa = actPaa;
    
    // fill the private InitData
    fillPrivateInitData();
    
    // create the Plan.dl-file
    createPlanDl();
    
    // If the checkpolicy is fixed-static, find the relevant states now
    if (m_initData.typeCheckpolicy == CheckPolicy.STATIC) {
    	
    	// Under the static policy the checkpoint list is computed only here, once per PAA, and
    	// monitoringStatic just compares each later timestamp against it.
    	this.findRelevantStatesForStatic();
    }
    else {
    	
      // This field from the datacontainer must be empty !!!
      m_actPaa.relevantStates = null;
    }
    
  }// end initDatasAndRelevantStates()

  
  /**
   * Returns 1 if the current state is relevant and 0 otherwise. Example: static policy with
   * relevantStates [3, 7] and timeStamp 7 returns 1; timeStamp 4 returns 0. It needs initRefOnKma,
   * which initDatasAndRelevantStates sets.
   */
  public int doMonitoring(PaaOnKma actPaa) throws Exception {
    boolean isRelevant;
    
    // Store the current PAA and its own InitData
    m_actPaa = actPaa;
    // Rebinding here keeps m_initData matched to the passed PAA rather than to whichever PAA this
    // agent handled last.
    m_initData = m_actPaa.initRefOnKma;

    // prepare Monitoring
    prepareMonitoring();
    
    // Select Policy and perform monitoring
    switch (m_initData.typeCheckpolicy) {
    	case CheckPolicy.STATIC: // fixed static
    		isRelevant = this.monitoringStatic();
    		break;
    	case CheckPolicy.DYNAMIC: // dynamic
    		isRelevant = this.monitoringDynamic();
      	break;
      // Any policy value other than STATIC or DYNAMIC falls through to the sleep mode.
      default:
      	isRelevant = this.monitoringSleep();
      	break;
    }
    
    // Return the result respectively RelevantState
    if (isRelevant == false) {
      
    	// This field from the datacontainer must be empty !!!
      m_actPaa.moniResult = new MonitorResult();
      // For a state that is not relevant the result is RESULT_NO_ERROR (250) and diagResult is
      // cleared, so finishMonitoring later leaves this 250 in place.
      m_actPaa.moniResult.result = RESULT_NO_ERROR;
      m_actPaa.diagResult = null;

      // not a relevant state
      return 0;
    }
    
    // relevant state
    return 1;
    
  }// end doMonitoring()
  
  
  /**
   * doDiagnosisDirect() directly calls the KdaAgentStd 
   */
  public void doDiagnosisDirect(PaaOnKma actPaa) throws Exception {
    
  	// Store the current PAA
    m_actPaa = actPaa;
    
    // Execute the Diagnosis
    KdaAgentStd.doDiagnosisDirect(m_actPaa, getAgentID(), m_diagnosisProperties);

  }// end doDiagnosisDirect()
  
  
  /**
   * Fixes the final moniResult in one of three ways. A diagnosis result replaces it with a copy of
   * diagResult.result. With no diagnosis and no moniResult it becomes 250. Otherwise the existing
   * moniResult, for example the one set in doMonitoring, is kept.
   */
  public void finishMonitoring(PaaOnKma actPaa) throws Exception {
    
    // Store the current PAA
  	m_actPaa = actPaa;
  	
  	if (m_actPaa.diagResult == null) {
      if (m_actPaa.moniResult == null) {
      	m_actPaa.moniResult = new MonitorResult();
        m_actPaa.moniResult.result = RESULT_NO_ERROR;
  	  } 
  	  else {
  	  	// Diagnosis was not performed, do nothing
  	  }
    } 
    else {
      m_actPaa.moniResult = new MonitorResult();
      m_actPaa.moniResult.result = m_actPaa.diagResult.result;
    }
    
  }// end finishMonitoring()
  
  
  /**
   * Finishing before terminate this Sub-Agent. 
   */
  public void finishKmaAgent() {
  }

  
  /** 
   * Prints specific Protocolling-Information of the subclass
   */
  public void protocolStartSubAgent() {

  	// m_prefixState and m_prefixCstate are inherited fields that checkMyProperties fills.
  	KAgentLogger.msg(KAgentLogger.PROT,this,"==  kma.prefix.state: " + m_prefixState);
  	KAgentLogger.msg(KAgentLogger.PROT,this,"==  kma.prefix.cstate: " + m_prefixCstate);
  	KAgentLogger.msg(KAgentLogger.PROT,this,"==  kma.proc.dlv: " + m_procDlv);
  	KAgentLogger.msg(KAgentLogger.PROT,this,"==  kma.proc.plan.transform1: " + m_procPlanTransform1);
  	KAgentLogger.msg(KAgentLogger.PROT,this,"==  kma.proc.plan.transform2: " + m_procPlanTransform2);
  	
  }// end protocolStartSubAgent()
  
  
  /**
   * Reads the necessary Informations out of the PropertiesFile for this Agent.
   */
  protected void checkMyProperties(PropertiesFile p) throws Exception {
   
    // "NO_VAL" is the default that marks a property as absent. Because the test ignores case, a
    // value spelled "no_val" also counts as missing. The checks run in order, so properties after
    // the first missing one are never read.
    m_prefixState = p.getProperty("kma.prefix.state", "NO_VAL");
    if (m_prefixState.equalsIgnoreCase("NO_VAL")) {
      throw new KAgentException(0, "Property kma.prefix.state is missing");
    }

    m_prefixCstate = p.getProperty("kma.prefix.cstate", "NO_VAL");
    if (m_prefixCstate.equalsIgnoreCase("NO_VAL")) {
      throw new KAgentException(0, "Property kma.prefix.cstate is missing");
    }

    m_procDlv = p.getProperty("kma.proc.dlv", "NO_VAL");
    if (m_procDlv.equalsIgnoreCase("NO_VAL")) {
      throw new KAgentException(0, "Property kma.proc.dlv is missing");
    }
    
    m_procPlanTransform1 = p.getProperty("kma.proc.plan.transform1", "NO_VAL");
    if (m_procPlanTransform1.equalsIgnoreCase("NO_VAL")) {
      throw new KAgentException(0, "Property kma.proc.plan.transform1 is missing");
    }

    m_procPlanTransform2 = p.getProperty("kma.proc.plan.transform2", "NO_VAL");
    if (m_procPlanTransform2.equalsIgnoreCase("NO_VAL")) {
      throw new KAgentException(0, "Property kma.proc.plan.transform2 is missing");
    }

  }// end checkMyProperties()

  
  /**
   * Prepares the Monitoring, writes the incomming state on the filesystem
   */
  private void prepareMonitoring() throws Exception {

	  // prepare the files
	  if (m_actPaa.stateData.stateAsReference == false) {
      // Only built when the state arrives as content rather than as a reference. Example: prefix
      // "state" and timeStamp 4 give m_workDir/<acceptedPaaID>/state.4.
      m_actPaa.stateData.fileState = m_workDir 
                                     + File.separator + m_actPaa.acceptedPaaID 
                                     + File.separator + m_prefixState
                                     + "."
                                     + m_actPaa.stateData.timeStamp;
      try (BufferedWriter ofp = new BufferedWriter(new OutputStreamWriter(
                          new FileOutputStream(m_actPaa.stateData.fileState)))) {
        // contentState must be an ArrayList of String. A failed cast or write inside the try is
        // rethrown as a KAgentException naming the file.
        ArrayList<String> tl = (ArrayList<String>) m_actPaa.stateData.contentState;
        for (String o: tl) {
          ofp.write(o);
          ofp.newLine();
        }
      }
      catch (Exception e0) {        
      	throw new KAgentException(0, "Cannot write the state-file: " 
                                     + m_actPaa.stateData.fileState, e0);
      }
    }

	  // The cstate file is a line-by-line trimmed copy of fileState, so fileState must already be
	  // set, either just above or by the sender when the state is a reference.
	  if (m_actPaa.stateData.stateComplete == true) {
      m_actPaa.fileCstate = m_workDir 
                            + File.separator + m_actPaa.acceptedPaaID 
                            + File.separator + m_prefixCstate
                            + "."
                            + m_actPaa.stateData.timeStamp;
      try (BufferedReader ifp = new BufferedReader(new InputStreamReader(
                            new FileInputStream(m_actPaa.stateData.fileState)));
           BufferedWriter ofp = new BufferedWriter(new OutputStreamWriter(
                         new FileOutputStream(m_actPaa.fileCstate)))) {
        String i;
        while ((i = ifp.readLine()) != null) {
          i = i.trim();
          ofp.write(i);
          ofp.newLine();
        }
      }
      catch (Exception e0) {        
      	throw new KAgentException(0, "Cannot write the cstate-file: " 
                                     + m_actPaa.fileCstate, e0);
      }
    }

  }// end prepareMonitoring()

  
  /**
   * Perform the Monitoring for fixed static checkpolicy
   */
  private boolean monitoringStatic() throws Exception {
  	
    boolean result = false;
    
    // With no list, as when the static DLV run produced none, no state is relevant; otherwise it
    // is a linear search for an exact timestamp match.
    if (m_actPaa.relevantStates != null) {
      Iterator it = m_actPaa.relevantStates.iterator();
      while (it.hasNext()) {
        int i = (Integer) it.next();
        if (i == m_actPaa.stateData.timeStamp) {
          result = true;
          break;
        }
      }
    }
    
    return result;

  }// end monitoringStatic()

  
  /**
   * Perform the Monitoring for dynamic checkpolicy
   */
  private boolean monitoringDynamic() throws Exception {
  	
    // The list computed for this state is cleared after the decision, so a dynamic-policy PAA
    // never carries checkpoints over to the next state.
    boolean result = this.monitoringDynSleep();
    
    // Empty the relevant for Monitoring dynamic
    m_actPaa.relevantStates = null;

    return result;
    
  }// end monitoringDynamic() 
  
    
  /**
   * Perform the Monitoring for sleeping checkpolicy
   */
  private boolean monitoringSleep() throws Exception {
  	
    boolean result;

    result = this.monitoringDynSleep();

    // Keeps only the first checkpoint greater than the current timestamp. The list is sorted
    // ascending, so this is the nearest future one. Example: [2, 5, 9] with timeStamp 5 returns
    // true and leaves [9]. A null list or any exception during the scan leaves -1, which clears
    // the list.
    int nextState = -1;
    try {
      Iterator it = m_actPaa.relevantStates.iterator();
      while (it.hasNext()) {
        int help = (Integer) it.next();
        if (help > m_actPaa.stateData.timeStamp) {
          nextState = help;
          break;
        }
      }
    } 
    catch (Exception e) {
      nextState = -1;
    }

    if (nextState == -1) {
      m_actPaa.relevantStates = null;
    }
    else {
      m_actPaa.relevantStates = new ArrayList<Integer>();
      m_actPaa.relevantStates.add(nextState);
    }
    
    return result;
    
  }// end monitoringSleep() 

  
  /**
   * Start the DLV for a dynamic- or sleep-checkpolicy 
   */
  private boolean monitoringDynSleep() throws Exception {
  	
    String fileCstate;
    String fileNow;
    String filePlanDl;
    String fileCheckpoints;
    String cmd;
    
    // Filenames
    fileCstate = m_workDir 
                 + File.separator + m_actPaa.acceptedPaaID
                 + File.separator + TEMPFILE_CSTATE;

    // Unlike the per-timestamp state files, these fixed names are rewritten on every call for the
    // same PAA.
    fileNow = m_workDir 
              + File.separator + m_actPaa.acceptedPaaID
              + File.separator + TEMPFILE_NOW;

    filePlanDl = m_workDir 
                 + File.separator + m_actPaa.acceptedPaaID
                 + File.separator + TEMPFILE_PLAN_DL;

    fileCheckpoints = m_workDir 
                      + File.separator + m_actPaa.acceptedPaaID
                      + File.separator + TEMPFILE_CHECKPOINTS;


    // With "_cstate" containing all the cstate-facts 
    try (BufferedReader ifp = new BufferedReader(new InputStreamReader
                                        (new FileInputStream(m_actPaa.fileCstate)));
         BufferedWriter ofp = new BufferedWriter(new OutputStreamWriter
                                        (new FileOutputStream(fileCstate)))) {
      String i;
      while ((i = ifp.readLine()) != null) {
        // Turns each cstate line into DLV facts. Example: "STATE 3: on(a,b), clear(c)" becomes
        // "STATE 3: on(a,b). clear(c)" after the first replace, then " on(a,b). clear(c)" once the
        // STATE prefix is removed, then gets a trailing "." and is trimmed to "on(a,b).
        // clear(c).". Commas inside parentheses are kept because they do not follow ")".
        String o = i.replaceAll("[)] *[,]", ").");
        o = o.replaceAll("STATE *[0-9]+ *:", "");
        if (o.endsWith(")")) {
          o = o + ".";
        }
        o = o.trim();
        ofp.write(o);
      }
    }
    catch (Exception e0) {        
    	throw new KAgentException(0, "Cannot write the _cstate-file: " 
                                       + fileCstate, e0);
  	}

    // With "_now" containing the "now(tt)."-Fakt 
    try (BufferedWriter ofp = new BufferedWriter(new OutputStreamWriter
                                           (new FileOutputStream(fileNow)))) {
      // A single fact marking the current time, for example "now(5)." for timeStamp 5.
      ofp.write("now(" + m_actPaa.stateData.timeStamp + ").");
    }
    catch (Exception e0) {        
    	throw new KAgentException(0, "Cannot write the _now-file: " 
                                     + fileNow, e0);
    }
    
      
    // Now the DLV-Call
    String checkpolicy = m_initData.fileCheckpolicy;
    
    // Inputs are passed in this order: the current-state facts, the check-policy program, the now
    // fact and the plan facts, with the output redirected into _checkpoints.
    cmd = m_rootProc 
          + File.separator + m_procDlv 
          + " -silent " 
          + fileCstate + " " + checkpolicy + " " + fileNow 
          + " " + filePlanDl
          + " > " + fileCheckpoints;
    
    // Only the return value -100 counts as a failure; any other value is accepted and the output
    // file is read as it stands.
    if (this.callProcess(cmd, "DLV") == -100) {
    	throw new KAgentException(0, "DLV failed");
    }

    // The newly computed, sorted checkpoints replace any previous list before the current
    // timestamp is looked up in it.
    m_actPaa.relevantStates = makeArrayFromFile(fileCheckpoints);
    
    boolean result =  false;
    Iterator it = m_actPaa.relevantStates.iterator();
    while (it.hasNext()) {       
      int i = (Integer)it.next(); 
      if (i == m_actPaa.stateData.timeStamp) {
      	result = true;
      	break;
      }
    }
    
    return result;
    
  }// end monitoringDynSleep() 

  
  /**
   * Runs the second transform on the DLV output and parses the result into an ascending list of
   * integers. Duplicates are kept and an empty file gives an empty list. Both monitoringDynSleep
   * and findRelevantStatesForStatic rely on its ascending order.
   */
  private ArrayList makeArrayFromFile(String fileCheckpoints) throws Exception {
    
    // Checkpoints2
    String fileCheckpoints2 = m_workDir 
                              + File.separator + m_actPaa.acceptedPaaID
                              + File.separator + TEMPFILE_CHECKPOINTS2;
    
    // Start the transforming from Checkpoints to Checkpoints2
    String cmd = m_rootProc 
                 + File.separator + m_procPlanTransform2 
                 + " < " + fileCheckpoints + " > " + fileCheckpoints2;
    
    if (this.callProcess(cmd, m_procPlanTransform2) == -100) {
    	throw new KAgentException(0, "" + m_procPlanTransform2
                                       + " failed");
    }
    
    ArrayList<Integer> help = new ArrayList<Integer>();
    int iHelp;
    BufferedReader ifp;
      
    try { 
      ifp = new BufferedReader(new InputStreamReader
                                    (new FileInputStream(fileCheckpoints2)));
      String i;
      while ((i = ifp.readLine()) != null) {
        try {
          // Lines that do not parse as an integer after trimming, such as blank lines, are dropped
          // without an error.
          iHelp = Integer.parseInt(i.trim());
          help.add(iHelp);
        }
        catch (Exception e2) {
          // lines that are no numbers are skipped
        }
      }
      ifp.close();
    }
    catch (Exception e0) {        
    	throw new KAgentException(0, 
                         "Cannot read  the _checkpoints2-file: " 
                         + fileCheckpoints2, e0);
    }
      
    // Sorting help (insertion sort, ascending)
    ArrayList<Integer> o = new ArrayList<Integer>();
    int xHelp;
    int xPos;
    iHelp = 0;
    
    // Insertion sort: iHelp counts how many elements already in o are less than or equal to e, so
    // equal values go after existing ones. Example: [7, 2, 7] builds [7], then [2, 7], then [2, 7,
    // 7].
    for (int e: help) {
    	xHelp = e;
      iHelp = 0;
      Iterator it = o.iterator();
      while (it.hasNext()) {
        xPos = (Integer)it.next();
        if (xPos <= xHelp) {
          iHelp++;
        }
        else {
          break;
        }
      }

      o.add(iHelp, xHelp);
    }
    
    return o;
    
  }// end makeArrayFromFile() 

  
  /**
   * Uses an existing initRef unchanged. Otherwise it copies the fields from initContent and
   * resolves each file name to m_workDir/acceptedPaaID/name. Either way the result is published in
   * initRefOnKma for doMonitoring.
   */
  private void fillPrivateInitData() {
    
  	if (m_actPaa.initRef != null) {
      m_initData = m_actPaa.initRef; 
    }
    else {
      m_initData = new InitDataRef(); 
      m_initData.agentID = m_actPaa.initContent.agentID;
      m_initData.agentAID = m_actPaa.initContent.agentAID;
      m_initData.typeCheckpolicy = m_actPaa.initContent.typeCheckpolicy;
      m_initData.typeTrajectory = m_actPaa.initContent.typeTrajectory;
      m_initData.fileKPlan = m_workDir 
                             + File.separator + m_actPaa.acceptedPaaID 
                             + File.separator + m_actPaa.initContent.nameKPlan;
      m_initData.fileBackgroundDl = m_workDir 
                                    + File.separator + m_actPaa.acceptedPaaID 
                                    + File.separator + m_actPaa.initContent.nameBackgroundDl;
      m_initData.filePlan = m_workDir 
                            + File.separator + m_actPaa.acceptedPaaID 
                            + File.separator + m_actPaa.initContent.namePlan;
      m_initData.fileTPlan = m_workDir 
                             + File.separator + m_actPaa.acceptedPaaID 
                             + File.separator + m_actPaa.initContent.nameTPlan;
      m_initData.fileCheckpolicy = m_workDir 
                                   + File.separator + m_actPaa.acceptedPaaID 
                                   + File.separator + m_actPaa.initContent.nameCheckpolicy;
    }
    
    // Set pointer to the m_initData for next functions in the ProcessChain
    m_actPaa.initRefOnKma = m_initData;

  }// end fillPrivateInitData()

  
  /**
   * Converts the plan into _plan.dl with the first transform. The static DLV run and every dynamic
   * or sleep DLV run both read this file.
   */
  private void createPlanDl() throws Exception {
    
    String filePlanDl = m_workDir 
                         + File.separator + m_actPaa.acceptedPaaID 
                         + File.separator + TEMPFILE_PLAN_DL;
    
    String cmd = m_rootProc 
                 + File.separator + m_procPlanTransform1 
                 + " < " + m_initData.filePlan + " > " + filePlanDl;
    
    if (this.callProcess(cmd, m_procPlanTransform1) == -100) {
 			throw new KAgentException(0, "" + m_procPlanTransform1 + " failed");
    }
    
  }// end createPlanDl()

  
  /**
   * Runs DLV on only the check-policy program and the plan facts, with no state or now fact, so
   * the checkpoints depend on the plan alone and stay valid for every later state.
   */
  private void findRelevantStatesForStatic() throws Exception {
    // Now initialize the DLV with "plan" and "checkpoints"

    String filePlanDl = m_workDir 
                         + File.separator + m_actPaa.acceptedPaaID 
                         + File.separator + TEMPFILE_PLAN_DL;

    String fileCheckpoints = m_workDir 
                             + File.separator + m_actPaa.acceptedPaaID 
                             + File.separator + TEMPFILE_CHECKPOINTS;
    
    String cmd = m_rootProc 
                 + File.separator + m_procDlv 
                 + " -silent " + m_initData.fileCheckpolicy + " "
                 + filePlanDl + " > " + fileCheckpoints;
    
    if (this.callProcess(cmd, "DLV") == -100) {
    	throw new KAgentException(0, "DLV failed");
    }
    
    m_actPaa.relevantStates = makeArrayFromFile(fileCheckpoints);

  }// end findRelevantStatesForStatic() 

  
}// end of class KmaAgentStd
