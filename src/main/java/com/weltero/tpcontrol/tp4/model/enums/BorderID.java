/*
 * Catalogues the border styles a button can carry. Each entry pairs a display name with a resource
 * name and an int mask-generation code taken from the nested Strategy constants. Callers turn a
 * stored display name into an entry with getID, then read getRes for the resource name and
 * getMaskGenerationStrategy for the code. Lookup uses the display name only, so a resource name
 * passed to getID never matches. Any unmatched name, null included, resolves to VOID, whose
 * resource is null and whose strategy is AVOID_GENERATION, so callers reading getRes must expect
 * null.
 */
package com.weltero.tpcontrol.tp4.model.enums;

public enum BorderID {
    /**
     * The line entries share LAYER1_SUBTRACT_GENERATION with the bevel, double bevel, Elite and
     * custom frame groups. Their resource names end in the count from the display name, e.g. "Quad
     * Line" maps to "line4".
     */
    D2_STANDARD_SINGLE_LINE("Single Line", "line1", Strategy.LAYER1_SUBTRACT_GENERATION),
    D2_STANDARD_DOUBLE_LINE("Double Line", "line2", Strategy.LAYER1_SUBTRACT_GENERATION),
    D2_STANDARD_QUAD_LINE("Quad Line", "line4", Strategy.LAYER1_SUBTRACT_GENERATION),

    /**
     * Circle sizes run from 15 to 195 in steps of 10, and both names carry the same number. getID
     * needs the exact display text with its space and capital, e.g. "Circle 105"; "circle105" is
     * only the resource name and would fall through to VOID.
     */
    CIRCLE_15("Circle 15", "circle15", Strategy.LAYER2_GENERATION),
    CIRCLE_25("Circle 25", "circle25", Strategy.LAYER2_GENERATION),
    CIRCLE_35("Circle 35", "circle35", Strategy.LAYER2_GENERATION),
    CIRCLE_45("Circle 45", "circle45", Strategy.LAYER2_GENERATION),
    CIRCLE_55("Circle 55", "circle55", Strategy.LAYER2_GENERATION),
    CIRCLE_65("Circle 65", "circle65", Strategy.LAYER2_GENERATION),
    CIRCLE_75("Circle 75", "circle75", Strategy.LAYER2_GENERATION),
    CIRCLE_85("Circle 85", "circle85", Strategy.LAYER2_GENERATION),
    CIRCLE_95("Circle 95", "circle95", Strategy.LAYER2_GENERATION),
    CIRCLE_105("Circle 105", "circle105", Strategy.LAYER2_GENERATION),
    CIRCLE_115("Circle 115", "circle115", Strategy.LAYER2_GENERATION),
    CIRCLE_125("Circle 125", "circle125", Strategy.LAYER2_GENERATION),
    CIRCLE_135("Circle 135", "circle135", Strategy.LAYER2_GENERATION),
    CIRCLE_145("Circle 145", "circle145", Strategy.LAYER2_GENERATION),
    CIRCLE_155("Circle 155", "circle155", Strategy.LAYER2_GENERATION),
    CIRCLE_165("Circle 165", "circle165", Strategy.LAYER2_GENERATION),
    CIRCLE_175("Circle 175", "circle175", Strategy.LAYER2_GENERATION),
    CIRCLE_185("Circle 185", "circle185", Strategy.LAYER2_GENERATION),
    CIRCLE_195("Circle 195", "circle195", Strategy.LAYER2_GENERATION),

    /**
     * Cursor display names put the direction last ("Cursor Bottom") while resource names put it
     * first ("bottom_cursor"), so neither can be built from the other by a simple string rule.
     */
    CURSOR_BOTTOM("Cursor Bottom", "bottom_cursor", Strategy.LAYER2_GENERATION),
    CURSOR_RIGHT("Cursor Right", "right_cursor", Strategy.LAYER2_GENERATION),
    CURSOR_LEFT("Cursor Left", "left_cursor", Strategy.LAYER2_GENERATION),
    CURSOR_TOP("Cursor Top", "top_cursor", Strategy.LAYER2_GENERATION),

