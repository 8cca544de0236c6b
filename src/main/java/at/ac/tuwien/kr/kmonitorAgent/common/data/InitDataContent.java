package at.ac.tuwien.kr.kmonitorAgent.common.data;

import jade.core.AID;

import java.util.ArrayList;

/** This data transfer object is used during login of a new PAA agent.
 * It contains the agent-id and the aid of the sender agent and five 
 * names/content -pairs. These pairs are for the K-Plan, a background domain
 * specific file, the Plan, the Trajectory-plan and the control policy.
 * Additionally it contains the type of the control policy and the Trajectory-type.
 */
public class InitDataContent implements java.io.Serializable {
	/**
	 * The raw content lists below each pair with the name field just above them.
	 */
	public String agentID;
	public AID agentAID;
	public String nameKPlan;
	public ArrayList contentKPlan;
	public String nameBackgroundDl;
	public ArrayList contentBackgroundDl;
	public String namePlan;
	public ArrayList contentPlan;
	public String nameTPlan;
	public ArrayList contentTPlan;
	public String nameCheckpolicy;
	public ArrayList contentCheckpolicy;
	/**
	 * This is an int code of the same kind as the CheckPolicy constants: STATIC 0, DYNAMIC 1,
	 * SLEEP 2.
	 */
	public int typeCheckpolicy;
	public String typeTrajectory;
}
