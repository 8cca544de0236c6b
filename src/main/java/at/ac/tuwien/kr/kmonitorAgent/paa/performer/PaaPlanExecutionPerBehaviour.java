package at.ac.tuwien.kr.kmonitorAgent.paa.performer;

import at.ac.tuwien.kr.kmonitorAgent.common.KAgentLogger;
import at.ac.tuwien.kr.kmonitorAgent.paa.PaaAgent;
import at.ac.tuwien.kr.kmonitorAgent.paa.initiator.PaaMonitoringIniBehaviour;

import jade.core.Agent;
import jade.core.behaviours.TickerBehaviour;

import java.util.Iterator;

/**
 * This Ticker-Behaviour realizes the time-controlled plan-execution
 * it is implemented as ticker-type with an interval-time set by the
 * time-interval, and will finished if the finish-plan is reached.
 *
 */
public class PaaPlanExecutionPerBehaviour extends TickerBehaviour {

    private PaaAgent m_myPaaAgent; //reference to the PAA for easier handling

    /**
     * Sets the reference for the PaaAgent
     *
     * Sets also the default-status (not ended out)
     *
     * @param myAgent Agent where the behaviour is connected to
     * @param period Ticker-period in msec
     */
    public PaaPlanExecutionPerBehaviour(Agent myAgent, long period) {
        super(myAgent, period);
        m_myPaaAgent = (PaaAgent) myAgent;
        //start conditions for finish the plan
        m_myPaaAgent.m_blockPlanExecution = false;	//for default
        //for end the tick-interval (making the user-log-data
        m_myPaaAgent.m_endPlanExecution = false;	//for default
    }

    /**
     * Calls the plan-execution of the PAA
     *
     * calls the subplanning after an given state is reached according
     * to the given plan, this is done in the method 'planStateExecution()' from the PAA
     *
     * Will end the agent if END-STATE can be reached
     *
     * @see jade.core.behaviours.TickerBehaviour#onTick()
     */
    @Override
    protected void onTick() {

        //skip while the plan-execution is blocked
        if (m_myPaaAgent.m_blockPlanExecution) {
            // The tick is skipped while a monitoring round runs; the timestamp does not advance
            // until the block is cleared elsewhere.
            return;
        }

        try {

            if (!m_myPaaAgent.m_endPlanExecution) { //not finished

                //execute every timestamp an plan-state
                //each state execute the actions which are associated in these state
                KAgentLogger.msg(KAgentLogger.PROT, m_myPaaAgent, "Plan-execution fot timestamp: " + (m_myPaaAgent.m_actTimeStamp + 1));
                // This call may set m_endPlanExecution, which is why the flag is tested again
                // right below instead of using an else.
                m_myPaaAgent.planStateExecution();	//method of the PAA
            }
            if (m_myPaaAgent.m_endPlanExecution) { //end state reached by the planstate-execution
                //this is here the end of the agent, but you can handle some specific
                //finishing tasks in the developer method, difficult here in separate behaviour

                KAgentLogger.msg(KAgentLogger.PROT, m_myPaaAgent, "Plan-execution finished!");

                // The state is still monitored after endTheAgent(), so the final state can be
                // checked too.
                m_myPaaAgent.endTheAgent();
            }
            monitorTheState();
        } //if error occured while execute plan-state
        catch (Exception e) {
            // Any exception from a plan-state ends the agent; the ticker does not retry.
            KAgentLogger.msg(KAgentLogger.ERROR, m_myPaaAgent, this, "Periodic PAA-PlanExecution failed", e);
            m_myPaaAgent.endTheAgent();
        }
    }

    /**
     * This method decides if a given state is a state that will be
     * check here and calls the monitor and check initiator-behaviour
     * if necessary
     */
    private void monitorTheState() {

        //@todo direkt bei der Planausführung mitverarbeiten
        if (m_myPaaAgent.m_actState == null) {
            return;
        }
        // With m_relevantStates null, every timestamp is monitored.
        boolean isInList = true;
        //not need a list - use this state for every time stamp
        if (m_myPaaAgent.m_relevantStates != null) {
            //see if relevant-states for monitoring are given for special states
            isInList = false;
            Iterator<Integer> itRelState = m_myPaaAgent.m_relevantStates.iterator();
            while (itRelState.hasNext()) {
                //search for the relevant-state
                if (itRelState.next() == m_myPaaAgent.m_actTimeStamp) {
                    isInList = true;
                    break;
                }
            }
        }
        // The block is set before the monitoring behaviour is added, so no further plan-state runs
        // until the check finishes.
        if (isInList) {
            //sets the execution-block
            m_myPaaAgent.m_blockPlanExecution = true;
            //add the monitor and checkpolicy-behaviour
            m_myPaaAgent.addBehaviour(new PaaMonitoringIniBehaviour());
        }
    }
}
