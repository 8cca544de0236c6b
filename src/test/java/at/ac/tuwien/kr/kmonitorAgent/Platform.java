package at.ac.tuwien.kr.kmonitorAgent;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * A JADE platform started through MyBoot in its own process, on its own port and without
 * MTPs, with the agents' properties, data, work dirs and logs in a folder of its own.
 */
public class Platform implements AutoCloseable {
   /**
    * The working folder of the test run. example and stubs are expected below it.
    */
   public static final File ROOT = new File(System.getProperty("user.dir"));
   public static final File EXAMPLE = new File(ROOT, "example");

   public final File dir;
   private final File m_globalLog;
   private long m_offset;
   private int m_port;
   private final List<Process> m_processes = new ArrayList<Process>();

   /** A platform whose files lie in a new temporary folder. */
   public Platform() throws IOException {
      // The temporary folder is not removed at close.
      dir = Files.createTempDirectory("kmonitor").toFile();
      m_globalLog = new File(dir, "global.log");
   }

   /** A platform started in the given folder, whose agents log globally to the given file. */
   public Platform(File cwd, File globalLog) {
      dir = cwd;
      m_globalLog = globalLog;
   }

   /**
    * Writes ID.properties: the example's properties of the kind (kda, kma or paa) with the
    * paths of this platform, then the changes, "key=value" or "key=" to drop a key.
    * A PAA reads its init and state data from the folders init and states below DATA.
    */
   public File properties(String kind, String id, String data, String... changes) throws IOException {
      Properties p = new Properties();
      try (FileInputStream in = new FileInputStream(new File(EXAMPLE, kind + ".properties"))) {
         p.load(in);
      }
      p.setProperty("agent.id", id);
      // Logs and work folders are named by ID, so agents of the same kind never share files.
      p.setProperty("log.file.path", new File(dir, id + ".log").getPath());
      p.setProperty("global.log.file.path", m_globalLog.getPath());
      p.setProperty(kind + ".root.proc", new File(ROOT, "stubs/kmonitor").getPath());
      p.setProperty(kind + ".work.dir", new File(dir, id + "-work").getPath());
      if (kind.equals("paa")) {
         p.setProperty("paa.dir.init.data", new File(dir, data + "/init").getPath());
         p.setProperty("paa.dir.state.data", new File(dir, data + "/states").getPath());
         // A short plan period keeps each run within await's 60 s.
         p.setProperty("paa.plan.exec.period", "100");
      }
      for (String change : changes) {
         // The limit 2 keeps any further '=' in the value. Every change needs an '=', or kv[1] is
         // out of range.
         String[] kv = change.split("=", 2);
         if (kv[1].isEmpty()) p.remove(kv[0]); else p.setProperty(kv[0], kv[1]);
      }
      File file = new File(dir, id + ".properties");
      try (FileWriter out = new FileWriter(file)) {
         p.store(out, null);
      }
      return file;
   }

   /** Copies the example's init and state folders to the folder NAME of this platform. */
   public File data(String name) throws IOException {
      File target = new File(dir, name);
      for (String sub : new String[] {"init", "states"}) {
         new File(target, sub).mkdirs();
         // Only the files at the top of each folder are copied. REPLACE_EXISTING lets the same
         // name be filled again.
         for (File f : new File(EXAMPLE, sub).listFiles()) {
            Files.copy(f.toPath(), new File(target, sub + "/" + f.getName()).toPath(),
                       StandardCopyOption.REPLACE_EXISTING);
         }
      }
      return target;
   }

   /** Writes a text file below this platform's folder. */
   public void write(String path, String text) throws IOException {
      File f = new File(dir, path);
      f.getParentFile().mkdirs();
      // Written in the platform's default charset.
      Files.write(f.toPath(), text.getBytes());
   }

   /** The MyBoot argument that starts agent ID of the kind with the properties file. */
   public static String agent(String id, String kind, File properties) {
      // For example, kind "kma" gives KmaAgentStd in the package ...kmonitorAgent.kma.
      String cls = kind.substring(0, 1).toUpperCase() + kind.substring(1) + "AgentStd";
      return id + ":at.ac.tuwien.kr.kmonitorAgent." + kind + "." + cls + "(" + properties.getPath() + ")";
   }

   /** Starts MyBoot with the options and agents, on a free port and without MTPs. */
   public void start(String... args) throws IOException {
      // The socket is closed again at once, so that MyBoot can bind the port it got.
      try (ServerSocket s = new ServerSocket(0)) {
         m_port = s.getLocalPort();
      }
      // log() reads only from here on, so older entries in a shared global log (as in StartTest)
      // are ignored.
      m_offset = m_globalLog.length();
      boot(args);
   }

   /** Starts MyBoot with the agents in a further container of the started platform. */
   public void join(String... agents) throws IOException {
      // A container joins the platform on m_port, so join must follow start.
      List<String> args = new ArrayList<String>(Arrays.asList("-container"));
      args.addAll(Arrays.asList(agents));
      boot(args.toArray(new String[0]));
   }

   private void boot(String... args) throws IOException {
      // Under Maven Surefire the test class path lives in its own property; otherwise this JVM's
      // class path is used.
      String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
      List<String> cmd = new ArrayList<String>(Arrays.asList(
         System.getProperty("java.home") + "/bin/java", "-cp", cp,
         "at.ac.tuwien.kr.kmonitorAgent.common.MyBoot", "-nomtp", "-host", "localhost", "-port", "" + m_port));
      cmd.addAll(Arrays.asList(args));
      // Each process writes its output to platform-PORT-N.out beside the global log, where N is
      // its index in m_processes.
      m_processes.add(new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
         .redirectOutput(new File(m_globalLog.getParentFile(), "platform-" + m_port + "-" + m_processes.size() + ".out")).start());
   }

   /** What the agents have logged globally since the start. */
   public String log() throws IOException {
      if (!m_globalLog.exists()) return "";
      try (RandomAccessFile f = new RandomAccessFile(m_globalLog, "r")) {
         // If the log is now shorter than the offset, nothing is returned instead of failing.
         byte[] b = new byte[(int)Math.max(0, f.length() - m_offset)];
         f.seek(m_offset);
         f.readFully(b);
         return new String(b);
      }
   }

   /** Waits until the global log holds each text, and returns the log. */
   public String await(String... texts) throws Exception {
      // await gives up after 60 s and polls every 200 ms. fail throws, which ends the loop.
      long end = System.currentTimeMillis() + 60000;
      while (true) {
         String log = log();
         boolean all = true;
         for (String t : texts) all &= log.contains(t);
         if (all) return log;
         if (System.currentTimeMillis() > end) fail("Not logged: " + Arrays.toString(texts) + "\n" + log);
         Thread.sleep(200);
      }
   }

   /** Ends the platform's processes, the joined containers first. */
   public void close() throws Exception {
      // The main container was started first, so it is ended last.
      for (int i = m_processes.size() - 1; i >= 0; i--) {
         m_processes.get(i).destroyForcibly();
         m_processes.get(i).waitFor();
      }
   }
}
