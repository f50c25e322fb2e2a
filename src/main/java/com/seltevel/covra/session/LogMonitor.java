/*
 * Polls a log file on a daemon thread and turns newly appended complete lines into coverage items
 * through LogParser. Each poll reports the file's state, then reads the bytes between offset and
 * the current size. It advances offset only past the last newline, so a half-written line is read
 * again on the next poll. offset is touched only by the monitor's own thread.
 */
package com.seltevel.covra.session;

import com.seltevel.covra.androlog.LogParser;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Follows a log file that may not exist yet: about twice a second it reports the file's state,
 * then the coverage of the complete lines added since the last poll. What the file holds when
 * monitoring starts comes as one initial batch; a file that shrinks is read again from its
 * start. The listener is called on the monitor's own thread.
 */
public class LogMonitor {

    public interface Listener {
        /** New items per metric; {@code initial} for what the file held at start. */
        void onCoverage(Map<String, List<String>> newlyCovered, boolean initial);

        /** Called on every poll. */
        void onStatus(boolean fileExists, long fileSize);
    }

    /**
     * Sleep between polls, which gives about two polls a second.
     */
    private static final long POLL_MILLIS = 500;

    private final File file;
    private final String identifier;
    private final Listener listener;
    private Thread thread;
    /** Bytes read so far, always the end of a complete line. */
    private long offset;

    public LogMonitor(String path, String identifier, Listener listener) {
        this.file = new File(path);
        this.identifier = identifier;
        this.listener = listener;
    }

    public void start() {
        thread = new Thread(this::run, "CovRA log monitor");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops polling; returns once a poll in progress has finished. */
    public void stop() {
        if (thread == null) return;
        thread.interrupt();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void run() {
        boolean initial = true;
        try {
            // The flag is checked between polls; an interrupt during sleep ends the loop through
            // the exception below.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    poll(initial);
                } catch (IOException e) {
                    // The file changed while it was read; the next poll reads it again.
                }
                // Only the first poll is marked initial, even when the file was missing or
                // unchanged then.
                initial = false;
                Thread.sleep(POLL_MILLIS);
            }
        } catch (InterruptedException e) {
            // stop() ends the loop.
        }
    }

    private void poll(boolean initial) throws IOException {
        boolean exists = file.isFile();
        long size = exists ? file.length() : 0;
        listener.onStatus(exists, size);
        // A file that got shorter, such as one truncated or replaced, is read again from byte 0.
        if (size < offset) offset = 0;
        if (size == offset) return;

        // The cast to int means a single batch must fit in an array. It is bounded by how much the
        // file grew since the last poll.
        byte[] bytes = new byte[(int) (size - offset)];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(offset);
            in.readFully(bytes);
        }
        int end = bytes.length - 1;
        while (end >= 0 && bytes[end] != '\n') end--;
        // The bytes are dropped without moving offset, so the next poll reads them again along
        // with what follows.
        if (end < 0) return; // the last line is not complete yet
        // Moves offset just past the last newline. If 10 bytes were read and the last newline is
        // at index 6, offset grows by 7 and the other 3 bytes wait.
        offset += end + 1;

        Map<String, List<String>> found = new LinkedHashMap<>();
        // The final newline is excluded, so split gives no empty trailing piece. Lines are decoded
        // as UTF-8.
        for (String line : new String(bytes, 0, end, StandardCharsets.UTF_8).split("\n")) {
            Map.Entry<String, String> e = LogParser.v().parse(line, identifier);
            if (e != null) found.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add(e.getValue());
        }
        // Polls with no matching lines do not call onCoverage.
        if (!found.isEmpty()) listener.onCoverage(found, initial);
    }
}
