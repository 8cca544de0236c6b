/*
 * Turns on the online counting in InternalCom during setup, then deletes itself.
 */
package at.ac.tuwien.kr.kmonitorAgent.common;

import jade.core.Agent;

public abstract class InternalComAgent extends Agent {



  protected void setup() {
      InternalCom.s_internalCom = true;
      doDelete();
  }


  protected void takeDown() {}


}
