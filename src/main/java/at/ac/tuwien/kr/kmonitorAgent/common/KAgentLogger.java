/*
 * Writes timestamped log lines to a per-agent file, the console and a shared global file, filtered
 * by a configured level. The static msg overloads are the entry points. For a CommonAgent they
 * reach that agent's logger instance, which filters, rotates and formats. For any other agent, or
 * none, they fall back to logStandard, which appends to kmonitor.log without filtering. A file
 * past 2 MiB is renamed to a name carrying the current day.
 */
package at.ac.tuwien.kr.kmonitorAgent.common;

import jade.core.AID;
import jade.core.Agent;
import jade.lang.acl.ACLMessage;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Iterator;


public class KAgentLogger {

   /**
    * Higher numbers are more verbose. A line is written when its level is at most the configured
    * one, so DEBUG 100 passes everything and ERROR 0 passes only errors.
    */
   public final static int  DEBUG = 100;
   public final static String DEBUG_STR = "DEBUG";
   public final static int  MSG = 90;
   public final static String MSG_STR = "MSG";
   public final static int  OUTPUT = 85;
   public final static String OUTPUT_STR = "OUTPUT";
   public final static int  PROT = 80;
   public final static String PROT_STR = "PROT";
   public final static int  WARN  = 50;
   public final static String WARN_STR = "WARN";
   public final static int  ERROR = 0;
   public final static String ERROR_STR = "ERROR";

   public final static String STD_LOGFILE = "kmonitor.log";
   /**
    * 2048 * 1024 = 2,097,152 bytes, the size above which a log file is rotated.
    */
   public final static int MAX_FILE_SIZE = 2048 * 1024;

   public final static String SEND    = "SEND";
   public final static String RESPOND = "RESPOND";

   static DateTimeFormatter s_logDateFormatter
                      = DateTimeFormatter.ofPattern("dd/MMM/yyyy:HH:mm:ss");

   SimpleDateFormat m_dateFormatter = new SimpleDateFormat("yyyy_MM_dd");

   private int m_logLevel;
   private String m_logFileName;
   private String m_globalLogFileName;
   private PrintWriter m_writer;

