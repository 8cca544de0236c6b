/*
 * Base for agents that load a properties file, require agent.id and monitor.mode in it, and then
 * build a KAgentLogger. init takes the file path from the first start argument and initDirect from
 * its parameter. Both read the properties before creating the logger, because the logger's
 * constructor reads the agent ID and further properties through the getters. Any failure is
 * rethrown as a KAgentException of type 0.
 */
package at.ac.tuwien.kr.kmonitorAgent.common;

import jade.core.Agent;


public abstract class CommonAgent extends Agent {
   private PropertiesFile m_properties;
   private String         m_propertiesFileName = null;
   private KAgentLogger   m_logger;
   private String         m_agentID;
   private String         m_monitorMode;
   
   protected void init() throws Exception {
      // When the GUI flag was set at boot, the agent is suspended before anything is loaded.
      if (InternalCom.s_gui) doSuspend();

      try {
        initPropertiesFile();
        readStandardProperties();
        m_logger = new KAgentLogger(this);
      }
      catch (Exception e) {
         throw new KAgentException(0, "CommonAgent.init failed", e);
      }
   }


   protected void initDirect(String filename) throws Exception {
      try {
        m_propertiesFileName = filename;
        m_properties  = new PropertiesFile(m_propertiesFileName);
        readStandardProperties();
        m_logger = new KAgentLogger(this);
      }
      catch (Exception e) {
         throw new KAgentException(0, "CommonAgent.init failed", e);
      }
   }

   protected abstract void takeDown();

   protected abstract void setup();
   

   public String getAgentID()   { return m_agentID; }

   public String getMonitorMode()   { return m_monitorMode; }
   public PropertiesFile getPropertiesFile()  { return m_properties;}
   public String getPropertiesFileName()  { return m_propertiesFileName;}
   public KAgentLogger getLogger()            { return m_logger;
                                           }

   private void initPropertiesFile() throws Exception {
      m_propertiesFileName = "";

      Object[]  argObjAry = getArguments();
      if (argObjAry != null && argObjAry.length > 0)
         m_propertiesFileName = (String)argObjAry[0];
      else throw new KAgentException("No Filepath for Agent-Properties-File in CMD-Line");

      m_properties  = new PropertiesFile(m_propertiesFileName);
   }

   private void readStandardProperties() throws Exception {
      // NO_VAL is a sentinel default compared ignoring case, so a value spelled no_val also counts
      // as missing.
      m_agentID = m_properties.getProperty("agent.id", "NO_VAL");
      if (m_agentID.equalsIgnoreCase("NO_VAL"))
         throw new KAgentException("Property agent.id is missing");
      m_monitorMode = m_properties.getProperty("monitor.mode", "NO_VAL");
      if (m_monitorMode.equalsIgnoreCase("NO_VAL"))
         throw new KAgentException("Property monitor.mode is missing");

   }

}
