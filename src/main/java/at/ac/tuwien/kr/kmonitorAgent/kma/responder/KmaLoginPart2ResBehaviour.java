package at.ac.tuwien.kr.kmonitorAgent.kma.responder;

import at.ac.tuwien.kr.kmonitorAgent.common.KAgentException;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.common.TransmissionHelper;
import at.ac.tuwien.kr.kmonitorAgent.common.data.InitDataContent;
import at.ac.tuwien.kr.kmonitorAgent.common.data.InitDataRef;
import at.ac.tuwien.kr.kmonitorAgent.common.data.PaaOnKma;
import at.ac.tuwien.kr.kmonitorAgent.kma.KmaAgent;
import at.ac.tuwien.kr.kmonitorAgent.kma.initiator.KmaPaaLoginIniBehaviour;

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
 * Behaviour Object for the KMA-Agent, which responds incoming Login-Requests
 * from PAA-Agents (Part 2). The KMA has to obtain the informations of the
 * PAA-Agent (paaID, transfer-mode of K-Plan- and Initialisierung-Files and the
 * Diagnosis-Resources). If everything is ready, the KMA starts the Behaviour
 * <CODE>KmaLoginPart3IniBehaviour</CODE>.
 * This behaviour is only used in case no KDA-Agents is available ( <CODE>m_diagnosisWithAgent == false</CODE> ).
 * Otherwise the KMA only searches for KDA-Agents in the DF-Service.
 *
 */
public class KmaLoginPart2ResBehaviour extends CyclicBehaviour
{
    //Variables
    /**
     * The KMA-Agent, which is enhanced by this behaviour.
     */
    private KmaAgent m_myKmaAgent;
    
    /**
     * The current Template for the login-request-messages. The template is
     * defined in the action-method.
     * 
     * @see #action()
     */
    private MessageTemplate m_mesTemplate;
    
    /**
     * A reference for the current PAA-Agent, which is logging in.
     */
    private PaaOnKma m_actPaa;
        
    //Methods
    //public methods
    /**
     * Handles incoming Login-Request-Messages.
     * <P>
     * In this step (Part 2) it it tried to receive the informations (paaID,
     * transfer-mode of K-Plan- and Initialisierung-Files and the
     * Diagnosis-Resources) of the PAA-Agent.
     * Then the K-PlanFiles are written to the workingdir of the KMA and
     * references are stored. 
     * <P>
     * Then the init-datas are prepared. Starts the Behaviour
     * <CODE>KmaPaaLoginIniBehaviour</CODE> if a KDA is used, otherwise
     * <CODE>KmaLoginPart3IniBehaviour</CODE>.
     * <P>
     * Possible incoming message-types: ACCEPT_PROPOSAL
     * <P>
     * Send message-types: FAILURE (no place free, Resource not available or
     * not readable, init-datas cannot be prepared)
     * <P>
     * Message-languages: LOGIN-NOT-POSSIBLE, FAILED-FILE
     *
     * @see jade.core.behaviours.Behaviour#action()
     */
    public void action()
    {
        this.m_myKmaAgent = (KmaAgent)this.myAgent;
        
        try
        {
            // Same pattern as Part 1: 0 means an ACCEPT_PROPOSAL was handled and action() runs
            // again right away for queued messages. Otherwise block() waits for the next message.
            switch (this.respondConcreteLogin())
            {
                case 0:
                    break;
                    
                default:
                    this.block();
                    break;
            }
        }
        catch (Exception e)
        {
            KAgentLogger.msg(KAgentLogger.ERROR,
                             this.m_myKmaAgent,
                             this,
                             "PAA concrete login failed",
                             e);
            // Exceptions that escape respondConcreteLogin end the agent instead of answering the
            // PAA. These include an unknown language, a message without a language, and a content
            // object that does not match its language.
            this.m_myKmaAgent.endTheAgent();
        }
    }
    