    /**
     * In the with-hole set the resource names use "up" and "down" where the display names say Top
     * and Bottom, e.g. CURSOR_TOP_W_HOLE maps to "cursorholeup".
     */
    CURSOR_RIGHT_W_HOLE("Cursor Right with Hole", "cursorholeright", Strategy.LAYER2_GENERATION),
    CURSOR_LEFT_W_HOLE("Cursor Left with Hole", "cursorholeleft", Strategy.LAYER2_GENERATION),
    CURSOR_TOP_W_HOLE("Cursor Top with Hole", "cursorholeup", Strategy.LAYER2_GENERATION),
    CURSOR_BOTTOM_W_HOLE("Cursor Bottom with Hole", "cursorholedown", Strategy.LAYER2_GENERATION),

    /**
     * Diamond entries follow the same 15 to 195, step 10 scheme as the circles and rounded menus,
     * all with LAYER2_GENERATION.
     */
    DIAMOND_15("Diamond 15", "diamond15", Strategy.LAYER2_GENERATION),
    DIAMOND_25("Diamond 25", "diamond25", Strategy.LAYER2_GENERATION),
    DIAMOND_35("Diamond 35", "diamond35", Strategy.LAYER2_GENERATION),
    DIAMOND_45("Diamond 45", "diamond45", Strategy.LAYER2_GENERATION),
    DIAMOND_55("Diamond 55", "diamond55", Strategy.LAYER2_GENERATION),
    DIAMOND_65("Diamond 65", "diamond65", Strategy.LAYER2_GENERATION),
    DIAMOND_75("Diamond 75", "diamond75", Strategy.LAYER2_GENERATION),
    DIAMOND_85("Diamond 85", "diamond85", Strategy.LAYER2_GENERATION),
    DIAMOND_95("Diamond 95", "diamond95", Strategy.LAYER2_GENERATION),
    DIAMOND_105("Diamond 105", "diamond105", Strategy.LAYER2_GENERATION),
    DIAMOND_115("Diamond 115", "diamond115", Strategy.LAYER2_GENERATION),
    DIAMOND_125("Diamond 125", "diamond125", Strategy.LAYER2_GENERATION),
    DIAMOND_135("Diamond 135", "diamond135", Strategy.LAYER2_GENERATION),
    DIAMOND_145("Diamond 145", "diamond145", Strategy.LAYER2_GENERATION),
    DIAMOND_155("Diamond 155", "diamond155", Strategy.LAYER2_GENERATION),
    DIAMOND_165("Diamond 165", "diamond165", Strategy.LAYER2_GENERATION),
    DIAMOND_175("Diamond 175", "diamond175", Strategy.LAYER2_GENERATION),
    DIAMOND_185("Diamond 185", "diamond185", Strategy.LAYER2_GENERATION),
    DIAMOND_195("Diamond 195", "diamond195", Strategy.LAYER2_GENERATION),

    /**
     * The unsuffixed header is its own entry; the right and left variants append the full
     * direction word to the resource name.
     */
    NEWS_HEADER("News Header", "newsheader", Strategy.LAYER2_GENERATION),
    NEWS_HEADER_R("News Header Right", "newsheaderright", Strategy.LAYER2_GENERATION),
    NEWS_HEADER_L("News Header Left", "newsheaderleft", Strategy.LAYER2_GENERATION),

    /**
     * Horizontal ovals list the larger number first and vertical ones the smaller. The resource
     * moves the H or V to the front as "hoval" or "voval", e.g. "Oval V 30x60" maps to
     * "voval30x60".
     */
    OVAL_H60x30("Oval H 60x30", "hoval60x30", Strategy.LAYER2_GENERATION),
    OVAL_H100x50("Oval H 100x50", "hoval100x50", Strategy.LAYER2_GENERATION),
    OVAL_H150x75("Oval H 150x75", "hoval150x75", Strategy.LAYER2_GENERATION),
    OVAL_H200x100("Oval H 200x100", "hoval200x100", Strategy.LAYER2_GENERATION),
    OVAL_V30x60("Oval V 30x60", "voval30x60", Strategy.LAYER2_GENERATION),
    OVAL_V50x100("Oval V 50x100", "voval50x100", Strategy.LAYER2_GENERATION),
    OVAL_V75x150("Oval V 75x150", "voval75x150", Strategy.LAYER2_GENERATION),
    OVAL_V100x200("Oval V 100x200", "voval100x200", Strategy.LAYER2_GENERATION),

