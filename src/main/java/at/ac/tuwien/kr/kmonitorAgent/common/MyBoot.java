/*
 * Scans the start arguments for K-Monitor flags, sets the matching InternalCom switches and passes
 * the arguments on to JADE's Boot; -help prints the extra options and is still forwarded.
 */
package at.ac.tuwien.kr.kmonitorAgent.common;

import jade.Boot;

import java.util.Arrays;

public abstract class MyBoot {

  static final String ARG_INTERN = "-intern";
  static final String ARG_GUI = "-gui";
  static final String ARG_HELP = "-help";


    public static void main(String[] args) {
        // One spare place for the extra -intern token; further copies are grown inside the loop.
        String[] newArgs = new String[args.length+1];
        int i = 0;
        int j = 0;

        while (args != null && args.length > i) {
            String t = args[i];
            if (t.startsWith(ARG_INTERN)) {
                // the flag is its own value, as JADE takes the next argument as the value of an option;
                // a repeated flag needs one more place
                if (InternalCom.s_internalCom) newArgs = Arrays.copyOf(newArgs, newArgs.length + 1);
                InternalCom.s_internalCom = true;
                newArgs[j] = ARG_INTERN;
                j++;
            }
            else if (t.startsWith(ARG_GUI)) {
                InternalCom.s_gui = true;
            }
            else if (t.startsWith(ARG_HELP)) {
                System.out.println("K-Monitor specific options:");
                System.out.println("  -intern   KDA-, KMA and PAA-Agents starts in hierarchicle order");
                System.out.println("");
            }
            newArgs[j] = args[i];
            i++;
            j++;
        }
        // Without -intern the copy is dropped and the original array is used, which avoids the
        // null slot left at the end of the copy.
        if (!InternalCom.s_internalCom) newArgs = args;

        // -gui wins over -intern: with the GUI, the online counters are bypassed and always report
        // true.
        if (InternalCom.s_gui) InternalCom.s_internalCom = false;

        new Boot(newArgs);
    }

}
