/*
 * Keys looked up in the agents' properties files, grouped into common, PAA, KMA and KDA sections;
 * each non-common key starts with its agent kind, e.g. kda.work.dir for the KDA.
 */
package at.ac.tuwien.kr.kmonitorAgent.common.literals;

/** All propertyname-literals are (Strings) defined in this class.
 */
public interface PropertyName {
	// common
	public static final String AGENT_ID = "agent.id";
	public static final String LOG_FILE_PATH = "log.file.path";
	public static final String GLOBAL_LOG_FILE_PATH = "global.log.file.path";
	public static final String LOG_LEVEL = "log.level";
	/**
	 * Not a key but the default handed to getProperty: KdaAgent.checkProperties treats a returned
	 * NO_VAL, compared case-insensitively, as a missing property and throws a KAgentException
	 * naming the key.
	 */
	public final static String NO_VAL = "NO_VAL";
	public static final String MONITOR_MODE = "monitor.mode";
	// PAA
	public static final String PAA_DIR_INITDATA = "paa.dir.init.data";
	public static final String PAA_INIT_K_PLAN = "paa.init.k.plan";
	public static final String PAA_INIT_BACKGROUND_DL = "paa.init.background.dl";
	public static final String PAA_INIT_PLAN = "paa.init.plan";
	public static final String PAA_INIT_T_PLAN = "paa.init.t.plan";
	/**
	 * One control-policy key per CheckPolicy kind: static, dynamic and sleep.
	 */
	public static final String PAA_INIT_STATIC_CP = "paa.init.static.cp";
	public static final String PAA_INIT_DYNAMIC_CP = "paa.init.dynamic.cp";
	public static final String PAA_INIT_SLEEP_CP = "paa.init.sleep.cp";
	public static final String PAA_INIT_TRAJ_TYPE = "paa.init.traj.type";
	public static final String PAA_SEND_INIT_REFERENCE = "paa.send.init.reference";
	public static final String PAA_DIR_STATEDATA = "paa.dir.state.data";
	public static final String PAA_PREFIX_STATE = "paa.prefix.state";
	public static final String PAA_PLAN_EXEC_PERIOD = "paa.plan.exec.period";
	public static final String PAA_SEND_STATE_REFERENCE = "paa.send.state.reference";
	public static final String PAA_STATE_COMPLETE = "paa.state.complete";
	// KMA
	public static final String KMA_DIAGNOSIS_WITH_AGENT = "kma.diagnosis.with.agent";
	public static final String KMA_DIAGNOSIS_PROPERTIES = "kma.diagnosis.properties";
	public static final String KMA_WORK_DIR = "kma.work.dir";
	public static final String KMA_MAX_NUMBER_PAA = "kma.max.number.paa";
	public static final String KMA_DELETE_WORK_FILES = "kma.delete.work.files";
	public static final String KMA_ROOT_PROC = "kma.root.proc";
	public static final String KMA_PROC_DLV = "kma.proc.dlv";
	public static final String KMA_PROC_PLAN_TRANSFORM1 = "kma.proc.plan.transform1";
	public static final String KMA_PROC_PLAN_TRANSFORM2 = "kma.proc.plan.transform2";
	public static final String KMA_PREFIX_STATE = "kma.prefix.state";
	public static final String KMA_PREFIX_CSTATE = "kma.prefix.cstate";
	// KDA
	public static final String KDA_WORK_DIR = "kda.work.dir";
	/**
	 * Must parse with Integer.parseInt; a value such as ten fails setup with a not-numeric error.
	 */
	public static final String KDA_MAX_NUMBER_KMA = "kda.max.number.kma";
	/**
	 * Read as true only for the text true in any letter case; any other present value, e.g. yes,
	 * gives false.
	 */
	public static final String KDA_DELETE_WORK_FILES = "kda.delete.work.files";
	/**
	 * Required; KdaAgent stores it as the path prefix for external commands.
	 */
	public static final String KDA_ROOT_PROC = "kda.root.proc";
	public static final String KDA_PROC_DLV = "kda.proc.dlv";
	public static final String KDA_PROC_PLAN_TRANSFORM1 = "kda.proc.plan.transform1";
	public static final String KDA_PROC_PLAN_TRANSFORM2 = "kda.proc.plan.transform2";
	public static final String KDA_PROC_STATE_TRANSFORM = "kda.proc.state.transform";
	public static final String KDA_PROC_COMPUTE_DIAGNOSIS = "kda.proc.compute.diagnosis";
	public static final String KDA_DIAGNOSIS_TYPE = "kda.diagnosis.type";
	public static final String KDA_PREFIX_STATE = "kda.prefix.state";
}