    /**
     * Inset entries map to resources ending in "_on" and raised ones to "_off", with l, m or s
     * before the underscore for the -L, -M and -S display suffixes. The bevel and double bevel
     * groups below use the same inset/raised pairing.
     */
    AMX_ELITE_INSET_L("AMX Elite Inset -L", "amxelitel_on", Strategy.LAYER1_SUBTRACT_GENERATION),
    AMX_ELITE_RAISED_L("AMX Elite Raised -L", "amxelitel_off", Strategy.LAYER1_SUBTRACT_GENERATION),
    AMX_ELITE_INSET_M("AMX Elite Inset -M", "amxelitem_on", Strategy.LAYER1_SUBTRACT_GENERATION),
    AMX_ELITE_RAISED_M("AMX Elite Raised -M", "amxelitem_off", Strategy.LAYER1_SUBTRACT_GENERATION),
    AMX_ELITE_INSET_S("AMX Elite Inset -S", "amxelites_on", Strategy.LAYER1_SUBTRACT_GENERATION),
    AMX_ELITE_RAISED_S("AMX Elite Raised -S", "amxelites_off", Strategy.LAYER1_SUBTRACT_GENERATION),

    /**
     * Unlike the other sized groups, the small bevel pair has no size letter in its resources
     * ("bevel_on", "bevel_off"), while large and medium use "bevell" and "bevelm".
     */
    BEVEL_INSET_L("Bevel Inset -L", "bevell_on", Strategy.LAYER1_SUBTRACT_GENERATION),
    BEVEL_RAISED_L("Bevel Raised -L", "bevell_off", Strategy.LAYER1_SUBTRACT_GENERATION),
    BEVEL_INSET_M("Bevel Inset -M", "bevelm_on", Strategy.LAYER1_SUBTRACT_GENERATION),
    BEVEL_RAISED_M("Bevel Raised -M", "bevelm_off", Strategy.LAYER1_SUBTRACT_GENERATION),
    BEVEL_INSET_S("Bevel Inset -S", "bevel_on", Strategy.LAYER1_SUBTRACT_GENERATION),
    BEVEL_RAISED_S("Bevel Raised -S", "bevel_off", Strategy.LAYER1_SUBTRACT_GENERATION),

    /**
     * The custom frame is a single entry and shares its strategy with the line and bevel borders
     * rather than with the LAYER2 shapes.
     */
    CUSTOM("Custom Frame", "customframe", Strategy.LAYER1_SUBTRACT_GENERATION),

    FUZZY("Fuzzy", "fuzzyborder", Strategy.LAYER2_GENERATION),

    /**
     * The glow size is carried in the resource as a number: -L maps to "glow50" and -S maps to
     * "glow25".
     */
    GLOW_L("Glow -L", "glow50", Strategy.LAYER2_GENERATION),
    GLOW_S("Glow -S", "glow25", Strategy.LAYER2_GENERATION),

    /**
     * Double bevels use the "dbevel" prefix and keep the l, m or s letter for every size, e.g.
     * DOUBLE_BEVEL_INSET_S maps to "dbevels_on".
     */
    DOUBLE_BEVEL_INSET_L("Double Bevel Inset -L", "dbevell_on", Strategy.LAYER1_SUBTRACT_GENERATION),
    DOUBLE_BEVEL_RAISED_L("Double Bevel Raised -L", "dbevell_off", Strategy.LAYER1_SUBTRACT_GENERATION),
    DOUBLE_BEVEL_INSET_M("Double Bevel Inset -M", "dbevelm_on", Strategy.LAYER1_SUBTRACT_GENERATION),
    DOUBLE_BEVEL_RAISED_M("Double Bevel Raised -M", "dbevelm_off", Strategy.LAYER1_SUBTRACT_GENERATION),
    DOUBLE_BEVEL_INSET_S("Double Bevel Inset -S", "dbevels_on", Strategy.LAYER1_SUBTRACT_GENERATION),
    DOUBLE_BEVEL_RAISED_S("Double Bevel Raised -S", "dbevels_off", Strategy.LAYER1_SUBTRACT_GENERATION),

