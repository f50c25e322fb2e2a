/*
 * Holds the session's coverage: the fixed item sets from the summary, and for each metric the
 * covered items mapped to the time they were first seen, null when restored from earlier log
 * content. apply is the only method that changes coverage. It records new items, pushes events to
 * the front of the feed, appends a timeline sample and only then runs the listeners, so they see
 * the finished state. Every other method reads these maps; none of the collections is
 * synchronized.
 */
package com.seltevel.covra.app.utils;

import com.seltevel.covra.utils.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The session's coverage: every item of the analysis summary per metric, which of them are
 * covered and since when, the feed of coverage events and the coverage-over-time samples.
 * Only items of the summary count. It is read and changed on the event thread.
 */
public class CoverageModel {

    /** Coverage at one moment: a percent per metric, in {@link Constants#METRICS} order. */
    public static final class Sample {
        public final long time;
        public final double[] percents;

        Sample(long time, double[] percents) {
            this.time = time;
            this.percents = percents;
        }
    }

    /** One newly covered item, or a restore of coverage recorded before this session (no item). */
    public static final class Event {
        public final String metric;
        public final String item;
        public final long time;
        /**
         * 1 for a single item; for a restore event, the number of items restored.
         */
        public final int count;

        Event(String metric, String item, long time, int count) {
            this.metric = metric;
            this.item = item;
            this.time = time;
            this.count = count;
        }

        public boolean isRestore() {
            return item == null;
        }
    }

    /**
     * Per metric a sorted, unmodifiable set fixed at construction; apply ignores items outside it.
     */
    private final Map<String, Set<String>> all = new HashMap<>();
    /** Covered items per metric with their first covered time; null for a restored item. */
    private final Map<String, Map<String, Long>> covered = new HashMap<>();
    private final List<Sample> timeline = new ArrayList<>();
    private final LinkedList<Event> events = new LinkedList<>(); // newest first
    private final List<Runnable> listeners = new ArrayList<>();
    /**
     * Taken when the model is built; it is also the time of the first timeline sample.
     */
    private final long sessionStart = System.currentTimeMillis();
    private long lastEventTime;
    /**
     * Counts items, not Event objects: a restore of 40 items adds 40.
     */
    private int totalEvents;

    /** Takes the summary's items; a metric the summary lacks has none. */
    public CoverageModel(Map<String, Set<String>> summary) {
        for (String metric : Constants.METRICS) {
            // A metric missing from the summary gets an empty set, so its total and percent are 0
            // instead of failing on lookup.
            all.put(metric, Collections.unmodifiableSet(new TreeSet<>(summary.getOrDefault(metric, Set.of()))));
            covered.put(metric, new HashMap<>());
        }
        // First sample at sessionStart, when nothing is covered yet, so every percent is 0.
        timeline.add(sample(sessionStart));
    }

    /** Runs after each {@link #apply} that changed the coverage. */
    public void addListener(Runnable listener) {
        listeners.add(listener);
    }

    public static int metricIndex(String metric) {
        return Constants.METRICS.indexOf(metric);
    }

    public Set<String> all(String metric) {
        return all.get(metric);
    }

    public int total(String metric) {
        return all.get(metric).size();
    }

    public int coveredCount(String metric) {
        return covered.get(metric).size();
    }

    public Set<String> coveredSet(String metric) {
        // A read-only view of the live key set; it reflects later apply calls.
        return Collections.unmodifiableSet(covered.get(metric).keySet());
    }

    /** Covered share of the metric, 0 to 100; 0 for a metric without items. */
    public double percent(String metric) {
        int total = total(metric);
        // 3 covered of 8 gives 37.5.
        return total == 0 ? 0 : 100.0 * coveredCount(metric) / total;
    }

    public boolean isCovered(String metric, String item) {
        return covered.get(metric).containsKey(item);
    }

    /** True for an item covered in log content recorded before this session. */
    public boolean isRestored(String metric, String item) {
        Map<String, Long> times = covered.get(metric);
        // Restored items are stored with a null time, so containsKey tells them apart from
        // uncovered ones, where get alone returns null for both.
        return times.containsKey(item) && times.get(item) == null;
    }

    /** When the item was first covered in this session; null when not covered or restored. */
    public Long firstCoveredAt(String metric, String item) {
        return covered.get(metric).get(item);
    }

    /** How many items of the metric were first covered within the last {@code millis}. */
    public int coveredSince(String metric, long millis) {
        // The window ends now; restored items have no time and never count. With millis 60000,
        // items first covered in the last minute count.
        long from = System.currentTimeMillis() - millis;
        int n = 0;
        for (Long t : covered.get(metric).values()) {
            if (t != null && t >= from) n++;
        }
        return n;
    }

    /** The session start, then one sample per change, oldest first. */
    public List<Sample> timeline() {
        // A copy, so later samples do not change a list already handed out.
        return List.copyOf(timeline);
    }

    public long sessionStart() {
        return sessionStart;
    }

    /** Time of the newest event; 0 before any. */
    public long lastEventTime() {
        return lastEventTime;
    }

    /** Covered items recorded so far, restored ones included. */
    public int totalEvents() {
        return totalEvents;
    }

    /** Coverage events, newest first. */
    public List<Event> events() {
        // A read-only view of the live list, not a snapshot.
        return Collections.unmodifiableList(events);
    }

    /**
     * Marks items covered. With {@code initial} they are coverage restored from earlier log
     * content: marked restored and recorded as one restore event with their count. Otherwise each
     * new item gets the current time and an event of its own.
     */
    public void apply(Map<String, List<String>> newlyCovered, boolean initial) {
        long now = System.currentTimeMillis();
        int count = 0;
        for (Map.Entry<String, List<String>> e : newlyCovered.entrySet()) {
            Map<String, Long> times = covered.get(e.getKey());
            // A key outside Constants.METRICS has no map and is skipped.
            if (times == null) continue;
            for (String item : e.getValue()) {
                // Items outside the summary or already covered are skipped, so repeated or unknown
                // reports make no event and no sample.
                if (!all.get(e.getKey()).contains(item) || times.containsKey(item)) continue;
                times.put(item, initial ? null : now);
                // addFirst keeps the feed newest first; all items of one call share the same time.
                if (!initial) events.addFirst(new Event(e.getKey(), item, now, 1));
                count++;
            }
        }
        // A call that covered nothing leaves the timeline, counters and listeners untouched.
        if (count == 0) return;
        // Restored items get a single event for the whole call with no metric: 12 restored items
        // give one Event with count 12.
        if (initial) events.addFirst(new Event(null, null, now, count));
        totalEvents += count;
        lastEventTime = now;
        timeline.add(sample(now));
        // Listeners run synchronously on the calling thread, after the new sample is in the
        // timeline.
        for (Runnable listener : listeners) listener.run();
    }

    /**
     * The summary's methods declared in the top-level class {@code sourceClass} or in one of its
     * nested classes.
     */
    public List<String> methodsOfSourceFile(String sourceClass) {
        List<String> methods = new ArrayList<>();
        for (String m : all.get("methods")) {
            String cls = Names.classOf("methods", m);
            // The "$" keeps "a.Bc" out of "a.B" while taking "a.B$Inner" and "a.B$1".
            if (cls.equals(sourceClass) || cls.startsWith(sourceClass + "$")) methods.add(m);
        }
        return methods;
    }

    private Sample sample(long time) {
        double[] percents = new double[Constants.METRICS.size()];
        for (int i = 0; i < percents.length; i++) percents[i] = percent(Constants.METRICS.get(i));
        return new Sample(time, percents);
    }
}
