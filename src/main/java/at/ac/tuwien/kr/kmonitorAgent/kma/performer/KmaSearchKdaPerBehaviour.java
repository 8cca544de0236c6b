package at.ac.tuwien.kr.kmonitorAgent.kma.performer;

import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.common.data.AgentListElem;
import at.ac.tuwien.kr.kmonitorAgent.kma.KmaAgent;
import at.ac.tuwien.kr.kmonitorAgent.kma.initiator.KmaLoginIniBehaviour;

import jade.core.behaviours.OneShotBehaviour;
import jade.domain.DFService;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.Property;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.domain.FIPAException;

/**
 * Behaviour Object for the KMA-Agent searches for KDA-Agents in the DF-Service.
 * This Behaviour is only used if the KMA works with KDA-Agents
 * (<CODE>m_diagnosisWithAgent == true</CODE>).
 *
 */
public class KmaSearchKdaPerBehaviour extends OneShotBehaviour
{
//Methods
    //public methods
    /**
     * Looks for KDA-Agents with the same Monitor-Mode in the DF-Service and
     * adds every one found to the KDA-list of the KMA-Agent.
     * If the search fails, the KMA-Agent is shut down.
     *
     * @see jade.core.behaviours.Behaviour#action()
     */
    public void action()
    {
        /* The KMA-Agent */
        KmaAgent myKmaAgent = (KmaAgent)this.myAgent;

        KAgentLogger.msg(KAgentLogger.PROT,
                         myKmaAgent,
                         this,
                         "Searching for KDA's");
        
        /* Search the DF-Service for KDA-Agents*/
        DFAgentDescription dfd = new DFAgentDescription();
        ServiceDescription sd = new ServiceDescription();
        sd.setType("K-Diagnose");
        sd.addProperties(new Property("Monitor-Mode",
                                      myKmaAgent.getMonitorMode()));
        dfd.addServices(sd);
        
        try
        {
            // The search returns only entries of type K-Diagnose with this agent's Monitor-Mode.
            // An empty result adds nothing, and the login behaviour is still added afterwards.
            DFAgentDescription[] result = DFService.search(myKmaAgent, dfd);
            
            KAgentLogger.msg(KAgentLogger.PROT,
                             myKmaAgent,
                             this,
                             "Found the following KDA's (AID): ");
            
            // Entries are appended without checking m_kdaAgents for the same AID, so running this
            // behaviour twice lists each KDA twice.
            for (int i = 0; i < result.length; i++)
            {
                KAgentLogger.msg(KAgentLogger.PROT,
                                 myKmaAgent,
                                 this,
                                 result[i].getName().getName());
                
                /* Initialise the new KDA-Agent-List-Element */
                AgentListElem kda = new AgentListElem();
                // Only the AID comes from the DF. The ID, free places and responsiveness start at
                // empty, 0 and false.
                kda.agentID = "";
                kda.agentAID = result[i].getName();
                kda.freePlaces = 0;
                kda.agentResponds = false;
                
                /* Add it to the List */
                myKmaAgent.m_kdaAgents.add(kda);
            }
        }
        catch (FIPAException fe)
        {
            KAgentLogger.msg(KAgentLogger.ERROR,
                             myKmaAgent,
                             this,
                             "Can't find a KDA",
                             fe);
            myKmaAgent.endTheAgent();
        }
        
        /* Add the Behaviour to search for KDA's free-places */
        myKmaAgent.addBehaviour(new KmaLoginIniBehaviour());
    }
}
