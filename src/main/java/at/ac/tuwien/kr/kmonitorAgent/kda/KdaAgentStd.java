/*
 * Runs a diagnosis for one PAA under a KMA account by chaining external processes and temporary
 * files inside WORK_DIR/acceptedKmaID/acceptedPaaID. initDatas must run first for a PAA: it
 * selects the init data, turns the plan into an enforcing plan and an enforcing dl, and builds the
 * trajectories file. doDiagnosis then writes or reuses the state file, turns it into a goal plan,
 * lets DLV compute the matchplan from the enforcing files and the goal plan, and finally runs the
 * diagnosis process on trajectories and matchplan. The current PAA, account and init data are held
 * in fields that every step reads, so the steps must run in this order on one instance.
 */
package at.ac.tuwien.kr.kmonitorAgent.kda;

import at.ac.tuwien.kr.kmonitorAgent.common.KAgentException;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.common.PropertiesFile;
import at.ac.tuwien.kr.kmonitorAgent.common.data.DiagnosisResult;
import at.ac.tuwien.kr.kmonitorAgent.common.data.InitDataRef;
import at.ac.tuwien.kr.kmonitorAgent.common.data.KmaOnKda;
import at.ac.tuwien.kr.kmonitorAgent.common.data.PaaOnKma;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * This class implements the KdaAgent.
 */
public class KdaAgentStd extends KdaAgent {

	// Attribute
	
	/** Result when no error occur in called process */
	static public final int RESULT_NO_ERROR = 250;
	
	/** File with the enforcing plan */
	static public final String TEMPFILE_ENFORCING_PLAN = "_enforcing.plan";
	
	/** File with the enforcing dl */
	static public final String TEMPFILE_ENFORCING_DL = "_enforcing.dl";

	/** File with the goal plan */
	static public final String TEMPFILE_GOAL_PLAN = "_goal.plan";
	
	/** File with the trajectories */
	static public final String TEMPFILE_TRAJECTORIES_TRAJ = "_trajectories.traj";

	/** File with the matchplan */
	static public final String TEMPFILE_MATCHPLAN_TRAJ = "_matchplan.traj";
	
	/** Current workingdata on PAA */
	private PaaOnKma m_actPaa;
	
	/** Current account data.*/
	private KmaOnKda m_actKma;

	/** Current initData */
	private InitDataRef m_initData;

	// Properties	

	/** kda.proc.dlv */
	private String m_procDlv;
	
	/** kda.proc.plan.transform1 */
	private String m_procPlanTransform1;

	/** kda.proc.plan.transform2 */
	private String m_procPlanTransform2;

	/** kda.proc.state.transform */
	private String m_procStateTransform;

	/** kda.proc.compute.diagnosis */
	private String m_procComputeDiagnosis;
	
	/** typ of diagnosis */
	private String m_diagnosisType;
	
	/** kda.prefix.state */
	private String m_prefixState;
	
	// ++++++++++++++++
	//   MAIN method
	// ++++++++++++++++
	
	/**
	 * Makes diagnosis in direct way.
	 * @param specifKDiagnosis diagnosis specification
	 * @throws Exception if something went wrong
	 */
	static public void doDiagnosisDirect(PaaOnKma specifKDiagnosis, String kmaID, String propertiesFileName) throws Exception {

		// A fresh agent per call, so the fields that hold the current PAA and account start out
		// unset.
		KdaAgentStd kdaAgent = new KdaAgentStd();
		
		kdaAgent.setupForDirect(propertiesFileName);
		
		// Create needed structures
		
		KmaOnKda account = new KmaOnKda();
		
		// The given ID serves as both the requested and the accepted KMA ID, because every
		// temporary path is built from acceptedKmaID.
		account.kmaID = kmaID;
		account.acceptedKmaID = kmaID;
		account.kmaAID = null;
		
		// The account and PAA directories are created here, before initDatas and doDiagnosis write
		// any files into them.
		kdaAgent.makeDirKma(account);
		kdaAgent.makeDirPaa(account, specifKDiagnosis);

		// The command subdirectory is the separator followed by the KMA ID, for example "/k1" on a
		// Unix-style system.
		kdaAgent.m_commandSubDir = File.separator + kmaID;
		
		// Both phases get the same specification, so the enforcing files and trajectories written
		// here are read again by doDiagnosis.
		kdaAgent.initDatas(account, specifKDiagnosis);
		kdaAgent.doDiagnosis(account, specifKDiagnosis);
	}