    /**
     * The reversed variant differs from the plain one only by the trailing 2 in "helpdown2".
     */
    HELP_DOWN_REVERSED("Help Down Reversed", "helpdown2", Strategy.LAYER2_GENERATION),
    HELP_DOWN("Help Down", "helpdown", Strategy.LAYER2_GENERATION),

    /**
     * The four rounded-menu groups (bottom, left, right, top) each run from 15 to 195 in steps of
     * 10, nineteen entries apiece. The side word leads the resource name, e.g. "Menu Bottom
     * Rounded 15" maps to "bottommenurounded15".
     */
    MENU_BOTTOM_15("Menu Bottom Rounded 15", "bottommenurounded15", Strategy.LAYER2_GENERATION),
    MENU_BOTTOM_25("Menu Bottom Rounded 25", "bottommenurounded25", Strategy.LAYER2_GENERATION),
    MENU_BOTTOM_35("Menu Bottom Rounded 35", "bottommenurounded35", Strategy.LAYER2_GENERATION),
    MENU_BOTTOM_45("Menu Bottom Rounded 45", "bottommenurounded45", Strategy.LAYER2_GENERATION),
    MENU_BOTTOM_55("Menu Bottom Rounded 55", "bottommenurounded55", Strategy.LAYER2_GENERATION),
    MENU_BOTTOM_65("Menu Bottom Rounded 65", "bottommenurounded65", Strategy.LAYER2_GENERATION),
    MENU_BOTTOM_75("Menu Bottom Rounded 75", "bottommenurounded75", Strategy.LAYER2_GENERATION),
    MENU_BOTTOM_85("Menu Bottom Rounded 85", "bottommenurounded85", Strategy.LAYER2_GENERATION),
    MENU_BOTTOM_95("Menu Bottom Rounded 95", "bottommenurounded95", Strategy.LAYER2_GENERATION),
    MENU_BOTTOM_105("Menu Bottom Rounded 105", "bottommenurounded105", Strategy.LAYER2_GENERATION),
    MENU_BOTTOM_115("Menu Bottom Rounded 115", "bottommenurounded115", Strategy.LAYER2_GENERATION),
    MENU_BOTTOM_125("Menu Bottom Rounded 125", "bottommenurounded125", Strategy.LAYER2_GENERATION),
    MENU_BOTTOM_135("Menu Bottom Rounded 135", "bottommenurounded135", Strategy.LAYER2_GENERATION),
    MENU_BOTTOM_145("Menu Bottom Rounded 145", "bottommenurounded145", Strategy.LAYER2_GENERATION),
    MENU_BOTTOM_155("Menu Bottom Rounded 155", "bottommenurounded155", Strategy.LAYER2_GENERATION),
    MENU_BOTTOM_165("Menu Bottom Rounded 165", "bottommenurounded165", Strategy.LAYER2_GENERATION),
    MENU_BOTTOM_175("Menu Bottom Rounded 175", "bottommenurounded175", Strategy.LAYER2_GENERATION),
    MENU_BOTTOM_185("Menu Bottom Rounded 185", "bottommenurounded185", Strategy.LAYER2_GENERATION),
    MENU_BOTTOM_195("Menu Bottom Rounded 195", "bottommenurounded195", Strategy.LAYER2_GENERATION),

