package at.ac.tuwien.kr.kmonitorAgent.kda.responder;

import at.ac.tuwien.kr.kmonitorAgent.common.KAgentException;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.common.TransmissionHelper;
import at.ac.tuwien.kr.kmonitorAgent.common.data.InitDataContent;
import at.ac.tuwien.kr.kmonitorAgent.common.data.InitDataRef;
import at.ac.tuwien.kr.kmonitorAgent.common.data.KmaOnKda;
import at.ac.tuwien.kr.kmonitorAgent.common.data.PaaOnKma;
import at.ac.tuwien.kr.kmonitorAgent.kda.KdaAgent;

import jade.core.AID;
import jade.core.behaviours.CyclicBehaviour;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * This class implements the KDA-side model for the PAA-LOGIN-procedure (KDA
 * responder-part)
 */

public class KdaPaaLoginResBehaviour extends CyclicBehaviour {
    //-- the KdaAgent (myAgent)
    private KdaAgent m_myKdaAgent;
    //-- a temporary MessageTemplate
    private MessageTemplate m_mesTemplate;
    //-- the KMA dealt with on KDA
    private KmaOnKda m_actKma;
    //-- the brand-new PAA-instance
    private PaaOnKma m_actPaa;

    /***********************************************************************************************/

    /**
     * Constructor for a(KMA)-specified PAA-login-handler
     *
     * @param actKma KMA that registers a new PAA
     */
    public KdaPaaLoginResBehaviour(KmaOnKda actKma) {
        m_actKma = actKma;
    }

    /***********************************************************************************************/

    /**
     * action()-method of the behaviour
     */
    public void action() {
        m_myKdaAgent = (KdaAgent) myAgent;
        try {
            switch (respondPAALogin()) {
                case 0: //Nothing
                    break;
                default: //No mesage for the PAA-Login-procedure at all -> wait
                    block();
            }
        } catch (Exception e) {
            // Any exception during a login ends the whole KDA agent, not just this one PAA.
            KAgentLogger.msg(KAgentLogger.ERROR, m_myKdaAgent, this, "PAA concrete login failed", e);
            m_myKdaAgent.endTheAgent();
        }
    }

    /***********************************************************************************************/

