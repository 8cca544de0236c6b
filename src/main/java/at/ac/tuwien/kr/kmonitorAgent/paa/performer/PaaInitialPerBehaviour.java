package at.ac.tuwien.kr.kmonitorAgent.paa.performer;

import at.ac.tuwien.kr.kmonitorAgent.common.InternalCom;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.common.literals.CheckPolicy;
import at.ac.tuwien.kr.kmonitorAgent.paa.PaaAgent;

import jade.core.behaviours.Behaviour;

import java.io.File;

/**
 * This behaviour is called first by the PAA to begin the setup process. It will
 * wait till the KMA is ready (KMA must be initialized first).
 * The PAA gets the initialisation-files with this behaviour from
 * agent-specific directory and saves them in m_myPaaAgent.m_initData.
 */
public class PaaInitialPerBehaviour extends Behaviour {

    private PaaAgent m_myPaaAgent;
    private int m_protocolStep = 0;	// stores the state in the protocol


    /**
     * Gets the reference to the PAA-Agent
     *
     * Initializes the PAA.
     * 
     * @see jade.core.behaviours.Behaviour#action()
     */
    @Override
    public void action() {
        // The cast repeats on every call, so the behaviour must only be added to a PaaAgent.
        m_myPaaAgent = (PaaAgent) myAgent;
        // State 0 polls until the KMA is online, state 1 runs the setup once, and state 2 ends the
        // behaviour through done().
        switch (m_protocolStep) {
            case 0:
                // wait for the KMA to be initialized
                //- must be initialized before the PAA gets the init-files
                if (InternalCom.getSetKmaOnline(InternalCom.GET, false)) {
                    // The step only advances here, so the PAA never reads its init-files before
                    // the KMA reports online.
                    m_protocolStep = 1;
                }
                break;
            case 1:
                this.initial();	//init the PAA
                // Set to 2 even if initial() asked the agent to end, so the setup never runs
                // twice.
                m_protocolStep = 2;
                break;
            default:
                break;
        }
    }

    /**
     * @return true if the protocol has finished
     * 
     * @see jade.core.behaviours.Behaviour#done()
     */
    public boolean done() {
        // True only after initial() has run once; while the KMA is offline, action() keeps being
        // scheduled.
        return m_protocolStep == 2;
    }

    /**
     * This method initializes the agent.
     * It also calls the developer-method enhanceInitialPerBehaviour
     *
     */
    private void initial() {
        m_myPaaAgent = (PaaAgent) myAgent; //set reference
        m_myPaaAgent.protocolStart();	   //beginning protocol

        //to get init-data => only if automatic reading of the init-files is wanted
        if (m_myPaaAgent.m_doInitialPerBehaviour) {
            if (!this.fillInitDataRef(new File(m_myPaaAgent.m_dirInitData))) {
                // The agent is ended, so the developer hook and the KMA search are not reached.
                m_myPaaAgent.endTheAgent(); //end the Agent
                return;
            }
        }

        try {
            // Runs whether or not the init-files were read automatically, so the developer can
            // fill m_initData here instead.
            m_myPaaAgent.enhanceInitialPerBehaviour(); //calls developer-method
        } catch (Exception e) {	//error for user
            KAgentLogger.msg(KAgentLogger.ERROR, m_myPaaAgent, this, "enhanceInitialPerBehaviour failed", e);
            m_myPaaAgent.endTheAgent();	//end the agent
            return;
        }

        //set Paa-status for it is online in execution procedure
        InternalCom.getSetPaaOnline(InternalCom.SET, true);
        // The KMA search is added only after the PAA has been marked online.
        m_myPaaAgent.addBehaviour(new PaaSearchKmaPerBehaviour());	//add KMA-search behaviour
    }

