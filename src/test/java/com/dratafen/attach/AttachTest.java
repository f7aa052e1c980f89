/*
 * Runs the attach command line against real child processes and checks three outcomes. A running
 * Target is listed under its pid with its main class name, and no JMX heartbeat thread started by
 * the listing outlives it. With -help, the child prints exactly the usage message to standard
 * error and exits with 0. For a pid that is a plain sleep process, Attach.main prints the
 * attach_fail message with that pid.
 */
package com.dratafen.attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.Test;

/**
 * The command line: listing, help and a failed attach.
 */
public class AttachTest {

    private static final ResourceBundle MESSAGES =
        ResourceBundle.getBundle("com.dratafen.attach.Messages");

    @Test
    public void listsARunningJvmWithItsName() throws Exception {
        Process target = Target.start();
        // Heartbeat threads that exist before the listing are recorded, so that only threads the
        // listing started are checked afterwards.
        Set<Thread> before = jmxClientThreads();
        try {
            assertEquals(Target.class.getName(),
                Attach.listAttachTargets().get(String.valueOf(target.pid())));
            // the validity test closes its JMX connection
            for (Thread t : jmxClientThreads()) {
                if (!before.contains(t)) {
                    // join waits at most 5000 ms, and a thread still alive after that fails the
                    // test.
                    t.join(5000);
                    assertFalse(t.isAlive());
                }
            }
        } finally {
            target.destroy();
        }
    }

    private static Set<Thread> jmxClientThreads() {
        return Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.getName().startsWith("JMX client heartbeat"))
            .collect(Collectors.toSet());
    }

    @Test
    public void helpPrintsUsageAndExits() throws Exception {
        Process attach = Target.java(Attach.class.getName(), "-help").start();
        // Standard error is read to its end before waitFor, and the assertion needs the whole
        // output to equal the usage text, not merely contain it.
        String err = new String(attach.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, attach.waitFor());
        assertEquals(MESSAGES.getString("usage"), err);
    }

    @Test
    public void pidThatIsNoJvmFails() throws Exception {
        Process other = new ProcessBuilder("sleep", "60").start();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // Attach.main runs inside the test JVM here, so System.err is swapped to capture its
        // output; the finally restores it and ends the sleep process even if main throws.
        System.setErr(new PrintStream(err, true));
        try {
            Attach.main(new String[] {String.valueOf(other.pid())});
        } finally {
            System.setErr(stderr);
            other.destroy();
        }
        assertEquals(MessageFormat.format(MESSAGES.getString("attach_fail"),
            String.valueOf(other.pid())),
            err.toString());
    }
}