    MENU_LEFT_15("Menu Left Rounded 15", "leftmenurounded15", Strategy.LAYER2_GENERATION),
    MENU_LEFT_25("Menu Left Rounded 25", "leftmenurounded25", Strategy.LAYER2_GENERATION),
    MENU_LEFT_35("Menu Left Rounded 35", "leftmenurounded35", Strategy.LAYER2_GENERATION),
    MENU_LEFT_45("Menu Left Rounded 45", "leftmenurounded45", Strategy.LAYER2_GENERATION),
    MENU_LEFT_55("Menu Left Rounded 55", "leftmenurounded55", Strategy.LAYER2_GENERATION),
    MENU_LEFT_65("Menu Left Rounded 65", "leftmenurounded65", Strategy.LAYER2_GENERATION),
    MENU_LEFT_75("Menu Left Rounded 75", "leftmenurounded75", Strategy.LAYER2_GENERATION),
    MENU_LEFT_85("Menu Left Rounded 85", "leftmenurounded85", Strategy.LAYER2_GENERATION),
    MENU_LEFT_95("Menu Left Rounded 95", "leftmenurounded95", Strategy.LAYER2_GENERATION),
    MENU_LEFT_105("Menu Left Rounded 105", "leftmenurounded105", Strategy.LAYER2_GENERATION),
    MENU_LEFT_115("Menu Left Rounded 115", "leftmenurounded115", Strategy.LAYER2_GENERATION),
    MENU_LEFT_125("Menu Left Rounded 125", "leftmenurounded125", Strategy.LAYER2_GENERATION),
    MENU_LEFT_135("Menu Left Rounded 135", "leftmenurounded135", Strategy.LAYER2_GENERATION),
    MENU_LEFT_145("Menu Left Rounded 145", "leftmenurounded145", Strategy.LAYER2_GENERATION),
    MENU_LEFT_155("Menu Left Rounded 155", "leftmenurounded155", Strategy.LAYER2_GENERATION),
    MENU_LEFT_165("Menu Left Rounded 165", "leftmenurounded165", Strategy.LAYER2_GENERATION),
    MENU_LEFT_175("Menu Left Rounded 175", "leftmenurounded175", Strategy.LAYER2_GENERATION),
    MENU_LEFT_185("Menu Left Rounded 185", "leftmenurounded185", Strategy.LAYER2_GENERATION),
    MENU_LEFT_195("Menu Left Rounded 195", "leftmenurounded195", Strategy.LAYER2_GENERATION),

    MENU_RIGHT_15("Menu Right Rounded 15", "rightmenurounded15", Strategy.LAYER2_GENERATION),
    MENU_RIGHT_25("Menu Right Rounded 25", "rightmenurounded25", Strategy.LAYER2_GENERATION),
    MENU_RIGHT_35("Menu Right Rounded 35", "rightmenurounded35", Strategy.LAYER2_GENERATION),
    MENU_RIGHT_45("Menu Right Rounded 45", "rightmenurounded45", Strategy.LAYER2_GENERATION),
    MENU_RIGHT_55("Menu Right Rounded 55", "rightmenurounded55", Strategy.LAYER2_GENERATION),
    MENU_RIGHT_65("Menu Right Rounded 65", "rightmenurounded65", Strategy.LAYER2_GENERATION),
    MENU_RIGHT_75("Menu Right Rounded 75", "rightmenurounded75", Strategy.LAYER2_GENERATION),
    MENU_RIGHT_85("Menu Right Rounded 85", "rightmenurounded85", Strategy.LAYER2_GENERATION),
    MENU_RIGHT_95("Menu Right Rounded 95", "rightmenurounded95", Strategy.LAYER2_GENERATION),
    MENU_RIGHT_105("Menu Right Rounded 105", "rightmenurounded105", Strategy.LAYER2_GENERATION),
    MENU_RIGHT_115("Menu Right Rounded 115", "rightmenurounded115", Strategy.LAYER2_GENERATION),
    MENU_RIGHT_125("Menu Right Rounded 125", "rightmenurounded125", Strategy.LAYER2_GENERATION),
    MENU_RIGHT_135("Menu Right Rounded 135", "rightmenurounded135", Strategy.LAYER2_GENERATION),
    MENU_RIGHT_145("Menu Right Rounded 145", "rightmenurounded145", Strategy.LAYER2_GENERATION),
    MENU_RIGHT_155("Menu Right Rounded 155", "rightmenurounded155", Strategy.LAYER2_GENERATION),
    MENU_RIGHT_165("Menu Right Rounded 165", "rightmenurounded165", Strategy.LAYER2_GENERATION),
    MENU_RIGHT_175("Menu Right Rounded 175", "rightmenurounded175", Strategy.LAYER2_GENERATION),
    MENU_RIGHT_185("Menu Right Rounded 185", "rightmenurounded185", Strategy.LAYER2_GENERATION),
    MENU_RIGHT_195("Menu Right Rounded 195", "rightmenurounded195", Strategy.LAYER2_GENERATION),

