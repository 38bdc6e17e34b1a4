/*
 * Describes the built-in slider styles, where each constant pairs an XML name and a size with a
 * list of image file names, and parse finds a style by that XML name. The static index constants
 * give each image's position in the array, with six mask images followed by six plain images.
 */
package com.weltero.tpcontrol.tp4.model.enums;

public enum Slider {
    CIRCLE_L                ("Circle -L",           15, "circlel_t_alpha.png", "circlel_h_alpha.png", "circlel_b_alpha.png", "circlel_l_alpha.png", "circlel_v_alpha.png", "circlel_r_alpha.png"),
    CIRCLE_M                ("Circle -M",           9,  "circlem_t_alpha.png", "circlem_h_alpha.png", "circlem_b_alpha.png", "circlem_l_alpha.png", "circlem_v_alpha.png", "circlem_r_alpha.png"),
    CIRCLE_S                ("Circle -S",           5,  "circles_t_alpha.png", "circles_h_alpha.png", "circles_b_alpha.png", "circles_l_alpha.png", "circles_v_alpha.png", "circles_r_alpha.png"),
    BALL                    ("Ball",                15, "ball_t_alpha.png", "ball_h_alpha.png", "ball_b_alpha.png", "ball_l_alpha.png", "ball_v_alpha.png", "ball_r_alpha.png", "ball_t.png", "ball_h.png", "ball_b.png", "ball_l.png", "ball_v.png", "ball_r.png"),
    PRECISION               ("Precision",           28, "prec_t_alpha.png", "prec_h_alpha.png", "prec_b_alpha.png", "prec_l_alpha.png", "prec_v_alpha.png", "prec_r_alpha.png"),
    RECTANGLE_S             ("Rectangle -S",        5,  "LineS_t.png", "LineS_h.png", "LineS_b.png", "LineS_l.png", "LineS_v.png", "LineS_r.png"),
    RECTANGLE_M             ("Rectangle -M",        9,  "LineM_t.png", "LineM_h.png", "LineM_b.png", "LineM_l.png", "LineM_v.png", "LineM_r.png"),
    RECTANGLE_L             ("Rectangle -L",        15, "LineL_t.png", "LineL_h.png", "LineL_b.png", "LineL_l.png", "LineL_v.png", "LineL_r.png"),
    WINDOWS                 ("Windows",             16, null, null, null, null, null, null, "windows_t.png", "windows_h.png", "windows_b.png", "windows_l.png", "windows_v.png", "windows_r.png"),
    WINDOWS_ACTIVE          ("Windows Active",      11, null, null, null, null, null, null, "windowactive_t.png", "windowactive_h.png", "windowactive_b.png", "windowactive_l.png", "windowactive_v.png", "windowactive_r.png"),
    SMART_BUBBLED_L         ("Smart Button Bubbled Large", 25, "aquaL_t_alpha.png", "aquaL_h_alpha.png", "aquaL_b_alpha.png", "aquaL_l_alpha.png", "aquaL_v_alpha.png", "aquaL_r_alpha.png", "aquaL_t.png", "aquaL_h.png", "aquaL_b.png", "aquaL_l.png", "aquaL_v.png", "aquaL_r.png"),
    SMART_BUBBLED_S         ("Smart Button Bubbled Small", 15, "aquaS_t_alpha.png", "aquaS_h_alpha.png", "aquaS_b_alpha.png", "aquaS_l_alpha.png", "aquaS_v_alpha.png", "aquaS_r_alpha.png", "aquaS_t.png", "aquaS_h.png", "aquaS_b.png", "aquaS_l.png", "aquaS_v.png", "aquaS_r.png");

    /**
     * Matched exactly and case-sensitively by parse, so "circle -l" does not find CIRCLE_L.
     */
    private final String name;                  // XML name
    /**
     * Array length varies: styles with six entries have mask images only, so indexes 6 to 11 exist
     * only in twelve-entry styles. WINDOWS and WINDOWS_ACTIVE hold null in all six mask slots, so
     * check both length and null before use.
     */
    public final String[] resources;
    /**
     * Second constructor argument, from 5 for the small styles up to 28 for PRECISION.
     */
    public final int size;

    // Indexes into resources
    public static final int TOP_MASK_PART = 0;
    /**
     * Mask positions follow the file suffix order t, h, b, l, v, r; for example, index 4 of
     * CIRCLE_L is circlel_v_alpha.png.
     */
    public static final int H_MASK_PART = 1;
    public static final int BOTTOM_MASK_PART = 2;
    public static final int LEFT_MASK_PART = 3;
    public static final int V_MASK_PART = 4;
    public static final int RIGHT_MASK_PART = 5;

    /**
     * Plain images repeat the same suffix order starting at index 6, so BALL index 9 is
     * ball_l.png.
     */
    public static final int TOP_PART = 6;
    public static final int H_PART = 7;
    public static final int BOTTOM_PART = 8;
    public static final int LEFT_PART = 9;
    public static final int V_PART = 10;
    public static final int RIGHT_PART = 11;

    Slider(String name, int size, String... resources) {
        this.name = name;
        this.size = size;
        this.resources = resources;
    }

    /**
     * Returns null for an unknown or null name, so callers must handle a missing style.
     */
    public static Slider parse(String sliderName) {
        for (Slider slider : values()) {
            if (slider.name.equals(sliderName)) {
                return slider;
            }
        }
        return null;
    }
}
