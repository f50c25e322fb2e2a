package com.seltevel.covra.plugin.ui;

import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.util.IconLoader;
import com.intellij.ui.JBColor;
import com.intellij.ui.scale.JBUIScale;
import com.intellij.util.IconUtil;
import com.intellij.util.ui.JBFont;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.Icon;

/**
 * Design tokens (colors, fonts, icons and metric copy) for the CovRA plugin UI.
 */
public final class AppTheme {

    private static final Map<String, JBColor> TOKENS = new HashMap<>();
    /**
     * Index 0 holds the light color and index 1 the dark one, as read by color(key, dark).
     */
    private static final Map<String, Color[]> TOKEN_VARIANTS = new HashMap<>(); // {light, dark} per token

    private static final Map<String, String> METRIC_LABELS = new HashMap<>();
    private static final Map<String, String> METRIC_SINGULAR = new HashMap<>();
    private static final Map<String, String> METRIC_DESCRIPTIONS = new HashMap<>();
    private static final Map<String, JBColor> METRIC_COLORS = new HashMap<>();

    private AppTheme() {}

    private static void token(String key, int light, int dark) {
        // With hasAlpha set, the top byte is alpha: 0xFF is opaque, and the line* tokens below are
        // translucent.
        Color l = new Color(light, true);
        Color d = new Color(dark, true);
        // JBColor picks the light or dark color from the theme that is current when it is used.
        TOKENS.put(key, new JBColor(l, d));
        TOKEN_VARIANTS.put(key, new Color[] {l, d});
    }

    static {
        // surfaces + chrome
        token("Covra.background", 0xFFF5F6F8, 0xFF15171B);
        token("Covra.sidebar", 0xFFFBFBFC, 0xFF111316);
        token("Covra.surface", 0xFFFFFFFF, 0xFF1B1E24);
        token("Covra.surfaceAlt", 0xFFF1F3F5, 0xFF22262D);
        token("Covra.segmentSelected", 0xFFFFFFFF, 0xFF363C47);
        token("Covra.surfaceHover", 0xFFEEF0F3, 0xFF262A32);
        token("Covra.border", 0xFFE3E6EA, 0xFF2A2F37);
        token("Covra.borderStrong", 0xFFD2D7DE, 0xFF363C47);
        token("Covra.text", 0xFF14171C, 0xFFE7E9EE);
        token("Covra.textSecondary", 0xFF4A5260, 0xFFA1A8B3);
        token("Covra.textMuted", 0xFF7D8592, 0xFF6C7380);
        // brand + covered
        token("Covra.accent", 0xFF138A47, 0xFF3DDC84);
        token("Covra.accentSoft", 0xFFE3F3E9, 0xFF1F3A2A);
        token("Covra.accentText", 0xFFFFFFFF, 0xFF06210F);
        token("Covra.covered", 0xFF1E9E55, 0xFF3DDC84);
        token("Covra.coveredSoft", 0xFFE3F3E9, 0xFF193826);
        // uncovered, partial, danger and warning
        token("Covra.uncovered", 0xFFD5DAE1, 0xFF3A404A);
        token("Covra.uncoveredText", 0xFF7D8592, 0xFF8A919C);
        token("Covra.partial", 0xFFC98500, 0xFFF5B841);
        token("Covra.danger", 0xFFD64545, 0xFFF26B6B);
        token("Covra.dangerSoft", 0xFFFBE9E9, 0xFF3A2024);
        token("Covra.warning", 0xFFB87A00, 0xFFF5B841);
        token("Covra.warningSoft", 0xFFFDF3DC, 0xFF3A3020);
        // info / chart
        token("Covra.info", 0xFF2A78D6, 0xFF5AA9FF);
        token("Covra.grid", 0xFFECEEF1, 0xFF262A31);
        token("Covra.axis", 0xFFD2D7DE, 0xFF383D46);
        // code panel
        token("Covra.codeBackground", 0xFFFFFFFF, 0xFF17191E);
        token("Covra.codeGutter", 0xFFF7F8FA, 0xFF15171B);
        // line backgrounds (alpha-tinted)
        token("Covra.lineCovered", 0x201E9E55, 0x243DDC84);
        token("Covra.lineUncovered", 0x16D64545, 0x1CF26B6B);
        token("Covra.linePartial", 0x1CC98500, 0x1FF5B841);
        token("Covra.lineSelected", 0x222A78D6, 0x2A5AA9FF);
    }