    MENU_TOP_15("Menu Top Rounded 15", "topmenurounded15", Strategy.LAYER2_GENERATION),
    MENU_TOP_25("Menu Top Rounded 25", "topmenurounded25", Strategy.LAYER2_GENERATION),
    MENU_TOP_35("Menu Top Rounded 35", "topmenurounded35", Strategy.LAYER2_GENERATION),
    MENU_TOP_45("Menu Top Rounded 45", "topmenurounded45", Strategy.LAYER2_GENERATION),
    MENU_TOP_55("Menu Top Rounded 55", "topmenurounded55", Strategy.LAYER2_GENERATION),
    MENU_TOP_65("Menu Top Rounded 65", "topmenurounded65", Strategy.LAYER2_GENERATION),
    MENU_TOP_75("Menu Top Rounded 75", "topmenurounded75", Strategy.LAYER2_GENERATION),
    MENU_TOP_85("Menu Top Rounded 85", "topmenurounded85", Strategy.LAYER2_GENERATION),
    MENU_TOP_95("Menu Top Rounded 95", "topmenurounded95", Strategy.LAYER2_GENERATION),
    MENU_TOP_105("Menu Top Rounded 105", "topmenurounded105", Strategy.LAYER2_GENERATION),
    MENU_TOP_115("Menu Top Rounded 115", "topmenurounded115", Strategy.LAYER2_GENERATION),
    MENU_TOP_125("Menu Top Rounded 125", "topmenurounded125", Strategy.LAYER2_GENERATION),
    MENU_TOP_135("Menu Top Rounded 135", "topmenurounded135", Strategy.LAYER2_GENERATION),
    MENU_TOP_145("Menu Top Rounded 145", "topmenurounded145", Strategy.LAYER2_GENERATION),
    MENU_TOP_155("Menu Top Rounded 155", "topmenurounded155", Strategy.LAYER2_GENERATION),
    MENU_TOP_165("Menu Top Rounded 165", "topmenurounded165", Strategy.LAYER2_GENERATION),
    MENU_TOP_175("Menu Top Rounded 175", "topmenurounded175", Strategy.LAYER2_GENERATION),
    MENU_TOP_185("Menu Top Rounded 185", "topmenurounded185", Strategy.LAYER2_GENERATION),
    MENU_TOP_195("Menu Top Rounded 195", "topmenurounded195", Strategy.LAYER2_GENERATION),

    /**
     * The vertical and horizontal rounded menus carry neither a size nor a side.
     */
    MENU_VERTICAL("Menu Rounded Vertical", "menuverticalrounded", Strategy.LAYER2_GENERATION),
    MENU_HORIZONTAL("Menu Rounded Horizontal", "menuhorizontalrounded", Strategy.LAYER2_GENERATION),

    /**
     * A neon display "Off" maps to a resource ending in "_f" and "On" to one ending in "_n", with
     * 75 for -S and 150 for -L. The inactive pair uses "pipe" resources, with 50 for -S and 100
     * for -L.
     */
    NEON_ACTIVE_F("Neon Active Off -S", "neon75_f", Strategy.LAYER2_GENERATION),
    NEON_ACTIVE_N("Neon Active On -S", "neon75_n", Strategy.LAYER2_GENERATION),
    NEON_ACTIVE_F_L("Neon Active Off -L", "neon150_f", Strategy.LAYER2_GENERATION),
    NEON_ACTIVE_N_L("Neon Active On -L", "neon150_n", Strategy.LAYER2_GENERATION),
    NEON_INACTIVE_L("Neon Inactive -L", "pipe100", Strategy.LAYER2_GENERATION),
    NEON_INACTIVE_S("Neon Inactive -S", "pipe50", Strategy.LAYER2_GENERATION),

