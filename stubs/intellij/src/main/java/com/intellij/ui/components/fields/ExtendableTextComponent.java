/* Stand-in for the IntelliJ Platform, the host IDE. */
package com.intellij.ui.components.fields;

import javax.swing.Icon;

/** A text component with icons before or after its text. */
public interface ExtendableTextComponent {

    void addExtension(Extension extension);

    /** An icon in the field, optionally clickable. */
    interface Extension {

        Icon getIcon(boolean hovered);

        default boolean isIconBeforeText() {
            return false;
        }

        default String getTooltip() {
            return null;
        }

        default Runnable getActionOnClick() {
            return null;
        }

        /** An icon after the text that runs {@code onClick} when clicked. */
        static Extension create(Icon icon, Icon hoveredIcon, String tooltip, Runnable onClick) {
            return new Extension() {
                @Override
                public Icon getIcon(boolean hovered) {
                    return hovered ? hoveredIcon : icon;
                }

                @Override
                public String getTooltip() {
                    return tooltip;
                }

                @Override
                public Runnable getActionOnClick() {
                    return onClick;
                }
            };
        }
    }
}
