package at.ac.tuwien.kr.kmonitorAgent.kma.responder;

import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.kma.KmaAgent;

import jade.core.behaviours.CyclicBehaviour;
import jade.lang.acl.ACLMessage;
import jade.lang.acl.MessageTemplate;

/**
 * Behaviour Object for the KMA-Agent, which responds incoming Login-Requests
 * from PAA-Agents (Part 1). The KMA has to decide, if the PAA-Agent can Login or
 * if there is no more slot free.
 * This behaviour is only used in case no KDA-Agents is available ( <CODE>m_diagnosisWithAgent == false</CODE> ).
 * Otherwise the KMA only searches for KDA-Agents in the DF-Service.
 *
 */
public class KmaLoginPart1ResBehaviour extends CyclicBehaviour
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
        
    //Methods
    //public methods
    /**
     * Handles incoming Login-Request-Messages.
     * <P>
     * In this step (Part 1) it is only decided, if the PAA-Agent can
     * (<CODE>m_paaAgents.size() < m_maxPaa</CODE>) or cannot log in.
     * <P>
     * Possible incoming message-types: CFP
     * <P>
     * Send message-types: PROPOSE (number of free places), REFUSE (Login not
     * possible)
     * <P>
     * Message-languages: FREE-PLACES
     *
     * @see jade.core.behaviours.Behaviour#action()
     */
    public void action()
    {
        this.m_myKmaAgent = (KmaAgent)this.myAgent;
        
        try
        {
            // 0 means a CFP was answered. Returning without block() lets action() run again at
            // once to take further queued CFPs. Otherwise block() suspends the behaviour until any
            // new message arrives.
            switch (this.respondRequestForLogin())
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
                             "PAA-Request fo login failed",
                             e);
            // Any exception while answering ends the whole agent, not just this request.
            this.m_myKmaAgent.endTheAgent();
        }
    }
    
    //Method for internal use
    /**
     * Checks the incoming Request-Message from a PAA.
     * <P>
     * In this step (Part 1) it is only decided, if the PAA-Agent can
     * (<CODE>m_paaAgents.size() < m_maxPaa</CODE>) or cannot log in.
     * 
     * @return  0 if a request was found and handled and 1 if no request was
     *          found
     * @throws Exception thrown if a response cannot be created
     */
    private int respondRequestForLogin() throws Exception
    {
        /* Look if there is a new Request-Message */
        this.m_mesTemplate = MessageTemplate.and(MessageTemplate.MatchPerformative(ACLMessage.CFP),
                                                 MessageTemplate.MatchConversationId("PAA-LOGIN"));
        // This receive does not block. The template takes only CFPs of conversation PAA-LOGIN, so
        // ACCEPT_PROPOSAL messages of the same conversation stay queued for
        // KmaLoginPart2ResBehaviour.
        ACLMessage request = this.m_myKmaAgent.receive(this.m_mesTemplate);
        if (request != null)
        {
            /* New Request-Message */
            KAgentLogger.msg("RESPOND",
                             this.m_myKmaAgent,
                             this,
                             "Login-Request from PAA",
                             request);
            
            /* Prepare the return-message */
            ACLMessage response = request.createReply();
            
            // This is only a capacity check. Nothing is reserved for the asking PAA, so Part 2
            // checks again.
            if (this.m_myKmaAgent.m_paaAgents.size() >= this.m_myKmaAgent.m_maxPaa)
            {
                response.setPerformative(ACLMessage.REFUSE);
                KAgentLogger.msg("SEND",
                                 this.m_myKmaAgent,
                                 this,
                                 "No place free",
                                 response);
            }
            else
            {
                response.setPerformative(ACLMessage.PROPOSE);
                response.setLanguage("FREE-PLACES");
                // The content is the free count as decimal text. For example, m_maxPaa 5 with 3
                // logged-in PAAs gives "2".
                response.setContent(""
                        + (this.m_myKmaAgent.m_maxPaa - this.m_myKmaAgent.m_paaAgents.size()));
                KAgentLogger.msg("SEND",
                                 this.m_myKmaAgent,
                                 this,
                                 "Free Places: " + response.getContent(),
                                 response);
            }
            
            this.m_myKmaAgent.send(response);
            
            return 0;
        }
        else
        {
            return 1;
        }        
    }
}