    /**
     * wait for incoming PAA-login-request & send answer
     *
     * @return int containing the result of the PAA-login-procedures<br>
     * 0: nothing<br>
     * 1: no PAA-login-request
     * @throws Exception if failed
     */
    private int respondPAALogin() throws Exception {
        // The template matches only REQUESTs in the login conversation from this KMA, so logins
        // from other KMAs stay queued for their own behaviours.
        m_mesTemplate = MessageTemplate.and(MessageTemplate.MatchPerformative(ACLMessage.REQUEST),
                MessageTemplate.and(MessageTemplate.MatchConversationId("KMA-PAA-LOGIN"),
                        MessageTemplate.MatchSender(m_actKma.kmaAID)));

        //catch a message

        ACLMessage mesMsg = m_myKdaAgent.receive(m_mesTemplate);

        // A null from receive() is not an error; it means nothing matched yet, and the caller
        // blocks until the next message arrives.
        if (mesMsg != null) { //there is a message

            //create reply
            ACLMessage mesReply = mesMsg.createReply();

            //get and analyze the content
            String mesLang = mesMsg.getLanguage();
            // The content is deserialised before the language is checked, so a wrong language
            // still costs one deserialisation before the exception.
            Object mesContent = TransmissionHelper.receiveObject(mesMsg.getByteSequenceContent());

            // Both accepted languages are matched case-insensitively; any other language throws,
            // which ends the whole agent in action().
            if (mesLang.equalsIgnoreCase("INIT-REF") ||
                    mesLang.equalsIgnoreCase("INIT-CONTENT")) {

                //create new PAA and replace the template-instance
                m_actPaa = getNewPaa(mesLang, mesContent);

                //check filenames (init-files must be available on KDA's input directory)
                //output is the name of a wrong file or null if all files available
                String wrongFileName;
                // The PAA is already added to the KMA's list and its directory created before the
                // files are checked, so a FAILURE reply takes that entry out again.
                if (mesLang.equalsIgnoreCase("INIT-REF")) {
                    wrongFileName = checkInitDataRef((InitDataRef) mesContent);
                    KAgentLogger.msg("RESPOND", m_myKdaAgent, this, "Request for PAA-Login: " + ((InitDataRef) mesContent).agentID, mesMsg);
                } else {
                    wrongFileName = checkInitDataContent((InitDataContent) mesContent);
                    KAgentLogger.msg("RESPOND", m_myKdaAgent, this, "Request for PAA-Login: " + ((InitDataContent) mesContent).agentID, mesMsg);
                }

                //exists all the necessary files
                if (wrongFileName != null) { //Nope

                    //send FAILED-message
                    mesReply.setPerformative(ACLMessage.FAILURE);
                    mesReply.setLanguage("FAILED-FILE");
                    mesReply.setContent(wrongFileName);
                    KAgentLogger.msg("SEND", m_myKdaAgent, this, "PAA-Login with wrong file: " + wrongFileName, mesReply);
                    m_myKdaAgent.send(mesReply);
                    m_actKma.paaAgents.remove(m_actPaa);
                    // A return of 0 means a message was handled, so action() does not block and
                    // the next pending request is tried at once.
                    return 0;
                }

                //the necessary files exist, so initialise the PAA
                try {
                    //prepare the PAA
                    m_myKdaAgent.initDatas(m_actKma, m_actPaa);
                } catch (Exception e) { //can't prepare the PAA

                    KAgentLogger.msg(KAgentLogger.ERROR, m_myKdaAgent, this, "initDatas failed", e);

                    //answer with FAILED
                    mesReply.setPerformative(ACLMessage.FAILURE);
                    mesReply.setLanguage("FAILED-FILE");
                    mesReply.setContent("Preparation of Init-Datas failed!");
                    KAgentLogger.msg("SEND", m_myKdaAgent, this, "PAA-Login; Preparation of Init-Datas failed!", mesReply);
                    m_myKdaAgent.send(mesReply);
                    m_actKma.paaAgents.remove(m_actPaa);
                    return 0;
                }


                //everything ok -> start PAA-diagnosis
                m_actPaa.actPaaMsg = mesMsg;
                // The PAA's flags are reset only after initDatas succeeds, so a failed preparation
                // never starts diagnosis or logout for it.
                m_actPaa.failedFile = null;
                m_actPaa.paaFinished = false;

                //send AGREE
                mesReply.setPerformative(ACLMessage.AGREE);
                KAgentLogger.msg("SEND", m_myKdaAgent, this, "PAA-Login ok", mesReply);
                // AGREE goes out before the diagnosis and logout behaviours are added, so those
                // start only on the agent's next scheduling round.
                m_myKdaAgent.send(mesReply);

                //start the PAA-diagnosis-Behaviour for the new PAA
                KdaPaaDiagnosisResBehaviour paaDiagnosisRes = new KdaPaaDiagnosisResBehaviour(m_actKma, m_actPaa);
                m_myKdaAgent.addBehaviour(paaDiagnosisRes);

                //add logout-Behaviour for the new PAA
                m_actPaa.paaLogout = new KdaPaaLogoutResBehaviour(m_actKma, m_actPaa);
                // The logout behaviour is kept on the PAA so diagnosis code can reach it and call
                // doPaaLogout() directly.
                m_myKdaAgent.addBehaviour(m_actPaa.paaLogout);
            } else { //wrong language-ID
                throw new KAgentException(0, "Wrong Language-ID in REQUEST-msg: " + mesLang);
            }
        } else { //no message received
            // A return of 1 makes action() call block(), so this cyclic behaviour sleeps until any
            // new message reaches the agent.
            return 1;
        }

        return 0;
    }