   /**
    * Expects the agent's properties and ID to be loaded already. The defaults are
    * ../log/<agentID>.log and ../log/global.log. log.level defaults to MSG, and any unknown text
    * falls to DEBUG, so INFO logs everything. If opening the agent file fails, the writer goes to
    * kmonitor.log instead.
    */
   public KAgentLogger(CommonAgent agent) {
         try {
            String defaultFileName = new StringBuffer("..")
                                  .append(File.separator)
                                  .append("log")
                                  .append(File.separator)
                                  .append(agent.getAgentID() + ".log").toString();
            String defaultGlobalLogFileName = new StringBuffer("..")
                                  .append(File.separator)
                                  .append("log")
                                  .append(File.separator)
                                  .append("global.log").toString();

            m_logFileName = agent.getPropertiesFile().getProperty("log.file.path", defaultFileName); 
            m_globalLogFileName = agent.getPropertiesFile().getProperty("global.log.file.path", defaultGlobalLogFileName); 
            String level = agent.getPropertiesFile().getProperty("log.level", "MSG");
            if (level.equalsIgnoreCase(ERROR_STR)) {
               m_logLevel = ERROR;
            } else if (level.equalsIgnoreCase(WARN_STR)) {
               m_logLevel = WARN;
            } else if (level.equalsIgnoreCase(PROT_STR)) {
               m_logLevel = PROT;
            } else if (level.equalsIgnoreCase(OUTPUT_STR)) {
               m_logLevel = OUTPUT;
            } else if (level.equalsIgnoreCase(MSG_STR)) {
               m_logLevel = MSG;
            } else {
               m_logLevel = DEBUG;
            }
            m_writer = new PrintWriter(new FileWriter(m_logFileName, true));
         } catch(Exception e) {
            e.printStackTrace();
            // the agent logs to the standard logfile, if its own can't be opened
            m_logFileName = STD_LOGFILE;
            try {
               m_writer = new PrintWriter(new FileWriter(m_logFileName, true));
            } catch(Exception e2) {
               e2.printStackTrace();
            }
         }
   }
   public static void msg(int level, String message) {
      msg(level, null, null, message, null);
   }
   public static void msg(int level, String message, Throwable t) {
      msg(level, null, null, message, t);
   }
   public static void msg(int level, Agent a, String message) {
      msg(level, a, null, message, null);
   }
   public static void msg(int level, Agent a, Object source, String message) {
      msg(level, a, source, message, null);
   }
   /**
    * Builds one MSG-level line from an ACL message. SEND lists every receiver's local name, and
    * any other direction names the sender. Both end with conversation id, performative name and
    * language, e.g. SEND to kma1 kda1: text (c1/INFORM/fipa-sl). acl must not be null.
    */
   public static void msg(String direction, Agent a, Object source,
                          String message, ACLMessage acl) {
      String p = ACLMessage.getPerformative(acl.getPerformative());
      String ci = acl.getConversationId();
      String l = acl.getLanguage();

      String m;
      if (direction.equalsIgnoreCase(SEND)) {
         String re = "";
         Iterator receiverIt = acl.getAllReceiver();
         while (receiverIt.hasNext()) {
            AID aid = (AID)receiverIt.next();
            re = new StringBuffer(re)
               .append(" ")
               .append(getID(aid)).toString();
         }

         m = new StringBuffer(direction).append(" to").append(re).append(": ")
                                       .append(message).append(" (")
                                       .append(ci).append("/")
                                       .append(p).append("/")
                                       .append(l).append(")")
                                       .toString();
      } else {
         m = new StringBuffer(direction)
             .append(" from ")
             .append(getID(acl.getSender()))
             .append(": ").append(message)
             .append(" (").append(ci).append("/")
             .append(p).append("/").append(l)
             .append(")").toString();

      }
      msg(MSG, a, source, m, null);
   }
   /**
    * Only a CommonAgent has a logger instance. Its log applies the level filter and per-agent
    * files, while other agents and a null agent get the unfiltered standard file.
    */
   public static void msg(int level, Agent a, Object source, String message, Throwable t) {
      if (a instanceof CommonAgent) {
         ((CommonAgent)a).getLogger().log(level, (CommonAgent)a, source, message, t);
      } else {
         logStandard(level, message, t);
      }
   }
   /**
    * Returns the part of the AID name before the first '@', e.g. paa1@host:1099/JADE gives paa1.
    * The name must contain '@', since an index of -1 makes substring throw.
    */
   public static String getID(AID aid) {
      String n = aid.getName();
      int start = n.indexOf('@');
      return n.substring(0, start);
   }
   /**
    * The order per line is: level check, rotation check, then the agent file, the console and the
    * global file. The global file is opened and closed for each line, and any error there is
    * ignored, so an unreachable global file does not stop the agent log.
    */
   private synchronized void log(int level, CommonAgent a, Object source,
                                 String message, Throwable t) {
      if (doNotLog(level)) return;
      checkFileLog();
      String nodeId;
      // Padding puts paa, kma and other IDs at different indents so the three kinds form columns:
      // [paa1      ], [   kma1   ], [      kda1].
      if (a.getAgentID().startsWith("paa")) {
         nodeId = new StringBuffer("[").append(a.getAgentID()).append("      ] ")
                                       .toString();
      } else if (a.getAgentID().startsWith("kma")) {
         nodeId = new StringBuffer("[   ").append(a.getAgentID()).append("   ] ")
                                       .toString();
      } else {
        nodeId = new StringBuffer("[      ").append(a.getAgentID()).append("] ")
                                       .toString();
      }

      String dateStr = new StringBuffer("[")
                        .append(s_logDateFormatter.format(LocalDateTime.now()))
                        .append("] ").toString();
      String levelStr;
      // PROT, MSG and OUTPUT lines carry no tag; any level outside the named ones is tagged DEBUG.
      switch (level) {
         case ERROR : levelStr = "[ERROR] "; break;
         case WARN : levelStr = "[WARN] "; break;
         case PROT : levelStr = ""; break;
         case MSG : levelStr = ""; break;
         case OUTPUT : levelStr = ""; break;
         default : levelStr = "[DEBUG] "; break;
      }

      String sourceStr = "";
      if (source != null) {
         // simple class name, padded to a fixed width of 27 characters
         String className = source.getClass().toString();
         // getClass().toString() has the form class pkg.Name, and the cut after the last dot
         // leaves Name. For a class without a package no dot exists, and the whole text, class
         // prefix included, is kept.
         int pos = className.lastIndexOf(".") + 1;
         className = new StringBuffer(className.substring(pos)).append("                                      ").toString();
         className = className.substring(0, 27);
         sourceStr = new StringBuffer("[").append(className).append("] ").toString();
      }

      String msg = new StringBuffer(dateStr)
                      .append(nodeId).append(levelStr)
                      .append(sourceStr).append(message)
                      .toString();
      m_writer.println(msg);
      System.out.println(msg);
      if (t != null) {
         t.printStackTrace(m_writer);
         t.printStackTrace(System.out);
      }
      m_writer.flush();
      try {
        PrintWriter w = new PrintWriter(new FileWriter(m_globalLogFileName, true));
        w.println(msg);
        if (t != null) {
            t.printStackTrace(w);
        }
        w.close();
      } catch (Exception e) { }
   }
   /**
    * Has no level filter and no rotation. kmonitor.log is opened relative to the working directory
    * on each call, and write errors are dropped. The console line is skipped too when the file
    * cannot be opened, since printing comes after the open.
    */
   private static synchronized void logStandard(int level, String message, Throwable t) {

      String dateStr = new StringBuffer("[")
                        .append(s_logDateFormatter.format(LocalDateTime.now()))
                        .append("] ").toString();
      String levelStr;
      switch (level) {
         case ERROR : levelStr = "[ERROR] "; break;
         case WARN : levelStr = "[WARN] "; break;
         case PROT : levelStr = ""; break;
         case MSG : levelStr = ""; break;
         case OUTPUT : levelStr = ""; break;
         default : levelStr = "[DEBUG] "; break;
      }

      String msg = new StringBuffer(dateStr)
                      .append(levelStr)
                      .append(message)
                      .toString();
      try {
        PrintWriter w = new PrintWriter(new FileWriter(STD_LOGFILE, true));
        w.println(msg);
        System.out.println(msg);
        if (t != null) {
               t.printStackTrace(w);
               t.printStackTrace(System.out);
        }
        w.close();
      } catch (Exception e) { }
   }
   private boolean doNotLog(int level) {
      if (level <= m_logLevel) return false;
      return true;
   }

