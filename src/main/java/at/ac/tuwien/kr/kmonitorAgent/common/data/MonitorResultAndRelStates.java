package at.ac.tuwien.kr.kmonitorAgent.common.data;

import java.util.ArrayList;

/** This data transfer object is used for sending back the result
 * of the monitoring together with a list of relevant State-files.
 */
public class MonitorResultAndRelStates implements java.io.Serializable {
	public MonitorResult moniResult;
	/**
	 * This is a raw list, so receivers cast each State-file entry themselves.
	 */
	public ArrayList relevantStates;
}
