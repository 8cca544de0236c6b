/*
 * Runs a KDA, a KMA and one PAA as a separate platform process under different checkpoint
 * policies, then checks the global log for which states were sent for monitoring and which were
 * diagnosed. The shared run helper replaces the example's static policy with the given policy
 * file, starts the three agents and waits until the PAA has ended and logged out from the KMA.
 */
package at.ac.tuwien.kr.kmonitorAgent;

import static at.ac.tuwien.kr.kmonitorAgent.Platform.agent;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The static policy is run by StartTest. */
public class CheckpointPolicyTest {

   private String run(Platform p, String policyFile, String policy) throws Exception {
      // The copied static policy is removed because the init folder may hold only one policy file;
      // FailureTest shows that a second policy file makes the PAA end.
      new File(p.dir, "robot/init/static.cp").delete();
      p.write("robot/init/" + policyFile, policy);
      p.start("-intern",
              agent("kda", "kda", p.properties("kda", "kda", null)),
              agent("kma", "kma", p.properties("kma", "kma", null)),
              agent("paa", "paa", p.properties("paa", "paa", "robot")));
      // Waiting for both the PAA's end line and its logout ensures that the returned log covers
      // the whole run.
      return p.await("PAA-Agent paa@", "Logout from KMA: kma");
   }

   /** Each state is monitored, also one of several lines; only a robot away from the next move's start is diagnosed. */
   @Test
   public void dynamicPolicyDecidesAtEachState() throws Exception {
      try (Platform p = new Platform()) {
         p.data("robot");
         // State 0 spans two lines, which checks that a state written over several lines is still
         // monitored.
         p.write("robot/states/state.0", "STATE 0: at(a)\nloaded(x)\n");
         p.write("robot/states/state.1", "STATE 1: at(a)\n");
         String log = run(p, "dynamic.cp", "checkpoint(T) :- now(T), occurs(move(X,Y),T), not at(X).\n");
         assertTrue(log.contains(">> DYNAMIC-Checkpolicy found"));
         assertTrue(log.contains("SEND to kma: Monitoring-Request for PAA/timestamp: paa/0"));
         // At state 0 the robot is where it should be, so only the monitoring request appears and
         // no diagnosis is made.
         assertFalse(log.contains("diagnosis result (paa/0)"));
         // State 1 was rewritten to keep the robot at(a), so it is diagnosed with 1 and reported
         // as an error.
         assertTrue(log.contains("diagnosis result (paa/1): 1"));
         assertTrue(log.contains("ERROR IN STATE: 1"));
      }
   }

   /** After state 0 the PAA sleeps until the next relevant state, 2. */
   @Test
   public void sleepPolicySkipsToTheNextRelevantState() throws Exception {
      try (Platform p = new Platform()) {
         p.data("robot");
         // The second rule sets a checkpoint at T+2 when an action occurs at T+1, so from state 0
         // the next checkpoint is 2.
         String log = run(p, "sleep.cp", "checkpoint(T) :- now(T).\ncheckpoint(T+2) :- now(T), occurs(A,T+1).\n");
         assertTrue(log.contains(">> SLEEP-Checkpolicy found"));
         assertTrue(log.contains("monitoring result: 250 - relevant states: 2"));
         // State 1 must never be sent for monitoring.
         assertFalse(log.contains("PAA/timestamp: paa/1"));
         assertTrue(log.contains("diagnosis result (paa/0): 250"));
         assertTrue(log.contains("diagnosis result (paa/2): 250"));
         assertTrue(log.contains("Plan-execution finished!"));
      }
   }
}
