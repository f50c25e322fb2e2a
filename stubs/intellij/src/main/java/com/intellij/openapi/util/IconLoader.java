/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.openapi.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Loads icon resources. The stand-in draws no SVG: an icon is blank, sized by the SVG's width and height. */
public final class IconLoader {

    private static final Map<String, Icon> ICONS = new ConcurrentHashMap<>();

    private IconLoader() {
    }

    /** The icon of resource {@code path}, found through {@code cls}; a missing resource is an error. */
    public static Icon getIcon(String path, Class<?> cls) {
        return ICONS.computeIfAbsent(path, p -> {
            try (InputStream in = cls.getResourceAsStream(p)) {
                if (in == null) {
                    throw new IllegalArgumentException("Icon resource not found: " + p);
                }
                String svg = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return new ImageIcon(new BufferedImage(size(svg, "width"), size(svg, "height"),
                        BufferedImage.TYPE_INT_ARGB));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private static int size(String svg, String attribute) {
        Matcher m = Pattern.compile("\\s" + attribute + "=\"(\\d+)").matcher(svg);
        return m.find() ? Integer.parseInt(m.group(1)) : 16;
    }
}
