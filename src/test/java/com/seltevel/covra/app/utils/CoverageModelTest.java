/*
 * Checks CoverageModel, which holds the summary's items per metric and marks them covered as apply
 * receives lists. A restored list becomes one event with no times, while live items each get a
 * first-covered time and their own event. Items outside the summary are ignored, and only an apply
 * that changes something notifies listeners, once. The tests also cover the newest-first events,
 * the percentage timeline and methodsOfSourceFile. Each test gets a fresh model with three methods
 * and two activities, plus a listener that counts notifications.
 */
package com.seltevel.covra.app.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class CoverageModelTest {

    private static final String M1 = "<a.b.C: void m(int)>";
    private static final String M2 = "<a.b.C$Inner: void n()>";
    /**
     * Class a.b.Cx shares a prefix with a.b.C but is not nested in it, so methodsOfSourceFile must
     * leave it out.
     */
    private static final String M3 = "<a.b.Cx: void o()>";

    private final CoverageModel model = new CoverageModel(Map.of(
            "methods", Set.of(M1, M2, M3),
            "activities", Set.of("a.b.Main", "a.b.Other")));
    private final AtomicInteger changes = new AtomicInteger();

    {
        // The instance initializer runs for each test's fresh instance, so every count starts from
        // zero.
        model.addListener(changes::incrementAndGet);
    }

    @Test
    void restoredCoverageIsOneEventAndLiveItemsGetTheirTime() {
        model.apply(Map.of("methods", List.of(M1, M2)), true);
        assertTrue(model.isRestored("methods", M1));
        assertNull(model.firstCoveredAt("methods", M1));
        assertEquals(1, model.events().size());
        assertTrue(model.events().get(0).isRestore());
        // Two restored methods make a single event with a count of 2.
        assertEquals(2, model.events().get(0).count);

        model.apply(Map.of("activities", List.of("a.b.Main")), false);
        assertTrue(model.isCovered("activities", "a.b.Main"));
        assertFalse(model.isRestored("activities", "a.b.Main"));
        assertNotNull(model.firstCoveredAt("activities", "a.b.Main"));
        // Only the live activity falls within the last 60 seconds; restored methods have no time,
        // so they count 0.
        assertEquals(1, model.coveredSince("activities", 60_000L));
        assertEquals(0, model.coveredSince("methods", 60_000L));
        // totalEvents counts items, 2 restored plus 1 live, while events() holds two entries.
        assertEquals(3, model.totalEvents());
        assertTrue(model.lastEventTime() > 0);
        assertEquals(2, changes.get());
    }

    @Test
    void countsOnlyItemsOfTheSummaryOnce() {
        model.apply(Map.of("methods", List.of("<z.Z: void q()>"), "services", List.of("a.S"),
                "unknown", List.of("x")), false);
        // No listed item is in the summary: z.Z is unknown, services has no items and "unknown" is
        // not a metric. So nothing changes and no listener fires.
        assertEquals(0, changes.get());
        assertEquals(0, model.totalEvents());
        assertEquals(0, model.lastEventTime());
        // A metric with no items gives 0 rather than dividing by zero.
        assertEquals(0.0, model.percent("services"));

        model.apply(Map.of("methods", List.of(M1, "<z.Z: void q()>")), false);
        // M1 is already covered, so restoring it again adds no event and fires no listener.
        model.apply(Map.of("methods", List.of(M1)), true);
        assertEquals(1, changes.get());
        assertEquals(1, model.coveredCount("methods"));
        assertEquals(Set.of(M1), model.coveredSet("methods"));
        // One covered method out of three gives 100/3 percent.
        assertEquals(100.0 / 3, model.percent("methods"), 1e-9);
        assertEquals(1, model.events().size());
    }

    @Test
    void eventsAreNewestFirstAndTheTimelineSamplesEachChange() {
        model.apply(Map.of("activities", List.of("a.b.Main")), false);
        model.apply(Map.of("methods", List.of(M3)), false);
        assertEquals(List.of(M3, "a.b.Main"), model.events().stream().map(e -> e.item).toList());
        assertEquals("methods", model.events().get(0).metric);

        List<CoverageModel.Sample> timeline = model.timeline();
        // The timeline has the session-start sample plus one sample per change.
        assertEquals(3, timeline.size());
        assertEquals(model.sessionStart(), timeline.get(0).time);
        // The start sample holds zeros for all seven metrics.
        assertArrayEquals(new double[7], timeline.get(0).percents);
        // After the first change, one of the two activities is covered, which is 50 percent.
        assertEquals(50.0, timeline.get(1).percents[CoverageModel.metricIndex("activities")]);
        assertEquals(0.0, timeline.get(1).percents[CoverageModel.metricIndex("methods")]);
        // Index 1 is methods, following the METRICS order; one of three methods is covered.
        assertEquals(100.0 / 3, timeline.get(2).percents[1], 1e-9);
    }

    @Test
    void methodsOfSourceFileTakeNestedClassesOnly() {
        // M2 belongs to nested class C$Inner and counts for the source file a.b.C; M3 in a.b.Cx
        // does not.
        assertEquals(List.of(M2, M1), model.methodsOfSourceFile("a.b.C"));
    }
}
