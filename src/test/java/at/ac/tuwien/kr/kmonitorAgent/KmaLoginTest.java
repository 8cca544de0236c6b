/*
 * Starts a KDA together with KMAs that ask for IDs which are taken or unusable, and checks how the
 * KDA assigns and refuses IDs.
 */
package at.ac.tuwien.kr.kmonitorAgent;

import static at.ac.tuwien.kr.kmonitorAgent.Platform.agent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class KmaLoginTest {

   /** IDs are unique among the accepted ones, and a KMA with an ID that names no work folder is turned away alone. */
   @Test
   public void kdaAcceptsUniqueIdsAndTurnsAnInvalidOneAway() throws Exception {
      try (Platform p = new Platform()) {
         // No data set is copied because no PAA takes part.
         p.start("-intern",
                 agent("kda", "kda", p.properties("kda", "kda", null)),
                 agent("kmaA", "kma", p.properties("kma", "kmaA", null, "agent.id=kma")),
                 agent("kmaB", "kma", p.properties("kma", "kmaB", null, "agent.id=kma")),
                 agent("kmaBad", "kma", p.properties("kma", "kmaBad", null, "agent.id=lab/kma")));
         // The KMA with the ID lab/kma, which names no work folder, is refused and ends, while the
         // two KMAs that asked for kma both stay.
         p.await("accepted ID is kma_0 (", "No K-Diagnosis-Agent with free places", "KMA-Agent kmaBad@");
         // kmaC joins in a further container and asks for kma_0, which is already taken, so it is
         // accepted as kma_0_0.
         p.join(agent("kmaC", "kma", p.properties("kma", "kmaC", null, "agent.id=kma_0")));
         String log = p.await("accepted ID is kma_0_0 (");
         // kma_0 must be given out only once.
         assertEquals(1, log.split("accepted ID is kma_0 \\(").length - 1);
         // The refusal of kmaBad must not end the KDA.
         assertFalse(log.contains("KDA-Agent kda@"));
      }
   }
}
