/*
 * Checked exception that carries an integer type code next to its message and cause; the shorter
 * constructors pass type 0 and a null cause.
 */
package at.ac.tuwien.kr.kmonitorAgent.common;

public class KAgentException extends Exception {
   private int m_type;

   public KAgentException(String message) {
      this( 0, message, null);
   }

   public KAgentException(int type, String message) {
      this( type, message, null);
   }

   public KAgentException(int type, String message, Throwable cause) {
      super(message, cause);
      m_type = type;
   }

   public int getType() {
      return m_type;
   }

   public String getMessageText()  { return getMessage(); }
}
