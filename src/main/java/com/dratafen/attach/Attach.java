package com.dratafen.attach;

import com.dratafen.cm.CM;
import com.klg.commonconsole.logging.JPLogger;
import com.klg.commonconsole.logging.LogConfigurator;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Command line application that lists JVMs which may be attached to and
 * attaches to one of them, starting the CM for it. The
 * {@link com.dratafen.attach.Connector} class handles the connection to the
 * target JVM.
 */
public class Attach {

    static final String DRATAFEN_VERSION = "7.0.3";
    private static final String COPYRIGHT_YEAR = "2008";

    private static final String THREAD_NAME = "DrataFen Connector for ";
    
    private static final String OPTION_PREFIX = "-jp_";
    private static final String CONNECTION_FILE = "-jp_connection_file=";
    private static final String MEMORY_FUNCTION = "-jp_function=memory";
    
    private static final String CONNECTION_FILE_END = "Connection.File.End";
    private static final String CLIENT_PORT = "Client.Port";
    
    private static final String HELP_OPTIONS[] =
        {"-jp_help", "-help", "--help", "-?", "/?", "/help"};

    private static final Logger LOG =
        Logger.getLogger(JPLogger.ATTACH.getName());
    
    private static final ResourceBundle msgResource =
        ResourceBundle.getBundle("com.dratafen.attach.Messages");
    
    /**
     * @return true if the JVM is capable of attaching to other JVMs
     */
    public static boolean canAttachJVM() {
        boolean ret = true;
        try {
            // Throws LinkageError when the attach API classes cannot be loaded or linked in this
            // JVM.
            VirtualMachine.list();
        } catch (LinkageError e) {
            ret = false;
            LOG.log(Level.FINE, "canAttachJVM() false:", e);
        }
        return ret;
    }
    
    /**
     * @return a map of process IDs to display names of JVMs which we
     *         theoretically should be able to attach to.
     */
    public static Map<String, String> listAttachTargets() {
        Map<String, String> ret;
        try {
            List<VirtualMachineDescriptor> vmlist = VirtualMachine.list();
            // Sized so the default 0.75 load factor never forces a rehash, e.g. 6 descriptors give
            // a capacity of 8.
            ret = new HashMap<String, String>(vmlist.size() * 4 / 3);
            for (Iterator<VirtualMachineDescriptor> i = vmlist.iterator();
                 i.hasNext(); ) {
                VirtualMachineDescriptor vmd = i.next();
                String id = vmd.id();
                if (Connector.isValid(id)) {
                    ret.put(id, vmd.displayName());
                }
            }
        } catch (LinkageError e) {
            LOG.log(Level.FINE, "listAttachTargets() failed:", e);
            // Null, unlike an empty map, means attaching is not possible at all; main then prints
            // only the header.
            ret = null;
        }
        return ret;
    }
    
    /**
     * Attach to the target JVM, start the CM and run the connector
     * in a daemon thread.
     * 
     * @param pid the process ID of the target JVM
     * @param connectionFile the file to which CM will write connection notes
     * @param args command-line arguments for the CM
     * 
     * @return <code>true</code> if everything went OK
     */
    private static boolean attachTargetJVM(String pid, File connectionFile,
                                           String args[]) {
        boolean ret;
        try {
            LOG.log(Level.FINER, "creating Connector");
            // Created before CM starts, so a ConnectorException aborts before CM is ever launched.
            Connector cxn = new Connector(pid, connectionFile);
            if (startCM(connectionFile, args)) {
                String tName = THREAD_NAME + pid;
                Thread t = new Thread(cxn, tName);
                // A daemon thread does not keep this process alive once main returns.
                t.setDaemon(true);
                t.start();
                ret = true;
                LOG.log(Level.FINE, "connected to " + pid);
            } else {
                ret = false;
                connectionFile.delete();
            }
        } catch (Connector.ConnectorException e) {
            LOG.log(Level.FINE, "attachTargetJVM() failed:", e);
            ret = false;
            connectionFile.delete();
        }
        return ret;
    }
    
    /**
     * Starts the CM and waits for it to be up and running.
     * 
     * @param connectionFile the file to which CM will write connection notes
     * @param args command-line arguments for the CM
     * 
     * @return <code>true</code> if CM was started and marked the connection
     *         file as complete
     */
    private static boolean startCM(File connectionFile, String args[]) {
        boolean cmStarted = false;

        try {            
            String cmArgs[];
            int count = 0;
            if (args != null) {
                // Two extra slots hold the options appended after the caller's, e.g. 3 args give
                // an array of 5 with additions at indices 3 and 4.
                cmArgs = new String[2 + args.length];
                for (; count < args.length; ++count) {
                    cmArgs[count] = args[count];
                }
            } else {
                cmArgs = new String[2];
            }
            cmArgs[count++] = MEMORY_FUNCTION;
            cmArgs[count++] =
                CONNECTION_FILE + connectionFile.getCanonicalPath();
            LOG.log(Level.FINER, "starting CM");
            CM.main(cmArgs);

            // Polls every 500 ms until CM marks the file complete; if the file disappears first,
            // the loop ends and startCM reports failure.
            while (!cmStarted && connectionFile.exists()) {
                LOG.log(Level.FINEST, "checking connection file");
                FileInputStream in = new FileInputStream(connectionFile);
                Properties cxnFile = new Properties();
                cxnFile.load(in);
                in.close();
                String endMarker = cxnFile.getProperty(CONNECTION_FILE_END);
                if (endMarker != null && Boolean.parseBoolean(endMarker)) {
                    LOG.log(Level.FINER, "CM started");
                    cmStarted = true;
                } else {
                    try { Thread.sleep(500); } catch (InterruptedException ex) {}
                }
            }
        } catch (IOException e) {
            LOG.log(Level.FINE, "attachTargetJVM() failed:", e);
        }
        // Covers both an IOException and a file that vanished before the end marker was seen.
        if (!cmStarted) {
            connectionFile.delete();
        }
        return cmStarted;
    }

