/*
 * Runs a KDA, a KMA and one PAA with each trajectory type and with different cleanup settings,
 * then checks the diagnoses and what is left in the work folders. The run helper writes the given
 * goal.tplan and passes the extra property changes to the KDA. It also asserts that states 1, 2
 * and 3 are each diagnosed with 250 before the test checks its own points.
 */
package at.ac.tuwien.kr.kmonitorAgent;

import static at.ac.tuwien.kr.kmonitorAgent.Platform.agent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The trajectory type add is run by StartTest. */
public class DiagnosisTest {

   /**
    * The PAA's trajectory type is the only PAA property changed. The kdaChanges go to the KDA's
    * properties, and the KMA always deletes its work files.
    */
   private String run(Platform p, String type, String tplan, String... kdaChanges) throws Exception {
      p.write("robot/init/goal.tplan", tplan);
      p.start("-intern",
              agent("kda", "kda", p.properties("kda", "kda", null, kdaChanges)),
              agent("kma", "kma", p.properties("kma", "kma", null, "kma.delete.work.files=true")),
              agent("paa", "paa", p.properties("paa", "paa", "robot", "paa.init.traj.type=" + type)));
      String log = p.await("PAA-Agent paa@", "Logout from KMA: kma");
      // The limit -1 keeps trailing empty strings, so a match at the very end of the log still
      // counts. The pattern matches only states 1 to 3, and exactly three matches are required.
      assertEquals(3, log.split("RESPOND from kda: diagnosis result \\(paa/[123]\\): 250", -1).length - 1);
      return log;
   }

   /** A new plan: the trajectories come from the trajectory plan alone; work files are deleted at logout. */
   @Test
   public void trajectoryTypeNewAndDeletedWorkFiles() throws Exception {
      try (Platform p = new Platform()) {
         p.data("robot");
         // The new goal plan is the robot domain read from the copied example, followed by the
         // constraint that at(d) must hold at time 3.
         String domain = new String(Files.readAllBytes(new File(p.dir, "robot/init/robot.k").toPath()));
         run(p, "new", domain + ":- not holds(at(d),3).\n", "kda.delete.work.files=true");
         assertFalse(new File(p.dir, "kma-work/paa").exists());
         File kdaPaaDir = new File(p.dir, "kda-work/kma/paa");
         // The KDA's folder for this PAA may disappear only after the logout is logged, so the
         // test polls for at most 50 × 100 ms = 5 s.
         for (int i = 0; i < 50 && kdaPaaDir.exists(); i++) Thread.sleep(100);
         assertFalse(kdaPaaDir.exists());
      }
   }

   /** An extended plan: the trajectory plan holds the trajectories themselves; history diagnosis. */
   @Test
   public void trajectoryTypeExtWithHistoryDiagnosis() throws Exception {
      try (Platform p = new Platform()) {
         p.data("robot");
         String log = run(p, "ext", "{holds(at(a),0), holds(at(b),1),\nholds(at(c),2), holds(at(d),3)}\n",
                          "kda.diagnosis.type=history");
         assertTrue(log.contains("diagnosis (history, time 3): the state agrees with a trajectory"));
         // The KDA deletes nothing here, while the KMA still deletes its work files. This checks
         // that the KMA's work folder is not empty.
         assertTrue(new File(p.dir, "kma-work").list().length > 0);
         assertTrue(new File(p.dir, "kda-work/kma/paa/_trajectories.traj").exists());
      }
   }
}
