package com.dratafen.cm;

import com.klg.commonconsole.logging.JPLogger;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The connection manager: serves the agent that attaches to it (the
 * {@code Connector} of the attach process) and one console at a time, and
 * passes each one's frames on to the other. A frame is the int
 * 1991919059, an unsigned short type, an unsigned short length and that
 * many bytes.
 */
public class CM {

    private static final Logger LOG =
        Logger.getLogger(JPLogger.ATTACH.getName());

    private static final String CONNECTION_FILE = "-jp_connection_file=";
    private static final String AGENT_PORT = "Agent.Port";
    private static final String CLIENT_PORT = "Client.Port";
    private static final String CONNECTION_FILE_END = "Connection.File.End";

    private static final int MAGIC_NUMBER = -893489666;
    private static final int VERSION_MAJOR = 7;
    private static final int START_OF_MESSAGE = 1991919059;
    private static final int HEADER_LENGTH = 8;
    private static final int ENGINE_DISCONNECT = 256;
    private static final int CONSOLE_DISCONNECTED = 257;
    private static final int CONSOLE_CONNECTED = 258;

    private final ServerSocket agentServer;
    private final ServerSocket clientServer;
    private Socket agent;
    private OutputStream toAgent;
    private volatile Socket console;

    private CM(ServerSocket agentServer, ServerSocket clientServer) {
        this.agentServer = agentServer;
        this.clientServer = clientServer;
    }

    /**
     * Opens the agent's port on the loopback address and the console's
     * port, writes both to the connection file with its end marker, and
     * returns while threads that are not daemons serve them. When the file
     * or a port fails, it returns without the end marker.
     *
     * @param args -jp_ options; -jp_connection_file=&lt;file&gt; names the
     *        connection file, the others change nothing here
     */
    public static void main(String[] args) {
        String fileName = null;
        for (String arg : args) {
            if (arg.startsWith(CONNECTION_FILE)) {
                fileName = arg.substring(CONNECTION_FILE.length());
            }
        }
        ServerSocket agentServer = null;
        ServerSocket clientServer = null;
        try {
            agentServer = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
            clientServer = new ServerSocket(0);
            Properties cxnFile = new Properties();
            cxnFile.setProperty(AGENT_PORT, String.valueOf(agentServer.getLocalPort()));
            cxnFile.setProperty(CLIENT_PORT, String.valueOf(clientServer.getLocalPort()));
            cxnFile.setProperty(CONNECTION_FILE_END, String.valueOf(true));
            try (OutputStream out = new FileOutputStream(fileName)) {
                cxnFile.store(out, null);
            }
            CM cm = new CM(agentServer, clientServer);
            new Thread(cm::acceptAgents, "DrataFen CM agents").start();
            LOG.log(Level.FINE, "CM started");
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "unable to start the CM:", ex);
            close(agentServer);
            close(clientServer);
        }
    }

    /**
     * Accepts agents until the CM shuts down. The first one that completes
     * the handshake is served; the others are closed.
     */
    private void acceptAgents() {
        try {
            while (true) {
                Socket socket = agentServer.accept();
                try {
                    if (handshake(new DataInputStream(socket.getInputStream()),
                                  socket.getOutputStream())) {
                        agent = socket;
                        toAgent = socket.getOutputStream();
                        new Thread(this::serveConsoles, "DrataFen CM consoles").start();
                        new Thread(this::relayAgent, "DrataFen CM agent").start();
                    } else {
                        socket.close();
                    }
                } catch (IOException ex) {
                    LOG.log(Level.FINE, "agent handshake failed:", ex);
                    socket.close();
                }
            }
        } catch (IOException ex) {
            LOG.log(Level.FINE, "agent port closed:", ex);
        }
    }

    /**
     * The agent's handshake: magic number, availability, version and
     * product, each step answered 1 for yes and 0 for no.
     *
     * @return true if every step was answered yes
     */
    private boolean handshake(DataInputStream in, OutputStream out) throws IOException {
        if (!answer(out, in.readInt() == MAGIC_NUMBER) || !answer(out, agent == null)) {
            return false;
        }
        int major = in.readUnsignedByte();
        in.readUnsignedByte(); // minor version
        if (!answer(out, major == VERSION_MAJOR)) {
            return false;
        }
        in.readUnsignedByte(); // product
        return answer(out, true);
    }

    private static boolean answer(OutputStream out, boolean yes) throws IOException {
        out.write(yes ? 1 : 0);
        return yes;
    }

    /**
     * Passes the agent's frames on to the console, while one is connected,
     * until the agent goes or disconnects the engine; then shuts the CM down.
     */
    private void relayAgent() {
        try {
            DataInputStream in = new DataInputStream(agent.getInputStream());
            int type;
            do {
                ByteBuffer frame = readFrame(in);
                type = frame.getShort(4) & 0xffff;
                Socket out = console;
                if (out != null) {
                    try {
                        out.getOutputStream().write(frame.array());
                    } catch (IOException ex) {
                        LOG.log(Level.FINE, "unable to write to the console:", ex);
                    }
                }
            } while (type != ENGINE_DISCONNECT);
        } catch (IOException ex) {
            LOG.log(Level.FINE, "agent gone:", ex);
        }
        LOG.log(Level.FINE, "CM shutting down");
        close(agentServer);
        close(clientServer);
        close(agent);
        close(console);
    }

    /**
     * Serves one console at a time: tells the agent that it connected,
     * passes its frames on to the agent, and tells the agent when it closes.
     */
    private void serveConsoles() {
        try {
            while (true) {
                Socket socket = clientServer.accept();
                console = socket;
                try {
                    toAgent.write(frame(CONSOLE_CONNECTED, 0).array());
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    while (true) {
                        toAgent.write(readFrame(in).array());
                    }
                } catch (IOException ex) {
                    LOG.log(Level.FINE, "console gone:", ex);
                }
                console = null;
                socket.close();
                toAgent.write(frame(CONSOLE_DISCONNECTED, 0).array());
            }
        } catch (IOException ex) {
            LOG.log(Level.FINE, "console port closed:", ex);
        }
    }

    /**
     * @return a frame's header, with room for a body of the given length
     */
    private static ByteBuffer frame(int type, int length) {
        return ByteBuffer.allocate(HEADER_LENGTH + length).putInt(START_OF_MESSAGE)
            .putShort((short) type).putShort((short) length);
    }

    /**
     * @return the next whole frame that the stream holds
     */
    private static ByteBuffer readFrame(DataInputStream in) throws IOException {
        if (in.readInt() != START_OF_MESSAGE) {
            throw new IOException("Connection out of sync");
        }
        int type = in.readUnsignedShort();
        int length = in.readUnsignedShort();
        ByteBuffer frame = frame(type, length);
        in.readFully(frame.array(), HEADER_LENGTH, length);
        return frame;
    }

    private static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ex) {
                LOG.log(Level.FINE, "unable to close:", ex);
            }
        }
    }
}