	// +++++++++++++++++++++++++++++++
	//   Protected methods for setup
	// +++++++++++++++++++++++++++++++
	
	@Override
	protected void setup() {

		// Handle standard things

		super.setup();
		
	}

	@Override
	protected void enhanceInit() throws Exception {
		// Reads and checks the properties during init, so a missing or invalid kda property makes
		// the initialisation fail with a KAgentException.
		checkMyProperties(getPropertiesFile());
	}

	@Override
	public void enhanceInitialPerBehaviour() throws Exception {
		// Nothing to do
	}
	
	// +++++++++++++++++++++++++
	//    Methods from KdaAgent
	// +++++++++++++++++++++++++

	/**
	 * {@inheritDoc}
	 * @see at.ac.tuwien.kr.kmonitorAgent.kda.KdaAgent#initDatas(at.ac.tuwien.kr.kmonitorAgent.common.data.KmaOnKda, at.ac.tuwien.kr.kmonitorAgent.common.data.PaaOnKma)
	 */
	@Override
	public void initDatas( KmaOnKda account, PaaOnKma specifKInit) throws Exception {
		
		// Stored in fields because every later step reads the current PAA and account from them
		// instead of taking parameters.
		m_actPaa = specifKInit;
		m_actKma = account;
		
		// Must run before prepareThePlan, which reads filePlan from the selected init data.
		selectInitData();
		
		prepareThePlan();
		
		// The comparison is case-insensitive, so "ADD" selects the DLV run with the KPlan and
		// "New" the run without it. Any other value copies the TPlan directly, and typeTrajectory
		// must not be null.
		if ( m_initData.typeTrajectory.equalsIgnoreCase( "add")) {
			genTrajectoriesAdd();
		} else if ( m_initData.typeTrajectory.equalsIgnoreCase( "new")) {
			genTrajectoriesNew();
		} else {
			genTrajectoriesExt();
		}
		
	}

	/**
	 * {@inheritDoc}
	 * @see at.ac.tuwien.kr.kmonitorAgent.kda.KdaAgent#doDiagnosis(at.ac.tuwien.kr.kmonitorAgent.common.data.KmaOnKda, at.ac.tuwien.kr.kmonitorAgent.common.data.PaaOnKma)
	 */
	@Override
	public void doDiagnosis(KmaOnKda account, PaaOnKma specifKDiagnosis) throws Exception {
		
		// Set again because doDiagnosis may be called with a different object than initDatas; the
		// init data is reselected from it on the next line.
		m_actPaa = specifKDiagnosis;
		m_actKma = account;
		
		selectInitData();
		
		// Writes the state file when the state arrives as content and sets fileState, which
		// prepareTheState then reads.
		prepareStateContent();
		
		prepareTheState();
		
		// Reads the enforcing plan and dl from initDatas and the goal plan from prepareTheState,
		// so both must have run for this PAA.
		genMatchPlan();
		
		// Needs the trajectories file from initDatas and the matchplan written just before.
		callDiagnosis();
	}

	/**
	 * {@inheritDoc}
	 * @see at.ac.tuwien.kr.kmonitorAgent.kda.KdaAgent#finishKdaAgent()
	 */
	@Override
	public void finishKdaAgent() {
		// Nothing to do		
	}

	/**
	 * {@inheritDoc}
	 * @see at.ac.tuwien.kr.kmonitorAgent.kda.KdaAgent#protocolStartSubAgent()
	 */
	@Override
	public void protocolStartSubAgent() {

		// Logs the values loaded by checkMyProperties, so it shows nulls if it is called before
		// the properties have been read.
		KAgentLogger.msg( KAgentLogger.PROT, this, "==  kda.proc.dlv: " + m_procDlv);
		KAgentLogger.msg( KAgentLogger.PROT, this, "==  kda.proc.plan.transform1: " + m_procPlanTransform1);
		KAgentLogger.msg( KAgentLogger.PROT, this, "==  kda.proc.plan.transform2: " + m_procPlanTransform2);
		KAgentLogger.msg( KAgentLogger.PROT, this, "==  kda.proc.state.transform: " + m_procStateTransform);
		KAgentLogger.msg( KAgentLogger.PROT, this, "==  kda.proc.compute.diagnosis: " + m_procComputeDiagnosis);
		KAgentLogger.msg( KAgentLogger.PROT, this, "==  kda.diagnosis.type: " + m_diagnosisType);
		KAgentLogger.msg( KAgentLogger.PROT, this, "==  kda.prefix.state: " + m_prefixState);
	}

