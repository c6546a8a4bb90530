/*
 * Lets only one process per app name run at a time. It takes an exclusive lock on the file
 * "."+appName in the working directory, and a second process that finds the lock taken exits with
 * status -1. The lock lasts as long as the channel stays open.
 */
package obrolio.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SingleProcessUtil {
    public static void acquireOrExit(String appName) {
        File f = new File("." + appName);

        try {
            if (!f.exists()) {
                if (!f.createNewFile()) {
                    System.exit(-1);
                }
            }

            // The channel is never closed on the normal path, because closing it would release the
            // lock; the shutdown hook closes it.
            final FileChannel fc = (new RandomAccessFile(f, "rw")).getChannel();
            FileLock lock = fc.tryLock();
            if(null == lock) {
                System.out.println("App " + appName +" has started");
                System.exit(-1);
            }
            // Only the holder of the lock removes the file at exit.
            f.deleteOnExit();

            Runtime.getRuntime().addShutdownHook(new Thread() {
               @Override
                public void run() {
                   try {
                       fc.close();
                   } catch (IOException ignored){}
               }
            });

        } catch (Exception ex) {
            // Any I/O failure, such as an unwritable directory, also ends the process with status
            // -1.
            log.error("", ex);
            System.exit(-1);
        }
    }
}
