package com.dratafen.datasource.sections.md;

import com.dratafen.datasource.util.TaskUpdate;
import com.klg.commonconsole.logging.JPLogger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns an HPROF binary heap dump into snapshot files: for each heap dump
 * that the file holds, the number of instances of each class and their
 * shallow bytes.
 */
public class HprofSnapshotBuilder {

    private static final Logger LOG =
        Logger.getLogger(JPLogger.ATTACH.getName());

    private static final String HPROF_HEADER = "JAVA PROFILE 1.0.";
    private static final String SNAPSHOT_SUFFIX = ".jps";
    private static final String INSTANCES = "heap.instances.";
    private static final String BYTES = "heap.bytes.";
    private static final int PROGRESS_STEPS = 100;

    // record tags
    private static final int UTF8 = 0x01;
    private static final int LOAD_CLASS = 0x02;
    private static final int HEAP_DUMP = 0x0C;
    private static final int HEAP_DUMP_SEGMENT = 0x1C;
    private static final int HEAP_DUMP_END = 0x2C;

    // heap dump sub-record tags
    private static final int ROOT_UNKNOWN = 0xFF;
    private static final int ROOT_JNI_GLOBAL = 0x01;
    private static final int ROOT_JNI_LOCAL = 0x02;
    private static final int ROOT_JAVA_FRAME = 0x03;
    private static final int ROOT_NATIVE_STACK = 0x04;
    private static final int ROOT_STICKY_CLASS = 0x05;
    private static final int ROOT_THREAD_BLOCK = 0x06;
    private static final int ROOT_MONITOR_USED = 0x07;
    private static final int ROOT_THREAD_OBJECT = 0x08;
    private static final int CLASS_DUMP = 0x20;
    private static final int INSTANCE_DUMP = 0x21;
    private static final int OBJECT_ARRAY_DUMP = 0x22;
    private static final int PRIMITIVE_ARRAY_DUMP = 0x23;

    // basic types: an object, or the primitives from 4 (boolean) to 11 (long)
    private static final int OBJECT = 2;
    private static final int BOOLEAN = 4;
    private static final String PRIMITIVE_NAMES = "ZCFDBSIJ";
    private static final int[] PRIMITIVE_SIZES = {1, 2, 4, 8, 1, 2, 4, 8};

    private final String programName;
    private final String prefix;
    private final File directory;
    private final Properties executionLog;
    private final TaskUpdate update;
    private final List<String> snapshots = new ArrayList<>();

    private final Map<Long, String> strings = new HashMap<>();
    private final Map<Long, String> classNames = new HashMap<>();
    /** the dump being read: for each class, its instances and bytes */
    private Map<String, long[]> heap;

    private DataInputStream in;
    private int idSize;
    private long position;
    private long progressStep;
    private long nextProgress;
    private boolean cancelled;

    private HprofSnapshotBuilder(String programName, String prefix, File directory,
                                 Properties executionLog, TaskUpdate update) {
        this.programName = programName;
        this.prefix = prefix;
        this.directory = directory;
        this.executionLog = executionLog;
        this.update = update;
    }

    /**
     * Makes a snapshot file of each heap dump in an HPROF file. A file that
     * can't be read gives the snapshots finished before the fault.
     *
     * @param programName the comment of each snapshot file
     * @param hprofFile the HPROF binary heap dump
     * @param prefix the start of each snapshot file's name
     * @param directory where the snapshot files go; null for the system's
     *        temporary folder
     * @param executionLog entries that each snapshot file holds too; may be null
     * @param update is told the progress, about once for each hundredth of
     *        the file, and may cancel the work
     * @return the paths of the snapshot files, in the order of the dumps
     */
    public static List<String> makeSnapshots(String programName, File hprofFile,
            String prefix, File directory, Properties executionLog, TaskUpdate update) {
        HprofSnapshotBuilder builder = new HprofSnapshotBuilder(programName, prefix,
            directory, executionLog, update);
        try (DataInputStream in = new DataInputStream(
                 new BufferedInputStream(new FileInputStream(hprofFile)))) {
            builder.read(in, hprofFile.length());
        } catch (IOException | RuntimeException ex) {
            LOG.log(Level.WARNING, "unable to read heap dump " + hprofFile, ex);
        }
        update.finishExpectedUpdates();
        return builder.snapshots;
    }

    private void read(DataInputStream in, long fileLength) throws IOException {
        this.in = in;
        progressStep = Math.max(1, fileLength / PROGRESS_STEPS);
        nextProgress = progressStep;
        StringBuilder header = new StringBuilder();
        for (int c = readU1(); c != 0; c = readU1()) {
            header.append((char) c);
        }
        if (!header.toString().startsWith(HPROF_HEADER)) {
            throw new IOException("not an HPROF file");
        }
        idSize = (int) readU4();
        skip(8); // timestamp
        int tag;
        while (!cancelled && (tag = in.read()) >= 0) {
            position++;
            skip(4); // time
            long length = readU4();
            long end = position + length;
            switch (tag) {
                case UTF8:
                    long stringId = readId();
                    byte[] utf8 = new byte[(int) (length - idSize)];
                    in.readFully(utf8);
                    position += utf8.length;
                    strings.put(stringId, new String(utf8, StandardCharsets.UTF_8));
                    break;
                case LOAD_CLASS:
                    skip(4); // class serial number
                    long classId = readId();
                    skip(4); // stack trace serial number
                    classNames.put(classId, strings.get(readId()).replace('/', '.'));
                    break;
                case HEAP_DUMP:
                case HEAP_DUMP_SEGMENT:
                    readHeap(end);
                    if (tag == HEAP_DUMP) {
                        finishDump();
                    }
                    break;
                case HEAP_DUMP_END:
                    finishDump();
                    break;
                default:
                    skip(length);
            }
            progress();
        }
    }

