package at.ac.tuwien.kr.kmonitorAgent.common.data;

import jade.core.AID;

/** Data transfer object, used as interlocutor message content.
 * Contains the agent id of the sender agent, his aid, his ability
 * to receive more PAA-agents and an information if the agent
 * respond to a "ping". 
 */
public class AgentListElem implements java.io.Serializable {
	/**
	 * This is the project's own agent id, kept apart from the JADE AID in agentAID.
	 */
	public String agentID;
	public AID agentAID;
	/**
	 * How many more PAA-agents the sender can still accept.
	 */
	public int freePlaces;
	public boolean agentResponds;
}
