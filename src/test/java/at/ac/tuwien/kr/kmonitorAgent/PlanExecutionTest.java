/*
 * Runs a KDA, a KMA and one PAA through the example plan and checks how state data is read and how
 * a deviating state ends the run. A shared helper runs the deviating case both with the data sent
 * as content and with it sent as references.
 */
package at.ac.tuwien.kr.kmonitorAgent;

import static at.ac.tuwien.kr.kmonitorAgent.Platform.agent;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class PlanExecutionTest {

   /**
    * State 1 is rewritten so that the robot is still at(a). That state must be diagnosed with 1
    * and reported as an error, and no state after it may be handled.
    */
   private void deviatingStateStopsTheRun(String... paaChanges) throws Exception {
      try (Platform p = new Platform()) {
         p.data("robot");
         p.write("robot/states/state.1", "STATE 1: at(a)\n");
         p.start("-intern",
                 agent("kda", "kda", p.properties("kda", "kda", null)),
                 agent("kma", "kma", p.properties("kma", "kma", null)),
                 agent("paa", "paa", p.properties("paa", "paa", "robot", paaChanges)));
         String log = p.await("PAA-Agent paa@", "Logout from KMA: kma");
         assertTrue(log.contains("diagnosis result (paa/1): 1"));
         assertTrue(log.contains("ERROR IN STATE: 1"));
         // Any mention of paa/2 would mean that the run continued past the error.
         assertFalse(log.contains("paa/2"));
      }
   }

   @Test
   public void deviatingStateStopsTheRunWithInitContent() throws Exception {
      deviatingStateStopsTheRun();
   }

   @Test
   public void deviatingStateStopsTheRunWithReferences() throws Exception {
      // Both the init data and the state data are sent as references.
      deviatingStateStopsTheRun("paa.send.init.reference=true", "paa.send.state.reference=true");
   }

   /** State files are read under the names they are found with, such as state0 and state.01. */
   @Test
   public void stateFilesWithoutDotOrWithLeadingZeros() throws Exception {
      try (Platform p = new Platform()) {
         File states = new File(p.data("robot"), "states");
         // Renaming state.0 to state0 covers a name without a dot; renaming state.1 to state.01
         // covers a leading zero.
         new File(states, "state.0").renameTo(new File(states, "state0"));
         new File(states, "state.1").renameTo(new File(states, "state.01"));
         p.start("-intern",
                 agent("kda", "kda", p.properties("kda", "kda", null)),
                 agent("kma", "kma", p.properties("kma", "kma", null)),
                 agent("paa", "paa", p.properties("paa", "paa", "robot")));
         String log = p.await("PAA-Agent paa@", "Logout from KMA: kma");
         // The renamed state.01 must still be treated as timestamp 1 and agree with the plan.
         assertTrue(log.contains("diagnosis result (paa/1): 250"));
         assertTrue(log.contains("Plan-execution finished!"));
      }
   }
}