	///////////////////////////////////////////////
	////               PRIVATE METHODS         ////
	///////////////////////////////////////////////

	protected void checkMyProperties(PropertiesFile properties) throws Exception {

		// Mandatory properties
		
		m_procDlv = properties.getProperty( "kda.proc.dlv", "NO_VAL");
		// "NO_VAL" is the default returned for an absent key, and the check ignores case, so a
		// value set to "no_val" is also reported as missing. The same pattern repeats for each of
		// the mandatory properties.
		if ( m_procDlv.equalsIgnoreCase( "NO_VAL")) {
			throw new KAgentException( 0, "Property "
					+ "kda.proc.dlv" + " is missing");
		}

		m_procPlanTransform1 = properties.getProperty( "kda.proc.plan.transform1", "NO_VAL");
		if ( m_procPlanTransform1.equalsIgnoreCase( "NO_VAL")) {
			throw new KAgentException( 0, "Property "
					+ "kda.proc.plan.transform1" + " is missing");
		}
		
		m_procPlanTransform2 = properties.getProperty( "kda.proc.plan.transform2", "NO_VAL");
		if ( m_procPlanTransform2.equalsIgnoreCase( "NO_VAL")) {
			throw new KAgentException( 0, "Property "
					+ "kda.proc.plan.transform2" + " is missing");
		}

		m_procStateTransform = properties.getProperty( "kda.proc.state.transform", "NO_VAL");
		if ( m_procStateTransform.equalsIgnoreCase( "NO_VAL")) {
			throw new KAgentException( 0, "Property "
					+ "kda.proc.state.transform" + " is missing");
		}

		m_procComputeDiagnosis = properties.getProperty( "kda.proc.compute.diagnosis", "NO_VAL");
		if ( m_procComputeDiagnosis.equalsIgnoreCase( "NO_VAL")) {
			throw new KAgentException( 0, "Property "
					+ "kda.proc.compute.diagnosis" + " is missing");
		}
		
		m_diagnosisType = properties.getProperty( "kda.diagnosis.type", "NO_VAL");
		if ( m_diagnosisType.equalsIgnoreCase( "NO_VAL")) {
			throw new KAgentException( 0, "Property "
					+ "kda.diagnosis.type" + " is missing");
		}
		// Only "state" or "history", in any case, pass; the value is later handed to the diagnosis
		// process as the option "-state" or "-history".
		boolean ok = ((m_diagnosisType.equalsIgnoreCase( "state")
				|| (m_diagnosisType.equalsIgnoreCase( "history"))));
		if ( !ok) {
			throw new KAgentException( 0, "Wrong type: "
					+ "kda.diagnosis.type" + " = " + m_diagnosisType);			
		}
		
		m_prefixState = properties.getProperty( "kda.prefix.state", "NO_VAL");
		if ( m_prefixState.equalsIgnoreCase( "NO_VAL")) {
			throw new KAgentException( 0, "Property "
					+ "kda.prefix.state" + " is missing");
		}		
		
	}

	/**
	 * Selects the init data of the current PAA: the KMA's for a direct diagnosis,
	 * else the PAA's files on this KDA.
	 */
	private void selectInitData() {
		// The flag comes from the base class. In direct mode the KMA's own init reference is used
		// unchanged, so its file paths are not rebuilt under the working directory.
		if ( m_diagnosisDirect) {
			m_initData = m_actPaa.initRefOnKma;
		} else {
			fillPrivateInitData();
		}
	}

