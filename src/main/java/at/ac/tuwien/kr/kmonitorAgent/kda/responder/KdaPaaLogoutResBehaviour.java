package at.ac.tuwien.kr.kmonitorAgent.kda.responder;

import at.ac.tuwien.kr.kmonitorAgent.common.KAgentException;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.common.data.KmaOnKda;
import at.ac.tuwien.kr.kmonitorAgent.common.data.PaaOnKma;
import at.ac.tuwien.kr.kmonitorAgent.kda.KdaAgent;

import jade.core.behaviours.Behaviour;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;

import java.io.File;

/**
 * This class implements the KDA-side model for the PAA-LOGOUT-procedure
 * resp. the state-diagram of the KDA-responder-part
 */

public class KdaPaaLogoutResBehaviour extends Behaviour {
    //-- the KdaAgent (myAgent)
    private KdaAgent m_myKdaAgent;
    //-- a temporary MessageTemplate
    private MessageTemplate m_mesTemplate;
    //-- the KMA dealt with on KDA
    private KmaOnKda m_actKma;
    //-- the PAA under diagnosis
    private PaaOnKma m_actPaa;

    /***********************************************************************************************/

    /**
     * Constructor for a(KMA)-specified PAA-logout-handler
     *
     * @param actKma KMA from which the PAA-diagnosis is done
     * @param actPaa PAA to be logged out
     */
    public KdaPaaLogoutResBehaviour(KmaOnKda actKma, PaaOnKma actPaa) {
        m_actKma = actKma;
        m_actPaa = actPaa;
    }

    /***********************************************************************************************/

    /**
     * action()-method of the behaviour
     */
    public void action() {
        m_myKdaAgent = (KdaAgent) myAgent;
        try {
            if (!respondPaaLogout()) { //no logout message, so wait
                block();
            }

        } catch (Exception e) {
            KAgentLogger.msg(KAgentLogger.ERROR, m_myKdaAgent, this, "KMA-Request for PAA-Logout failed", e);
            m_myKdaAgent.endTheAgent();
        }
    }

    /***********************************************************************************************/

    /**
     * ask if logout&cleanup is done = diagnosis
     * stopped or failed
     *
     * @return a boolean notifying this behaviour's done() method
     */
    public boolean done() {

        // The behaviour is removed once paaFinished is true, whether doPaaLogout ran from here or
        // from the diagnosis code.
        return m_actPaa.paaFinished;
    }

    /***********************************************************************************************/

    /**
     * wait for PAA-logout-request & process it
     *
     * @return boolean<br>
     * false: no KMA-PAA-logout request
     * true: a KMA-PAA-logout request was received
     * @throws Exception if failed
     */
    private boolean respondPaaLogout() throws Exception {

        // The template takes any CANCEL from this KMA; the PAA ID in the content then picks which
        // logout behaviour acts.
        m_mesTemplate = MessageTemplate.and(MessageTemplate.MatchConversationId("KMA-PAA-LOGOUT"),
                MessageTemplate.and(MessageTemplate.MatchPerformative(ACLMessage.CANCEL),
                        MessageTemplate.MatchSender(m_actKma.kmaAID)));

        //catch a message

        ACLMessage mesMsg = m_myKdaAgent.receive(m_mesTemplate);

        if (mesMsg != null) { //there is a message; check if my PAA->continue

            // A CANCEL for another PAA is put back for that PAA's own logout behaviour.
            if (mesMsg.getContent().equalsIgnoreCase(m_actPaa.paaID)) { //my PAA

                KAgentLogger.msg("RESPOND", m_myKdaAgent, this, "Logout from KMA: " + m_actKma.acceptedKmaID, mesMsg);

                //work for the logout
                doPaaLogout();

            } else {
                m_myKdaAgent.putBack(mesMsg);
                return false;
            }
        } else { //no message received

            return false;
        }

        return true;

    }

    /***********************************************************************************************/

    /**
     * this method must be called from each
     * diagnosis-functionality to realize normally a PAA-Logout
     *
     * @throws Exception in case of failure
     */
    public void doPaaLogout() throws Exception {

        //delete all PaaInitFile-instances, if the appropriate flag is set
        if (m_myKdaAgent.m_deleteWorkFiles) { //deletion allowed

            String filePath = m_myKdaAgent.m_workDir + File.separator + m_actKma.acceptedKmaID + File.separator + m_actPaa.acceptedPaaID;
            //delete the work files
            File paaDir = new File(filePath);
            // A missing directory throws only when deletion is enabled; with deletion off it does
            // not matter whether the directory exists.
            if (paaDir.isDirectory()) {

                //and the work files in it
                String deletedFile = "";
                try {
                    File[] paaFiles = paaDir.listFiles();
                    // Only plain entries are removed; delete() results are ignored, so a file that
                    // cannot be deleted fails silently and the directory then stays.
                    for (int i = 0; i < paaFiles.length; i++) {
                        deletedFile = paaFiles[i].getPath();
                        paaFiles[i].delete();
                    }

                    //the whole PAA-subDirectory is empty now, so delete it now
                    deletedFile = paaDir.getPath();
                    // The directory can only go once it is empty, so this must come after the loop
                    // over its files.
                    paaDir.delete();

                } catch (Exception e) {
                    throw new KAgentException(0, "Couldn't delete KMA's PAA-workfile on KDA: " + deletedFile, e);
                }
            } else {
                throw new KAgentException(0, "KMA's PAA-workdirectory on KDA couldn't be opened: " + filePath);
            }
        }

        //-- finish the PAA-diagnosis life cycle
        m_actPaa.paaFinished = true;

        //-- now delete the PAA itself
        m_actKma.paaAgents.remove(m_actPaa);
    }
}