    /**
     * Runs before every written line. The writer is closed and reopened in append mode each time,
     * so after a rename the agent writes to a fresh file at once. kmonitor.log is rotated here as
     * well, but only by agents with a logger instance. Failures are reported through logStandard.
     */
    private void checkFileLog() {
        try {
            m_writer.close();
            File f = new File(m_logFileName);
            if (f.length() > MAX_FILE_SIZE) {
                f.renameTo(new File(renameFile(m_logFileName)));
            }
            m_writer = new PrintWriter(new FileWriter(m_logFileName, true));

            f = new File(STD_LOGFILE);
            if (f.length() > MAX_FILE_SIZE) {
                f.renameTo(new File(renameFile(STD_LOGFILE)));
            }
        }
        catch (Exception e) { logStandard(ERROR, "Rename the Logfile failed: " + m_logFileName, e); }
    }

    /**
     * Replaces everything from the first .log with _<yyyy_MM_dd>.log, so kmonitor.log becomes
     * kmonitor_<day>.log. A name without .log keeps its full text as base and gains the suffix.
     */
    private String renameFile(String oldFileName) {
        String newFileName = null;
        String curDate = m_dateFormatter.format(new Date());

        int i = oldFileName.indexOf(".log");
        if (i < 0) i = oldFileName.length();
        String extension = ".log";
        String baseFileName = oldFileName.substring(0, i);

        newFileName = new StringBuffer(baseFileName)
                                    .append("_").append(curDate)
                                    .append(extension).toString();
        return newFileName;
    }
}
