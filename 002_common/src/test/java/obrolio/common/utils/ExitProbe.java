package obrolio.common.utils;

/**
 * Runs an exit-or-continue check in its own JVM: "version <java.version> <major> <build>" or
 * "lock <appName>" (then holds the lock until stdin closes). Prints "passed" if not stopped.
 */
public class ExitProbe {

    public static void main(String[] args) throws Exception {
        if (args[0].equals("version")) {
            System.setProperty("java.version", args[1]);
            JDKVersionUtil.versionCheckOrExit(Integer.parseInt(args[2]), Integer.parseInt(args[3]));
            System.out.println("passed");
        } else {
            SingleProcessUtil.acquireOrExit(args[1]);
            System.out.println("passed");
            System.out.flush();
            System.in.read();
        }
    }
}
