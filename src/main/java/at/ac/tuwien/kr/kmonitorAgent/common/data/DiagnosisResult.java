package at.ac.tuwien.kr.kmonitorAgent.common.data;

/** This data transfer object is used for sending back the result
 * of the diagnosis from the KDA-agent to the KMA-agent.
 * The result of the diagnosis is an error-number (if it was unsuccessful) or 
 * a value for an accepted diagnosis (the diagnosis was successful).
 * The data is a field of the PaaOnKma-object.
 */
public class DiagnosisResult implements java.io.Serializable {
	/**
	 * One int carries either an error number or an acceptance value.
	 */
	public int result;
}
