package at.ac.tuwien.kr.kmonitorAgent.common.data;

import jade.core.AID;

/** This data transfer object is used during login of a new PAA agent.
 * It contains the agent-id and the aid of the sender agent and five 
 * file references. These references are for the K-Plan, a background domain
 * specific file, the Plan, the Trajectory-plan and the control policy.
 * Additionally it contains the type of the control policy and the Trajectory-type.
 */
public class InitDataRef implements java.io.Serializable {
	/**
	 * Same fields as InitDataContent, but each file is sent as a reference instead of its content.
	 */
	public String agentID;
	public AID agentAID;
	public String fileKPlan;
	public String fileBackgroundDl;
	public String filePlan;
	public String fileTPlan;
	public String fileCheckpolicy;
	public int typeCheckpolicy;
	public String typeTrajectory;
}
