/*
 * Attaches to a local JVM through the Attach API, opens a JMX connection to it (loading or
 * starting its management agent when needed), and relays heap, class and garbage collection
 * figures to a console over a local socket. The console port comes from a properties file. After a
 * byte-level handshake, one thread reads framed console messages (connect, disconnect, GC request,
 * heap dump request) while a daemon thread samples metrics once per period and sends them. Both
 * threads share the volatile isConnected flag, which ends both loops, and both send through one
 * lock-guarded framing method. Heap dumps go to a temp file, are turned into snapshots with
 * progress messages, and are then announced.
 */
package com.dratafen.attach;

import com.dratafen.datasource.sections.md.HprofSnapshotBuilder;
import com.dratafen.datasource.util.TaskUpdate;
import com.klg.commonconsole.logging.JPLogger;
import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;
import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * An instance exists only after a successful JMX probe of the target; run() then owns the console
 * session and detaches from the target when it ends.
 */
class Connector implements Runnable {

    private static final String COLLECTOR_NAME = "DrataFen JVM Data Collector";
    private static final int DRATAFEN_VERSION_MAJOR = 7;
    private static final int DRATAFEN_VERSION_MINOR = 0;
    private static final long NS_PER_MS = 1000L * 1000;

    /**
     * Sampling interval in milliseconds: the system property gives whole seconds, default 1, so
     * the default is 1000 ms; a value of 5 gives 5000 ms.
     */
    private static final int METRIC_PERIOD = 1000
            * Integer.getInteger(
                    "com.dratafen.attach.metric_period", 1);

    private static final String SNAPSHOT_BASE = "jvm_";
    private static final String HPROF_SEP = "_";
    private static final String HPROF_SUFFIX = ".hprof";
    private static final String JVM_DEFAULT_NAME = "JVM ID ";
    private static final String AGENT_PORT = "Agent.Port";
    private static final String JAVA_HOME = "java.home";
    private static final String JAVA_LIB = "lib";
    private static final String MANAGEMENT_JAR = "management-agent.jar";
    private static final String CONNECTOR_ADDRESS =
            "com.sun.management.jmxremote.localConnectorAddress";
    private static final String GARBAGE_COLLECTOR_PATTERN =
            ",name=*";
    private static final String HOTSPOT_MXBEAN_NAME =
            "com.sun.management:type=HotSpotDiagnostic";

    private static final Logger LOG =
            Logger.getLogger(JPLogger.ATTACH.getName());
    private static final Logger MSG =
            Logger.getLogger(JPLogger.MESSAGES.getName());

    /**
     * Epoch milliseconds at construction; it is the zero point for metric timestamps and, scaled
     * to nanoseconds, the reported start time.
     */
    private long startTime = System.currentTimeMillis();

    //Execution log related fields
    private static final String EXELOG_PROGRAM = "dratafen.general.program";
    private static final String EXELOG_START_TIME = "dratafen.general.start_time";
    private static final String EXELOG_HOSTNAME = "dratafen.general.hostname";
    private static final String EXELOG_VERSION = "dratafen.general.version";
    /**
     * Prefix numbered from 1 for each input argument, giving jvm_args_1, jvm_args_2 and so on.
     */
    private static final String EXELOG_JVM_ARGS = "dratafen.actual.jvm_args_";

    //JVM instance and useful mbean dependencies
    private VirtualMachine vm;
    private JMXConnector jmxConnector;
    private String vmName;
    private MBeanServerConnection mbs;
    private ClassLoadingMXBean clBean;
    private MemoryMXBean memBean;
    private ArrayList<GarbageCollectorMXBean> gcBeans;
    private HotSpotDiagnosticMXBean hotspotBean;

    //socket connection fields
    private File cnxFile;
    /**
     * Volatile because the reader thread and the polling thread both read and clear it; clearing
     * it ends both loops.
     */
    private volatile boolean isConnected;
    private Socket socket;
    /**
     * Guards sendMessage so that frames from the polling thread, the reader thread and snapshot
     * progress never interleave on the socket.
     */
    private final String writeLock = "Socket write lock";