    //Method for internal use
    /**
     * Checks the incoming Request-Message from a PAA.
     * <P>
     * In this step (Part 2) it it tried to receive the informations (paaID,
     * transfer-mode of K-Plan- and Initialisierung-Files and the
     * Diagnosis-Resources) of the PAA-Agent.
     * Then the K-PlanFiles are written to the workingdir of the KMA and
     * references are stored. 
     * <P>
     * Then the init-datas are prepared. Starts the Behaviour
     * <CODE>KmaPaaLoginIniBehaviour</CODE> if a KDA is used, otherwise
     * <CODE>KmaLoginPart3IniBehaviour</CODE>.
     * 
     * @return  0 if a request was found and handled and 1 if no request was
     *          found
     * @throws Exception thrown if a response cannot be created
     */
    private int respondConcreteLogin() throws Exception
    {
        /* Look if there is a new Request-Message for a concrete Login*/
        this.m_mesTemplate = MessageTemplate.and(MessageTemplate.MatchPerformative(ACLMessage.ACCEPT_PROPOSAL),
                                                 MessageTemplate.MatchConversationId("PAA-LOGIN"));
        // Takes only ACCEPT_PROPOSAL in conversation PAA-LOGIN, leaving the CFPs for
        // KmaLoginPart1ResBehaviour.
        ACLMessage request = this.m_myKmaAgent.receive(this.m_mesTemplate);
        if (request != null)
        {
            /* New Message for a Concrete Login */
            KAgentLogger.msg("RESPOND",
                             this.m_myKmaAgent,
                             this,
                             "Concrete Login",
                             request);
            
            /* Prepare the return-message */
            ACLMessage response = request.createReply();
            
            /* Look if there is still a free place */
            if (this.m_myKmaAgent.m_paaAgents.size()
                >=
                this.m_myKmaAgent.m_maxPaa)
            {
                // Checked again because Part 1 reserved no place, and other PAAs may have logged
                // in between the PROPOSE and this acceptance. This FAILURE carries only the
                // language, no content.
                response.setPerformative(ACLMessage.FAILURE);
                response.setLanguage("LOGIN-NOT-POSSIBLE");
                KAgentLogger.msg("SEND",
                                 this.m_myKmaAgent,
                                 this,
                                 "No place free",
                                 response);
                this.m_myKmaAgent.send(response);
                
                return 0;
            }
                        
            /* Get the Data of the new paaAgent from the Message */
            String msgLang = request.getLanguage();
            // The content is deserialised before the language is checked. The casts further down
            // pick InitDataRef or InitDataContent from the language alone.
            Object unknownOb = TransmissionHelper.receiveObject(request.getByteSequenceContent());
            
            /* Look, if the data is correct */
            if ( (msgLang.equalsIgnoreCase("INIT-REF") == true)
                 ||
                 (msgLang.equalsIgnoreCase("INIT-CONTENT") == true))
            {
                /* Correct Language of ACCEPT-PROPPOSAL */
            }
            else
            {
                /* Unknown transfer-mode of the K-Plan-Files */
                throw new KAgentException(0,
                                          "Wrong Language-ID in ACCEPT-PROPOSAL-msg: " + msgLang);
            }
            
            // Without a KDA only INIT-CONTENT is accepted. Here the FAILED-FILE content is an
            // explanation text, whereas the later FAILED-FILE replies carry a file name.
            if ( (this.m_myKmaAgent.m_diagnosisWithAgent == false)
                 &&
                 (msgLang.equalsIgnoreCase("INIT-REF") == true))
            {
                /* A KDA-Agent isn't supportet, so the data has to be transferred
                as INIT-CONTENT */                
                response.setPerformative(ACLMessage.FAILURE);
                response.setLanguage("FAILED-FILE");
                response.setContent("KMA with direct-diagnosis and reference-initdatas not allowed");
                KAgentLogger.msg("SEND",
                                 this.m_myKmaAgent,
                                 this,
                                 response.getContent(),
                                 response);
                this.m_myKmaAgent.send(response);
                
                return 0;
            }

            /* Get a new PAA-Object and store the id-variant */
            try
            {
                // When getNewPaa returns, it has already added the PAA to m_paaAgents, so every
                // later failure path removes it again. When it throws, the list is left unchanged.
                this.m_actPaa = this.getNewPaa(msgLang, unknownOb);
            }
            catch (KAgentException e)
            {
                /* No PAA-Object and working-dir for this id */
                KAgentLogger.msg(KAgentLogger.ERROR,
                                 this.m_myKmaAgent,
                                 this,
                                 "PAA concrete login failed",
                                 e);
                response.setPerformative(ACLMessage.FAILURE);
                response.setLanguage("LOGIN-NOT-POSSIBLE");
                KAgentLogger.msg("SEND",
                                 this.m_myKmaAgent,
                                 this,
                                 "Login not possible",
                                 response);
                this.m_myKmaAgent.send(response);
                
                return 0;
            }
            
            String failedF = null;

            /* Look, if the referenced data are available */
            if (msgLang.equalsIgnoreCase("INIT-REF") == true)
            {
                // The checks read and set m_actPaa, so they must follow getNewPaa. A null result
                // means every file passed; otherwise it is the name or path of the first failing
                // file.
                failedF = this.checkInitDataRef((InitDataRef)unknownOb);
            }
            else
            {
                failedF = this.checkInitDataContent((InitDataContent)unknownOb);
            }
            if (failedF != null)
            {
                response.setPerformative(ACLMessage.FAILURE);
                response.setLanguage("FAILED-FILE");
                response.setContent(failedF);
                KAgentLogger.msg("SEND",
                                 this.m_myKmaAgent,
                                 this,
                                 "Failed File: " + failedF,
                                 response);
                this.m_myKmaAgent.send(response);
                // Only the list entry is dropped. The working dir and any init-files already
                // written stay on disk.
                this.m_myKmaAgent.m_paaAgents.remove(this.m_actPaa);
                
                return 0;
            }
            
            /* Read the K-Plan and the Background-Knowledge */
            try
            {
                // This runs after the check because the check has stored initRef or initContent on
                // m_actPaa. An exception here is answered with FAILURE instead of ending the
                // agent.
                this.m_myKmaAgent.initDatasAndRelevantStates(this.m_actPaa);
            }
            catch (Exception e)
            {
                KAgentLogger.msg(KAgentLogger.ERROR,
                                 this.m_myKmaAgent,
                                 this,
                                 "initDatasAndRelevantStates failed",
                                 e);
                
                response.setPerformative(ACLMessage.FAILURE);
                response.setLanguage("FAILED-FILE");
                response.setContent("Preparation of Init-Datas failed!");
                KAgentLogger.msg("SEND",
                                 this.m_myKmaAgent,
                                 this,
                                 "Preparation of Init-Datas failed",
                                 response);
                this.m_myKmaAgent.send(response);
                this.m_myKmaAgent.m_paaAgents.remove(this.m_actPaa);
                
                return 0;
            }
                       
            /* Everything is ready */
            this.m_actPaa.actPaaMsg = request;
            this.m_actPaa.failedFile = null;
            this.m_actPaa.paaFinished = false;
            
            /* Register the Protocol-Handler, which is responsible
             * for the Login from a KDA-Instance */
            if (this.m_myKmaAgent.m_diagnosisWithAgent == true)
            {
                /* KDA-Instance is available */
                this.m_myKmaAgent.addBehaviour(new KmaPaaLoginIniBehaviour(this.m_actPaa));
            }
            else
            {
                /* KDA-Instance is not available so a AbnormalStateMonitor is
                 * initailised for every new PAA-Agent */
                this.m_myKmaAgent.addBehaviour(new KmaLoginPart3IniBehaviour(this.m_actPaa));
            }

            return 0;
        }
        else
        {
            return 1;
        }        
    }
    
