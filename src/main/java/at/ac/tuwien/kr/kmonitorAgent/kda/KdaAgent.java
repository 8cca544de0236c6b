package at.ac.tuwien.kr.kmonitorAgent.kda;

import static at.ac.tuwien.kr.kmonitorAgent.common.literals.PropertyName.KDA_DELETE_WORK_FILES;
import static at.ac.tuwien.kr.kmonitorAgent.common.literals.PropertyName.KDA_MAX_NUMBER_KMA;
import static at.ac.tuwien.kr.kmonitorAgent.common.literals.PropertyName.KDA_ROOT_PROC;
import static at.ac.tuwien.kr.kmonitorAgent.common.literals.PropertyName.KDA_WORK_DIR;
import static at.ac.tuwien.kr.kmonitorAgent.common.literals.PropertyName.NO_VAL;

import at.ac.tuwien.kr.kmonitorAgent.common.CommonAgent;
import at.ac.tuwien.kr.kmonitorAgent.common.InternalCom;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentException;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.common.PropertiesFile;
import at.ac.tuwien.kr.kmonitorAgent.common.data.KmaOnKda;
import at.ac.tuwien.kr.kmonitorAgent.common.data.PaaOnKma;
import at.ac.tuwien.kr.kmonitorAgent.kda.performer.KdaInitialPerBehaviour;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * This KDA-agent is running as KDA-service agent. It can handle
 * KMA-agents that are using properties files in this project (which are
 * used by the KDA-agent, too). The number of simultaneous KMA-agents
 * is defined in a properties file. <br>
 * The KDA-agent is a template for all KDA-agent types. It is not instantiatable
 * because its abstract methods (e.g. <code>finishKdaAgent</code>) are not implemented. <br>
 * To create a new KDA-agent type it is enough to extend this template, to implement
 * the abstract methods, to add and activate property checks and to add and activate start,
 * shutdown and safety messages. <br>
 * Following properties are checked: <br>
 * <code>kda.root.proc</code> - root directory of all executables and libraries,
 * its necessary for the compiling of data and plans.<br>
 * <code>kda.work.dir</code> - working directory for all temporary files<br>
 * <code>kda.max.number.kma</code> - the maximum number of KMA-agent that are supported<br>
 * <code>kda.delete.work.files</code> - delete all (almost) files at the end<br>
 * <br>
 * The method doDiagnosis performs a diagnosis-process (which is invoked from a KMA-agent).<br>
 */
public abstract class KdaAgent extends CommonAgent {
	/** List of all up-to-date KMA-agents */
	// ArrayList <KmaOnKda>
	public ArrayList m_kmaAgents = new ArrayList();

	/** Maximum number of KMA-agents that the KDA will support */
	public int m_maxKma;

	/** Working directory of the KDA-agent */
	public String m_workDir;

	/** If true all files for a diagnosis are deleted (almost) */
	public boolean m_deleteWorkFiles;

	/** Diagnosis is processing at this KDA */
	public boolean m_diagnosisDirect = false;

	/** Path-prefix for a dlv-command */
	public String m_rootProc;

	/** SubDirectory of the working directory - is used for the current diagnosis */
	public String m_commandSubDir = "";

	public KdaAgent() {
		super();
	}

	/**
	 * Initialization of the KDA-agent. At first m_diagnosisDirect is set to false
	 * (default mode); each error occurs in an exeption and is caught by the coded
	 * exception handler. If one exception was thrown, the KDA switches off.<br>
	 * At first the super-method init() is called (it is substituting the common part
	 * of this method for all agents), then the properties of the KDA-agent are
	 * checked in checkProperties(), the individual part of the initialization of the
	 * KDA-agent-type is done in enhanceInit().<br>
	 * At last the K-Diagnose performer is added as initial behaviour of the KDA.
	 */
	protected void setup() {
		// Marks platform mode; setupForDirect sets this to true instead.
		m_diagnosisDirect = false;
		// checkProperties must run before enhanceInit, so subclasses can rely on m_rootProc,
		// m_workDir, m_maxKma and m_deleteWorkFiles being set.
		try {
			// Implements the common part of the initialization of all agents
			super.init();
			// Check the properties, standard properties for all KDA-agents 
			// and properties for the kda agent
			// Pay attention to the sequence of the KDA-agent-initializations: (I) KDA-agent-initialization 
			// (II) specific KDA-agent-initializations(properties)
			this.checkProperties(getPropertiesFile());
			// Implements the specific KDA-agent initialisation
			this.enhanceInit();
		}
		catch (Exception e) {
			// This method takes down the agent when an error occurs
			KAgentLogger.msg(KAgentLogger.ERROR, this, this, "Setup failed", e);
			// A failure at any step ends the agent. finishKdaAgent then runs even if enhanceInit
			// never did, so it must cope with partial initialization.
			endTheAgent();
		}
		// Activate K-Diagnose-performer
		addBehaviour(new KdaInitialPerBehaviour());
	}

