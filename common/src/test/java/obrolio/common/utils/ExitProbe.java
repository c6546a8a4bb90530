package obrolio.common.utils;

import java.nio.file.Paths;

import obrolio.common.progress.CancellableLogicRunnable;
import obrolio.common.progress.filewalker.ZipListener;
import obrolio.common.progress.filewalker.ZipWalkerEvent;
import obrolio.common.progress.filewalker.ZipWalkerLogic;

/**
 * Runs an exit-or-continue check in its own JVM: "version <java.version> <major> <build>" or
 * "lock <appName>" (then holds the lock until stdin closes) or "unzip <zip> <saveDir>".
 * Prints "passed" if not stopped.
 */
public class ExitProbe {

    public static void main(String[] args) throws Exception {
        if (args[0].equals("version")) {
            System.setProperty("java.version", args[1]);
            JDKVersionUtil.versionCheckOrExit(Integer.parseInt(args[2]), Integer.parseInt(args[3]));
            System.out.println("passed");
        } else if (args[0].equals("unzip")) {
            ZipWalkerLogic logic = new ZipWalkerLogic(Paths.get(args[1]), args[2], true);
            logic.setZipListener(new ZipListener() {
                @Override
                public void dispatch(ZipWalkerEvent event) {
                }

                @Override
                public ZipListener cloneChild() {
                    return this;
                }
            });
            new CancellableLogicRunnable(logic).run();
            System.out.println("passed");
        } else {
            SingleProcessUtil.acquireOrExit(args[1]);
            System.out.println("passed");
            System.out.flush();
            System.in.read();
        }
    }
}
