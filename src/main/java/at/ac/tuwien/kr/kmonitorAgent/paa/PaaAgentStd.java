package at.ac.tuwien.kr.kmonitorAgent.paa;

import at.ac.tuwien.kr.kmonitorAgent.common.KAgentException;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.common.PropertiesFile;
import at.ac.tuwien.kr.kmonitorAgent.common.data.StateData;
import at.ac.tuwien.kr.kmonitorAgent.common.literals.CheckPolicy;
import at.ac.tuwien.kr.kmonitorAgent.kma.KmaAgentStd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * DESCRIPTION:
 *
 * This is the standard plan execution agent of the k-framework, which reads
 * the states from numbered state files in a directory.
 */
public class PaaAgentStd extends PaaAgent
{
  // the directory for the state files
  private String m_dirNameState;
  // the prefix for the statesfiles
  private String m_prefixState;
  // all state, which are found in the state directory
  private ArrayList m_listStateFound = new ArrayList();
  // the file of each state found, at the same place as its timestamp
  private ArrayList m_listStateFile = new ArrayList();
  // the maximum timestamp found in the directory
  private int m_maxTimestampFound = -1;



  /**
   * Here we init the agent; all work is done by the base class.
   */
  protected void setup()
  {
    super.setup();
  }


  /**
   * Enhancements of the initialisation: the properties of this agent are checked.
   */
  protected void enhanceInit() throws Exception
  {
    // check the assigned properties for this special agent:
    checkMyProperties(this.getPropertiesFile());
  }


  /**
   * The PAA manages the environment of the physical agent. In some cases the PAA has
   * a lot of work to do, before the planning can begin. In this case this method is useful.
   */
  public void enhanceInitialPerBehaviour() throws Exception
  {
    // ** 1. create a list of all state files
    // get the complete directory content
    File contentArrayOfFiles = new File(m_dirNameState);
    // This repeats the check from checkMyProperties, because the directory may have changed
    // between setup and this behaviour.
    if (!contentArrayOfFiles.isDirectory())
    {
      throw new KAgentException(0,
                                new StringBuffer().append("State-directory isn't a directory: ").append(m_dirNameState).
                                  toString());
    }
    // collect every file, which has the correct prefix and extract the timestamp
    File[] help = contentArrayOfFiles.listFiles();
    for (int i = 0; i < help.length; i++)
    {
      // This is a fresh File for the same path, so isFile is checked again at this point in time.
      File fileToCheck = new File(help[i].getPath());
      if (fileToCheck.isFile())
      {
        // the filename must have the prefix, otherwise ignore the file
        if (fileToCheck.getName().startsWith(m_prefixState))
        {
          // maybe a point follows the prefix
          String testTimeStamp = fileToCheck.getName().substring(m_prefixState.length());
          // Both "state.5" and "state5" are accepted, with the prefix "state"; planStateExecution
          // reads each file under the name it was found with.
          if (testTimeStamp.startsWith("."))
          {
            testTimeStamp = testTimeStamp.substring(1);
          }

          // test, if the rest is a number; if every test comes out OK, we save the timestamp
          try
          {
            // parseInt accepts a sign, so "state.-1" is recorded but never reached; "state.007" is
            // stored as "7" and read as "state.007".
            int timeStamp = Integer.parseInt(testTimeStamp);

            // mark this file in the list
            m_listStateFound.add(Integer.toString(timeStamp));
            m_listStateFile.add(fileToCheck.getPath());
            if (timeStamp > m_maxTimestampFound)
            {
              // the timestamp is the highes we found until now
              m_maxTimestampFound = timeStamp;
            }
          }
          catch (Exception ex)
          {}
        }
      }
    }

    // the first handled timestamp is 0
    m_actTimeStamp = -1;
  }