	/**
	 * Log the end of the agent.
	 */
	protected void takeDown() {
		// Called by JADE after doDelete. It only logs; cleanup is done in endTheAgent.
		KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("KDA-Agent ").append(getAID().getName()).append(" terminating.").toString());
	}

	/** 
	 * Do an enhanced KDA-agent initialization.
	 */
	protected abstract void enhanceInit() throws Exception;

	/** 
	 * Do an enhanced KDA-agent initialization at startup of 
	 * the initial behavior of the KDA-agent.
	 */
	public abstract void enhanceInitialPerBehaviour() throws Exception;

	/** 
	 * Invoked at take down the agent.
	 */
	public abstract void finishKdaAgent();

	/** 
	 * Start a new diagnosis for a KDA-agent. The KDA is
	 * prepared, the data are copied (if necessary), the diagnosis is started.
	 */
	public abstract void doDiagnosis(KmaOnKda kda, PaaOnKma aKMA) throws Exception;

	/** 
	 * Copies the necessary data, which belongs to a PAA-agent.
	 */
	public abstract void initDatas(KmaOnKda kma, PaaOnKma aKMA) throws Exception;

	/** 
	 * Do an KDA-agent-specific-part of the protocolStart.
	 */
	public abstract void protocolStartSubAgent();

	/** 
	 * Kill the agent.
	 */
	public void endTheAgent() {
		// Order: subclass cleanup first, then the KDA is marked offline, then JADE is asked to
		// delete the agent.
		finishKdaAgent();
		InternalCom.getSetKdaOnline(InternalCom.SET, false);
		// Try to del the agent
		doDelete();
	}

	/** 
	 * Method creates the KDA for a direct diagnosis.
	 */
	protected void setupForDirect(String propertiesFileName) {
		// Set direct diagnosis
		m_diagnosisDirect = true;
		// Same order as setup, but no initial behaviour is added here.
		try {
			// Implements the common part of the initialization of all agents
			super.initDirect(propertiesFileName);
			// Check the properties, standard properties for all KDA-agents 
			// and properties for the KDA-agent
			// Pay attention to the sequence of the KDA-agent-initializations: (I) KDA-agent-initialization 
			// (II) specific KDA-agent-initializations(properties)
			this.checkProperties(getPropertiesFile());
			// Implements the specific KDA-agent initialisation
			this.enhanceInit();
		}
		catch (Exception e) {
			// This method takes down the agent when an error occurs
			KAgentLogger.msg(KAgentLogger.ERROR, this, this, "Setup failed", e);
			endTheAgent();
		}
	}

	/** 
	 * Create directory for a KMA.
	 *          @throws java.lang.Exception - on error
	 */
	public void makeDirKma(KmaOnKda aKMA) throws Exception {
		// Example: m_workDir /w and acceptedKmaID K1 give /w/K1. An existing directory is kept.
		// mkdir creates one level only, so m_workDir must already exist.
		String nameDir = new StringBuffer().append(m_workDir).append(File.separator).append(aKMA.acceptedKmaID).toString();
		// Only if directory doesn't exist
		File destDir = new File(nameDir);
		if (((!destDir.isDirectory()) && (!destDir.mkdir()))) {
			throw new KAgentException(0, new StringBuffer().append("Cannot create KMA-working-directory on KDA: ").append(nameDir).toString());
		}
	}

	/** 
	 * Create directory for a PAA.
	 *          @throws java.lang.Exception - on error
	 */
	public void makeDirPaa(KmaOnKda aKMA, PaaOnKma aPAA) throws Exception {
		// Example: /w/K1/P1. makeDirKma must have run first, since mkdir does not create the KMA
		// level.
		String nameDir = new StringBuffer().append(m_workDir).append(File.separator).append(aKMA.acceptedKmaID)
				.append(File.separator).append(aPAA.acceptedPaaID).toString();
		// Only if directory doesn't exist
		File destDir = new File(nameDir);
		if (((!destDir.isDirectory()) && (!destDir.mkdir()))) {
			throw new KAgentException(0, new StringBuffer().append("Cannot create KMA-working-directory on KDA: ").append(nameDir).toString());
		}
	}

	/** 
	 * Log the properties of the agent at startup.
	 */
	public void protocolStart() {
		KAgentLogger.msg(KAgentLogger.PROT, this, "====================================================");
		KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("==  START OF THE DIAGNOSIS-AGENT: ").append(getAgentID()).toString());
		KAgentLogger.msg(KAgentLogger.PROT, this, "====================================================");
		KAgentLogger.msg(KAgentLogger.PROT, this, "==  PROPERTIES:");
		KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("==  monitor.mode: ").append(getMonitorMode()).toString());
		KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("==  kda.root.proc: ").append(m_rootProc).toString());
		KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("==  kda.delete.work.files: ").append((m_deleteWorkFiles)
				? ("true") : ("false")).toString());
		KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("==  kda.work.dir: ").append(m_workDir).toString());
		KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("==  kda.max.number.kma: ").append(m_maxKma).toString());
		// Do an KDA-agent-specific-part of the protocolStart
		this.protocolStartSubAgent();
		KAgentLogger.msg(KAgentLogger.PROT, this, "==  END OF PROPERTIES:");
	}

	/** 
	 *  Method to check the properties <br>
	 *  kda.root.proc <br>
	 *  kda.work.dir <br>
	 *  kda.max.number.kma <br>
	 *  kda.delete.work.files <br>
	 *          @throws java.lang.Exception - on error<br>
	 */
	protected void checkProperties(PropertiesFile properties) throws Exception {
		String dummyString = null;
		// Root-directory of all executables
		// kda.root.proc
		m_rootProc = properties.getProperty(KDA_ROOT_PROC, NO_VAL);
		// Missing properties return NO_VAL, so this test also catches a value that is literally
		// NO_VAL in any letter case.
		if (m_rootProc.equalsIgnoreCase(NO_VAL)) {
			throw new KAgentException(0, new StringBuffer().append("Property ").append(KDA_ROOT_PROC).append(" is missing").toString());
		}
		// Delete all working-files
		// kda.delete.work.files = BOOLEAN
		dummyString = properties.getProperty(KDA_DELETE_WORK_FILES, NO_VAL);
		if (dummyString.equalsIgnoreCase(NO_VAL)) {
			throw new KAgentException(0, new StringBuffer().append("Property ").append(KDA_DELETE_WORK_FILES).append(" is missing").toString());
		}
		else {
			m_deleteWorkFiles = dummyString.equalsIgnoreCase("true");
		}
		// Working directory of the KDA-Agent
		// kda.work.dir = ...
		m_workDir = properties.getProperty(KDA_WORK_DIR, NO_VAL);
		if (m_workDir.equalsIgnoreCase(NO_VAL)) {
			throw new KAgentException(0, new StringBuffer().append("Property ").append(KDA_WORK_DIR).append(" is missing").toString());
		}
		else {
			try {
				// Only if directory doesn't exist
				File destDir = new File(m_workDir);
				// mkdir creates only the last level, so a missing parent directory makes startup
				// fail.
				if (((!destDir.isDirectory()) && (!destDir.mkdir()))) {
					throw new KAgentException(0, new StringBuffer().append("Cannot create KDA-working-directory: ").append(m_workDir).toString());
				}
			}
			catch (Exception e1) {
				// Any exception from the file checks is reported as the same startup error.
				throw new KAgentException(0, new StringBuffer().append("Cannot create KDA-working-directory: ").append(m_workDir).toString(), e1);
			}
		}
		// Maximum number of KMA-agents
		// kda.max.number.kma = INTEGER
		dummyString = properties.getProperty(KDA_MAX_NUMBER_KMA, NO_VAL);
		if (dummyString.equalsIgnoreCase(NO_VAL)) {
			throw new KAgentException(0, new StringBuffer().append("Property ").append(KDA_MAX_NUMBER_KMA).append(" is missing").toString());
		}
		else {
			try {
				// Convert the String into a number
				m_maxKma = Integer.parseInt(dummyString);
			}
			catch (Exception e) {
				// field was not numeric
				throw new KAgentException(0, new StringBuffer().append("Property ").append(KDA_MAX_NUMBER_KMA).append(" is not numeric").toString(), e);
			}
		}
	}

	/** 
	 * Calls a external program synchronously and prepares the protocol.
	 * return: Exit code, 999 on error
	 */
	protected int callProcess(String call, String receiver, boolean monitor) throws Exception {
		// This holds the exit code of the command file, or 999 if any step throws.
		int ret = 0;
		// m_commandSubDir is appended with no separator before it, so it must be empty or start
		// with one. Example: /w plus /K1/P1 gives /w/K1/P1/tempErrMsg.txt.
		String tempErrMessageFile = new StringBuffer().append(m_workDir).append(m_commandSubDir).append(File.separator).append(
				"tempErrMsg.txt").toString();
		String tempCommandFile = new StringBuffer().append(m_workDir).append(m_commandSubDir).append(File.separator).append(
				"tempCommand.bat").toString();
		String tempOutMessageFile = new StringBuffer().append(m_workDir).append(m_commandSubDir).append(File.separator)
				.append("tempOutMsg.txt").toString();
		// Contains the Path of the current user
		String path = System.getProperty("user.dir");
		File pfad = new File(path);
		// The redirects are written into the command file, so the shell that runs the file applies
		// them, not Java.
		String callWithErr = new StringBuffer().append(call).append(" 2> ").append(tempErrMessageFile).toString();
		// stdout goes to a file only when monitor is set; otherwise it comes back through the
		// process pipe.
		if (monitor) {
			callWithErr = new StringBuffer().append(callWithErr).append(" > ").append(tempOutMessageFile).toString();
		}
		try {
			// Write to the temporary command-file
			// for command-execution
			PrintWriter dateiLog = new PrintWriter(new FileWriter(tempCommandFile, false));
			dateiLog.println(callWithErr);
			dateiLog.close();
			// os.name is compared in full, ignoring case. On Linux the command file needs execute
			// permission before exec, and waitFor makes sure chmod has finished first.
			if (System.getProperty("os.name").equalsIgnoreCase("Linux")) {
				Process procLdd = Runtime.getRuntime().exec(new StringBuffer().append("chmod a+x ").append(tempCommandFile).toString(), null,
						pfad);
				procLdd.waitFor();
			}
			// Delete the old tempErrMessageFile
			File alterMessage = new File(tempErrMessageFile);
			// Deleted first, so an error file left by an earlier call is not logged as this call's
			// output.
			alterMessage.delete();
			// Execute the command
			Process proc = Runtime.getRuntime().exec(tempCommandFile, null, pfad);
			// the output is read, so that the process can't block on a full pipe
			proc.getInputStream().transferTo(OutputStream.nullOutputStream());
			// Runs after the pipe is drained, so the wait cannot hang on a full output buffer.
			proc.waitFor();
			ret = proc.exitValue();
			File inhalt = new File(tempErrMessageFile);
			// The error-message (from outside the agent) will be written in the agent-log-file 
			if (inhalt.length() > 0) {
				KAgentLogger.msg(KAgentLogger.OUTPUT, this, this, new StringBuffer().append("===== ERRORS from ").append(receiver).toString());
				// The error-message (from outside the agent) will be written in the agent-log-file 
				BufferedReader lies = new BufferedReader(new InputStreamReader(new FileInputStream(tempErrMessageFile)));
				String zeile = "";
				while ((zeile = lies.readLine()) != null) {
					KAgentLogger.msg(KAgentLogger.OUTPUT, this, this, zeile);
				}
				lies.close();
			}
			// Read the output of the command and write it in the protocol-log
			File outContent = new File(tempOutMessageFile);
			// The output-file will be written in the agent-log-file 
			if (monitor && (outContent.length() > 0)) {
				KAgentLogger.msg(KAgentLogger.OUTPUT, this, this, new StringBuffer().append("===== OUTPUT from ").append(receiver).toString());
				// The output will be written in the agent-log-file 
				BufferedReader lies = new BufferedReader(new InputStreamReader(new FileInputStream(tempOutMessageFile)));
				String zeile = "";
				while ((zeile = lies.readLine()) != null) {
					KAgentLogger.msg(KAgentLogger.OUTPUT, this, this, zeile);
				}
				lies.close();
			}
		}
		catch (Exception e) {
			KAgentLogger.msg(KAgentLogger.ERROR, this, this, "callProcess failed", e);
			// A command that itself exits with 999 looks the same to callers.
			ret = 999;
		}
		return (ret);
	}
}
