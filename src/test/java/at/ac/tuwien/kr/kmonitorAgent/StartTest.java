/*
 * Starts the example's three agents exactly as the README does, from the project root with the
 * example property files. It waits for the KMA logout and checks that both plan transformations
 * ran, that the static policy's relevant timestamps 1 to 3 were each monitored and diagnosed with
 * 250, and that the plan finished.
 */
package at.ac.tuwien.kr.kmonitorAgent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class StartTest {

   /** The README's start with the example: each relevant state of the static policy is diagnosed with 250. */
   @Test
   public void exampleRunsUntilThePaaHasLoggedOut() throws Exception {
      // The platform runs in the project root, so the relative paths example/… resolve. Its global
      // log is target/global.log.
      try (Platform p = new Platform(Platform.ROOT, new File(Platform.ROOT, "target/global.log"))) {
         p.start("-intern",
                 "kda:at.ac.tuwien.kr.kmonitorAgent.kda.KdaAgentStd(example/kda.properties)",
                 "kma:at.ac.tuwien.kr.kmonitorAgent.kma.KmaAgentStd(example/kma.properties)",
                 "paa:at.ac.tuwien.kr.kmonitorAgent.paa.PaaAgentStd(example/paa.properties)");
         String log = p.await("Logout from KMA: kma");
         assertTrue(log.contains("==  kma.proc.plan.transform1: plan2dl"));
         assertTrue(log.contains("==  kma.proc.plan.transform2: checkpoints"));
         assertTrue(log.contains("Relevant timestamps:  1 2 3"));
         // The monitoring check does not depend on t. Only the diagnosis line names timestamp t.
         for (int t = 1; t <= 3; t++) {
            assertTrue(log.contains("monitoring result: 250") && log.contains("diagnosis result (paa/" + t + "): 250"));
         }
         // There are exactly three monitoring results from the KMA, one per relevant timestamp.
         assertEquals(3, log.split("RESPOND from kma: monitoring result: 250").length - 1);
         assertTrue(log.contains("Plan-execution finished!"));
      }
   }
}
