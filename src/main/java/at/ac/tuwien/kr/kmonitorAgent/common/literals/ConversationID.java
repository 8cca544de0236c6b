package at.ac.tuwien.kr.kmonitorAgent.common.literals;

/** Conversation-ID for each message between agents - conversation-IDs
 * are defined as String-literals in this class.
 */
public interface ConversationID {
	/**
	 * Both ends of a conversation must use the same literal. Renaming one breaks the message
	 * exchange between agents.
	 */
	public static final String PAA_LOGIN = "PAA-LOGIN";
	public static final String PAA_LOGOUT = "PAA-LOGOUT";
	public static final String PAA_MONITORING = "PAA-MONITORING";
	public static final String KMA_LOGIN = "KMA-LOGIN";
	public static final String KMA_LOGOUT = "KMA-LOGOUT";
	public static final String KMA_PAA_LOGIN = "KMA-PAA-LOGIN";
	public static final String KMA_PAA_LOGOUT = "KMA-PAA-LOGOUT";
	public static final String KMA_DIAGNOSIS = "KMA-DIAGNOSIS";
}