    /**
     * Gets the necessary data for a new PAA-Object. Create a new PAA-Object for
     * the paa and enters it in the list of logged PAA's.
     * Creates a working-dir for the new paa.
     * 
     * @param msgLang the used message-Language
     * @param initOb the reference to the init-Object
     * @return the newly created PAA-Object
     * @throws KAgentException thrown if no working-dir could be created
     */
    private PaaOnKma getNewPaa(String msgLang,
                               Object initOb) throws KAgentException
    {
        /* Variable of the new PaaOnKma-Object */
        String paaID = null;
        String accID;
        AID paaAID = null;
        
        // Both init types carry agentID and agentAID. The language checked by the caller decides
        // which cast applies.
        if (msgLang.equalsIgnoreCase("INIT-REF"))
        {
            paaID  = ((InitDataRef)initOb).agentID;
            paaAID = ((InitDataRef)initOb).agentAID;
        }
        else
        {
            paaID  = ((InitDataContent)initOb).agentID;
            paaAID = ((InitDataContent)initOb).agentAID;
        }
        
        /* Store the orig. id */
        accID = paaID;

        //Look if the ID already exists and if so...
        boolean idFound = false;
        // This makes the accepted ID unique among logged-in PAAs, compared case-insensitively. The
        // suffix is always appended to the original ID: with "paa" and "paa_0" taken, the result
        // is "paa_1". The original ID stays in paaID.
        int number = 0;
        do
        {
            idFound = false;
            
            // This cast is unchecked, so m_paaAgents must hold only PaaOnKma objects.
            for (PaaOnKma item : (ArrayList<PaaOnKma>)this.m_myKmaAgent.m_paaAgents)
            {
                if (accID.equalsIgnoreCase(item.acceptedPaaID))
                {
                    idFound = true;
                    break;
                }
            }
            if (idFound == true)
            {
                //change the id to an other value
                accID = paaID + "_" + number;
                ++number;
            }
        } while (idFound == true);

        /* The working-dir of the PAA has to be a subdirectory of the KMA's working-dir */
        try
        {
            // The accepted ID becomes a directory name. IDs that resolve to the work dir itself or
            // outside it, such as "", ".", ".." or "../x", are rejected. This happens before the
            // PAA is listed, so a rejection needs no cleanup.
            if (!isInsideDir(this.m_myKmaAgent.m_workDir,
                             this.m_myKmaAgent.m_workDir + File.separator + accID))
            {
                throw new KAgentException(0,
                                          "Invalid PAA-ID for a subdirectory: " + accID);
            }
        }
        catch (IOException e)
        {
            throw new KAgentException(0,
                                      "Invalid PAA-ID for a subdirectory: " + accID,
                                      e);
        }

        /* Copy the data to the new PAA-Object */
        PaaOnKma curPaa = new PaaOnKma();
        curPaa.paaID = paaID;
        curPaa.acceptedPaaID = accID;
        curPaa.paaAID = paaAID;
        
        // The PAA is listed before its directory exists. The catch below removes it again if
        // creation fails.
        this.m_myKmaAgent.m_paaAgents.add(curPaa);
        
        /* Create the working-dir for this PAA */
        String workDir =  this.m_myKmaAgent.m_workDir
                          +
                          File.separator
                          +
                          curPaa.acceptedPaaID;
        
        try
        {
            /* Look, if the working-dir already exists */
            File dir = new File(workDir);
            
            // An existing directory, for example one left by an earlier PAA with the same accepted
            // ID, is reused with whatever files it holds.
            if (dir.isDirectory() == true)
            {
                /* Working-dir already exists */
                return curPaa;
            }
            
            /* Try to create it */
            if (dir.mkdir() == true)
            {
                /* Working-dir sucessful created */
                return curPaa;
            }
            else
            {
                // mkdir creates only the last level, so this also fails when m_workDir itself is
                // missing. The catch below takes this exception too, removes the PAA and rewraps
                // it.
                throw new KAgentException(0,
                                          "Cannot create PAA-subdirectory: " + workDir);
            }
        }
        catch (Exception e)
        {
            // Undoing the add above leaves no list entry for a failed login.
            this.m_myKmaAgent.m_paaAgents.remove(curPaa);
            throw new KAgentException(0,
                                      "Cannot create PAA-subdirectory: " + workDir,
                                      e);
        }
    }
    