    /**
     * Counts the instances and arrays of a heap dump record up to its end.
     */
    private void readHeap(long end) throws IOException {
        if (heap == null) {
            heap = new HashMap<>();
        }
        while (position < end && !cancelled) {
            int tag = readU1();
            switch (tag) {
                case ROOT_UNKNOWN:
                case ROOT_STICKY_CLASS:
                case ROOT_MONITOR_USED:
                    skip(idSize);
                    break;
                case ROOT_JNI_GLOBAL:
                    skip(2 * idSize);
                    break;
                case ROOT_NATIVE_STACK:
                case ROOT_THREAD_BLOCK:
                    skip(idSize + 4);
                    break;
                case ROOT_JNI_LOCAL:
                case ROOT_JAVA_FRAME:
                case ROOT_THREAD_OBJECT:
                    skip(idSize + 8);
                    break;
                case CLASS_DUMP:
                    skipClassDump();
                    break;
                case INSTANCE_DUMP:
                    skip(idSize + 4); // object, stack trace serial number
                    String instanceClass = classNames.get(readId());
                    count(instanceClass, readU4());
                    break;
                case OBJECT_ARRAY_DUMP:
                    skip(idSize + 4); // array, stack trace serial number
                    long elements = readU4();
                    String arrayClass = classNames.get(readId());
                    count(arrayClass, elements * idSize);
                    break;
                case PRIMITIVE_ARRAY_DUMP:
                    skip(idSize + 4); // array, stack trace serial number
                    long values = readU4();
                    int type = readU1();
                    count("[" + PRIMITIVE_NAMES.charAt(type - BOOLEAN), values * valueSize(type));
                    break;
                default:
                    throw new IOException("unknown heap dump sub-record " + tag);
            }
            progress();
        }
    }

    private void skipClassDump() throws IOException {
        // class, super class, loader, signers, protection domain and two
        // reserved identifiers; stack trace serial number and instance size
        skip(7 * idSize + 8);
        int constants = readU2();
        for (int i = 0; i < constants; i++) {
            skip(2); // constant pool index
            skip(valueSize(readU1()));
        }
        int statics = readU2();
        for (int i = 0; i < statics; i++) {
            skip(idSize); // name
            skip(valueSize(readU1()));
        }
        skip(readU2() * (idSize + 1L)); // instance fields: name and type
    }

    /**
     * Counts one instance or array and steps over its bytes.
     */
    private void count(String className, long bytes) throws IOException {
        skip(bytes);
        long[] counts = heap.computeIfAbsent(className, name -> new long[2]);
        counts[0]++;
        counts[1] += bytes;
    }

    /**
     * Writes the dump read so far to a snapshot file, unless cancelled.
     */
    private void finishDump() throws IOException {
        if (heap != null && !cancelled) {
            File snapshot = File.createTempFile(prefix, SNAPSHOT_SUFFIX, directory);
            Properties properties = new Properties();
            if (executionLog != null) {
                properties.putAll(executionLog);
            }
            for (Map.Entry<String, long[]> e : heap.entrySet()) {
                properties.setProperty(INSTANCES + e.getKey(), String.valueOf(e.getValue()[0]));
                properties.setProperty(BYTES + e.getKey(), String.valueOf(e.getValue()[1]));
            }
            try (OutputStream out = new FileOutputStream(snapshot)) {
                properties.store(out, programName);
            }
            snapshots.add(snapshot.getPath());
        }
        heap = null;
    }

    /**
     * Tells the update of each hundredth of the file read, and asks it
     * whether to go on.
     */
    private void progress() {
        if (position >= nextProgress) {
            update.update();
            cancelled = update.cancelled();
            nextProgress = position + progressStep;
        }
    }

    private int valueSize(int type) {
        return type == OBJECT ? idSize : PRIMITIVE_SIZES[type - BOOLEAN];
    }

    private int readU1() throws IOException {
        position++;
        return in.readUnsignedByte();
    }

    private int readU2() throws IOException {
        position += 2;
        return in.readUnsignedShort();
    }

    private long readU4() throws IOException {
        position += 4;
        return in.readInt() & 0xffffffffL;
    }

    private long readId() throws IOException {
        position += idSize;
        return idSize == 4 ? in.readInt() & 0xffffffffL : in.readLong();
    }

    private void skip(long bytes) throws IOException {
        position += bytes;
        for (long left = bytes; left > 0; ) {
            int skipped = in.skipBytes((int) Math.min(left, Integer.MAX_VALUE));
            if (skipped == 0) {
                in.readByte(); // throws at the end of the file
                skipped = 1;
            }
            left -= skipped;
        }
    }
}