	/**
	 * Fills the private init data from the init reference or, if there is none,
	 * from the init content.
	 */
	private void fillPrivateInitData() {
		
		// An existing init reference is used as it is; only init content has its file names turned
		// into full paths.
		if ( m_actPaa.initRef != null) {
			m_initData = m_actPaa.initRef;
		} else {
			// Each name is placed under WORK_DIR/acceptedKmaID/acceptedPaaID. For example, a work
			// dir "/w", KMA "k1", PAA "p1" and nameKPlan "a.plan" give "/w/k1/p1/a.plan" with a
			// "/" separator.
			m_initData = new InitDataRef();

			m_initData.agentID = m_actPaa.initContent.agentID;
			m_initData.agentAID = m_actPaa.initContent.agentAID;
			m_initData.typeCheckpolicy = m_actPaa.initContent.typeCheckpolicy;
			m_initData.typeTrajectory = m_actPaa.initContent.typeTrajectory;

			// Make the right path for every file:
			// WORK_DIR/KMA-ID/PAA-ID/file
			
			m_initData.fileKPlan = m_workDir + File.separator 
								 + m_actKma.acceptedKmaID + File.separator
								 + m_actPaa.acceptedPaaID + File.separator 
								 + m_actPaa.initContent.nameKPlan;

			m_initData.fileBackgroundDl = m_workDir + File.separator 
										+ m_actKma.acceptedKmaID + File.separator
										+ m_actPaa.acceptedPaaID + File.separator 
										+ m_actPaa.initContent.nameBackgroundDl;

			m_initData.filePlan = m_workDir + File.separator 
								+ m_actKma.acceptedKmaID + File.separator
								+ m_actPaa.acceptedPaaID + File.separator 
								+ m_actPaa.initContent.namePlan;
			
			m_initData.fileTPlan = m_workDir + File.separator 
								 + m_actKma.acceptedKmaID + File.separator
								 + m_actPaa.acceptedPaaID + File.separator 
								 + m_actPaa.initContent.nameTPlan;
			
			m_initData.fileCheckpolicy = m_workDir + File.separator 
									   + m_actKma.acceptedKmaID + File.separator
									   + m_actPaa.acceptedPaaID + File.separator 
									   + m_actPaa.initContent.nameCheckpolicy;
		}
		
	}
		
