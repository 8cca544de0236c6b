/*
 * Tests the shared agent support classes: property file reading, object transmission, log level
 * filtering, log renaming past the size limit, and the fallback log locations. Most tests build a
 * CommonAgent with empty setup and takeDown in a temporary folder and call the logger directly.
 * The last test starts a real platform to see where each agent writes its log.
 */
package at.ac.tuwien.kr.kmonitorAgent.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.ac.tuwien.kr.kmonitorAgent.Platform;
import at.ac.tuwien.kr.kmonitorAgent.common.data.StateData;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class CommonTest {

   /**
    * Every call overwrites agent.properties in the given folder, so each test uses its own
    * temporary folder.
    */
   private static File properties(File dir, String text) throws Exception {
      File f = new File(dir, "agent.properties");
      Files.write(f.toPath(), text.getBytes());
      return f;
   }

   /**
    * The empty setup and takeDown give an agent that does nothing of its own. It is initialised
    * straight from the properties file path.
    */
   private static CommonAgent agent(File properties) throws Exception {
      CommonAgent a = new CommonAgent() {
         protected void setup() {}
         protected void takeDown() {}
      };
      a.initDirect(properties.getPath());
      return a;
   }

   @Test
   public void propertiesFileTrimsItsLines() throws Exception {
      File dir = Files.createTempDirectory("props").toFile();
      // Spaces and tabs around keys and values must be trimmed, so " agent.id = kma " yields kma.
      PropertiesFile p = new PropertiesFile(properties(dir, "  agent.id = kma  \n\tlog.level=WARN\t\n").getPath());
      assertEquals("kma", p.getProperty("agent.id"));
      assertEquals("WARN", p.getProperty("log.level"));
   }

   @Test
   public void transmissionRoundTripAndEmptyContent() throws Exception {
      StateData s = new StateData();
      s.acceptedPaaID = "paa";
      s.timeStamp = 2;
      // A StateData object must survive being transmitted and received with its fields intact.
      StateData r = (StateData)TransmissionHelper.receiveObject(TransmissionHelper.transmitObject(s));
      assertEquals("paa", r.acceptedPaaID);
      assertEquals(2, r.timeStamp);
      // Null is transmitted as zero bytes, and zero bytes are received back as null.
      assertEquals(0, TransmissionHelper.transmitObject(null).length);
      assertNull(TransmissionHelper.receiveObject(new byte[0]));
   }

   @Test
   public void loggerFiltersByLevel() throws Exception {
      File dir = Files.createTempDirectory("log").toFile();
      // With log.level=WARN, a MSG-level message is dropped while a WARN-level message reaches
      // both the agent's log and the global log.
      CommonAgent a = agent(properties(dir, "agent.id=kda\nmonitor.mode=m\nlog.level=WARN\n"
                                       + "log.file.path=" + dir + "/kda.log\nglobal.log.file.path=" + dir + "/global.log\n"));
      KAgentLogger.msg(KAgentLogger.MSG, a, "a message");
      KAgentLogger.msg(KAgentLogger.WARN, a, "a warning");
      String log = new String(Files.readAllBytes(new File(dir, "kda.log").toPath()));
      assertTrue(log.contains("[WARN] a warning"));
      assertFalse(log.contains("a message"));
      assertTrue(new String(Files.readAllBytes(new File(dir, "global.log").toPath())).contains("a warning"));
   }

   /** A log file past MAX_FILE_SIZE is renamed with the date, also one whose name lacks .log. */
   @Test
   public void loggerRenamesALogFilePastMaxFileSize() throws Exception {
      // The expected file names carry the current date in yyyy_MM_dd form, the same form used in
      // the renamed file's name.
      String date = new SimpleDateFormat("yyyy_MM_dd").format(new Date());
      // For kma.log the date goes before the extension, giving kma_DATE.log. For kma.txt, which
      // lacks .log, the date and .log are appended to the whole name, giving kma.txt_DATE.log.
      for (String[] names : new String[][] {{"kma.log", "kma_" + date + ".log"}, {"kma.txt", "kma.txt_" + date + ".log"}}) {
         File dir = Files.createTempDirectory("log").toFile();
         File log = new File(dir, names[0]);
         CommonAgent a = agent(properties(dir, "agent.id=kma\nmonitor.mode=m\n"
                                          + "log.file.path=" + log + "\nglobal.log.file.path=" + dir + "/global.log\n"));
         try (RandomAccessFile f = new RandomAccessFile(log, "rw")) {
            // The log file is made one byte longer than MAX_FILE_SIZE, so the next message
            // triggers the rename.
            f.setLength(KAgentLogger.MAX_FILE_SIZE + 1);
         }
         KAgentLogger.msg(KAgentLogger.MSG, a, "after the rename");
         // The renamed file keeps its full length. The message goes to a new file under the
         // original name.
         assertEquals(KAgentLogger.MAX_FILE_SIZE + 1, new File(dir, names[1]).length());
         assertTrue(new String(Files.readAllBytes(log.toPath())).trim().endsWith("after the rename"));
      }
   }

   /** Without log.file.path an agent logs to ../log/ID.log; where its log can't be opened, to the standard log. */
   @Test
   public void agentsLogUnderTheirIdOrToTheStandardLog() throws Exception {
      // A root folder holds both log and run, so ../log seen from the run folder is root/log.
      File root = Files.createTempDirectory("kmonitor").toFile();
      File run = new File(root, "run");
      new File(root, "log").mkdir();
      run.mkdir();
      try (Platform p = new Platform(run, new File(root, "global.log"))) {
         // An empty log.file.path drops the key, so the KDA logs to ../log/kda.log. The KMA's path
         // lies in a folder that does not exist.
         p.start(Platform.agent("kda", "kda", p.properties("kda", "kda", null, "log.file.path=")),
                 Platform.agent("kma", "kma", p.properties("kma", "kma", null, "log.file.path=missing/kma.log")));
         p.await("START OF THE DIAGNOSIS-AGENT: kda", "START OF THE MONITOR-AGENT: kma");
         assertTrue(new String(Files.readAllBytes(new File(root, "log/kda.log").toPath())).contains("START OF THE DIAGNOSIS-AGENT: kda"));
         // The KMA's log could not be opened, so its start line goes to the standard log file in
         // the run folder.
         File standard = new File(run, KAgentLogger.STD_LOGFILE);
         assertTrue(new String(Files.readAllBytes(standard.toPath())).contains("START OF THE MONITOR-AGENT: kma"));
      }
   }
}
