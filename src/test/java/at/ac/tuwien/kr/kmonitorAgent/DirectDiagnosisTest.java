/*
 * Starts a KMA that diagnoses without a KDA, together with two PAAs. It checks that no KDA is
 * searched for, that one PAA gets its three states monitored and diagnosed, and that the PAA
 * sending init data as references is refused.
 */
package at.ac.tuwien.kr.kmonitorAgent;

import static at.ac.tuwien.kr.kmonitorAgent.Platform.agent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DirectDiagnosisTest {

   /** Without a KDA the KMA diagnoses itself, and so refuses init data sent as references. */
   @Test
   public void kmaDiagnosesDirectlyAndRefusesReferences() throws Exception {
      try (Platform p = new Platform()) {
         p.data("robot");
         p.properties("kda", "kda", null);
         p.start("-intern",
                 agent("kma", "kma", p.properties("kma", "kma", null, "kma.diagnosis.with.agent=false")),
                 agent("paa", "paa", p.properties("paa", "paa", "robot")),
                 agent("paaref", "paa", p.properties("paa", "paaref", "robot", "paa.send.init.reference=true")));
         // Each PAA's end line must appear, including the one for paaref, whose init data is
         // refused.
         String log = p.await("PAA-Agent paa@", "PAA-Agent paaref@");
         assertFalse(log.contains("Searching for KDA's"));
         assertTrue(log.contains("Relevant timestamps:  1 2 3"));
         assertTrue(log.contains("===== OUTPUT from diagnosis"));
         // There are exactly three monitoring results, one for each relevant timestamp 1, 2 and 3
         // of paa; paaref never reaches monitoring.
         assertEquals(3, log.split("RESPOND from kma: monitoring result: 250").length - 1);
         assertTrue(log.contains("KMA can't read the init-file: KMA with direct-diagnosis and reference-initdatas not allowed"));
      }
   }
}
