/*
 * Dumps this JVM's live heap and cuts the file to half its length. It checks that makeSnapshots,
 * with a TaskUpdate that never cancels, returns an empty list and leaves no snapshot file in the
 * folder.
 */
package com.dratafen.datasource.sections.md;

import static org.junit.Assert.assertEquals;

import com.dratafen.datasource.util.TaskUpdate;
import com.sun.management.HotSpotDiagnosticMXBean;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HprofSnapshotBuilderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void dumpCutShortGivesNoSnapshot() throws Exception {
        File dump = new File(folder.getRoot(), "cut.hprof");
        ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class)
            .dumpHeap(dump.getPath(), true);
        try (RandomAccessFile file = new RandomAccessFile(dump, "rw")) {
            // makeSnapshots writes a file only when a HEAP_DUMP record ends or a HEAP_DUMP_END
            // record is read; the read error is logged, not thrown.
            file.setLength(file.length() / 2);
        }
        TaskUpdate update = new TaskUpdate() {
            public void setMax(int max) { }
            public void update() { }
            public boolean cancelled() { return false; }
            public int getExpectedUpdates() { return 0; }
            public void setExpectedUpdates(int updates) { }
            public void finishExpectedUpdates() { }
        };
        assertEquals(Collections.emptyList(), HprofSnapshotBuilder.makeSnapshots(
            "cut", dump, "cut", folder.getRoot(), null, update));
        // The folder was passed as the snapshot directory, so a snapshot file written there would
        // appear as a second entry.
        assertEquals(1, folder.getRoot().list().length); // the dump alone
    }
}
