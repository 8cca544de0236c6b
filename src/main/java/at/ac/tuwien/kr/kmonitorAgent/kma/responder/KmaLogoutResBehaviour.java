package at.ac.tuwien.kr.kmonitorAgent.kma.responder;

import at.ac.tuwien.kr.kmonitorAgent.common.InternalCom;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentException;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.common.data.PaaOnKma;
import at.ac.tuwien.kr.kmonitorAgent.kma.KmaAgent;

import jade.core.behaviours.Behaviour;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;

import java.io.File;

/**
 * KMA-Respond-Behaviour
 *  PAA - Request Logout
 *
 */

public class KmaLogoutResBehaviour extends Behaviour {
    private KmaAgent m_myKmaAgent;
    private MessageTemplate m_mesTemplate;
    private PaaOnKma m_actPaa;

    /**
     * Constructor
     */
    public KmaLogoutResBehaviour(PaaOnKma p_actPaa){
        m_actPaa = p_actPaa;
    }

    /**
     * This runs again on each schedule until done() is true. block() parks it until the next
     * message arrives, so receive is not polled in a tight loop.
     */
    public void action() {
        m_myKmaAgent = (KmaAgent)myAgent;
        try {
            boolean paaAnswered = respondPaaLogout();
            if ( ! paaAnswered ) { block(); }
        }
        catch (Exception e) {
            KAgentLogger.msg (KAgentLogger.ERROR,m_myKmaAgent,this,
                              "PAA-Request for Logout failed",
                              e);
            m_myKmaAgent.endTheAgent();
        }
    } // end of action

    // Behaviour finished?
    public boolean done() {
        // paaFinished lives on the shared PaaOnKma. Setting it at logout also ends the monitoring
        // responder for the same Paa.
        return m_actPaa.paaFinished;
    } // end of done


    /**
     * respond the PAA-Logout
     * - remove PAA-workfiles
     * - inform KDA about Logout
     *
     * @return - true - PAA answered Logout / false - no Logout request
     */
    private boolean respondPaaLogout() throws Exception {
        // Only a CANCEL from this Paa's AID in conversation PAA-LOGOUT matches. When several Paas
        // are logged in, each responder takes only its own logout.
        m_mesTemplate =
            MessageTemplate.and(
                MessageTemplate.MatchConversationId("PAA-LOGOUT"),
                MessageTemplate.and(
                    MessageTemplate.MatchPerformative(ACLMessage.CANCEL),
                    MessageTemplate.MatchSender(m_actPaa.paaAID) ) );

        // answer Paa if there is any Request
        ACLMessage paaRequest = m_myKmaAgent.receive(m_mesTemplate);
        // No matching message yet, so the caller blocks.
        if (paaRequest == null ) {
            return false;
        }
        else {
            KAgentLogger.msg( "RESPOND", m_myKmaAgent,this,
                              "Logout",paaRequest);

            // delete KMA-Workfiles (written from PAA) from this session
            if ( m_myKmaAgent.m_deleteWorkFiles ){
                // With work directory "work" and accepted ID "7", this is "work/7" on Unix.
                String pathName = m_myKmaAgent.m_workDir+File.separator
                    +m_actPaa.acceptedPaaID;
                File kmaDirectory = new File(pathName);
                if ( kmaDirectory.isDirectory() ) {
                    String fileName = "";
                    // fileName follows the entry being deleted, so the exception names the file
                    // that failed.
                    try{
                        File dirList[] = kmaDirectory.listFiles();
                        for (int i = 0;i<dirList.length;i++){
                            fileName = dirList[i].getPath();
                            dirList[i].delete();
                        } // end of for
                        // The directory is deleted last, after its contents.
                        fileName = kmaDirectory.getPath();
                        kmaDirectory.delete();
                    }
                    catch ( Exception e ){
                        throw new KAgentException(
                            0,
                            "Couldn't delete PAA-workfile on KMA: "+fileName,e );
                    } // end of try-catch
                } // end of outer if
                else {
                    // A missing work directory counts as an error. It propagates to action() and
                    // ends the agent.
                    throw new KAgentException(
                        0,
                        "PAA-work-directory on KMA couldn't be opened: "
                         +pathName);
                } // end of if
            } // end of if - delete Work-files f. KDA

            // inform KDA about Logout
            if ( m_myKmaAgent.m_diagnosisWithAgent &&
                 m_myKmaAgent.m_theKda != null ) {
                // The KDA is told only when diagnosis runs through an agent and one is known. The
                // accepted ID is sent as plain text, in a conversation of its own.
                try {
                    ACLMessage logoutMsg = new ACLMessage(ACLMessage.CANCEL);
                    logoutMsg.setLanguage("ACCEPTED-ID");
                    logoutMsg.setContent(m_actPaa.acceptedPaaID);
                    logoutMsg.addReceiver(m_myKmaAgent.m_theKda.agentAID);
                    logoutMsg.setConversationId("KMA-PAA-LOGOUT");
                    m_myKmaAgent.send(logoutMsg);
                }
                catch (Exception e) {
                    throw new KAgentException(
                        0,
                        "PAA-Logout from KMA to KDA failed",
                        e);
                }
            } // end of outer if

            // finish PAA
            m_actPaa.paaFinished = true;

            // remove Paa from list
            m_myKmaAgent.m_paaAgents.remove(m_actPaa);

            // query PAA-online state; the agent keeps running either way
            if ( ! InternalCom.getSetPaaOnline( InternalCom.GET,false ) ) {
            } // end of if

            // PAA finished
            return true;
        } // end of outer if
    } // end of respondPaaLogout

}
