package at.ac.tuwien.kr.kmonitorAgent.common.data;

import at.ac.tuwien.kr.kmonitorAgent.kda.responder.KdaPaaLogoutResBehaviour;

import jade.core.AID;
import jade.lang.acl.ACLMessage;

import java.util.ArrayList;

/** Data, used on the KMA-agent for agent-specific data that are needed
 * for the communication and facts-processing with PAA-agents.
 */

public class PaaOnKma implements java.io.Serializable {
	public AID paaAID;
	public String paaID;
	public String acceptedPaaID;
	public InitDataRef initRef;
	public InitDataContent initContent;
	/**
	 * This is a raw list, so readers cast each entry themselves.
	 */
	public ArrayList relevantStates;
	public StateData stateData;
	public boolean paaFinished;
	public String fileCstate;
	public MonitorResult moniResult;
	public DiagnosisResult diagResult;
	/**
	 * This field holds a KDA responder behaviour, so this data class depends on the kda.responder
	 * package.
	 */
	public KdaPaaLogoutResBehaviour paaLogout;
	public ACLMessage actPaaMsg;
	public String failedFile;
	public InitDataRef initRefOnKma;
}