  /**
   * Perform one step of the plan: prepare the state of the next timestamp.
   */
  public void planStateExecution() throws Exception
  {
    // *** 1. next timestamp
    m_actTimeStamp++;
    // Timestamps run from 0 to the highest one found; an empty directory leaves the maximum at -1,
    // so the first step already ends execution.
    if (m_actTimeStamp > m_maxTimestampFound)
    {
      // we end this execution without state; finish must finalize this agent
      m_endPlanExecution = true;
      return;
    }


    // *** 2. determine the state, which has be given to the monitor
    // first state is 0, but we check this file:
    m_actState = null;
    // Gaps in the numbering are stepped over with m_actState left null rather than ending the run.
    boolean found = false;
    Iterator iter = m_listStateFound.iterator();
    while (iter.hasNext())
    {
      String actualTime = (String)iter.next();
      // This is a linear scan per step, so a full run is quadratic in the number of state files.
      if (actualTime.equalsIgnoreCase(Integer.toString(m_actTimeStamp)))
      {
        // send the timestamp
        found = true;
        break;
      }
    }
    if (found == false)
    {
      // no state found; we can't get a result from the Monitor
      return;
    }

    // the filename, under which the state was found
    String fileNameState = (String)m_listStateFile.get(m_listStateFound.indexOf(Integer.toString(m_actTimeStamp)));
    // put the data about the state in the reference
    m_actState = new StateData();
    // The reference to the file is always filled in, even when the content is sent as well.
    m_actState.timeStamp = m_actTimeStamp;
    m_actState.stateComplete = m_stateComplete;
    m_actState.fileState = fileNameState;
    m_actState.stateAsReference = true;
    // In content mode every line is trimmed, so leading and trailing blanks are not passed on.
    if (m_sendStateReference == false)
    {
      // send the content of the state file
      m_actState.stateAsReference = false;
      m_actState.contentState = new ArrayList();

      // read the filecontent
      try
      {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileNameState)));
        String str;
        while ((str = in.readLine()) != null)
        {
          ((ArrayList)m_actState.contentState).add(str.trim());
        }
        // The reader is closed only on success; after a read error the stream stays open.
        in.close();
      }
      catch (Exception e)
      {
        // The content is cleared so that a half-read list is never handed on with the exception.
        m_actState.contentState = null;
        throw new KAgentException(0,
                                  new StringBuffer().append("Can't read the content of state-file: ").
                                  append(fileNameState).toString(),
                                  e);
      }
    }
  }


  /**
   * This function is called before planStateExecution. If something is done here,
   * the perform of the state should do nothing.
   *
   * Typical: error handling if the result from the Monitor is bad.
   */
  public void finishPlanStateExecution() throws Exception
  {
    // test, if the state was done without an error
    if (m_actStateMonitorResult.result < KmaAgentStd.RESULT_NO_ERROR)
    {
      // our performance of the state has an error, we try to stop the execution af the agent:
      KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("ERROR IN STATE: ").append(m_actStateMonitorResult.result).
                       toString());
      // A result below RESULT_NO_ERROR counts as an error; it ends the execution instead of
      // throwing, so the KMA can still get the final data.
      m_endPlanExecution = true;
      return;
    }

    // sleep checkpoint policy: continue with the relevant states
    if (m_initData.typeCheckpolicy == CheckPolicy.SLEEP && m_relevantStates != null)
    {
      // skip all old states; the next timestamp must be the number of the first possible new state
      m_actTimeStamp = ((Integer)m_relevantStates.get(0)).intValue();

      // than do a decrement, because we increment m_actTimeStamp before the check
      m_actTimeStamp--;

      // remove all relevant states
      m_relevantStates = null;
    }
  }


  /**
   * This function is for saving of resources; called before the PAA-agent terminates itself.
   */
  public void finishPaaAgent()
  {}


  /**
   * Log the properties of this agent.
   */
  public void protocolStartSubAgent()
  {
    // the real used properties:
    KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("==  paa.dir.state.data: ").append(m_dirNameState).toString());
    KAgentLogger.msg(KAgentLogger.PROT, this, new StringBuffer().append("==  paa.prefix.state: ").append(m_prefixState).toString());
  }


  /**
   * Checks all properties, which belong to the agent itself.
   *
   * @param _prop The whole property database.
   */
  protected void checkMyProperties(PropertiesFile _prop) throws Exception
  {
    // the directory for the state-files
    m_dirNameState = _prop.getProperty("paa.dir.state.data", "NO_VAL");
    if (m_dirNameState.equalsIgnoreCase("NO_VAL")) // the property must exist
    {
      throw new KAgentException(0,
                                "Property paa.dir.state.data is missing");
    }
    // test, if it is a real directory:
    File contentArrayOfFiles = new File(m_dirNameState);
    if (!contentArrayOfFiles.isDirectory())
    {
      throw new KAgentException(0,
                                new StringBuffer().append("Directory for statefiles isn't a directory: ").append(m_dirNameState).
                                  toString());
    }

    // the prefix for all state-files in this directory
    m_prefixState = _prop.getProperty("paa.prefix.state", "NO_VAL");
    if (m_prefixState.equalsIgnoreCase("NO_VAL")) // the property must exist
    {
      throw new KAgentException(0,
                                "Property paa.prefix.state is missing");
    }
  }
}
