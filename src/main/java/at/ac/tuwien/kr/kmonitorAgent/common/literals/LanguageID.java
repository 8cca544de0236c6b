/*
 * Tags that label the content type of an agent message; the constant names mirror data classes
 * such as InitDataRef, StateData and MonitorResultAndRelStates.
 */
package at.ac.tuwien.kr.kmonitorAgent.common.literals;

/** Language-ID for each message between agents - languages 
 * are defined as String-literals in this class.
 */
public interface LanguageID {
	/**
	 * Each value is its constant's name with underscores turned into hyphens, e.g. INIT_REF gives
	 * INIT-REF, so sender and receiver must match these exact strings.
	 */
	public static final String INIT_REF = "INIT-REF";
	public static final String INIT_CONTENT = "INIT-CONTENT";
	public static final String STATE_DATA = "STATE-DATA";
	public static final String FREE_PLACES = "FREE-PLACES";
	public static final String RELEVANT_STATES = "RELEVANT-STATES";
	public static final String FAILED_FILE = "FAILED-FILE";
	public static final String LOGIN_NOT_POSSIBLE = "LOGIN-NOT-POSSIBLE";
	public static final String ACCEPTED_ID = "ACCEPTED-ID";
	public static final String ACCEPTED_ID_AND_REL_STATES = "ACCEPTED-ID-AND-REL-STATES";
	public static final String MONITOR_RESULT = "MONITOR-RESULT";
	public static final String MONITOR_RESULT_AND_REL_STATES = "MONITOR-RESULT-AND-REL-STATES";
	public static final String AGENT_ID = "AGENT-ID";
	public static final String DIAGNOSIS_RESULT = "DIAGNOSIS-RESULT";
	public static final String UNKNOWN_PAA = "UNKNOWN-PAA";
}
