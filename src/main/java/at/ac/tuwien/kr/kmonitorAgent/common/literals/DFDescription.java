package at.ac.tuwien.kr.kmonitorAgent.common.literals;

/**
 * Service-type strings must match exactly between registering and searching agents in the JADE
 * directory facilitator.
 */
public interface DFDescription {
	/** 	Literal for service-type of the K-Monitor-Agent.
	 */
	public static final String SERVICE_TYPE_K_MONITOR = "K-Monitor";
	/** 	Literal for service-type of the K-Diagnose-Agent.
	 */
	public static final String SERVICE_TYPE_K_DIAGNOSE = "K-Diagnose";
	/** 	Name of the property for the monitor-mode.
	 */
	public static final String PROPERTY_NAME_MONITOR_MODE = "Monitor-Mode";
}