    static {
        // --- per-metric accent colors + copy ---------------------------------------------
        metric("statements", "Statements", "statement",
                "Jimple statements executed at least once", "#2a78d6", "#3987e5");
        metric("methods", "Methods", "method",
                "Methods entered at least once", "#eb6834", "#d95926");
        metric("classes", "Classes", "class",
                "Classes with at least one executed method", "#1baf7a", "#199e70");
        metric("activities", "Activities", "activity",
                "Activities (screens) that were opened", "#eda100", "#c98500");
        metric("services", "Services", "service",
                "Services that were started or bound", "#e87ba4", "#d55181");
        metric("broadcast-receivers", "Broadcast receivers", "receiver",
                "Broadcast receivers that received an intent", "#008300", "#008300");
        metric("content-providers", "Content providers", "provider",
                "Content providers that were queried", "#6250d6", "#9085e9");
    }

    private static void metric(String id, String label, String sing, String desc,
            String lightHex, String darkHex) {
        METRIC_LABELS.put(id, label);
        METRIC_SINGULAR.put(id, sing);
        METRIC_DESCRIPTIONS.put(id, desc);
        // A malformed hex makes Color.decode throw NumberFormatException, which fails AppTheme's
        // class initialization.
        METRIC_COLORS.put(id, new JBColor(Color.decode(lightHex), Color.decode(darkHex)));
    }

    /** True for dark themes. */
    public static boolean isDark() {
        return !JBColor.isBright();
    }

    public static Color color(String key) {
        Color c = TOKENS.get(key);
        // Never returns null; magenta makes a mistyped key stand out on screen.
        return c != null ? c : JBColor.MAGENTA; // magenta for an unknown key
    }

    /** The fixed light or dark variant of a token, regardless of the current theme. */
    public static Color color(String key, boolean dark) {
        Color[] c = TOKEN_VARIANTS.get(key);
        return c == null ? JBColor.MAGENTA : c[dark ? 1 : 0];
    }

    // surfaces + chrome
    public static Color background() { return color("Covra.background"); }
    public static Color sidebar() { return color("Covra.sidebar"); }
    public static Color surface() { return color("Covra.surface"); }
    public static Color surfaceAlt() { return color("Covra.surfaceAlt"); }
    public static Color surfaceHover() { return color("Covra.surfaceHover"); }
    public static Color border() { return color("Covra.border"); }
    public static Color borderStrong() { return color("Covra.borderStrong"); }

    // ink
    public static Color text() { return color("Covra.text"); }
    public static Color textSecondary() { return color("Covra.textSecondary"); }
    public static Color textMuted() { return color("Covra.textMuted"); }

    // brand / state
    public static Color accent() { return color("Covra.accent"); }
    public static Color accentSoft() { return color("Covra.accentSoft"); }
    public static Color accentText() { return color("Covra.accentText"); }
    public static Color covered() { return color("Covra.covered"); }
    public static Color coveredSoft() { return color("Covra.coveredSoft"); }
    public static Color uncovered() { return color("Covra.uncovered"); }
    public static Color partial() { return color("Covra.partial"); }
    public static Color danger() { return color("Covra.danger"); }
    public static Color warning() { return color("Covra.warning"); }
    public static Color info() { return color("Covra.info"); }

    // chart
    public static Color grid() { return color("Covra.grid"); }
    public static Color axis() { return color("Covra.axis"); }

    /** Per-metric accent color; unknown metrics get the accent color. */
    public static Color metricColor(String metric) {
        Color c = METRIC_COLORS.get(metric);
        // Unknown metrics share the accent color, so two of them look alike.
        return c == null ? accent() : c;
    }

    /**
     * {@code color} with the given {@code alpha} (0..255).
     */
    public static Color withAlpha(Color color, int alpha) {
        // Replaces the color's own alpha. An alpha outside 0..255 throws IllegalArgumentException.
        // The result is a plain Color that keeps the current theme's RGB and no longer switches
        // with the theme.
        return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
    }

    /** The UI font, scaled for HiDPI (regular weight). */
    public static Font font(float size) {
        // Example: a size of 13 at a 1.5 UI scale gives 19.5 pt.
        return JBFont.label().deriveFont(Font.PLAIN, JBUIScale.scale(size));
    }

    /** Semibold face of the UI font family, found on first use; empty when there is none. */
    private static String semiboldFamily;

    /** Semibold; falls back to bold when the family has no Semibold face. */
    public static Font semibold(float size) {
        // Lazy probe that runs once; "" records "searched, none found", so a failed search is not
        // repeated.
        if (semiboldFamily == null) {
            semiboldFamily = "";
            String family = JBFont.label().getFamily();
            for (String candidate : new String[] {family + " SemiBold", family + " Semi Bold"}) {
                Font f = new Font(candidate, Font.PLAIN, 12);
                // AWT substitutes a fallback family for an unknown name, so a matching family name
                // shows the face really exists.
                if (f.getFamily().equalsIgnoreCase(candidate)) {
                    semiboldFamily = candidate;
                    break;
                }
            }
        }
        if (!semiboldFamily.isEmpty()) {
            // The 12 is only a base size; deriveFont sets the scaled size.
            return new Font(semiboldFamily, Font.PLAIN, 12).deriveFont(JBUIScale.scale(size));
        }
        return bold(size);
    }

