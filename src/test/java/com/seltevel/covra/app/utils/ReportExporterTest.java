/*
 * Exports a small coverage model as JSON and HTML and checks what the files hold. These are the
 * app and session fields, per-metric totals and covered counts, and items with covered flags and
 * first-covered times. The HTML must also escape text and print percentages to one decimal. The
 * initializer gives the model one restored activity and then one live statement and one live
 * activity, so every test sees restored, live and uncovered items.
 */
package com.seltevel.covra.app.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.seltevel.covra.session.AppInfo;
import com.seltevel.covra.session.SessionConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportExporterTest {

    /**
     * The statement text contains "<", which the HTML must escape.
     */
    private static final String STMT = "<a.b.C: void m()>|if x < 1 goto label1";

    @TempDir
    Path dir;

    private final CoverageModel model = new CoverageModel(Map.of(
            "statements", Set.of(STMT, "<a.b.C: void m()>|return"),
            "activities", Set.of("a.b.Main", "a.b.Other", "a.b.Third")));
    private final AppInfo app = new AppInfo("a.b", "1.2", 21, 33);
    private final SessionConfig config = new SessionConfig();

    {
        config.apkPath = "/apps/demo.apk";
        config.logPath = "/logs/demo.log";
        // The restore is applied first, so Main has no first-covered time, while the later live
        // apply gives Other one.
        model.apply(Map.of("activities", List.of("a.b.Main")), true);
        model.apply(Map.of("statements", List.of(STMT), "activities", List.of("a.b.Other")), false);
    }

    @Test
    void jsonHoldsCountsAndItemsPerMetric() throws Exception {
        Path out = dir.resolve("report.json");
        ReportExporter.exportJson(out, model, app, config);
        JsonObject root = JsonParser.parseString(Files.readString(out)).getAsJsonObject();
        assertEquals("a.b", root.getAsJsonObject("app").get("packageName").getAsString());
        // The identifier is never set here, so this is SessionConfig's default.
        assertEquals("ANDROLOG", root.getAsJsonObject("session").get("identifier").getAsString());

        JsonObject activities = root.getAsJsonObject("metrics").getAsJsonObject("activities");
        // There are 3 activities, and 2 are covered: Main restored and Other live.
        assertEquals(3, activities.get("total").getAsInt());
        assertEquals(2, activities.get("covered").getAsInt());
        // Items are sorted: Main was restored (no time), Other covered live, Third not at all.
        JsonObject main = activities.getAsJsonArray("items").get(0).getAsJsonObject();
        JsonObject other = activities.getAsJsonArray("items").get(1).getAsJsonObject();
        JsonObject third = activities.getAsJsonArray("items").get(2).getAsJsonObject();
        assertTrue(main.get("covered").getAsBoolean() && main.get("firstCovered").isJsonNull());
        assertTrue(other.get("covered").getAsBoolean() && !other.get("firstCovered").isJsonNull());
        assertTrue(!third.get("covered").getAsBoolean());
        // Metrics without items still appear in the JSON, with a total of 0.
        assertEquals(0, root.getAsJsonObject("metrics").getAsJsonObject("services").get("total").getAsInt());
    }

    @Test
    void htmlEscapesItemsAndPrintsPercentages() throws Exception {
        Path out = dir.resolve("report.html");
        ReportExporter.exportHtml(out, model, app, config);
        String html = Files.readString(out);
        assertTrue(html.contains("if x &lt; 1 goto label1"), html);
        // Two of three activities is 66.66..., printed as 66.7%.
        assertTrue(html.contains("<td>Activities</td><td>2</td><td>3</td><td>66.7%</td>"), html);
        // One of the two statements is covered, printed as 50.0%.
        assertTrue(html.contains("<td>Statements</td><td>1</td><td>2</td><td>50.0%</td>"), html);
        assertTrue(!html.contains("<script"));
    }
}