    //Execution log
    private Properties executionLog;

    //number of snapshots reported so far
    private int snapshotCount;

    /**
     * Utility method to test if a target JVM will allow a client connection.
     *
     * @param vmId the VM identifier to test
     * @return true if a connection can be established, false if not
     */
    static boolean isValid(String vmId) {
        // Any exception during the full connection probe, including ConnectorException, makes the
        // id invalid; a successful probe is detached at once.
        boolean result = true;
        try {
            Connector connector = new Connector(vmId);
            connector.detach();
        } catch (Exception ex) {
            LOG.log(Level.FINEST, "connection test exception", ex);
            result = false;
        }
        return result;
    }

    /**
     * Creates the connector class for the given vm identifier. If the JVM
     * exists but with issues (like tools.jar not on the classpath), this method
     * will throw an exception.
     *
     * @param vmId the JVM identifier
     *
     * @throws ConnectorException wraps any potential exception
     */
    private Connector(String vmId) throws ConnectorException {
        // Default name used until the public constructor finds a display name; the execution log
        // built below keeps this default.
        vmName = JVM_DEFAULT_NAME + vmId; // Note: this is replaced in another constructor
        try {
            LOG.log(Level.FINEST, "attaching to " + vmId + ": " + vmName);
            vm = VirtualMachine.attach(vmId);
            // A target whose local JMX agent is already running publishes its address here;
            // otherwise the agent is loaded or started and the address is read again.
            String connectorAddress = vm.getAgentProperties().getProperty(
                    CONNECTOR_ADDRESS);
            if (connectorAddress == null) {
                LOG.log(Level.FINEST, "starting JVM agent");
                String agent = vm.getSystemProperties().getProperty(JAVA_HOME)
                        + File.separator + JAVA_LIB + File.separator + MANAGEMENT_JAR;
                // The jar path is built from the target's java.home, not from this process's.
                if (new File(agent).exists()) {
                    vm.loadAgent(agent);
                    connectorAddress = vm.getAgentProperties().getProperty(CONNECTOR_ADDRESS);
                } else {
                    // Java 9 and later have no management-agent.jar
                    connectorAddress = vm.startLocalManagementAgent();
                }
            }
            JMXServiceURL url = new JMXServiceURL(connectorAddress);
            jmxConnector = JMXConnectorFactory.connect(url);
            mbs = jmxConnector.getMBeanServerConnection();
            clBean = ManagementFactory.newPlatformMXBeanProxy(mbs,
                    ManagementFactory.CLASS_LOADING_MXBEAN_NAME,
                    ClassLoadingMXBean.class);
            memBean = ManagementFactory.newPlatformMXBeanProxy(mbs,
                    ManagementFactory.MEMORY_MXBEAN_NAME, MemoryMXBean.class);
            // A pattern query lets every collector the target reports, whatever its name,
            // contribute to the summed GC figures.
            ObjectName pattern = new ObjectName(
                    ManagementFactory.GARBAGE_COLLECTOR_MXBEAN_DOMAIN_TYPE
                    + GARBAGE_COLLECTOR_PATTERN);
            Set<ObjectName> names = mbs.queryNames(pattern, null);
            gcBeans = new ArrayList<>(names.size());
            for (ObjectName name : names) {
                gcBeans.add(ManagementFactory.newPlatformMXBeanProxy(mbs,
                        name.getCanonicalName(),
                        GarbageCollectorMXBean.class));
            }
            hotspotBean = ManagementFactory.newPlatformMXBeanProxy(mbs,
                    HOTSPOT_MXBEAN_NAME, HotSpotDiagnosticMXBean.class);

            // One real collection proves that the proxies reach the target before the object is
            // handed out.
            collect(); // Check: this will throw an exception if the connection is broken

            checkHotspot(); // Check if Hotspot can be used

            getRuntimeData(); // This should only work if the above call works
        } catch (AttachNotSupportedException
                | AgentLoadException
                | AgentInitializationException
                | MalformedObjectNameException
                | MBeanException
                | AttributeNotFoundException
                | InstanceNotFoundException
                | ReflectionException
                | IOException ex) {
            // Every listed checked failure is wrapped, so callers handle a single exception type.
            throw new ConnectorException(ex);
        }
    }

