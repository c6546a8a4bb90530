/*
 * Stops the process with exit status -1 when the running JVM's major version is below the required
 * one, or equal to it with a lower build. A version string that fails to parse is only logged, and
 * the check passes.
 */
package obrolio.common.utils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class JDKVersionUtil {
    public static void versionCheckOrExit(int major, int build) {
        // "1.8.0_151" splits into "1", "8" and "0_151": the major is the second part and the build
        // the digits after "_". "17.0.15" gives major 17 (first part) and build 15 (third part).
        String[] vers = System.getProperty("java.version").split("\\.");
        try {
            int jdkMajor = Integer.parseInt(vers[0].equals("1") ? vers[1] : vers[0]);
            if(jdkMajor < major) {
                log.error("Current jdk version is :"+System.getProperty("java.version")+" but minimal required is major:"+major+"and build:"+build);
                System.exit(-1);
            }
            // A newer major passes whatever its build, so the build test below runs only when the
            // majors are equal.
            if(jdkMajor > major) {
                return;
            }

            // For "0_151" the substring is "151". For "15" there is no "_", so idx is -1 and
            // substring(0) keeps "15".
            int idx = vers[2].indexOf("_");
            int jdkBuild = Integer.parseInt(vers[2].substring(idx+1));
            if(jdkBuild < build) {
                log.error("Current jdk version is :"+System.getProperty("java.version")+" but minimal required is major:"+major+"and build:"+build);
                System.exit(-1);
            }
        } catch (Exception ex) {
            log.error("unknown jdk version");
        }
    }
}
