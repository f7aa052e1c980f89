package com.dratafen.attach;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A JVM for the tests to attach to: it holds {@link #MARKERS} instances of
 * its own class and lives until its standard input closes.
 */
public class Target {

    static final int MARKERS = 1234;

    static class Marker {
    }

    /**
     * A static field keeps the markers reachable, so a heap snapshot of this JVM counts all
     * MARKERS of them.
     */
    static Marker[] held;

    public static void main(String[] args) throws IOException {
        held = new Marker[MARKERS];
        for (int i = 0; i < MARKERS; i++) {
            held[i] = new Marker();
        }
        // Printed only after the markers exist; start waits for this line.
        System.out.println("ready");
        // Blocks until input or end of stream; the tests never write, so the JVM lives until stdin
        // closes or it is destroyed.
        System.in.read();
    }

    /**
     * @return a child JVM on the test class path, running the given main
     *         class with the given arguments
     */
    static ProcessBuilder java(String... mainAndArgs) {
        // The test JVM's java binary and class path let the child find the test classes.
        List<String> command = new ArrayList<>(Arrays.asList(
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(mainAndArgs));
        return new ProcessBuilder(command);
    }

    /**
     * @return a running Target JVM, once it holds its markers
     */
    static Process start() throws IOException {
        Process target = java(Target.class.getName()).start();
        // If the child dies first, readLine gives null and start still returns the process.
        new BufferedReader(new InputStreamReader(target.getInputStream())).readLine();
        return target;
    }
}