    public static Font bold(float size) {
        return JBFont.label().deriveFont(Font.BOLD, JBUIScale.scale(size));
    }

    /** Monospace (IDE editor font), scaled for HiDPI. */
    public static Font mono(float size) {
        String name = EditorColorsManager.getInstance().getGlobalScheme().getEditorFontName();
        // As above, 12 is a base size replaced by the scaled size.
        return new Font(name, Font.PLAIN, 12).deriveFont(JBUIScale.scale(size));
    }

    // --- Icons ---------------------------------------------------------------

    /**
     * Loads a bundled icon from {@code /icons/<name>.svg}, scales it to {@code size} px
     * (HiDPI-scaled) and tints it to {@code color} on every paint.
     */
    public static Icon icon(String name, int size, Supplier<Color> color) {
        return new TintedIcon(IconLoader.getIcon("/icons/" + name + ".svg", AppTheme.class),
                size, color);
    }

    /** {@link #icon(String, int, Supplier)} tinted to the neutral secondary ink. */
    public static Icon icon(String name, int size) {
        return icon(name, size, AppTheme::textSecondary);
    }

    /** The CovRA logo at {@code size} px. */
    public static Icon logo(int size) {
        // Assumes the mark is 16 px wide: a size of 24 scales it by 1.5. Unlike icon(), this size
        // is not HiDPI-scaled.
        return IconUtil.scale(IconLoader.getIcon("/brand/covra-mark-16.svg", AppTheme.class),
                null, size / 16f);
    }

    /**
     * A monochrome icon that is scaled to {@code size} once and then tinted to the
     * {@link java.util.function.Supplier} colour on every paint. Colorized images are cached per
     * RGB.
     */
    private static final class TintedIcon implements Icon {
        private final Icon base;
        private final Supplier<Color> color;
        private final Map<Integer, Icon> cache = new HashMap<>();
        private final Icon sized;

        TintedIcon(Icon base, int size, Supplier<Color> color) {
            this.base = base;
            this.color = color;
            // Scale to the target size whatever the SVG's own width
            this.sized = IconUtil.scale(base, null,
                    (float) JBUIScale.scale(size) / Math.max(1, base.getIconWidth()));
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Color col = color.get();
            // Keyed by ARGB, so a theme switch adds a new entry instead of repainting a stale
            // tint. The cache grows by one entry per distinct color. new Color(rgb, true)
            // snapshots the color, so the cached image does not change with the theme.
            cache.computeIfAbsent(col.getRGB(),
                            k -> IconUtil.colorize(sized, new Color(col.getRGB(), true)))
                    .paintIcon(c, g, x, y);
        }

        @Override public int getIconWidth() { return sized.getIconWidth(); }
        @Override public int getIconHeight() { return sized.getIconHeight(); }
    }

    /**
     * Human label for a metric key. Unknown keys fall back to {@link #capitalize} of the key.
     */
    public static String metricLabel(String metric) {
        // capitalize is evaluated even for known keys, so a null metric throws
        // NullPointerException.
        return METRIC_LABELS.getOrDefault(metric, capitalize(metric));
    }

    /** Singular noun for one item of a metric ("statement", "method", ...); the key when unknown. */
    public static String metricSingular(String metric) {
        // Unknown keys come back unchanged, hyphens included.
        return METRIC_SINGULAR.getOrDefault(metric, metric);
    }

    /** Description of a metric, or an empty string for unknown keys. */
    public static String metricDescription(String metric) {
        return METRIC_DESCRIPTIONS.getOrDefault(metric, "");
    }

    /**
     * Title-cases a hyphen-delimited key: each word capitalised, words joined by spaces, so
     * {@code "statements"} → "Statements" and {@code "methods-not-reached"} → "Methods Not
     * Reached". Used as the fallback for unknown metric keys.
     */
    public static String capitalize(String str) {
        StringBuilder result = new StringBuilder();
        // Leading or doubled hyphens yield empty words, which are skipped: "--a" gives "A" and ""
        // gives "".
        for (String word : str.split("-")) {
            if (!word.isEmpty()) {
                if (result.length() > 0) {
                    result.append(' ');
                }
                result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return result.toString();
    }
}
