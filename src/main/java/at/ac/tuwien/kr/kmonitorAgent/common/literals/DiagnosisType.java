/*
 * String values choosing whether monitoring and diagnosis work on one state or on a history.
 */
package at.ac.tuwien.kr.kmonitorAgent.common.literals;

public interface DiagnosisType {
	/** Monitor- and diagnosis-type.
	 */
   public static final String STATE = "state";
   public static final String HISTORY = "history";
}
