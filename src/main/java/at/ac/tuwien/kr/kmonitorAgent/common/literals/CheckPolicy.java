/*
 * Distinct int codes for the three check-policy kinds: static, dynamic and sleep.
 */
package at.ac.tuwien.kr.kmonitorAgent.common.literals;

public interface CheckPolicy {
	public static final int STATIC = 0; 
	public static final int DYNAMIC = 1;
	public static final int SLEEP = 2;            
}