    /**
     * Display usage message.
     */
    private static void usage() {
        output(System.err, "usage");
    }

    /**
     * Main method.
     * @param args command-line args
     */
    public static void main(String[] args) {
        LogConfigurator.configLogs();

        // With no arguments, only the banner and the list of attachable JVMs are printed.
        if (args.length == 0) {
            // Print banner and list of JVMs to which we can attach
            Object[] messageArguments = {DRATAFEN_VERSION, COPYRIGHT_YEAR};
            output(System.out, "banner", messageArguments);
        
            String separator = msgResource.getString("target_separator");
            output(System.out, "targets_header", separator);
            Map<String, String> targets = listAttachTargets();
            if (targets != null) {
                for (Iterator<Map.Entry<String, String>> i =
                         targets.entrySet().iterator(); i.hasNext(); ) {
                    Map.Entry<String, String> e = i.next();
                    System.out.print(e.getKey());
                    System.out.print(separator);
                    System.out.println(e.getValue());
                }
            }
        } else {

            ArrayList<String> jpArgsList = new ArrayList<String>(args.length);
            String pid = null;
            File connectionFile = null;
            try {
                for (int i = 0; i < args.length; ++i) {
                    String arg = args[i];

                    // A help option anywhere on the line prints usage and exits with status 0,
                    // even after other arguments.
                    if (isHelpArg(arg)) {
                        // Print usage and exit
                        usage();
                        System.exit(0);
                    } else if (arg.startsWith(CONNECTION_FILE)) {
                        // The first '=' is the one inside the prefix, so a file name containing
                        // '=' is kept whole.
                        String fileName = arg.substring(arg.indexOf('=') + 1);
                        connectionFile = new File(fileName);
                    } else if (arg.startsWith(OPTION_PREFIX)) {
                        jpArgsList.add(arg);
                    } else {
                        // PID must be the last argument
                        pid = arg;
                        // Any argument that is not an option is taken as the PID and must come
                        // last; otherwise usage is printed and the exit status is 1.
                        if (i + 1 != args.length) {
                            usage();
                            System.exit(1);
                        }
                    }
                }
                if (connectionFile == null) {
                    // createTempFile leaves the file existing but empty, which matters because
                    // startCM polls only while the connection file exists.
                    connectionFile = File.createTempFile("jpconn", ".properties");
                }
        
                String[] jpArgs = jpArgsList.toArray(new String[0]);

                Object[] messageArguments = {DRATAFEN_VERSION, COPYRIGHT_YEAR};
                output(System.out, "banner", messageArguments);
        
                // Attach to the target JVM and start the CM, then report
                // the client port from the connection file.
                if (attachTargetJVM(pid, connectionFile, jpArgs)) {
                    // The properties read by startCM are local to it, so the finished file is read
                    // again here for the port.
                    FileInputStream in = new FileInputStream(connectionFile);
                    Properties cxnFile = new Properties();
                    cxnFile.load(in);
                    in.close();
                    String clientPort = cxnFile.getProperty(CLIENT_PORT);
                    output(System.out, "connection", clientPort);
                } else {
                    output(System.err, "attach_fail", pid);
                }
                
            } catch (IOException e) {
                // Removes the connection file on any I/O failure, including a file named on the
                // command line.
                if (connectionFile != null) {
                    connectionFile.delete();
                }
                output(System.err, "attach_exception", pid);
            }
        }

    }
    
    /**
     * @param arg a command-line argument
     * @return true if arg is a request to print usage info
     */
    private static boolean isHelpArg(String arg) {
        for (int i = 0; i < HELP_OPTIONS.length; ++i) {
            // Matching ignores case, so "-HELP" and "/Help" also count.
            if (arg.equalsIgnoreCase(HELP_OPTIONS[i])) {
                return true;
            }
        }
        return false;
    }
    
    private static void output(PrintStream out, String msgName) {
        // A literal null selects the Object[] overload, so the message is formatted with no
        // argument array.
        output(out, msgName, null);
    }
    
    private static void output(PrintStream out, String msgName, Object arg) {
        // Wraps a single value so it fills placeholder {0}.
        output(out, msgName, new Object[] { arg });
    }
    
    private static void output(PrintStream out, String msgName, Object[] args) {
        out.print(new MessageFormat(msgResource.getString(msgName))
                    .format(args, new StringBuffer(), null));
    }
}