    /***********************************************************************************************/

    /**
     * prepare a new PAA instance in the KMA-entry (with null'ed Init-Datas)
     *
     * @param mesLang    Languge-ID of the use file-reference or the sent content
     * @param mesContent the AID of the PAA and the coresponding file(s) resp. content
     * @return a pointer to the (new) PaaOnKma-structure
     * @throws KAgentException in case of failure
     */
    private PaaOnKma getNewPaa(String mesLang, Object mesContent) throws KAgentException {

        //get PAA-ID and its AID
        String paaID;
        AID paaAID = null;
        if (mesLang.equalsIgnoreCase("INIT-REF")) {
            paaID = ((InitDataRef) mesContent).agentID;
            paaAID = ((InitDataRef) mesContent).agentAID;
        } else {
            paaID = ((InitDataContent) mesContent).agentID;
            paaAID = ((InitDataContent) mesContent).agentAID;
        }

        //create and preinitialise a PAA
        PaaOnKma newPaa = new PaaOnKma();
        newPaa.paaID = paaID;
        // The accepted ID starts equal to the requested ID; the work directory paths later use
        // acceptedPaaID.
        newPaa.acceptedPaaID = paaID;
        newPaa.paaAID = paaAID;

        //append the new PAA on the KMA's AgentSet
        m_actKma.paaAgents.add(newPaa);

        //create the subWorkDirectory for this PAA
        String kmaWorkDir = m_myKdaAgent.m_workDir + File.separator + m_actKma.acceptedKmaID;
        // The PAA ID comes from the message, so the subdirectory is checked to lie inside the
        // KMA's directory before it is created.
        String subWorkDir = kmaWorkDir + File.separator + paaID;
        try {
            checkInside(kmaWorkDir, subWorkDir);
            //Can't open directory?
            File dir = new File(subWorkDir);
            // An existing directory is reused, so a second login with the same PAA ID writes over
            // the files already there.
            if (!dir.isDirectory()) {
                //create a new directory?
                if (!dir.mkdir()) {
                    throw new KAgentException(0, "Cannot create PAA-subdirectory: " + subWorkDir);
                }
            }
        } catch (Exception e) {
            // Any failure, including the path check, is rethrown as one KAgentException, which
            // ends the agent through action().
            throw new KAgentException(0, "Cannot create PAA-subdirectory: " + subWorkDir, e);
        }

        return newPaa;
    }

    /***********************************************************************************************/