	/**
	 * Prepares the content of the "state" of the agent in a file.
	 * 
	 * @throws Exception if something went wrong
	 */
	private void prepareStateContent() throws Exception {

		// A state passed by reference already names its file; only inline content is written to
		// disk.
		if (!m_actPaa.stateData.stateAsReference) {
			// The file name is the state prefix, a dot and the time stamp, so prefix "state" with
			// time stamp 42 gives ".../state.42". The computed path is stored back into stateData
			// for the following steps.
			m_actPaa.stateData.fileState = m_workDir + File.separator
								+ m_actKma.acceptedKmaID	+ File.separator
								+ m_actPaa.acceptedPaaID + File.separator
								+ m_prefixState + "." + m_actPaa.stateData.timeStamp;
			try (BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( m_actPaa.stateData.fileState)))) {
				// The content must be an ArrayList of strings, or the cast fails and the error is
				// wrapped in the KAgentException below. Each line gets a platform line break.
				for (String line : (ArrayList<String>) m_actPaa.stateData.contentState) {
					writer.write( line);
					writer.newLine();
				}
			} catch (Exception excp) {
				throw new KAgentException( 0, "Cannot write the state-file: " + m_actPaa.stateData.fileState, excp);
			}
		}


	}
							
	/**
	 * Calculates the enforcing plan and the enforcing dl.
	 *               
	 * @throws Exception if something went wrong
	 */
	private void prepareThePlan() throws Exception {

		// Transform plan -> enforcing plan

		String enforcingPlanDLV = m_workDir + File.separator + m_actKma.acceptedKmaID
								+ File.separator + m_actPaa.acceptedPaaID
								+ File.separator + TEMPFILE_ENFORCING_PLAN;
		
		// Process paths are resolved against m_rootProc, and the plan is fed on standard input
		// with the output redirected to the target file.
		String idx = m_rootProc + File.separator + m_procPlanTransform1;
		
		String cmdLine = idx + " < " + m_initData.filePlan
							+ " > " + enforcingPlanDLV;

		// A failure in this transform propagates as an exception, so the second transform is not
		// attempted.
		callProcess( cmdLine, m_procPlanTransform1, false);
		
		// Transform plan -> enforcing dl

		String enforcingDl = m_workDir + File.separator + m_actKma.acceptedKmaID
						   + File.separator + m_actPaa.acceptedPaaID
						   + File.separator + TEMPFILE_ENFORCING_DL;
		
		idx = m_rootProc + File.separator + m_procPlanTransform2;
		
		cmdLine = idx + " < " + m_initData.filePlan
					  + " > " + enforcingDl;

		// The second transform reads the same plan file but writes the enforcing dl, which
		// genTrajectoriesAdd, genTrajectoriesNew and genMatchPlan all pass to DLV.
		callProcess( cmdLine, m_procPlanTransform2, false);
		
	}
	
	/**
	 * Calculates the state plan.
	 *    
     * @throws Exception if something went wrong
     */
    private void prepareTheState() throws Exception {

    	String idx;
    	String cmdLine;
    	
    	// Uses the same fixed file name for every run of this PAA, so each call overwrites the
    	// previous goal plan.
    	String stp = m_workDir + File.separator + m_actKma.acceptedKmaID
    						   + File.separator + m_actPaa.acceptedPaaID
    						   + File.separator + TEMPFILE_GOAL_PLAN;
    	
    	idx = m_rootProc + File.separator + m_procStateTransform;
    	
    	// The state file comes from prepareStateContent or from the reference supplied with the
    	// state data.
    	cmdLine = idx + " < " + m_actPaa.stateData.fileState
    				  + " > " + stp;

    	callProcess( cmdLine, m_procStateTransform, false);

    }
	
	/**
	 * Creates the trajectories when the plan should be added by KPlan, background dl
	 * and TPlan.
	 * For typ value "add"!
	 * 
	 * @throws Exception if something went wrong
	 */
	private void genTrajectoriesAdd() throws Exception {
		
		String enforcingPlanDLV = m_workDir + File.separator + m_actKma.acceptedKmaID
								+ File.separator + m_actPaa.acceptedPaaID
				   				+ File.separator + TEMPFILE_ENFORCING_PLAN;
	
		String enforcingDlDLV = m_workDir + File.separator + m_actKma.acceptedKmaID
							  + File.separator + m_actPaa.acceptedPaaID
					  		  + File.separator + TEMPFILE_ENFORCING_DL;
	
		String trajectories = m_workDir + File.separator + m_actKma.acceptedKmaID
							+ File.separator + m_actPaa.acceptedPaaID
			  				+ File.separator + TEMPFILE_TRAJECTORIES_TRAJ;

		String dlvDLV = m_rootProc + File.separator + m_procDlv;

		// The input order is KPlan, background dl, TPlan, enforcing plan and enforcing dl,
		// followed by the -FPopt option, with standard output redirected into the trajectories
		// file.
		String cmdLine = dlvDLV
						 + " -silent "
						 + m_initData.fileKPlan + " "
						 + m_initData.fileBackgroundDl + " "
						 + m_initData.fileTPlan + " "
						 + enforcingPlanDLV + " "
						 + enforcingDlDLV + " "
						 + "-FPopt "
						 + " > " + trajectories;

		callProcess( cmdLine, "DLV", false);

	}

	/**
	 * Creates the trajectories when a totally new plan is used
	 * For typ value "new"!
	 * 
	 * @throws Exception if something went wrong
	 */
	private void genTrajectoriesNew() throws Exception {
		
		String enforcingPlanDLV = m_workDir + File.separator + m_actKma.acceptedKmaID
								+ File.separator + m_actPaa.acceptedPaaID
				   				+ File.separator + TEMPFILE_ENFORCING_PLAN;
	
		String enforcingDlDLV = m_workDir + File.separator + m_actKma.acceptedKmaID
							  + File.separator + m_actPaa.acceptedPaaID
					  		  + File.separator + TEMPFILE_ENFORCING_DL;
	
		String trajectories = m_workDir + File.separator + m_actKma.acceptedKmaID
							+ File.separator + m_actPaa.acceptedPaaID
			  				+ File.separator + TEMPFILE_TRAJECTORIES_TRAJ;

		String dlvDLV = m_rootProc + File.separator + m_procDlv;

		// Same DLV call as for "add" but without the KPlan file, so only background dl, TPlan and
		// the two enforcing files are read.
		String cmdLine = dlvDLV
						 + " -silent "
						 + m_initData.fileBackgroundDl + " "
						 + m_initData.fileTPlan + " "
						 + enforcingPlanDLV + " "
						 + enforcingDlDLV + " "
						 + "-FPopt "
						 + " > " + trajectories;

		callProcess( cmdLine, "DLV", false);

	}

	/**
	 * Creates the trajectories when exists only a tPlan, by copying its lines
	 * trimmed and without line breaks.
	 * For any other typ value!
	 * 
	 * @throws Exception if something went wrong
	 */
	private void genTrajectoriesExt() throws Exception {
		
		String tPlan = m_initData.fileTPlan;
		String trajPath = m_workDir + File.separator + m_actKma.acceptedKmaID
							+ File.separator + m_actPaa.acceptedPaaID
			  				+ File.separator + TEMPFILE_TRAJECTORIES_TRAJ;

		// Both streams use the platform default charset and are closed by try-with-resources even
		// when a read or write fails.
		try (BufferedReader reader = new BufferedReader( new InputStreamReader( new FileInputStream( tPlan)));
			 BufferedWriter writer = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( trajPath)))) {
			String line;
			while ( (line = reader.readLine()) != null) {
				String out = line.trim();
				// No line break is written, so all trimmed lines end up joined on one line; "  a.
				// " and "b." become "a.b.".
				writer.write( out);
			}
		} catch (Exception excp) {
			// Any read or write error, including a missing TPlan file, is wrapped with this
			// message and the original exception as its cause.
			throw new KAgentException( 0, "Generate Trajectories for Type EXT failed", excp);
		}
	}

	/**
	 * Creates the crucial matchplan
	 * 
	 * @throws Exception if something went wrong
	 */
	private void genMatchPlan() throws Exception {
		
		String enforcingPlanDLV = m_workDir + File.separator + m_actKma.acceptedKmaID
								+ File.separator + m_actPaa.acceptedPaaID
				   				+ File.separator + TEMPFILE_ENFORCING_PLAN;
	
		String enforcingDlDLV = m_workDir + File.separator + m_actKma.acceptedKmaID
							  + File.separator + m_actPaa.acceptedPaaID
					  		  + File.separator + TEMPFILE_ENFORCING_DL;
	
		String stp = m_workDir + File.separator + m_actKma.acceptedKmaID
							   + File.separator + m_actPaa.acceptedPaaID
			  				   + File.separator + TEMPFILE_GOAL_PLAN;
    	
		String matchPlan = m_workDir + File.separator + m_actKma.acceptedKmaID
						 + File.separator + m_actPaa.acceptedPaaID
		  				 + File.separator + TEMPFILE_MATCHPLAN_TRAJ;
		
		String dlvDLV = m_rootProc + File.separator + m_procDlv;

		// Unlike the trajectory runs, this call adds the goal plan from the state and leaves out
		// the TPlan, while always including the KPlan.
		String cmdLine = dlvDLV
						 + " -silent "
						 + m_initData.fileKPlan + " "
						 + m_initData.fileBackgroundDl + " "
						 + enforcingPlanDLV + " "
						 + enforcingDlDLV + " "
						 + stp + " "
						 + "-FPopt "
						 + " > " + matchPlan;

		callProcess( cmdLine, "DLV", false);

	}
	
	/**
	 * Compares the trajectories with the matchplan using the configured
	 * diagnosis type and stores the process result as diagnosis result.
	 *
	 * @throws Exception if something went wrong
	 */
	private void callDiagnosis() throws Exception {
		
		String trajPath = m_workDir + File.separator + m_actKma.acceptedKmaID
				+ File.separator + m_actPaa.acceptedPaaID
				+ File.separator + TEMPFILE_TRAJECTORIES_TRAJ;
		String matchPlanPath = m_workDir + File.separator + m_actKma.acceptedKmaID
							 + File.separator + m_actPaa.acceptedPaaID
							 + File.separator + TEMPFILE_MATCHPLAN_TRAJ;
		String diagPath = m_rootProc + File.separator + m_procComputeDiagnosis;
		
		// The command is the diagnosis process, the trajectories path, the matchplan path and the
		// diagnosis type as an option, for example ".../_trajectories.traj .../_matchplan.traj
		// -history ".
		String cmdLine = diagPath 
							+ " " + trajPath 
							+ " " + matchPlanPath
							+ " " + "-" + m_diagnosisType + " ";
		
		// Only this call passes true and keeps the returned int; the other process calls ignore
		// their return value.
		int result = callProcess( cmdLine, m_procComputeDiagnosis, true);
		// A new result object replaces any earlier one on the PAA, so only the latest diagnosis is
		// kept.
		m_actPaa.diagResult = new DiagnosisResult();
		m_actPaa.diagResult.result = result;
		
	}
	
}
