/*
 * Runs several PAAs against one KMA with limited places. It checks that two PAAs with separate
 * data and policies are each handled with their own files, that a full KMA turns a PAA away, and
 * that logins which fail at the KMA free the place again. Each test builds its data sets, starts
 * all agents in one platform, and in one case joins a further PAA in a second container.
 */
package at.ac.tuwien.kr.kmonitorAgent;

import static at.ac.tuwien.kr.kmonitorAgent.Platform.agent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class TwoPaaTest {

   /** paa1 with a sleep policy and paa2, somewhere else, with a static one: each is monitored and diagnosed with its own data. */
   @Test
   public void twoPaasWithTheirOwnPoliciesAndFiles() throws Exception {
      try (Platform p = new Platform()) {
         p.data("robot1");
         // Only the sleep policy may remain in robot1's init folder.
         new File(p.dir, "robot1/init/static.cp").delete();
         // The first rule sets a checkpoint at 0 only. The second sets one at T+2 when an action
         // occurs at T+1, so paa1 is monitored at states 0 and 2.
         p.write("robot1/init/sleep.cp", "checkpoint(0) :- now(0).\ncheckpoint(T+2) :- now(T), occurs(A,T+1).\n");
         p.data("robot2");
         // robot2 gets its own data: it starts at e, moves from e to c and then from c to d, must
         // be at d at time 2, and its states 0 to 2 follow exactly that path.
         p.write("robot2/init/background.dl", "holds(at(e),0).\n");
         p.write("robot2/init/robot.plan", "PLAN: move(e,c); move(c,d)\n");
         p.write("robot2/init/goal.tplan", ":- not holds(at(d),2).\n");
         p.write("robot2/states/state.0", "STATE 0: at(e)\n");
         p.write("robot2/states/state.1", "STATE 1: at(c)\n");
         p.write("robot2/states/state.2", "STATE 2: at(d)\n");
         // The example's state.3 is removed because robot2's plan ends at time 2.
         new File(p.dir, "robot2/states/state.3").delete();
         p.start("-intern",
                 agent("kda", "kda", p.properties("kda", "kda", null)),
                 agent("kma", "kma", p.properties("kma", "kma", null, "kma.max.number.paa=2")),
                 agent("paa1", "paa", p.properties("paa", "paa1", "robot1")),
                 agent("paa2", "paa", p.properties("paa", "paa2", "robot2")));
         String log = p.await("PAA-Agent paa1@", "PAA-Agent paa2@");
         // The sleep policy yields two relevant states for paa1.
         assertTrue(log.contains("monitoring result: 250 - relevant states: 2"));
         // paa1's state 1 is skipped by its policy.
         assertFalse(log.contains("PAA/timestamp: paa1/1"));
         // paa2 keeps the static policy, with relevant timestamps 1 and 2.
         assertTrue(log.contains("Relevant timestamps:  1 2"));
         // Each expected diagnosis, named by the PAA and timestamp, must be 250. The label in the
         // assertion names the one that failed.
         for (String d : new String[] {"paa1/0", "paa2/1", "paa2/2"}) {
            assertTrue(d, log.contains("diagnosis result (" + d + "): 250"));
         }
         // Neither PAA's run may report an error state.
         assertFalse(log.contains("ERROR IN STATE"));
         p.await("Logout from KMA: kma");
         // The second logout can be logged after the first one, so the log is reread every 100 ms
         // for at most 5 s until the text has appeared twice, which gives a split length of 3.
         for (int i = 0; i < 50 && log.split("Logout from KMA: kma").length < 3; i++) {
            Thread.sleep(100);
            log = p.log();
         }
         // There must be exactly two logouts, one for each PAA.
         assertEquals(2, log.split("Logout from KMA: kma").length - 1);
      }
   }

   /** A KMA for one PAA: the second PAA finds no place and ends. */
   @Test
   public void fullKmaTurnsTheSecondPaaAway() throws Exception {
      try (Platform p = new Platform()) {
         p.data("robot");
         p.start("-intern",
                 agent("kda", "kda", p.properties("kda", "kda", null)),
                 agent("kma", "kma", p.properties("kma", "kma", null, "kma.max.number.paa=1")),
                 agent("paa1", "paa", p.properties("paa", "paa1", "robot", "paa.plan.exec.period=500")),
                 agent("paa2", "paa", p.properties("paa", "paa2", "robot", "paa.plan.exec.period=500")));
         String log = p.await("PAA-Agent paa1@", "PAA-Agent paa2@");
         // Exactly one PAA is refused and exactly one finishes its plan.
         assertEquals(1, log.split("No K-Monitor-Agent with free places").length - 1);
         assertEquals(1, log.split("Plan-execution finished!").length - 1);
      }
   }

   /** Logins that fail at the KMA, with a wrong policy or an ID that names no work folder, leave its place to the next PAA. */
   @Test
   public void failedLoginsLeaveThePlace() throws Exception {
      try (Platform p = new Platform()) {
         p.data("robot");
         p.data("broken");
         // The policy rule lacks its final period, so the KMA fails to prepare paa1's init data.
         p.write("broken/init/static.cp", "checkpoint(T+1) :- occurs(A,T)\n");
         p.start("-intern",
                 agent("kda", "kda", p.properties("kda", "kda", null)),
                 agent("kma", "kma", p.properties("kma", "kma", null, "kma.max.number.paa=1")),
                 agent("paa1", "paa", p.properties("paa", "paa1", "broken")),
                 agent("paaBad", "paa", p.properties("paa", "paaBad", "robot", "agent.id=lab/paa")));
         p.await("KMA can't read the init-file: Preparation of Init-Datas failed!", "PAA-Agent paa1@",
                 "Cannot create PAA-subdirectory", "PAA-Agent paaBad@");
         // paa2 is started in a further container only after both failed logins have ended. It
         // must get the single place and finish its plan.
         p.join(agent("paa2", "paa", p.properties("paa", "paa2", "robot")));
         String log = p.await("PAA-Agent paa2@");
         assertTrue(log.contains("Plan-execution finished!"));
      }
   }
}
