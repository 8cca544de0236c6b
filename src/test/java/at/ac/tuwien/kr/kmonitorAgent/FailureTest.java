/*
 * Starts one KDA, one KMA and four PAAs, each with a wrong property or wrong init data, in a
 * single platform. It waits until every agent has logged its own error followed by its end line.
 */
package at.ac.tuwien.kr.kmonitorAgent;

import static at.ac.tuwien.kr.kmonitorAgent.Platform.agent;

import java.io.File;

import org.junit.Test;

public class FailureTest {

   /** Each agent with a missing or malformed property, or with wrong init data, ends with its message. */
   @Test
   public void agentsWithWrongSettingsEnd() throws Exception {
      try (Platform p = new Platform()) {
         p.data("robot");
         p.data("missing");
         // The data set named missing lacks goal.tplan.
         new File(p.dir, "missing/init/goal.tplan").delete();
         // The data set named twice gets a sleep policy next to the static policy copied from the
         // example.
         p.data("twice");
         p.write("twice/init/sleep.cp", "checkpoint(T) :- now(T).\n");
         p.start(agent("kda", "kda", p.properties("kda", "kda", null, "kda.diagnosis.type=guess")),
                 agent("kma", "kma", p.properties("kma", "kma", null, "kma.max.number.paa=many")),
                 agent("paa1", "paa", p.properties("paa", "paa1", "robot", "paa.dir.init.data=")),
                 agent("paa2", "paa", p.properties("paa", "paa2", "robot", "paa.init.static.cp=",
                                                   "paa.init.dynamic.cp=", "paa.init.sleep.cp=")),
                 agent("paa3", "paa", p.properties("paa", "paa3", "missing")),
                 agent("paa4", "paa", p.properties("paa", "paa4", "twice")));
         // Each error text is paired with the end line of the agent it belongs to. The wait
         // succeeds only once all twelve texts are in the log.
         p.await("Wrong type: kda.diagnosis.type = guess", "KDA-Agent kda@",
                 "Property kma.max.number.paa is not numeric", "KMA-Agent kma@",
                 "Property paa.dir.init.data is missing", "PAA-Agent paa1@",
                 "Property paa.init.static.cp or paa.init.dynamic.cp or paa.init.sleep.cp is missing", "PAA-Agent paa2@",
                 "Init-file 'goal.tplan' not found in init-directory", "PAA-Agent paa3@",
                 "There are more then one checkpolicy-file in init-directory", "PAA-Agent paa4@");
      }
   }
}
