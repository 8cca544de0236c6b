package at.ac.tuwien.kr.kmonitorAgent.common.literals;

/**
 * Plain string codes, unlike the int codes in CheckPolicy.
 */
public interface TrajectoryType {
	/** Trajectory plan-add is added to the plan.
	 */
   public static final String ADD = "add";
	/** 	Trajectory plan is new created.
   */
	public static final String NEW = "new";
	/** 	Plan is transformed, the (new) plan's first part is
	 *    the original one.
   */
	public static final String EXT = "ext";
}
