package at.ac.tuwien.kr.kmonitorAgent.kma.performer;

import at.ac.tuwien.kr.kmonitorAgent.common.InternalCom;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentException;
import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.kma.KmaAgent;
import at.ac.tuwien.kr.kmonitorAgent.kma.responder.KmaLoginPart1ResBehaviour;
import at.ac.tuwien.kr.kmonitorAgent.kma.responder.KmaLoginPart2ResBehaviour;

import jade.core.behaviours.Behaviour;
import jade.domain.DFService;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.Property;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.domain.FIPAException;

/**
 * Behaviour Object for the KMA-Agent, which has to find out whether the KDA is ready to
 * begin with the Login-Protocol and if so, enhances the KMA-Agent with the relevant
 * Protocol-Handler.
 * 
 *
 */
public class KmaInitialPerBehaviour extends Behaviour
{
	//Variables
    /**
     * The KMA-Agent, which is enhanced by this behaviour.
     */
    private KmaAgent m_myKmaAgent;
    
	/**
	 * Indicates wich protocol-step is running:
	 * <UL>
	 * <LI> 0 = test if the logins can be started
	 * <LI> 1 = Initialising
     * <LI> 2 = finished
	 * </UL>
	 */
	private int m_protocolStep = 0;
    
//Methods
    //public methods
    /**
     * Starts and controls the behaviours for the protocol of the KMA-Agent.
     * This Objects decides when the KMA-Agent can begin with the log-in and
     * controls the start of the internal login-protocol.
     * 
     * @see jade.core.behaviours.Behaviour#action()
     */
    public void action()
    {
        // myAgent is set when the behaviour is added to an agent, so the cast happens here and not
        // at construction. A host that is not a KmaAgent throws ClassCastException.
        this.m_myKmaAgent = (KmaAgent)this.myAgent;

        switch (this.m_protocolStep)
        {
            case 0:                
            	/* Test, if the other party (KDA) is ready to begin with the
            	 * login-protocol */
            	if ((this.m_myKmaAgent.m_diagnosisWithAgent == true)
                		&&
                		(InternalCom.getSetKdaOnline(InternalCom.GET, false) == false))
                {
                    // Staying in step 0 without block() keeps done() false, so JADE calls action()
                    // again in the next round and the KDA-online flag is polled continuously. When
                    // m_diagnosisWithAgent is false the flag is never read.
                    break;
                }
                else
                {
                    /* go to the next step, where the Protocol-Handlers are
                     * enhanced to the KMA-Agent. */
                    this.m_protocolStep = 1;
                }
                // The new step takes effect on the next call, so initial() runs one scheduling
                // round after the check passes.
                break;
            	
            case 1:
            	// Case 1 falls through into case 2 on purpose. initial() runs exactly once, and
            	// the step becomes 2 even if initial() ended the agent.
            	this.initial();
                this.m_protocolStep = 2;
            	
            case 2:
            	break;
        }
    }

    /**
     * Tests if this Behaviour is finished.
     * This Behaviour is finished once the KMA-Agent has been initialised
     * with the Protocol-Handlers. As long as the KDA-Agent isn't ready (when
     * a KDA is used), this Behaviour isn't finished.
     * 
     * @return     True if this Behaviour is finished otherwise false.
     */
    public boolean done()
    {
    	// True only after step 1 has run.
    	return this.m_protocolStep == 2;
    }

    //Methods for internal use
    /**
     * Enhances and initialises the KMA-Agent with needed Protocol-Handlers and
     * register the Agent with the DF-Service.
     */
    private void initial()
    {
        // Login handlers are added last, after protocolStart() and the DF registration. Any
        // exception in this sequence ends the agent, and the steps already done are not undone
        // here.
        try
        {
            //login-Protocol is started
            this.m_myKmaAgent.protocolStart();
            
            //Register with the DF-Service, as "K-Monitor"
            this.registerDFService();
            
            //Maybe enhance the Object KmaInitialPerBehaviour for the child-class
            this.m_myKmaAgent.enhanceInitialPerBehaviour();

            /* Add the relevant Protocol-Hanlers */
            if (this.m_myKmaAgent.m_diagnosisWithAgent == false)
            {
                /* The KMA cannot speak with a KDA, so the (alternative)
                 * KMA-Login-Protocol is started. */
            	//Set the value to avoid multiple login-requests.
            	InternalCom.getSetKmaOnline(InternalCom.SET, true);
            	
                //Register the Protocol-Handler for the PAA-Login.
                /* Part1 of the KMA-Login-Protocol (Response, 
                * if a new PAA can or cannot register) */
                this.m_myKmaAgent.addBehaviour(new KmaLoginPart1ResBehaviour());
                
                /* Part2 of the KMA-Login-Protocol (Response of the concrete
                 * Login-Request and creation of working-dir and other
                 * required ressources for the new PAA */
                this.m_myKmaAgent.addBehaviour(new KmaLoginPart2ResBehaviour());
            }
            else
            {
                /* The KMA can speak with a KDA, so this KDA is searched in the
                 * DF-Service */
                this.m_myKmaAgent.addBehaviour(new KmaSearchKdaPerBehaviour());
            }
        }
        catch (Exception e)
        {
            KAgentLogger.msg(KAgentLogger.ERROR,
                             this.m_myKmaAgent,
                             this,
                             "InitialPerBehaviour for KMA failed",
                             e);
            this.m_myKmaAgent.endTheAgent();
        }
    }
    
    /**
     * Registers this KMA-Agent at the DF-Service as "K-Monitor".
     * 
     * @throws Exception thrown in case an error occurs
     */
    private void registerDFService() throws Exception
    {
        KAgentLogger.msg(KAgentLogger.PROT,
                         this.m_myKmaAgent,
                         this,
                         "Register DF-Service: K-Monitor-"
                         + this.m_myKmaAgent.getAgentID());        
        
        DFAgentDescription dfd = new DFAgentDescription();
        dfd.setName(this.m_myKmaAgent.getAID());
        ServiceDescription sd = new ServiceDescription();
        sd.setType("K-Monitor");
        sd.setName("K-Monitor-" + this.m_myKmaAgent.getAgentID());
        
        // KmaSearchKdaPerBehaviour matches KDA entries on the same Monitor-Mode property.
        sd.addProperties(new Property("Monitor-Mode",
                                      this.m_myKmaAgent.getMonitorMode()));
        dfd.addServices(sd);
        
        try 
        {
            DFService.register(this.m_myKmaAgent, dfd);
        }
        catch (FIPAException fe)
        {
            // Wrapping the error in KAgentException lets initial() treat a failed registration
            // like any other start-up error and end the agent.
            throw new KAgentException(0,
                    "Register the DF-Service 'K-Monitor' failed",
                    fe);
        }
    }       
}
