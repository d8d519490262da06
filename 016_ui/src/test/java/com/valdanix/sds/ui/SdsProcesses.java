/*
 * Starts the stubs module through Maven and then the SDS executable jar, each as a separate
 * process run from the parent directory, and stops them again. Tests that call SDS through the UI
 * depend on them. start waits first for the stubs log to show its ready line, then polls an SDS
 * route until it answers 200. The static fields are shared by all test classes in the JVM, and the
 * synchronized methods keep two callers from launching the processes twice.
 */
package com.valdanix.sds.ui;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The stand-ins and the SDS program (the exec jar of 008_deploy) as processes of their own, on
 * their usual ports, for the tests that go through the UI to SDS.
 */
final class SdsProcesses {

    private static final File ROOT = new File("..").getAbsoluteFile();
    private static Process standIns;
    private static Process sds;

    private SdsProcesses() {
    }

    static synchronized void start() throws Exception {
        // sds doubles as the started flag, so a second test class reuses the running processes.
        if (sds != null) {
            return;
        }
        File standInLog = File.createTempFile("standins", ".log");
        standIns = new ProcessBuilder("mvn", "-q", "-pl", "stubs", "exec:java").directory(ROOT)
                .redirectErrorStream(true).redirectOutput(standInLog).start();
        // Both waits share this one three-minute deadline, so a slow first process leaves SDS less
        // time.
        long deadline = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(3);
        while (!Files.readString(standInLog.toPath()).contains("stand-ins ready")) {
            if (System.currentTimeMillis() > deadline || !standIns.isAlive()) {
                throw new IllegalStateException("stand-ins did not start: " + Files.readString(standInLog.toPath()));
            }
            Thread.sleep(500);
        }
        sds = new ProcessBuilder("java", "-jar", "008_deploy/target/sds-1.0.0-exec.jar").directory(ROOT)
                .redirectErrorStream(true).redirectOutput(File.createTempFile("sds", ".log")).start();
        // Both process trees are killed at JVM exit even when no test class calls stop.
        Runtime.getRuntime().addShutdownHook(new Thread(SdsProcesses::stop));
        while (!answers("http://127.0.0.1:8080/sds/deviceFactor/getByDeviceType?deviceType=none")) {
            if (System.currentTimeMillis() > deadline || !sds.isAlive()) {
                throw new IllegalStateException("SDS did not start");
            }
            Thread.sleep(500);
        }
    }

    static synchronized void stop() {
        for (Process process : new Process[] {sds, standIns}) {
            if (process != null) {
                // Descendants are killed as well, so a child of the launched command does not keep
                // running after its parent.
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
            }
        }
        // Only sds is reset because start checks only sds.
        sds = null;
    }

    private static boolean answers(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // A non-200 status and a connection error both count as not up yet.
            return connection.getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }
}
