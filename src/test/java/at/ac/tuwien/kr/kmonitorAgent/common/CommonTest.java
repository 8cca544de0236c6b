package at.ac.tuwien.kr.kmonitorAgent.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import at.ac.tuwien.kr.kmonitorAgent.common.data.StateData;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class CommonTest {

   private static File properties(File dir, String text) throws Exception {
      File f = new File(dir, "agent.properties");
      Files.write(f.toPath(), text.getBytes());
      return f;
   }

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
      PropertiesFile p = new PropertiesFile(properties(dir, "  agent.id = kma  \n\tlog.level=WARN\t\n").getPath());
      assertEquals("kma", p.getProperty("agent.id"));
      assertEquals("WARN", p.getProperty("log.level"));
   }

   @Test
   public void transmissionRoundTripAndEmptyContent() throws Exception {
      StateData s = new StateData();
      s.acceptedPaaID = "paa";
      s.timeStamp = 2;
      StateData r = (StateData)TransmissionHelper.receiveObject(TransmissionHelper.transmitObject(s));
      assertEquals("paa", r.acceptedPaaID);
      assertEquals(2, r.timeStamp);
      assertEquals(0, TransmissionHelper.transmitObject(null).length);
      assertNull(TransmissionHelper.receiveObject(new byte[0]));
   }

   @Test
   public void loggerFiltersByLevel() throws Exception {
      File dir = Files.createTempDirectory("log").toFile();
      CommonAgent a = agent(properties(dir, "agent.id=kda\nmonitor.mode=m\nlog.level=WARN\n"
                                       + "log.file.path=" + dir + "/kda.log\nglobal.log.file.path=" + dir + "/global.log\n"));
      KAgentLogger.msg(KAgentLogger.MSG, a, "a message");
      KAgentLogger.msg(KAgentLogger.WARN, a, "a warning");
      String log = new String(Files.readAllBytes(new File(dir, "kda.log").toPath()));
      assertTrue(log.contains("[WARN] a warning"));
      assertFalse(log.contains("a message"));
      assertTrue(new String(Files.readAllBytes(new File(dir, "global.log").toPath())).contains("a warning"));
   }

   @Test
   public void loggerRenamesALogFilePastMaxFileSize() throws Exception {
      File dir = Files.createTempDirectory("log").toFile();
      File log = new File(dir, "kma.log");
      CommonAgent a = agent(properties(dir, "agent.id=kma\nmonitor.mode=m\n"
                                       + "log.file.path=" + log + "\nglobal.log.file.path=" + dir + "/global.log\n"));
      try (RandomAccessFile f = new RandomAccessFile(log, "rw")) {
         f.setLength(KAgentLogger.MAX_FILE_SIZE + 1);
      }
      KAgentLogger.msg(KAgentLogger.MSG, a, "after the rename");
      File old = new File(dir, "kma_" + new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + ".log");
      assertEquals(KAgentLogger.MAX_FILE_SIZE + 1, old.length());
      assertTrue(new String(Files.readAllBytes(log.toPath())).trim().endsWith("after the rename"));
   }
}
