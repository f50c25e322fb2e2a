/*
 * Reads a DOT file line by line into a Graph, keeping only lines that are a single quoted name or
 * a quoted edge. Other DOT lines, such as the header, braces or attribute lines, do not match and
 * are skipped. Nodes named only in an edge are added too.
 */
package com.seltevel.covra.app.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the window transition graph that the analysis writes as DOT: a quoted activity name per
 * node line and {@code "a" -> "b";} per transition.
 */
public class WTGParser {

    /**
     * The whole line must match and ';' is optional; ` "A" -> "B";` gives groups A and B, while a
     * name followed by attributes fails.
     */
    private static final Pattern LINE = Pattern.compile("\\s*\"([^\"]+)\"\\s*(?:->\\s*\"([^\"]+)\"\\s*)?;?\\s*");

    /** A transition from one activity to another. */
    public record Edge(String from, String to) {
    }

    /** The activities, in file order, and the transitions between them. */
    public static class Graph {
        /**
         * Duplicates are dropped and first-seen order kept; edges, by contrast, may repeat.
         */
        public final Set<String> nodes = new LinkedHashSet<>();
        public final List<Edge> edges = new ArrayList<>();

        /** True when the graph has no transitions. */
        public boolean isEmpty() {
            // Looks only at edges: a graph with nodes but no transitions counts as empty.
            return edges.isEmpty();
        }
    }

    public static Graph parse(File file) throws IOException {
        Graph graph = new Graph();
        for (String line : Files.readAllLines(file.toPath())) {
            Matcher m = LINE.matcher(line);
            if (!m.matches()) continue;
            graph.nodes.add(m.group(1));
            if (m.group(2) != null) {
                graph.nodes.add(m.group(2));
                graph.edges.add(new Edge(m.group(1), m.group(2)));
            }
        }
        return graph;
    }
}