    /**
     * The picture frame is the only entry with LAYER2_SUBTRACT_GENERATION.
     */
    PICTURE_FRAME("Picture Frame", "pf", Strategy.LAYER2_SUBTRACT_GENERATION),

    /**
     * The two popup styles differ only in the status bar form, whose resource appends "status".
     */
    POPUP("Windows Style Popup", "windowspopup", Strategy.LAYER2_GENERATION),
    POPUP_STATUS("Windows Style Popup (Status Bar)", "windowspopupstatus", Strategy.LAYER2_GENERATION),

    /**
     * Bubbled size words do not match their resource suffixes: Small maps to "aqua", Medium to
     * "aquasmall", Large to "aquamed" and Very Large to "aqualarge". Read resources through getRes
     * rather than deriving them from the display name.
     */
    SMART_BUBBLED_SMALL("Smart Button Bubbled Small", "aqua", Strategy.LAYER2_GENERATION),
    SMART_BUBBLED_MEDIUM("Smart Button Bubbled Medium", "aquasmall", Strategy.LAYER2_GENERATION),
    SMART_BUBBLED_LARGE("Smart Button Bubbled Large", "aquamed", Strategy.LAYER2_GENERATION),
    SMART_BUBBLED_VERY_LARGE("Smart Button Bubbled Very Large", "aqualarge", Strategy.LAYER2_GENERATION),

    /**
     * Squared sizes put "small", "med" or "large" after the "sbsquared" prefix.
     */
    SMART_SQUARED_SMALL("Smart Button Squared Small", "sbsquaredsmall", Strategy.LAYER2_GENERATION),
    SMART_SQUARED_MEDIUM("Smart Button Squared Medium", "sbsquaredmed", Strategy.LAYER2_GENERATION),
    SMART_SQUARED_LARGE("Smart Button Squared Large", "sbsquaredlarge", Strategy.LAYER2_GENERATION),


    /**
     * VOID is the fallback of getID and the only entry with a null resource or AVOID_GENERATION.
     * Because its display name is empty, getID("") also returns it from inside the loop.
     */
    VOID("", null, Strategy.AVOID_GENERATION);

    /**
     * Scans the entries in declaration order and compares each display name with equals, so the
     * match is sensitive to case and spaces. Since id.name is the receiver and is never null, a
     * null argument matches nothing and yields VOID. values() builds a fresh array on each call,
     * so every lookup is a linear pass over all entries.
     */
    public static BorderID getID(String borderName) {
        BorderID[] values = BorderID.values();
        for (BorderID id : values) {
            if (id.name.equals(borderName)) {
                return id;
            }
        }
        // Reached for null, for unknown text, and for resource-style names such as "line1".
        return BorderID.VOID;
    }

    /**
     * name is the display text that getName returns and getID matches against. resourceName is
     * what getRes returns and is null only on VOID.
     */
    private final String name, resourceName;
    /**
     * Holds one of the Strategy codes 0 to 3. It is a plain int, so the type does not limit it to
     * those constants; every entry here passes one of them.
     */
    private final int maskGenerationStrategy;

    /**
     * The arguments run display name, resource name, strategy. Swapping the first two would make
     * getID match on resource names instead.
     */
    BorderID(String name, String resourceName, int maskGenerationStrategy) {
        this.name = name;
        this.resourceName = resourceName;
        this.maskGenerationStrategy = maskGenerationStrategy;
    }

    /**
     * Returns the string getID accepts. All display names are distinct, so getID(x.getName())
     * returns x for every entry.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the resource name as given, which is null for VOID.
     */
    public String getRes() {
        return resourceName;
    }

    /**
     * Returns the code that callers compare against the Strategy constants.
     */
    public int getMaskGenerationStrategy() {
        return maskGenerationStrategy;
    }

    /**
     * Groups the int codes that the entries use for mask generation. Callers compare the codes by
     * value, so they must stay distinct.
     */
    public static class Strategy {
        public static final int AVOID_GENERATION = 0;
        public static final int LAYER1_SUBTRACT_GENERATION = 1;
        public static final int LAYER2_GENERATION = 2;
        public static final int LAYER2_SUBTRACT_GENERATION = 3;
    }
}
