package at.ac.tuwien.kr.kmonitorAgent.paa.performer;

import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.common.data.AgentListElem;
import at.ac.tuwien.kr.kmonitorAgent.paa.PaaAgent;
import at.ac.tuwien.kr.kmonitorAgent.paa.initiator.PaaLoginIniBehaviour;

import jade.core.behaviours.OneShotBehaviour;
import jade.domain.DFService;
import jade.domain.FIPAAgentManagement.DFAgentDescription;
import jade.domain.FIPAAgentManagement.Property;
import jade.domain.FIPAAgentManagement.ServiceDescription;
import jade.domain.FIPAException;

/**
 * This behaviour is added by the PaaInitialPerBehaviour and searches
 * a KMA for login. If many KMAs are available, all will be added to the KMA-
 * list. If a KMA announces a monitor-mode in its service description, which
 * is identical to the monitor-mode of the PAA agent, only for this KMAs a
 * login is possible.
 *
 */
public class PaaSearchKmaPerBehaviour extends OneShotBehaviour {

    private PaaAgent m_myPaaAgent;

    /**
     * Searches for KMA agents
     * 
     * @see jade.core.behaviours.Behaviour#action()
     */
    @Override
    public void action() {
        m_myPaaAgent = (PaaAgent) myAgent;	//reference of PAA
        KAgentLogger.msg(KAgentLogger.PROT, m_myPaaAgent, "Searching for KMA's");

        DFAgentDescription kmaTemplate = new DFAgentDescription();	//Template for the search
        ServiceDescription sd = new ServiceDescription();
        // Only KMAs whose DF entry has this service type and the same Monitor-Mode property value
        // as this PAA are returned.
        sd.setType("K-Monitor");  // Service to find KMA for
        //use monitor-mode as server-property
        sd.addProperties(new Property("Monitor-Mode", m_myPaaAgent.getMonitorMode()));
        kmaTemplate.addServices(sd);

        try {
            //search the DF for KMAs

            DFAgentDescription[] result = DFService.search(m_myPaaAgent, kmaTemplate);
            KAgentLogger.msg(KAgentLogger.PROT, m_myPaaAgent, "Found the following KMA's (AID): ");
            for (int nAgentA = 0; nAgentA < result.length; nAgentA++) {
                //saves the found KMA with their Id in an agent-list
                KAgentLogger.msg(KAgentLogger.PROT, m_myPaaAgent, result[nAgentA].getName().getName());
                AgentListElem newAgent = new AgentListElem();
                // Only the AID is known from the DF; the ID and free places (0 means unknown) are
                // filled in at login.
                newAgent.agentID = "";	//ID of the agent is not known yet
                newAgent.agentAID = result[nAgentA].getName();
                newAgent.freePlaces = 0;	// free places of the KMA (0 unknown)
                newAgent.agentResponds = false;
                // Each call adds entries without checking for duplicates, so running the search
                // again lists the same KMA twice.
                m_myPaaAgent.m_kmaAgents.add(newAgent);
            }
        } catch (FIPAException fe) {
            KAgentLogger.msg(KAgentLogger.ERROR, m_myPaaAgent, this, "Can't find a KMA", fe);
            // After ending the agent the login behaviour is still added below.
            m_myPaaAgent.endTheAgent();
        }

        //following step: login at the KMAs in the KMA-list
        m_myPaaAgent.addBehaviour(new PaaLoginIniBehaviour());
    }
}
