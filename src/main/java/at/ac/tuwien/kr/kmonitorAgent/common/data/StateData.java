package at.ac.tuwien.kr.kmonitorAgent.common.data;

/** Data structure, used for sending a reference
 * to a file or content of a local state.
 */
public class StateData implements java.io.Serializable {
	public String acceptedPaaID;
	public int timeStamp;
	/**
	 * When true, fileState carries the state; otherwise contentState does.
	 */
	public boolean stateAsReference;
	public String fileState;
	public boolean stateComplete;
	public Object contentState;
}
