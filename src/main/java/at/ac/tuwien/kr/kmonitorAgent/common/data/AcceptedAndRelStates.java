package at.ac.tuwien.kr.kmonitorAgent.common.data;

import java.util.ArrayList;

/** Data transfer object, used as interlocutor message content.
 * Contains the accepted ID together with a list 
 * of relevant State-files.
 */
public class AcceptedAndRelStates implements java.io.Serializable {
	/**
	 * Id the receiver accepted for the sender. It is sent with the list of relevant State-files.
	 */
	public String acceptedID;
	/**
	 * This is a raw list, so receivers cast each State-file entry themselves.
	 */
	public ArrayList relevantStates;
}
