/*
 * Process-wide counters of how many PAA, KMA and KDA agents are online, read or changed through
 * three synchronized methods of the same shape. When s_internalCom is false, each method returns
 * true without touching its counter.
 */
package at.ac.tuwien.kr.kmonitorAgent.common;

public class InternalCom {
    public static final int GET = 0;
    public static final int SET = 1;
    private static int paaOnline = 0;
    private static int kmaOnline = 0;
    private static int kdaOnline = 0;
    public static boolean s_internalCom = false;
    public static boolean s_gui = false;




    protected void init() {

     }

    /**
     * SET with true adds one, and SET with false subtracts one but never goes below zero; GET and
     * any other flag only read. The result is whether the count is above zero afterwards: two SET
     * true and one SET false leave 1, so the result is true.
     */
    public static synchronized boolean getSetPaaOnline(int _flag, boolean _value) {
        if (!s_internalCom) return true;
        switch (_flag) {
           case GET:
               return (paaOnline > 0 );
           case SET:
               if (_value) paaOnline++; else if (paaOnline > 0) paaOnline--;
               return (paaOnline > 0 );
           default:
               return (paaOnline > 0 );
        }
    }

    public static synchronized boolean  getSetKmaOnline(int _flag, boolean _value) {
        if (!s_internalCom) return true;
        switch (_flag) {
           case GET:
               return (kmaOnline > 0 );
           case SET:
               if (_value) kmaOnline++; else if (kmaOnline > 0) kmaOnline--;
               return (kmaOnline > 0 );
           default:
               return (kmaOnline > 0 );
        }
    }
    public static synchronized boolean  getSetKdaOnline(int _flag, boolean _value) {
        if (!s_internalCom) return true;
        switch (_flag) {
           case GET:
               return (kdaOnline > 0 );
           case SET:
               if (_value) kdaOnline++; else if (kdaOnline > 0) kdaOnline--;
               return (kdaOnline > 0 );
           default:
               return (kdaOnline > 0 );
        }
    }

}
