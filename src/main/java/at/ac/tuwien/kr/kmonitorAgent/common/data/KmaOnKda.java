package at.ac.tuwien.kr.kmonitorAgent.common.data;

import jade.core.AID;

import java.util.ArrayList;

/** Data, used on the KDA-agent for agent-specific data that are needed
 * for the communication and facts-processing with KMA-agents.
 */
public class KmaOnKda implements java.io.Serializable {
	/**
	 * Id of the KMA, kept apart from acceptedKmaID.
	 */
	public String kmaID;
	public String acceptedKmaID;
	public AID kmaAID;
	/**
	 * Created with the object, so callers can add PAA entries without a null check.
	 */
	public ArrayList paaAgents = new ArrayList();
	public boolean kmaFinished;
}
