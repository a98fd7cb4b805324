/*
 * Maps the config names of chart settings to enums, and picks colors for chart values the config
 * gives no color for. Each enum stores its config name, and its fromString walks values()
 * comparing case-insensitively before falling back to a default. getColor cycles a fixed palette
 * by position, and generateRandomColor draws from one shared Random.
 */
package com.solrafen.norranex.utils;

import android.graphics.Color;

import java.util.Random;

/**
 * Chart settings read from the config (chart type, legend position, refresh mode, marker and line
 * type of a data set) and the colors of chart values that the config gives none for.
 */
public class ChartUtils {

    /**
     * Ten entries, so getColor repeats every ten positions.
     */
    private static final int[] COLORS = new int[]{
            Color.parseColor("#33B5E5"), Color.parseColor("#AA66CC"), Color.parseColor("#99CC00"),
            Color.parseColor("#FFBB33"), Color.parseColor("#FF4444"), Color.parseColor("#0099CC"),
            Color.parseColor("#9933CC"), Color.parseColor("#669900"), Color.parseColor("#FF8800"),
            Color.parseColor("#CC0000")
    };

    /**
     * One unseeded generator shared by all callers, so random colors differ from run to run.
     */
    private static final Random random = new Random();

    /**
     * The color at position of a fixed list, starting over after the last one.
     */
    public static int getColor(int position) {
        // Math.abs lets negative positions index too; e.g. position 12 gives 12 % 10 = 2, the
        // third entry, the same as position 2.
        return COLORS[Math.abs(position) % COLORS.length];
    }

    /**
     * An opaque color with random red, green and blue.
     */
    public static int generateRandomColor() {
        // nextInt(256) gives 0 to 255 for each channel, and Color.rgb sets alpha to 255.
        return Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256));
    }

    public enum ChartType {
        LINE("line"),
        BAR("bar"),
        PIE("pie"),
        SCATTER("scatter");

        /**
         * The name this chart type has in the config, which fromString matches against.
         */
        private final String type;

        ChartType(String type) {
            this.type = type;
        }

        /**
         * Case-insensitive; null or an unknown name becomes LINE.
         */
        public static ChartType fromString(String type) {
            for (ChartType value : values()) {
                // equalsIgnoreCase returns false for null, so a null name runs through the loop
                // and falls to the default; e.g. "Bar" matches BAR.
                if (value.type.equalsIgnoreCase(type)) {
                    return value;
                }
            }
            return LINE;
        }
    }

    public enum ChartLegendPosition {
        NONE("none"),
        LEFT("left"),
        RIGHT("right"),
        TOP("top"),
        BOTTOM("bottom");

        private final String position;

        ChartLegendPosition(String position) {
            this.position = position;
        }

        /**
         * Case-insensitive; null or an unknown name becomes NONE.
         */
        public static ChartLegendPosition fromString(String position) {
            for (ChartLegendPosition value : values()) {
                // Same scheme as ChartType.fromString: "TOP" gives TOP, and anything unmatched
                // falls to NONE after the loop.
                if (value.position.equalsIgnoreCase(position)) {
                    return value;
                }
            }
            return NONE;
        }
    }

    public enum ChartRefresh {
        NONE("none"),
        MANUAL("manual"),
        AUTO("auto");

        private final String refresh;

        ChartRefresh(String refresh) {
            this.refresh = refresh;
        }

        /**
         * Case-insensitive; null or an unknown name becomes NONE.
         */
        public static ChartRefresh fromString(String refresh) {
            for (ChartRefresh value : values()) {
                // "Auto" gives AUTO; loop order does not matter, since each constant has its own
                // name.
                if (value.refresh.equalsIgnoreCase(refresh)) {
                    return value;
                }
            }
            return NONE;
        }
    }

    public enum ChartMarkerType {
        NONE("none"),
        CIRCLE("circle"),
        SQUARE("square"),
        RHOMBUS("rhombus");

        private final String marker;

        ChartMarkerType(String marker) {
            this.marker = marker;
        }

        /**
         * Case-insensitive; null or an unknown name becomes NONE.
         */
        public static ChartMarkerType fromString(String marker) {
            for (ChartMarkerType value : values()) {
                // E.g. "Circle" gives CIRCLE, while a null marker matches nothing and ends at
                // NONE.
                if (value.marker.equalsIgnoreCase(marker)) {
                    return value;
                }
            }
            return NONE;
        }
    }

    public enum ChartLineType {
        NONE("none"),
        SOLID("solid"),
        DASHED("dashed"),
        DOTTED("dotted");

        private final String line;

        ChartLineType(String line) {
            this.line = line;
        }

        /**
         * Case-insensitive; null or an unknown name becomes NONE.
         */
        public static ChartLineType fromString(String line) {
            for (ChartLineType value : values()) {
                // "dashed" in any case gives DASHED; unmatched names fall through to NONE below.
                if (value.line.equalsIgnoreCase(line)) {
                    return value;
                }
            }
            return NONE;
        }
    }
}