    /**
     * Looks, if the komplete K-Plan and the Background-Dataloggers are available
     * and readable and copies the filenames as informations in the actPaa. 
     * 
     * @param initRef the reference-init-Object of the new current PAA
     * @return if everything is OK, then <code>null</code> is returned otherwise
     *         the filename of the file which caused the failure 
     */
    private String checkInitDataRef(InitDataRef initRef) throws KAgentException
    {
        /* Test if the K-Plan-File is accessible */
        try
        {
            // The five files are checked in a fixed order, and the first one that is not a
            // readable regular file is returned. Their contents are not read here.
            File actFile = new File(initRef.fileKPlan);
            
            if ((actFile.isFile() == false)
                ||
                (actFile.canRead() == false))
            {
                /* File is not readable or not accessible */
                KAgentLogger.msg(KAgentLogger.ERROR,
                                 this.m_myKmaAgent,
                                 this,
                                 "Cannot read the init-file: " + initRef.fileKPlan);
                
                // The returned path is the one the PAA sent; the caller puts it into the
                // FAILED-FILE reply.
                return initRef.fileKPlan;
            }
        }
        catch (Exception e)
        {
            /* File is not readable or not accessible */
            KAgentLogger.msg(KAgentLogger.ERROR,
                             this.m_myKmaAgent,
                             this,
                             "Cannot read the init-file: " + initRef.fileKPlan,
                             e);
            
            return initRef.fileKPlan;
        }
        
        /* Test if the BackgroundKnowledge-File is accessible */
        try
        {
            File actFile = new File(initRef.fileBackgroundDl);
            
            if ((actFile.isFile() == false)
                ||
                (actFile.canRead() == false))
            {
                /* File is not readable or not accessible */
                KAgentLogger.msg(KAgentLogger.ERROR,
                                 this.m_myKmaAgent,
                                 this,
                                 "Cannot read the init-file: " + initRef.fileBackgroundDl);
                
                return initRef.fileBackgroundDl;
            }
        }
        catch (Exception e)
        {
            /* File is not readable or not accessible */
            KAgentLogger.msg(KAgentLogger.ERROR,
                             this.m_myKmaAgent,
                             this,
                             "Cannot read the init-file: " + initRef.fileBackgroundDl);
            
            return initRef.fileBackgroundDl;
        }

        /* Test if the Plan-File is accessible */
        try
        {
            File actFile = new File(initRef.filePlan);
            
            if ((actFile.isFile() == false)
                ||
                (actFile.canRead() == false))
            {
                /* File is not readable or not accessible */
                KAgentLogger.msg(KAgentLogger.ERROR,
                                 this.m_myKmaAgent,
                                 this,
                                 "Cannot read the init-file: " + initRef.filePlan);
                
                return initRef.filePlan;
            }
        }
        catch (Exception e)
        {
            /* File is not readable or not accessible */
            KAgentLogger.msg(KAgentLogger.ERROR,
                             this.m_myKmaAgent,
                             this,
                             "Cannot read the init-file: " + initRef.filePlan);
            
            return initRef.filePlan;
        }
        
        /* Test if the TPlan-File is accessible */
        try
        {
            File actFile = new File(initRef.fileTPlan);
            
            if ((actFile.isFile() == false)
                ||
                (actFile.canRead() == false))
            {
                /* File is not readable or not accessible */
                KAgentLogger.msg(KAgentLogger.ERROR,
                                 this.m_myKmaAgent,
                                 this,
                                 "Cannot read the init-file: " + initRef.fileTPlan);
                
                return initRef.fileTPlan;
            }
        }
        catch (Exception e)
        {
            /* File is not readable or not accessible */
            KAgentLogger.msg(KAgentLogger.ERROR,
                             this.m_myKmaAgent,
                             this,
                             "Cannot read the init-file: " + initRef.fileTPlan);
            
            return initRef.fileTPlan;
        }

        /* Test if the Checkpolicy-File is accessible */
        try
        {
            File actFile = new File(initRef.fileCheckpolicy);
            
            if ((actFile.isFile() == false)
                ||
                (actFile.canRead() == false))
            {
                /* File is not readable or not accessible */
                KAgentLogger.msg(KAgentLogger.ERROR,
                                 this.m_myKmaAgent,
                                 this,
                                 "Cannot read the init-file: " + initRef.fileCheckpolicy);
                
                return initRef.fileCheckpolicy;
            }
        }
        catch (Exception e)
        {
            /* File is not readable or not accessible */
            KAgentLogger.msg(KAgentLogger.ERROR,
                             this.m_myKmaAgent,
                             this,
                             "Cannot read the init-file: " + initRef.fileCheckpolicy);
            
            return initRef.fileCheckpolicy;
        }
        
        /* The init-Files are accessible so copy the data */
        this.m_actPaa.initRef = initRef;
        // Exactly one of initRef and initContent is set on the PAA, which records the transfer
        // mode that was used.
        this.m_actPaa.initContent = null;
        
        return null;
    }