    /**
     * Creates the connector class for the given vm identifier. If the JVM
     * exists but with issues (like tools.jar not on the classpath), this method
     * will throw an exception.
     *
     * @param vmId the JVM identifier
     * @param cnxFile the connection file handle
     *
     * @throws ConnectorException wraps any potential exception
     */
    Connector(String vmId, File cnxFile) throws ConnectorException {
        // Runs the whole attach and probe first; if that throws, the name lookup below never runs.
        this(vmId); // The rest of the fields are initialised in private constructor
        this.cnxFile = cnxFile;
        // Try and get the name of the VM from the available list
        for (VirtualMachineDescriptor vmd : VirtualMachine.list()) {
            if (vmId.equals(vmd.id())) {
                if (vmd.displayName() == null) {
                    vmName = JVM_DEFAULT_NAME + vmd.id();
                } else {
                    vmName = vmd.displayName();
                }
                break;
            }
        }
    }

    private void checkHotspot() throws IOException, ConnectorException {
        LOG.log(Level.FINER, "checking HotSpotDiagnosticMXBean");
        try {
            // Called only to test whether the diagnostic bean is usable, since takeSnapshot
            // depends on it for heap dumps.
            hotspotBean.getDiagnosticOptions();
        } catch (IllegalArgumentException ex) {
            LOG.log(Level.FINER, "unable to use HotSpotDiagnosticMXBean");
            // Turning the failure into ConnectorException makes construction, and hence isValid,
            // fail for targets without a usable diagnostic bean.
            throw new ConnectorException("unable to use HotSpotDiagnosticMXBean");
        }
    }

    /**
     * Fills executionLog with the general entries, the numbered JVM input arguments and the
     * target's system properties; an IOException is only logged, leaving whatever was already set.
     */
    private void getRuntimeData() {
        try {
            RuntimeMXBean runtimeMXBean = ManagementFactory.newPlatformMXBeanProxy(mbs,
                    ManagementFactory.RUNTIME_MXBEAN_NAME, RuntimeMXBean.class);
            runtimeMXBean.getStartTime();
            createExecutionLog();
            List<String> jvmInputArgs = runtimeMXBean.getInputArguments();
            int ii = 1;
            for (String arg : jvmInputArgs) {
                String propertyName = EXELOG_JVM_ARGS + ii;
                executionLog.setProperty(propertyName, arg);
                ii++;
            }
            // Target system properties are copied under their own keys, alongside the dratafen
            // entries.
            for (Map.Entry<String, String> e : runtimeMXBean.getSystemProperties().entrySet()) {
                executionLog.setProperty(e.getKey(), e.getValue());
            }
        } catch (IOException ex) {
            LOG.log(Level.FINE, "unable to get runtime data", ex);
        }
    }

    private void createExecutionLog() {
        executionLog = new Properties();
        executionLog.setProperty(EXELOG_VERSION, Attach.DRATAFEN_VERSION);
        executionLog.setProperty(EXELOG_PROGRAM, vmName);
        // Milliseconds scaled to nanoseconds, e.g. 2,000 ms becomes 2,000,000,000; the value is
        // when the connector was created, not when the target started.
        executionLog.setProperty(EXELOG_START_TIME, String.valueOf(startTime * NS_PER_MS));
        try {
            InetAddress localMachine = InetAddress.getLocalHost();
            // If the local host cannot be resolved, the hostname entry is simply absent.
            executionLog.setProperty(EXELOG_HOSTNAME, localMachine.getCanonicalHostName());
        } catch (UnknownHostException ex) {
            LOG.log(Level.FINE, "Unable to get local host", ex);
        }
    }

