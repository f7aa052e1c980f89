/*
 * Each test starts a Target JVM, runs Attach.main in this JVM with a temporary connection file,
 * reads the ports from that file, and connects a socket as the console. Frames are read and
 * written in the CM's layout: start marker, unsigned short type, unsigned short length, body. The
 * first test waits for frame types 300, 400 and 301, and sends 312 until a later 310 frame shows a
 * higher GC count. It then sends 306, checks the 403 statuses and the snapshot's Marker count, and
 * checks that a second agent with a wrong magic number is refused. Last, it expects the client
 * port to stop accepting once the console closes. The second test kills the target and expects a
 * 256 frame, then end of stream.
 */
package com.dratafen.attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import org.junit.Test;

/**
 * An attach session as a console sees it: Attach starts the CM and the
 * Connector, and the test's socket plays the console at the client port.
 */
public class ConsoleSessionTest {

    /**
     * Must equal the CM's START_OF_MESSAGE, because read asserts it at the start of every frame.
     */
    private static final int START_OF_MESSAGE = 1991919059;

    private record Frame(int type, byte[] data) {
    }

    @Test
    public void consoleGetsMetricsGcAndSnapshot() throws Exception {
        Process target = Target.start();
        try {
            Properties cxn = attach(target);
            int clientPort = Integer.parseInt(cxn.getProperty("Client.Port"));
            try (Socket console = connect(clientPort)) {
                DataInputStream in = new DataInputStream(console.getInputStream());
                DataOutputStream out = new DataOutputStream(console.getOutputStream());
                // The 300 frame's data begins with a long, then a modified-UTF string that must be
                // Target's class name.
                DataInputStream info = data(next(in, 300));
                info.readLong();
                assertEquals(Target.class.getName(), info.readUTF());
                next(in, 400);
                next(in, 301);

                // The first 310 frame's count is the baseline. The loop reads 310 frames until one
                // exceeds it, and relies on the 20 s read timeout to fail rather than hang.
                long gcCount = gcCount(next(in, 310));
                send(out, 312);
                while (gcCount(next(in, 310)) <= gcCount) {
                    // the GC shows in a later metrics frame
                }

                send(out, 306);
                List<Integer> statuses = new ArrayList<>();
                Frame frame;
                // Each 403 frame contributes its first data byte, until a 260 frame arrives;
                // exactly 0, 1, 8, 9 in that order are expected.
                while ((frame = read(in)).type() != 260) {
                    if (frame.type() == 403) {
                        statuses.add((int) frame.data()[0]);
                    }
                }
                assertEquals(Arrays.asList(0, 1, 8, 9), statuses);
                // The 260 frame's data is a short, a UTF string, then the snapshot's path as a UTF
                // string.
                DataInputStream available = data(frame.data());
                available.readShort();
                available.readUTF();
                File snapshot = new File(available.readUTF());
                // Target keeps every Marker reachable through a static array, so the snapshot must
                // count all 1234 of them.
                Properties counts = load(snapshot);
                snapshot.delete();
                assertEquals(String.valueOf(Target.MARKERS),
                    counts.getProperty("heap.instances." + Target.Marker.class.getName()));

                int agentPort = Integer.parseInt(cxn.getProperty("Agent.Port"));
                // A null host connects to the loopback address, where the CM binds the agent port.
                // The CM's handshake answers the first check with 0 and closes the socket.
                try (Socket agent = new Socket((String) null, agentPort)) {
                    new DataOutputStream(agent.getOutputStream()).writeInt(12345);
                    assertEquals("a wrong magic number is refused", 0, agent.getInputStream().read());
                }
            }
            // A new connection is tried every 200 ms until it is refused; if the port still
            // accepts after ten seconds, the test fails.
            long deadline = System.currentTimeMillis() + 10000;
            while (true) {
                try (Socket console = new Socket((String) null, clientPort)) {
                    assertTrue("the CM serves on after the console closed",
                        System.currentTimeMillis() < deadline);
                    Thread.sleep(200);
                } catch (ConnectException ended) {
                    break;
                }
            }
        } finally {
            target.destroy();
        }
    }

    @Test
    public void targetExitingEndsTheSession() throws Exception {
        Process target = Target.start();
        try {
            Properties cxn = attach(target);
            try (Socket console = connect(Integer.parseInt(cxn.getProperty("Client.Port")))) {
                DataInputStream in = new DataInputStream(console.getInputStream());
                next(in, 300);
                // Once the target is gone, relayAgent passes on a 256 frame and then closes the
                // console socket, so the next read returns -1.
                target.destroy();
                next(in, 256);
                assertEquals(-1, in.read());
            }
        } finally {
            // This second destroy covers failures that happen before the target is killed above.
            target.destroy();
        }
    }

    private static Properties attach(Process target) throws IOException {
        File cxnFile = File.createTempFile("jpconn", ".properties");
        cxnFile.deleteOnExit();
        Attach.main(new String[] {"-jp_connection_file=" + cxnFile, String.valueOf(target.pid())});
        return load(cxnFile);
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    private static Socket connect(int port) throws IOException {
        Socket console = new Socket((String) null, port);
        // Each read blocks at most 20 s and then throws, so an awaited frame that never comes
        // fails the test instead of hanging it.
        console.setSoTimeout(20000);
        return console;
    }

    /**
     * Only a header with length 0 is written, since none of the types sent here carries a body.
     */
    private static void send(DataOutputStream out, int type) throws IOException {
        out.writeInt(START_OF_MESSAGE);
        out.writeShort(type);
        out.writeShort(0);
        out.flush();
    }

    private static Frame read(DataInputStream in) throws IOException {
        assertEquals(START_OF_MESSAGE, in.readInt());
        int type = in.readUnsignedShort();
        byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        return new Frame(type, data);
    }

    /**
     * @return the data of the next frame of the type, passing over others
     */
    private static byte[] next(DataInputStream in, int type) throws IOException {
        // Frames of other types are discarded, so a type that never comes ends in the socket's
        // read timeout.
        Frame frame;
        while ((frame = read(in)).type() != type) {
            // not the one awaited
        }
        return frame.data();
    }

    private static DataInputStream data(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * @return the GC count of a metrics frame's data
     */
    private static long gcCount(byte[] metrics) throws IOException {
        DataInputStream in = data(metrics);
        // 8 + 1 + 24 = 33 bytes are skipped, so the GC count is the long at offset 33 of the data.
        in.skipBytes(8 + 1 + 3 * 8); // time, count, committed, free, classes
        return in.readLong();
    }
}