    /**
     * check the existence & readability of all necessary files for the
     * initialisation of a PAA declared by referencing the files
     *
     * @param mesContent the ACLMessage-content (class InitDataRef)
     * @return the name of a problematic (non-existing, non-readable)
     * file or null if all files exist
     * @throws KAgentException in case of failure
     */
    private String checkInitDataRef(InitDataRef mesContent) throws KAgentException {

        //check the files
        try {
            File f = new File(mesContent.fileKPlan);
            // A directory or an unreadable file fails here just as a missing one does; the name is
            // reported back unchanged.
            if (!(f.isFile() && f.canRead())) {
                KAgentLogger.msg(KAgentLogger.ERROR, m_myKdaAgent, this, "Cannot read the init-file: " + mesContent.fileKPlan);
                return mesContent.fileKPlan;
            }
        } catch (Exception e) {
            KAgentLogger.msg(KAgentLogger.ERROR, m_myKdaAgent, this, "Cannot read the init-file: " + mesContent.fileKPlan, e);
            return mesContent.fileKPlan;
        }

        try {
            File f = new File(mesContent.fileBackgroundDl);
            if (!(f.isFile() && f.canRead())) {
                KAgentLogger.msg(KAgentLogger.ERROR, m_myKdaAgent, this, "Cannot read the init-file: " + mesContent.fileBackgroundDl);
                return mesContent.fileBackgroundDl;
            }
        } catch (Exception e) {
            KAgentLogger.msg(KAgentLogger.ERROR, m_myKdaAgent, this, "Cannot read the init-file: " + mesContent.fileBackgroundDl);
            return mesContent.fileBackgroundDl;
        }

        try {
            File f = new File(mesContent.filePlan);
            if (!(f.isFile() && f.canRead())) {
                KAgentLogger.msg(KAgentLogger.ERROR, m_myKdaAgent, this, "Cannot read the init-file: " + mesContent.filePlan);
                return mesContent.filePlan;
            }
        } catch (Exception e) {
            KAgentLogger.msg(KAgentLogger.ERROR, m_myKdaAgent, this, "Cannot read the init-file: " + mesContent.filePlan);
            return mesContent.filePlan;
        }

        try {
            File f = new File(mesContent.fileTPlan);
            if (!(f.isFile() && f.canRead())) {
                KAgentLogger.msg(KAgentLogger.ERROR, m_myKdaAgent, this, "Cannot read the init-file: " + mesContent.fileTPlan);
                return mesContent.fileTPlan;
            }
        } catch (Exception e) {
            KAgentLogger.msg(KAgentLogger.ERROR, m_myKdaAgent, this, "Cannot read the init-file: " + mesContent.fileTPlan);
            return mesContent.fileTPlan;
        }

        try {
            File f = new File(mesContent.fileCheckpolicy);
            if (!(f.isFile() && f.canRead())) {
                KAgentLogger.msg(KAgentLogger.ERROR, m_myKdaAgent, this, "Cannot read the init-file: " + mesContent.fileCheckpolicy);
                return mesContent.fileCheckpolicy;
            }
        } catch (Exception e) {
            KAgentLogger.msg(KAgentLogger.ERROR, m_myKdaAgent, this, "Cannot read the init-file: " + mesContent.fileCheckpolicy);
            return mesContent.fileCheckpolicy;
        }

        //no problem
        m_actPaa.initRef = mesContent;
        m_actPaa.initContent = null;
        return null;
    }

    /***********************************************************************************************/