    @Override
    public void run() {
        LOG.log(Level.FINER, "Connector thread running");
        socket = attachCM();
        if (isConnected && socket != null) {
            // Polling starts only after the handshake, so no metrics are sent before the console
            // has accepted the connection.
            startPolling();
            try {
                DataInputStream dis = new DataInputStream(socket.getInputStream());
                // handleMessage catches its own I/O errors and clears isConnected, so this loop
                // ends on a console disconnect, an engine disconnect or a read failure.
                while (isConnected) {
                    handleMessage(dis);
                }
            } catch (IOException ex) {
                LOG.log(Level.FINE, "I/O error reading from Console:", ex);
                // Reached when obtaining the socket's input stream fails.
                consoleDisconnect();
            }
            try {
                LOG.log(Level.FINER, "Connector thread detaching and exiting");
                // Detaches in every connected case, whichever way the loop ended.
                detach();
            } catch (IOException ex) {
                LOG.log(Level.FINE, "I/O error detaching:", ex);
            }
        }
    }

    private void startPolling() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                poll();
            }
        };
        Thread t = new Thread(r, COLLECTOR_NAME);
        // Daemon, so the sampler cannot keep the process alive; its loop ends once isConnected is
        // false.
        t.setDaemon(true);
        t.start();
    }

    @SuppressWarnings("SleepWhileInLoop")
    private void poll() {
        while (isConnected) {
            try {
                Thread.sleep(METRIC_PERIOD);
                // Checked again after the sleep because the console may have disconnected
                // meanwhile.
                if (isConnected) {
                    MetricData data = collect();
                    LOG.log(Level.FINEST, "metric data: mem: "
                            + data.memCommitted + "/" + data.memUsed + " classes:"
                            + data.classCount + " GC: " + data.gcCount + "/"
                            + data.gcTime + "ms");
                    // Elapsed nanoseconds since construction, e.g. 1,500 ms elapsed gives
                    // 1,500,000,000.
                    long timestamp = (System.currentTimeMillis() - startTime) * NS_PER_MS;
                    sendMetrics(timestamp, data);
                }
            } catch (MBeanException ex) {
                // Any failure to collect or send ends the session, after telling the console that
                // the engine has gone.
                LOG.log(Level.FINE, "MBeanException collecting data:", ex);
                engineDisconnect();
            } catch (AttributeNotFoundException ex) {
                LOG.log(Level.FINE, "AttributeNotFoundException collecting data:", ex);
                engineDisconnect();
            } catch (InstanceNotFoundException ex) {
                LOG.log(Level.FINE, "InstanceNotFoundException collecting data:", ex);
                engineDisconnect();
            } catch (ReflectionException ex) {
                LOG.log(Level.FINE, "ReflectionException collecting data:", ex);
                engineDisconnect();
            } catch (IOException ex) {
                LOG.log(Level.FINE, "IOException collecting data:", ex);
                engineDisconnect();
            } catch (UndeclaredThrowableException ex) {
                // MXBean proxies can surface remote failures wrapped this way, so the cause is
                // logged instead of the wrapper.
                LOG.log(Level.FINE, "UndeclaredThrowableException collecting data:", ex.getCause());
                engineDisconnect();
            } catch (InterruptedException ex) {
                // Loop around again if required
            }
        }
    }

    /**
     * Returns a fresh sample: class count and heap figures are current values, while GC count and
     * time are cumulative totals summed over every collector bean.
     */
    private MetricData collect() throws MBeanException, AttributeNotFoundException,
            InstanceNotFoundException, ReflectionException, IOException {
        LOG.log(Level.FINER, "collecting metric data");
        MetricData data = new MetricData();
        data.classCount = clBean.getLoadedClassCount();
        MemoryUsage mem = memBean.getHeapMemoryUsage();
        data.memCommitted = mem.getCommitted();
        data.memUsed = mem.getUsed();
        // With no collector beans, both GC totals stay zero.
        for (GarbageCollectorMXBean gc : gcBeans) {
            data.gcCount += gc.getCollectionCount();
            data.gcTime += gc.getCollectionTime();
        }
        return data;
    }

    private void engineDisconnect() {
        LOG.log(Level.FINE, "engine disconnect");
        try {
            // Best effort: a failed send is ignored because the session is ending anyway.
            sendEngineDisconnect((byte) 1);
        } catch (IOException ex) {
            // Ignore
        }
        isConnected = false;
    }

    private void consoleDisconnect() {
        LOG.log(Level.FINE, "console disconnect");
        // Cleared before the socket closes, so both loops see the end of the session.
        isConnected = false;
        try {
            socket.close();
        } catch (IOException ex) {
            LOG.log(Level.FINE, "Problem closing socket:", ex);
        }
    }

    /**
     * Send the pertinent information for a newly connected console.
     *
     * @throws IOException if a message cannot be sent
     */
    private void consoleConnect() throws IOException {
        LOG.log(Level.FINE, "console connect");
        // Reports the connector's creation time in nanoseconds, the same base used for metric
        // timestamps.
        long timestamp = startTime * NS_PER_MS;
        sendProgramInfo(timestamp, vmName);
        // Two-byte state array; sendMDState prefixes it with its length.
        byte[] mdStates = new byte[2];
        mdStates[0] = (byte) 0xff;
        mdStates[1] = (byte) 0x00;
        sendMDState(mdStates);
        sendUseCaseState((byte) 0xff, -1L);
    }

    private void requestGC() {
        LOG.log(Level.FINE, "request GC");
        // Runs gc() in the target through the proxy.
        memBean.gc();
    }

    private void takeSnapshot() throws IOException {
        LOG.log(Level.FINE, "take snapshot");
        // The temp file name starts with jvm_, the target id and an underscore, e.g. jvm_1234_,
        // followed by a generated part and .hprof.
        String baseName = SNAPSHOT_BASE + vm.id();
        String prefix = baseName + HPROF_SEP;
        File file = File.createTempFile(prefix, HPROF_SUFFIX);
        String path = file.getCanonicalPath();
        // The temp file only reserves a unique path; it is removed so that the dump can create the
        // file itself.
        file.delete();
        LOG.log(Level.FINER, "requesting dump " + path);
        // Status bytes track progress: 0 before the dump, 1 after it, 8 from SnapshotUpdate part
        // way through building, and 9 once building ends.
        sendMDDumpStatus((byte) 0);
        // true limits the dump to live objects.
        hotspotBean.dumpHeap(path, true);
        LOG.log(Level.FINER, "creating snapshot from " + path);
        sendMDDumpStatus((byte) 1);
        List<String> list = null;
        try {
            // Builds snapshots from the dump, passing the execution log and a SnapshotUpdate for
            // progress; list stays null if the builder throws a runtime exception.
            list = HprofSnapshotBuilder.makeSnapshots(vmName, file, prefix, null, executionLog, new SnapshotUpdate());
        } catch (RuntimeException ex) {
            // Shouldn't happen, but don't let the agent die as a result
            LOG.log(Level.WARNING, "unexpected exception creating snapshot", ex);
        }
        // Sent whether or not the builder succeeded, so the console always sees the dump cycle
        // end.
        sendMDDumpStatus((byte) 9);
        // The raw dump is removed once the snapshots are made.
        file.delete();
        if (list != null) {
            for (int ii = 0; ii < list.size(); ii++) {
                String jsFile = list.get(ii);
                LOG.log(Level.FINE, "got snapshot " + jsFile);
                // snapshotCount increments before each send, so sequence numbers run from 1 across
                // all dumps taken by this connector.
                sendSnapshotAvailable(++snapshotCount, baseName, jsFile);
            }
        }
    }

    /**
     * Plain holder filled by collect and read by poll and sendMetrics.
     */
    private class MetricData {

        private long classCount;
        private long memCommitted;
        private long memUsed;
        private long gcCount;
        private long gcTime;
    }

    /**
     * Attach to the console and handshake.
     *
     * @return the connection to the console
     */
    @SuppressWarnings("UnusedAssignment")
    private Socket attachCM() {
        // Returns null when the port is missing or not a number; after a failed handshake the
        // socket is still returned but isConnected stays false, and run checks both.
        Socket socket = null;
        try {
            FileInputStream fin = new FileInputStream(cnxFile);
            Properties p = new Properties();
            p.load(fin);
            fin.close();
            String propPort = p.getProperty(AGENT_PORT);
            if (propPort == null) {
                LOG.log(Level.FINE, "unable to attach to CM; null port");
                return null;
            }
            LOG.log(Level.FINE, "attaching to CM");
            // A null host means the loopback address, so only a console on this machine is
            // reached.
            socket = new Socket((String) null, Integer.parseInt(propPort));
            InputStream in = socket.getInputStream();
            DataOutputStream dos = new DataOutputStream(socket.getOutputStream());

            LOG.log(Level.FINEST, "sending magic number");
            // The peer answers each handshake step with one byte; a zero byte fails that step with
            // an IOException.
            dos.writeInt(-893489666);
            validateResponse(in.read(), "magic number");
            validateResponse(in.read(), "availability");

            LOG.log(Level.FINEST, "sending version " + DRATAFEN_VERSION_MAJOR + '.' + DRATAFEN_VERSION_MINOR);
            dos.writeByte(DRATAFEN_VERSION_MAJOR);
            dos.writeByte(DRATAFEN_VERSION_MINOR);
            validateResponse(in.read(), "version");

            LOG.log(Level.FINEST, "sending product");
            dos.writeByte(8);
            validateResponse(in.read(), "product");

            // Set only after every step has passed; run relies on it to decide whether to go on.
            this.isConnected = true;

        } catch (NumberFormatException ex) {
            LOG.log(Level.FINE, "NumberFormatException reading CM port:", ex);
        } catch (IOException ex) {
            LOG.log(Level.FINE, "I/O exception during CM handshake:", ex);
        }
        return socket;
    }

    private static void validateResponse(int response, String kind) throws IOException {
        // Only zero is rejected; any other value passes.
        if (response == 0) {
            LOG.log(Level.FINE, "invalid response for "+kind);
            throw new IOException("Handshake error: " + kind);
        }
    }

    //COMMUNICATION
    private void sendEngineDisconnect(byte status) throws IOException {
        byte[] data = new byte[1];
        data[0] = status;
        // One-byte payload carrying the given status.
        sendMessage(256, data);
    }

    /**
     * Payload: an 8-byte timestamp, a byte of value 5, then five longs (committed heap, committed
     * minus used, loaded class count, GC count and GC time), 49 bytes in all; e.g. 512 MB
     * committed and 300 MB used sends 212 MB as the second long.
     */
    private void sendMetrics(long timestamp, MetricData metrics) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeLong(timestamp);
        dos.write(5);
        dos.writeLong(metrics.memCommitted);
        dos.writeLong(metrics.memCommitted - metrics.memUsed);
        dos.writeLong(metrics.classCount);
        dos.writeLong(metrics.gcCount);
        dos.writeLong(metrics.gcTime);
        dos.flush();
        sendMessage(310, baos.toByteArray());
    }

    private void sendProgramInfo(long timestamp, String vmName) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.writeLong(timestamp);
        // writeUTF prefixes a two-byte length and encodes in modified UTF-8.
        dos.writeUTF(vmName);
        dos.flush();
        sendMessage(300, baos.toByteArray());
    }

    private void sendUseCaseState(byte useCases, long sampleRate) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.write(useCases);
        dos.writeLong(sampleRate);
        dos.flush();
        sendMessage(301, baos.toByteArray());
    }

    private void sendMDState(byte[] mdStates) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        dos.write(mdStates.length);
        dos.write(mdStates);
        dos.flush();
        sendMessage(400, baos.toByteArray());
    }

    private void sendMDDumpStatus(byte mdDumpStatus) throws IOException {
        byte[] data = new byte[1];
        data[0] = mdDumpStatus;
        sendMessage(403, data);
    }

    private void sendSnapshotAvailable(int sequence, String baseName, String jsFile) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // The sequence is written as a two-byte short.
        dos.writeShort(sequence);
        dos.writeUTF(baseName);
        dos.writeUTF(jsFile);
        dos.flush();
        sendMessage(260, baos.toByteArray());
    }

    /**
     * Every outbound frame is a four-byte marker, a two-byte type, a two-byte length and the
     * payload; handleMessage expects the same layout on input.
     */
    private void sendMessage(int type, byte[] message) throws IOException {
        DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
        // The lock spans every write of one frame, so concurrent senders cannot mix their bytes.
        synchronized (writeLock) {
            MSG.log(Level.FINE, "attach sends " + type + ", " + message.length + " bytes");
            // start-of-message marker
            dos.writeInt(1991919059);
            dos.writeShort(type);
            // The length goes out as a short, and the reader decodes it unsigned, from 0 to 65535.
            dos.writeShort(message.length);
            dos.write(message);
            dos.flush();
        }
    }

    private void handleMessage(DataInputStream in) {
        try {
            int startOfMsg = in.readInt();
            // A wrong marker means the reader has lost the frame boundaries, so the session ends
            // rather than guessing.
            if (startOfMsg != 1991919059) {
                throw new IOException("Connection out of sync");
            }
            int type = in.readUnsignedShort();
            int len = in.readUnsignedShort();
            // The payload is always read in full, even for types that ignore it, so the next read
            // starts at a marker.
            byte[] buff = new byte[len];
            in.readFully(buff);
            MSG.log(Level.FINE, "attach read " + type + ", " + len + " bytes");
            // Unknown types are skipped silently.
            switch (type) {
                case 258: // console connected
                    consoleConnect();
                    break;
                case 257: // console disconnected
                    consoleDisconnect();
                    break;
                case 312: // garbage collection requested
                    requestGC();
                    break;
                case 306: // heap dump requested
                    // Runs on the reader thread, so no further console messages are read until the
                    // dump and its snapshots finish.
                    takeSnapshot();
                    break;
            }
        } catch (IOException ex) {
            MSG.log(Level.FINE, "Console disconnect reading messages:", ex);
            // Also covers I/O errors raised by the handlers, such as a failed send during a
            // snapshot.
            consoleDisconnect();
        }
    }

    void detach() throws IOException {
        try {
            // The finally ensures that detaching from the VM is attempted even when closing the
            // JMX connection throws.
            jmxConnector.close();
        } finally {
            vm.detach();
        }
    }

    @SuppressWarnings("PackageVisibleInnerClass")
    class ConnectorException extends Exception {

        ConnectorException(String message) {
            super(message);
        }

        ConnectorException(String message, Throwable cause) {
            super(message, cause);
        }

        ConnectorException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Receives progress callbacks from the snapshot builder and turns them into a single status-8
     * message; it counts down from 100 and sends once the count reaches half.
     */
    private class SnapshotUpdate implements TaskUpdate {

        // Reports progress once, after half of a fixed number of
        // updates has been received
        private final int max = 100;

        private int remaining = max;
        private boolean sent = false;

        @Override
        public void setMax(int max) {
            // no-op
        }

        @Override
        public void update() {
            if (!sent) {
                remaining--;
                // e.g. remaining goes 100, 99, and so on; on the 50th call it is 50, 50 <= 50
                // holds and the status is sent, after which later calls do nothing.
                if (remaining <= (max / 2)) {
                    try {
                        sendMDDumpStatus((byte) 8);
                        // Marked as sent only on success, so a failed send is retried on the next
                        // update.
                        sent = true;
                    } catch (IOException ex) {
                        LOG.log(Level.FINE, "I/O exception sending dump status:", ex);
                    }
                }
            }
        }

        @Override
        public boolean cancelled() {
            // The snapshot is never cancelled from here.
            return false;
        }

        @Override
        public int getExpectedUpdates() {
            // Reports the countdown, which stops moving once the message has been sent.
            return remaining;
        }

        @Override
        public void setExpectedUpdates(int updates) {
            // no-op
        }

        @Override
        public void finishExpectedUpdates() {
            // Forces the threshold so that the status goes out even if fewer than 50 updates
            // arrived; if it was already sent, nothing more happens.
            remaining = 0;
            update();
        }

    }
}
