package com.transsion.overlayedit;

/** The choices of the text panel: fonts, colours and the panel's pages. */
public class TextStyles {
    public enum Font {
        SANS("sans-serif"), SERIF("serif"), MONO("monospace"), CONDENSED("sans-serif-condensed");

        private final String name;

        Font(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public enum Color {
        WHITE(0xFFFFFFFF), BLACK(0xFF000000), RED(0xFFE53935), YELLOW(0xFFFDD835), GREEN(0xFF43A047), BLUE(0xFF1E88E5);

        private final int value;

        Color(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The pages of the text panel, in page order. */
    public enum Style {
        FONT("Font"), COLOR("Colour"), STYLE("Style");

        private final String label;

        Style(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }
}
