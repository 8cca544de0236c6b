package at.ac.tuwien.kr.kmonitorAgent.common.data;

/** This data transfer object is used for sending back the result
 * of the monitoring from the KMA-agent to the PAA-agent.
 * The result of the monitoring is an error-number (if it was unsuccessful) or 
 * a value for an accepted monitoring (the monitoring was successful).
 * The data is a field of the PaaOnKma-object.
 */
public class MonitorResult implements java.io.Serializable {
	/**
	 * One int carries either an error number or an acceptance value.
	 */
	public int result;
}