    /**
     * create the files from the ACLMessage-content and write
     * the results to a file in the PAA-specific work directory
     *
     * @param mesContent the ACLMessage-content (class InitDataContent)
     * @return the name of a problematic (non-writable) file or null if
     * all operations succeeded
     */
    private String checkInitDataContent(InitDataContent mesContent) {
        //prepare the filename
        String paaWorkDir = m_myKdaAgent.m_workDir + File.separator + m_actKma.acceptedKmaID + File.separator + m_actPaa.acceptedPaaID;
        String filePath = paaWorkDir;

        //try to open&write the kplan-file
        try {
            // The file name comes from the message content, so it is confined to this PAA's work
            // directory before anything is opened for writing.
            filePath += File.separator + mesContent.nameKPlan;
            checkInside(paaWorkDir, filePath);
            // Each line is written with a line break, as the PAA sends the lines without them.
            try (BufferedWriter mesFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath)))) {
                for (String actLine : (ArrayList<String>) mesContent.contentKPlan) {
                    mesFile.write(actLine);
                    mesFile.newLine();
                }
            }

        } catch (Exception e) {
            KAgentLogger.msg(KAgentLogger.ERROR, m_myKdaAgent, this, "Cannot write the init-file: " + filePath, e);
            // Returning the logical name rather than the full path keeps the FAILURE reply in the
            // same terms the KMA used.
            return mesContent.nameKPlan;
        }

        //try to open&write the background-dl-file
        try {
            // The path is rebuilt from the work directory for each file, because filePath still
            // holds the previous file's full path.
            filePath = m_myKdaAgent.m_workDir + File.separator + m_actKma.acceptedKmaID + File.separator + m_actPaa.acceptedPaaID;
            filePath += File.separator + mesContent.nameBackgroundDl;
            checkInside(paaWorkDir, filePath);
            try (BufferedWriter mesFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath)))) {
                for (String actLine : (ArrayList<String>) mesContent.contentBackgroundDl) {
                    mesFile.write(actLine);
                    mesFile.newLine();
                }
            }

        } catch (Exception e) {
            KAgentLogger.msg(KAgentLogger.ERROR, m_myKdaAgent, this, "Cannot write the init-file: " + filePath, e);
            return mesContent.nameBackgroundDl;
        }

        //try to open&write the plan-file
        try {
            filePath = m_myKdaAgent.m_workDir + File.separator + m_actKma.acceptedKmaID + File.separator + m_actPaa.acceptedPaaID;
            filePath += File.separator + mesContent.namePlan;
            checkInside(paaWorkDir, filePath);
            try (BufferedWriter mesFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath)))) {
                for (String actLine : (ArrayList<String>) mesContent.contentPlan) {
                    mesFile.write(actLine);
                    mesFile.newLine();
                }
            }

        } catch (Exception e) {
            KAgentLogger.msg(KAgentLogger.ERROR, m_myKdaAgent, this, "Cannot write the init-file: " + filePath, e);
            return mesContent.namePlan;
        }

        //try to open&write the tplan-file
        try {
            filePath = m_myKdaAgent.m_workDir + File.separator + m_actKma.acceptedKmaID + File.separator + m_actPaa.acceptedPaaID;
            filePath += File.separator + mesContent.nameTPlan;
            checkInside(paaWorkDir, filePath);
            try (BufferedWriter mesFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath)))) {
                for (String actLine : (ArrayList<String>) mesContent.contentTPlan) {
                    mesFile.write(actLine);
                    mesFile.newLine();
                }
            }

        } catch (Exception e) {
            KAgentLogger.msg(KAgentLogger.ERROR, m_myKdaAgent, this, "Cannot write the init-file: " + filePath, e);
            return mesContent.nameTPlan;
        }

        //try to open&write the checkpolicy-file
        try {
            filePath = m_myKdaAgent.m_workDir + File.separator + m_actKma.acceptedKmaID + File.separator + m_actPaa.acceptedPaaID;
            filePath += File.separator + mesContent.nameCheckpolicy;
            checkInside(paaWorkDir, filePath);
            try (BufferedWriter mesFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath)))) {
                for (String actLine : (ArrayList<String>) mesContent.contentCheckpolicy) {
                    mesFile.write(actLine);
                    mesFile.newLine();
                }
            }

        } catch (Exception e) {
            KAgentLogger.msg(KAgentLogger.ERROR, m_myKdaAgent, this, "Cannot write the init-file: " + filePath, e);
            return mesContent.nameCheckpolicy;
        }

        //no problem
        m_actPaa.initRef = null;
        // Only one of initRef and initContent is set per PAA, so later steps can tell from null
        // which kind of login was made.
        m_actPaa.initContent = mesContent;
        return null;
    }

    /**
     * make sure that a path lies below the given directory
     *
     * @param baseDir the directory the path must stay in
     * @param path    the path to check
     * @throws IOException if the path lies outside of baseDir
     */
    private static void checkInside(String baseDir, String path) throws IOException {
        // The canonical form resolves ".." and symbolic links, so a name like "../x" sent by the
        // KMA cannot escape the directory through the plain string check below.
        String base = new File(baseDir).getCanonicalPath();
        // A trailing separator is needed so that a sibling such as "work/kma1x" does not pass as
        // lying inside "work/kma1" by prefix alone.
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        String target = new File(path).getCanonicalPath();
        // A path equal to the base itself fails here, because the base now ends with a separator
        // and the canonical target does not.
        if (!target.startsWith(base)) {
            throw new IOException("Path outside of directory " + baseDir + ": " + path);
        }
    }
}
