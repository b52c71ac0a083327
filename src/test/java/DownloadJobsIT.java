/*
 * Runs the built setup and launcher jars as separate JVMs against a local HTTPS server process.
 * The server starts once for the class and serves files from a shared temporary folder. Each test
 * gets a fresh home folder, which the child JVMs use as user.home. They also get a hosts file and
 * a trust store through JAVA_TOOL_OPTIONS. Tests synchronise by polling log files for expected
 * text.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadJobsIT {
    /**
     * Static and shared by all tests, so files one test writes stay for later tests; each test
     * writes the files it relies on.
     */
    @TempDir
    static Path served;
    @TempDir
    Path home;
    static Process server;

    @BeforeAll
    static void startServer() throws Exception {
        // The same key store is later given to the child JVMs as their trust store, so they accept
        // this server's certificate.
        server = new ProcessBuilder("java", "-cp", "target/test-classes",
            "-Djavax.net.ssl.keyStore=stubs/downloads.p12", "-Djavax.net.ssl.keyStorePassword=changeit",
            "DownloadServer", served.toString()).redirectOutput(served.resolve("server.log").toFile()).start();
        // start returns before the server is listening, so the tests wait for its "Serving" line.
        waitFor(served.resolve("server.log"), "Serving");
    }

    @AfterAll
    static void stopServer() {
        server.destroyForcibly();
    }

    @Test
    void setupInstallsLauncherWhichStartsClient() throws Exception {
        Path java = Files.createDirectories(home.resolve(".divinex/client/jdk11/bin")).resolve("java");
        // The symlink points at the test JVM's own java. The client log must later name this link
        // path, which shows the client was started through it.
        Files.createSymbolicLink(java, Paths.get(System.getProperty("java.home"), "bin", "java"));
        byte[] launcher = Files.readAllBytes(Paths.get("target/divinex-launcher.jar"));
        Files.write(served.resolve("divinex-launcher.jar"), launcher);
        Files.copy(Paths.get("target/divinex-launcher-client.jar"), served.resolve("divinex.jar"));

        Process setup = start("target/divinex-launcher-setup.jar");
        // With &&, exitValue is called only after waitFor reports the process has ended; on a
        // running process it would throw.
        assertTrue(setup.waitFor(60, TimeUnit.SECONDS) && setup.exitValue() == 0);
        assertArrayEquals(launcher, Files.readAllBytes(home.resolve(".divinex/DivineX-Launcher.jar")));
        waitFor(home.resolve(".divinex/client/client.log"), "Client ran with " + java);
    }

    @Test
    void setupRejectsBadDownloadsAndKeepsEarlierLauncher() throws Exception {
        Path launcher = Files.createDirectories(home.resolve(".divinex")).resolve("DivineX-Launcher.jar");
        Files.write(launcher, "earlier".getBytes());
        for (String fault : new String[] {"too small", "not a valid JAR"}) {
            // Each case serves a zero-filled jar: 100 bytes for "too small", 5,000 for "not a
            // valid JAR".
            Files.write(served.resolve("divinex-launcher.jar"), new byte[fault.equals("too small") ? 100 : 5000]);
            stopAfter(start("target/divinex-launcher-setup.jar"), fault);
            assertFalse(Files.exists(home.resolve(".divinex/DivineX-Launcher.jar.part")));
            assertEquals("earlier", new String(Files.readAllBytes(launcher)));
        }
    }

    @Test
    void launcherRejectsJdkWithWrongChecksum() throws Exception {
        String zip = System.getProperty("os.arch").equals("aarch64") ? "jdk11_linux_aarch64.zip" : "jdk11_linux.zip";
        // 5,000 zero bytes stand in for the archive so the launcher's SHA-256 check fails.
        Files.write(served.resolve(zip), new byte[5000]);

        stopAfter(start("target/divinex-launcher.jar"), "checksum did not match");
        // Each server log line is the request path followed by the User-Agent, so this checks
        // both.
        waitFor(served.resolve("server.log"), "/" + zip + " DivineX Launcher/");
        // After the mismatch the launcher deletes the archive and unpacks nothing, leaving the
        // folder empty.
        assertEquals(0, home.resolve(".divinex/client").toFile().list().length);
    }

    private Process start(String jar) throws Exception {
        // Redirecting to a file truncates it on each start, so err.log holds only the latest run's
        // stack trace.
        ProcessBuilder pb = new ProcessBuilder("java", "-jar", jar).redirectError(home.resolve("err.log").toFile());
        String stubs = Paths.get("stubs").toAbsolutePath().toString();
        pb.environment().put("JAVA_TOOL_OPTIONS", "-Djdk.net.hosts.file=" + stubs + "/hosts -Duser.home=" + home
            + " -Djavax.net.ssl.trustStore=" + stubs + "/downloads.p12 -Djavax.net.ssl.trustStorePassword=changeit");
        return pb.start();
    }

    // The process waits on its error dialog once its stack trace names the fault: then it is ended.
    private void stopAfter(Process process, String fault) throws Exception {
        try {
            waitFor(home.resolve("err.log"), fault);
        } finally {
            // waitFor after the kill makes sure the process is gone before the test reads its
            // files.
            process.destroyForcibly().waitFor();
        }
    }

    private static void waitFor(Path file, String text) throws Exception {
        // Polls up to 600 times at 100 ms, about 60 seconds, rereading the whole file each time.
        for (int i = 0; i < 600 && !(Files.exists(file) && new String(Files.readAllBytes(file)).contains(text)); i++) {
            Thread.sleep(100);
        }
        assertTrue(new String(Files.readAllBytes(file)).contains(text), file + " never showed " + text);
    }
}