    /**
     * Creates new files in the working-dir of the paa and filles them with the
     * received init-Data.
     * 
     * @param initContent the content-init-Object of the new current PAA
     * 
     * @return if everything is OK, then <code>null</code> is returned otherwise
     *         the filename of the file which caused the failure 
     */
    private String checkInitDataContent(InitDataContent initContent)
    {
        /* Working-dir of the paa */
        String paaDir = this.m_myKmaAgent.m_workDir
                        + File.separator
                        + this.m_actPaa.acceptedPaaID;

        /* Filename of the new k-Plan-file */
        String fname = this.m_myKmaAgent.m_workDir
                       + File.separator
                       + this.m_actPaa.acceptedPaaID
                       + File.separator
                       + initContent.nameKPlan;

        /* Writes the K-Plan-Files */
        try
        {
            // The file name comes from the PAA, so the path is checked against the PAA's dir.
            // Names such as "../x", or an empty name that resolves to the dir itself, are
            // rejected. The IOException lands in the catch below, and the name is reported as the
            // failed file.
            if (!isInsideDir(paaDir, fname))
            {
                throw new IOException("File is outside the working-dir: " + fname);
            }
            // FileOutputStream overwrites an existing file. Each list element becomes one line,
            // ended by the platform line separator and written in the platform default charset.
            // The writer is closed even when a write fails, which leaves a partial file.
            try (BufferedWriter actOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fname))))
            {
                for (String line : (ArrayList<String>)initContent.contentKPlan)
                {
                    actOut.write(line);
                    actOut.newLine();
                }
            }
        }
        catch (Exception e)
        {
            KAgentLogger.msg(KAgentLogger.ERROR,
                             this.m_myKmaAgent,
                             this,
                             "Cannot write the init-file: " + fname,
                             e);
            
            // Files already written stay on disk, and the remaining ones are not attempted.
            return initContent.nameKPlan;
        }     

        /* Filename of the new background knowledge-file */
        fname = this.m_myKmaAgent.m_workDir
                + File.separator
                + this.m_actPaa.acceptedPaaID
                + File.separator
                + initContent.nameBackgroundDl;

        /* Write the BackgroundKnowledge-File */
        try
        {
            if (!isInsideDir(paaDir, fname))
            {
                throw new IOException("File is outside the working-dir: " + fname);
            }
            try (BufferedWriter actOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fname))))
            {
                for (String line : (ArrayList<String>)initContent.contentBackgroundDl)
                {
                    actOut.write(line);
                    actOut.newLine();
                }
            }
        }
        catch (Exception e)
        {
            KAgentLogger.msg(KAgentLogger.ERROR,
                             this.m_myKmaAgent,
                             this,
                             "Cannot write the init-file: " + fname,
                             e);
            
            return initContent.nameBackgroundDl;
        }
        
        /* Filename of the new planfile */
        fname = this.m_myKmaAgent.m_workDir
                + File.separator
                + this.m_actPaa.acceptedPaaID
                + File.separator
                + initContent.namePlan;

        /* Writes the Plan-Files */
        try
        {
            if (!isInsideDir(paaDir, fname))
            {
                throw new IOException("File is outside the working-dir: " + fname);
            }
            try (BufferedWriter actOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fname))))
            {
                for (String line : (ArrayList<String>)initContent.contentPlan)
                {
                    actOut.write(line);
                    actOut.newLine();
                }
            }
        }
        catch (Exception e)
        {
            KAgentLogger.msg(KAgentLogger.ERROR,
                             this.m_myKmaAgent,
                             this,
                             "Cannot write the init-file: " + fname,
                             e);
            
            return initContent.namePlan;
        }
        
        /* Filename of the new tplanfile */
        fname = this.m_myKmaAgent.m_workDir
                + File.separator
                + this.m_actPaa.acceptedPaaID
                + File.separator
                + initContent.nameTPlan;

        /* Writes the TPlan-Files */
        try
        {
            if (!isInsideDir(paaDir, fname))
            {
                throw new IOException("File is outside the working-dir: " + fname);
            }
            try (BufferedWriter actOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fname))))
            {
                for (String line : (ArrayList<String>)initContent.contentTPlan)
                {
                    actOut.write(line);
                    actOut.newLine();
                }
            }
        }
        catch (Exception e)
        {
            KAgentLogger.msg(KAgentLogger.ERROR,
                             this.m_myKmaAgent,
                             this,
                             "Cannot write the init-file: " + fname,
                             e);
            
            return initContent.nameTPlan;
        }
        
        /* Filename of the new checkpolicyfile */
        fname = this.m_myKmaAgent.m_workDir
                + File.separator
                + this.m_actPaa.acceptedPaaID
                + File.separator
                + initContent.nameCheckpolicy;

        /* Writes the Checkpolicy-Files */
        try
        {
            if (!isInsideDir(paaDir, fname))
            {
                throw new IOException("File is outside the working-dir: " + fname);
            }
            try (BufferedWriter actOut = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fname))))
            {
                for (String line : (ArrayList<String>)initContent.contentCheckpolicy)
                {
                    actOut.write(line);
                    actOut.newLine();
                }
            }
        }
        catch (Exception e)
        {
            KAgentLogger.msg(KAgentLogger.ERROR,
                             this.m_myKmaAgent,
                             this,
                             "Cannot write the init-file: " + fname,
                             e);
            
            return initContent.nameCheckpolicy;
        }
        
        /* The data (without knowledge) is ready */
        this.m_actPaa.initRef = null;
        // Same rule as in checkInitDataRef: only initContent is set.
        this.m_actPaa.initContent = initContent;

        return null;
    }

    /**
     * Tests whether a path lies below the given directory.
     *
     * @param baseDir the directory
     * @param path the path to test
     * @return true if the path is located below the directory
     * @throws IOException thrown if a path cannot be resolved
     */
    private static boolean isInsideDir(String baseDir, String path) throws IOException
    {
        // getCanonicalPath resolves "." and ".." and drops a trailing separator except on a root,
        // hence the check below.
        String base = new File(baseDir + File.separator).getCanonicalPath();
        // The trailing separator makes the prefix test match whole path components. Without it,
        // base "/w/paa" would accept "/w/paa2/f".
        if (!base.endsWith(File.separator))
        {
            base = base + File.separator;
        }
        // Canonicalisation also works for a file that does not exist yet, as in the writes above.
        String target = new File(path).getCanonicalPath();
        // The strict length test rejects the base dir itself.
        return target.startsWith(base) && target.length() > base.length();
    }
}
