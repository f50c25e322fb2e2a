/*
 * Writes a CoverageModel, with the app and session descriptions, to one file: a static HTML page
 * or a pretty-printed JSON document. Both walk Constants.METRICS in order and list every summary
 * item sorted by name, whether it is covered and when it was first covered this session. They only
 * read the model and build the whole text in memory, then write it with one Files.writeString
 * call, which replaces any existing file at that path.
 */
package com.seltevel.covra.app.utils;

import com.google.gson.GsonBuilder;
import com.seltevel.covra.plugin.ui.AppTheme;
import com.seltevel.covra.plugin.ui.Helper;
import com.seltevel.covra.session.AppInfo;
import com.seltevel.covra.session.SessionConfig;
import com.seltevel.covra.utils.Constants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Writes the coverage of a session as a self-contained HTML report or as JSON data.
 */
public final class ReportExporter {

    private ReportExporter() {
    }

    /** One HTML page: the app, the session, a table of the metrics, then every metric's items. */
    public static void exportHtml(Path out, CoverageModel model, AppInfo app, SessionConfig config) throws IOException {
        // Values from app and config pass through escape, as package names and paths may hold
        // characters special in HTML.
        StringBuilder sb = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(escape(title(app, config))).append(" coverage</title><style>")
                .append("body{font-family:sans-serif;margin:24px}table{border-collapse:collapse}")
                .append("td,th{padding:3px 10px;text-align:left;border-bottom:1px solid #ddd}")
                .append(".yes{color:#1e9e55}.no{color:#d64545}</style></head><body>\n")
                .append("<h1>").append(escape(title(app, config))).append(" coverage</h1>\n<p>")
                .append("Package: ").append(escape(app.packageName)).append("<br>Version: ")
                .append(escape(app.versionName)).append("<br>APK: ").append(escape(config.apkPath))
                .append("<br>Log file: ").append(escape(config.logPath)).append("<br>Identifier: ")
                .append(escape(config.logIdentifier)).append("<br>Exported: ").append(time(System.currentTimeMillis()))
                .append("</p>\n<table><tr><th>Metric</th><th>Covered</th><th>Total</th><th>Percent</th></tr>\n");
        for (String metric : Constants.METRICS) {
            sb.append("<tr><td>").append(AppTheme.metricLabel(metric)).append("</td><td>")
                    .append(model.coveredCount(metric)).append("</td><td>").append(model.total(metric))
                    .append("</td><td>").append(Helper.percent(model.percent(metric))).append("</td></tr>\n");
        }
        sb.append("</table>\n");
        for (String metric : Constants.METRICS) {
            sb.append("<h2>").append(AppTheme.metricLabel(metric)).append("</h2>\n<table>\n");
            // The items in sorted order, covered or not.
            for (String item : new TreeSet<>(model.all(metric))) {
                boolean covered = model.isCovered(metric, item);
                // Restored items are covered but have no time, so their time cell stays empty.
                Long t = model.firstCoveredAt(metric, item);
                // One append writes both the CSS class and the cell text: class="yes">covered.
                sb.append("<tr><td class=\"").append(covered ? "yes\">covered" : "no\">not covered")
                        .append("</td><td>").append(escape(item)).append("</td><td>")
                        .append(t == null ? "" : time(t)).append("</td></tr>\n");
            }
            sb.append("</table>\n");
        }
        Files.writeString(out, sb.append("</body></html>\n"), StandardCharsets.UTF_8);
    }

    /** The same content as JSON: app, session, and per metric its counts and items. */
    public static void exportJson(Path out, CoverageModel model, AppInfo app, SessionConfig config) throws IOException {
        Map<String, Object> root = new LinkedHashMap<>();
        // Map.of rejects null values, so these fields must be non-null here, and its key order is
        // unspecified, unlike the LinkedHashMaps used elsewhere.
        root.put("app", Map.of("packageName", app.packageName, "versionName", app.versionName,
                "minSdk", app.minSdk, "targetSdk", app.targetSdk, "apk", config.apkPath));
        root.put("session", Map.of("logPath", config.logPath, "identifier", config.logIdentifier,
                "exported", time(System.currentTimeMillis())));
        Map<String, Object> metrics = new LinkedHashMap<>();
        for (String metric : Constants.METRICS) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (String item : new TreeSet<>(model.all(metric))) {
                Long t = model.firstCoveredAt(metric, item);
                // LinkedHashMap keeps the keys in the order item, covered, firstCovered and,
                // unlike Map.of, accepts the null time.
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("item", item);
                entry.put("covered", model.isCovered(metric, item));
                // Null for uncovered and restored items; serializeNulls writes it as JSON null
                // instead of dropping the key.
                entry.put("firstCovered", t == null ? null : time(t));
                items.add(entry);
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("total", model.total(metric));
            m.put("covered", model.coveredCount(metric));
            // The raw double from the model, where the HTML table shows it through Helper.percent.
            m.put("percent", model.percent(metric));
            m.put("items", items);
            metrics.put(metric, m);
        }
        root.put("metrics", metrics);
        Files.writeString(out, new GsonBuilder().serializeNulls().setPrettyPrinting().create().toJson(root),
                StandardCharsets.UTF_8);
    }

    private static String title(AppInfo app, SessionConfig config) {
        // Falls back to the APK's name when the package name is empty.
        return app.packageName.isEmpty() ? config.apkName() : app.packageName;
    }

    private static String time(long millis) {
        // Formatted in the JVM's default time zone, with no offset in the text.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(millis));
    }

    private static String escape(String s) {
        // '&' is replaced first so the entities added for the other characters are not escaped
        // again; null gives an empty string.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