    /**
     * This method fills m_myPaaAgent.m_initData for giving the values via
     * reference to the Agent
     *
     * here implemented as automatic reading init-files
     *
     * @param dirInitData location of the init-files
     * @return false if something went wrong while reading the init-files
     * 
     */
    private boolean fillInitDataRef(File dirInitData) {
        // Stays true only if all four plan files and exactly one checkpolicy file are found.
        boolean result = true;
        boolean hasStatPolicy = false;
        boolean hasDynPolicy = false;
        boolean hasSleepPolicy = false;
        m_myPaaAgent.m_initData.agentID = m_myPaaAgent.getAgentID();	//Agent-name
        m_myPaaAgent.m_initData.agentAID = m_myPaaAgent.getAID();	//Agent-AID
        // Cleared first so that a null after the scan means the file was not in the directory.
        m_myPaaAgent.m_initData.fileKPlan = null;
        m_myPaaAgent.m_initData.fileBackgroundDl = null;
        m_myPaaAgent.m_initData.filePlan = null;
        m_myPaaAgent.m_initData.fileTPlan = null;
        m_myPaaAgent.m_initData.fileCheckpolicy = null;

        //look for the init-files in the given directory
        File[] tmpFileName = dirInitData.listFiles();
        // listFiles() returns null for a missing or unreadable directory; an empty array keeps the
        // scan below and the missing-file messages working.
        if (tmpFileName == null) {
            //directory missing or unreadable => reported as missing init-files below
            tmpFileName = new File[0];
        }
        // Names match case-insensitively; files with other names and subdirectories are ignored.
        for (int fileNo = 0; fileNo < tmpFileName.length; fileNo++) {
            File tmpInitFile = new File(tmpFileName[fileNo].getPath());
            if (tmpInitFile.isFile()) {
                if (tmpInitFile.getName().equalsIgnoreCase(m_myPaaAgent.m_initKPlan)) {
                    m_myPaaAgent.m_initData.fileKPlan = tmpInitFile.getPath();
                } else if (tmpInitFile.getName().equalsIgnoreCase(m_myPaaAgent.m_initBackgroundDl)) {
                    m_myPaaAgent.m_initData.fileBackgroundDl = tmpInitFile.getPath();
                } else if (tmpInitFile.getName().equalsIgnoreCase(m_myPaaAgent.m_initPlan)) {
                    m_myPaaAgent.m_initData.filePlan = tmpInitFile.getPath();
                } else if (tmpInitFile.getName().equalsIgnoreCase(m_myPaaAgent.m_initTPlan)) {
                    m_myPaaAgent.m_initData.fileTPlan = tmpInitFile.getPath();
                } else if (tmpInitFile.getName().equalsIgnoreCase(m_myPaaAgent.m_initStaticCp)) {
                    hasStatPolicy = true;
                    // All three policy kinds share fileCheckpolicy, so with several present the
                    // last one listed wins; the flags below catch that case.
                    m_myPaaAgent.m_initData.fileCheckpolicy = tmpInitFile.getPath();
                } else if (tmpInitFile.getName().equalsIgnoreCase(m_myPaaAgent.m_initDynamicCp)) {
                    hasDynPolicy = true;
                    m_myPaaAgent.m_initData.fileCheckpolicy = tmpInitFile.getPath();
                } else if (tmpInitFile.getName().equalsIgnoreCase(m_myPaaAgent.m_initSleepCp)) {
                    hasSleepPolicy = true;
                    m_myPaaAgent.m_initData.fileCheckpolicy = tmpInitFile.getPath();
                }
            }
        }

        //check available init-files
        if (m_myPaaAgent.m_initData.fileKPlan == null) {
            result = false;
            KAgentLogger.msg(KAgentLogger.ERROR, m_myPaaAgent, this, "Init-file '" + m_myPaaAgent.m_initKPlan + "' not found in init-directory");
        } else if (m_myPaaAgent.m_initData.fileBackgroundDl == null) {
            result = false;
            KAgentLogger.msg(KAgentLogger.ERROR, m_myPaaAgent, this, "Init-file '" + m_myPaaAgent.m_initBackgroundDl + "' not found in init-directory");
        } else if (m_myPaaAgent.m_initData.filePlan == null) {
            result = false;
            KAgentLogger.msg(KAgentLogger.ERROR, m_myPaaAgent, this, "Init-file '" + m_myPaaAgent.m_initPlan + "' not found in init-directory");
        } else if (m_myPaaAgent.m_initData.fileTPlan == null) {
            result = false;
            KAgentLogger.msg(KAgentLogger.ERROR, m_myPaaAgent, this, "Init-file '" + m_myPaaAgent.m_initTPlan + "' not found in init-directory");
        } else if (m_myPaaAgent.m_initData.fileCheckpolicy == null) {
            result = false;
            KAgentLogger.msg(KAgentLogger.ERROR, m_myPaaAgent, this, "Init-file for checkpolicies not found in init-directory");
        }

        //check correct (not too much) available init-files
        if ((hasStatPolicy && hasDynPolicy)
                || (hasStatPolicy && hasSleepPolicy)
                || (hasDynPolicy && hasSleepPolicy)) {
            result = false;
            KAgentLogger.msg(KAgentLogger.ERROR, m_myPaaAgent, this, "There are more then one checkpolicy-file in init-directory");
        }

        //for show which init-file is used
        if (hasStatPolicy) {
            // Static wins over dynamic, which wins over sleep.
            m_myPaaAgent.m_initData.typeCheckpolicy = CheckPolicy.STATIC;
            KAgentLogger.msg(KAgentLogger.PROT, m_myPaaAgent, ">> STATIC-Checkpolicy found");
        } else if (hasDynPolicy) {
            m_myPaaAgent.m_initData.typeCheckpolicy = CheckPolicy.DYNAMIC;
            KAgentLogger.msg(KAgentLogger.PROT, m_myPaaAgent, ">> DYNAMIC-Checkpolicy found");
        } else {
            // Also reached when no policy file was found, so SLEEP is logged then even though the
            // result is already false.
            m_myPaaAgent.m_initData.typeCheckpolicy = CheckPolicy.SLEEP;
            KAgentLogger.msg(KAgentLogger.PROT, m_myPaaAgent, ">> SLEEP-Checkpolicy found");
        }

        //saving the trajectory type
        m_myPaaAgent.m_initData.typeTrajectory = m_myPaaAgent.m_initTrajType;

        return result;
    }
}
