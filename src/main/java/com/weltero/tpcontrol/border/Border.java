/*
 * Catalogs each selectable border look as an enum constant that pairs a display name with a
 * BorderHandler subclass and the drawable ids that handler draws with; the three plain-line
 * entries carry a single number instead. getHandler builds a fresh handler from those values, and
 * parse maps a display name back to its constant by scanning the constants. Two static lookup
 * tables are filled while the enum class initializes, by reading the border_styles and
 * border_number XML resources through the context held by AppContext. Each table turns the border
 * names it reads into constants with parse. Because this reading runs during class initialization,
 * AppContext must be able to supply a context the first time any Border member is touched;
 * otherwise the failure is swallowed and parseBorderStyle and parseBorder answer null.
 */
package com.weltero.tpcontrol.border;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.R;

import java.util.HashMap;

/**
 * Declaration order is the order in which parse scans values(), so the earliest constant wins a
 * name match. The constants are created before the two static maps further down, so Border.parse
 * can already see every constant while those maps are loading.
 */
public enum Border {

	/**
	 * The plain-line entries pass one number instead of drawable ids, so their handler receives a
	 * one-element resources array: {2} for this entry, {4} and {8} for the next two. What that
	 * number controls is decided inside D2StandardBorderHandler.
	 */
	D2_STANDARD_SINGLE_LINE("Single Line", D2StandardBorderHandler.class, 2),
	/**
	 * Same handler class as the single-line entry; only the one-element array differs, {4} here,
	 * so a new plain-line variant needs only a new number, not new drawables.
	 */
	D2_STANDARD_DOUBLE_LINE("Double Line", D2StandardBorderHandler.class, 4),
	/**
	 * Completes the plain-line group with {8}; these three are the only entries whose resources
	 * array holds something other than drawable ids.
	 */
	D2_STANDARD_QUAD_LINE("Quad Line", D2StandardBorderHandler.class, 8),
	/**
	 * Eight-piece entries in this group list their drawables corners first, clockwise from
	 * top-left (tl, tr, br, bl), then edges clockwise from the top (t, r, b, l). Index 0 is
	 * therefore the top-left corner and index 4 the top edge. Inset variants use the on drawables
	 * and Raised variants the off drawables of the same size set.
	 */
	AMX_ELITE_INSET_L("AMX Elite Inset -L", AMXEliteBorderHandler.class,
			R.drawable.amxelitel_on_tl, R.drawable.amxelitel_on_tr,
			R.drawable.amxelitel_on_br, R.drawable.amxelitel_on_bl,
			R.drawable.amxelitel_on_t, R.drawable.amxelitel_on_r,
			R.drawable.amxelitel_on_b, R.drawable.amxelitel_on_l),
	/**
	 * Raised counterpart of the large inset entry above: same handler, same corners-then-edges
	 * order, off drawables instead of on.
	 */
	AMX_ELITE_RAISED_L("AMX Elite Raised -L", AMXEliteBorderHandler.class,
			R.drawable.amxelitel_off_tl, R.drawable.amxelitel_off_tr,
			R.drawable.amxelitel_off_br, R.drawable.amxelitel_off_bl,
			R.drawable.amxelitel_off_t, R.drawable.amxelitel_off_r,
			R.drawable.amxelitel_off_b, R.drawable.amxelitel_off_l),
	/**
	 * Medium AMX Elite pair; only the drawable size letter changes (m instead of l), so handler
	 * and index layout match the large pair.
	 */
	AMX_ELITE_INSET_M("AMX Elite Inset -M", AMXEliteBorderHandler.class,
			R.drawable.amxelitem_on_tl, R.drawable.amxelitem_on_tr,
			R.drawable.amxelitem_on_br, R.drawable.amxelitem_on_bl,
			R.drawable.amxelitem_on_t, R.drawable.amxelitem_on_r,
			R.drawable.amxelitem_on_b, R.drawable.amxelitem_on_l),
	AMX_ELITE_RAISED_M("AMX Elite Raised -M", AMXEliteBorderHandler.class,
			R.drawable.amxelitem_off_tl, R.drawable.amxelitem_off_tr,
			R.drawable.amxelitem_off_br, R.drawable.amxelitem_off_bl,
			R.drawable.amxelitem_off_t, R.drawable.amxelitem_off_r,
			R.drawable.amxelitem_off_b, R.drawable.amxelitem_off_l),
	/**
	 * Small AMX Elite pair; keeps the corners-then-edges order so AMXEliteBorderHandler can index
	 * all three sizes the same way.
	 */
	AMX_ELITE_INSET_S("AMX Elite Inset -S", AMXEliteBorderHandler.class,
			R.drawable.amxelites_on_tl, R.drawable.amxelites_on_tr,
			R.drawable.amxelites_on_br, R.drawable.amxelites_on_bl,
			R.drawable.amxelites_on_t, R.drawable.amxelites_on_r,
			R.drawable.amxelites_on_b, R.drawable.amxelites_on_l),
	AMX_ELITE_RAISED_S("AMX Elite Raised -S", AMXEliteBorderHandler.class,
			R.drawable.amxelites_off_tl, R.drawable.amxelites_off_tr,
			R.drawable.amxelites_off_br, R.drawable.amxelites_off_bl,
			R.drawable.amxelites_off_t, R.drawable.amxelites_off_r,
			R.drawable.amxelites_off_b, R.drawable.amxelites_off_l),
	/**
	 * Bevel entries follow the same corners-then-edges order as the AMX Elite ones. The small size
	 * draws from drawables with no size letter (bevel_ rather than a lettered prefix), unlike the
	 * large and medium sets.
	 */
	BEVEL_INSET_L("Bevel Inset -L", BevelBorderHandler.class,
			R.drawable.bevell_on_tl, R.drawable.bevell_on_tr,
			R.drawable.bevell_on_br, R.drawable.bevell_on_bl,
			R.drawable.bevell_on_t, R.drawable.bevell_on_r,
			R.drawable.bevell_on_b, R.drawable.bevell_on_l),
	BEVEL_RAISED_L("Bevel Raised -L", BevelBorderHandler.class,
			R.drawable.bevell_off_tl, R.drawable.bevell_off_tr,
			R.drawable.bevell_off_br, R.drawable.bevell_off_bl,
			R.drawable.bevell_off_t, R.drawable.bevell_off_r,
			R.drawable.bevell_off_b, R.drawable.bevell_off_l),
	BEVEL_INSET_M("Bevel Inset -M", BevelBorderHandler.class,
			R.drawable.bevelm_on_tl, R.drawable.bevelm_on_tr,
			R.drawable.bevelm_on_br, R.drawable.bevelm_on_bl,
			R.drawable.bevelm_on_t, R.drawable.bevelm_on_r,
			R.drawable.bevelm_on_b, R.drawable.bevelm_on_l),
	BEVEL_RAISED_M("Bevel Raised -M", BevelBorderHandler.class,
			R.drawable.bevelm_off_tl, R.drawable.bevelm_off_tr,
			R.drawable.bevelm_off_br, R.drawable.bevelm_off_bl,
			R.drawable.bevelm_off_t, R.drawable.bevelm_off_r,
			R.drawable.bevelm_off_b, R.drawable.bevelm_off_l),
	/**
	 * Small bevel pair, drawn from the unlettered bevel_ drawables; inset uses on, raised uses
	 * off, as in the other sizes.
	 */
	BEVEL_INSET_S("Bevel Inset -S", BevelBorderHandler.class,
			R.drawable.bevel_on_tl, R.drawable.bevel_on_tr,
			R.drawable.bevel_on_br, R.drawable.bevel_on_bl,
			R.drawable.bevel_on_t, R.drawable.bevel_on_r,
			R.drawable.bevel_on_b, R.drawable.bevel_on_l),
	BEVEL_RAISED_S("Bevel Raised -S", BevelBorderHandler.class,
			R.drawable.bevel_off_tl, R.drawable.bevel_off_tr,
			R.drawable.bevel_off_br, R.drawable.bevel_off_bl,
			R.drawable.bevel_off_t, R.drawable.bevel_off_r,
			R.drawable.bevel_off_b, R.drawable.bevel_off_l),
	/**
	 * Circle entries, numbered 15 to 195 in steps of 10, use alpha drawables in the
	 * corners-then-edges order. Each size is a separate constant, so parse needs the exact display
	 * string, such as Circle 25 in any letter case; a size between the listed steps has no
	 * constant and parses to null.
	 */
	CIRCLE_15("Circle 15", CircleBorderHandler.class,
			R.drawable.circle15_tl_alpha, R.drawable.circle15_tr_alpha,
			R.drawable.circle15_br_alpha, R.drawable.circle15_bl_alpha,
			R.drawable.circle15_t_alpha, R.drawable.circle15_r_alpha,
			R.drawable.circle15_b_alpha, R.drawable.circle15_l_alpha),
	CIRCLE_25("Circle 25", CircleBorderHandler.class,
			R.drawable.circle25_tl_alpha, R.drawable.circle25_tr_alpha,
			R.drawable.circle25_br_alpha, R.drawable.circle25_bl_alpha,
			R.drawable.circle25_t_alpha, R.drawable.circle25_r_alpha,
			R.drawable.circle25_b_alpha, R.drawable.circle25_l_alpha),
	CIRCLE_35("Circle 35", CircleBorderHandler.class,
			R.drawable.circle35_tl_alpha, R.drawable.circle35_tr_alpha,
			R.drawable.circle35_br_alpha, R.drawable.circle35_bl_alpha,
			R.drawable.circle35_t_alpha, R.drawable.circle35_r_alpha,
			R.drawable.circle35_b_alpha, R.drawable.circle35_l_alpha),
	CIRCLE_45("Circle 45", CircleBorderHandler.class,
			R.drawable.circle45_tl_alpha, R.drawable.circle45_tr_alpha,
			R.drawable.circle45_br_alpha, R.drawable.circle45_bl_alpha,
			R.drawable.circle45_t_alpha, R.drawable.circle45_r_alpha,
			R.drawable.circle45_b_alpha, R.drawable.circle45_l_alpha),
	CIRCLE_55("Circle 55", CircleBorderHandler.class,
			R.drawable.circle55_tl_alpha, R.drawable.circle55_tr_alpha,
			R.drawable.circle55_br_alpha, R.drawable.circle55_bl_alpha,
			R.drawable.circle55_t_alpha, R.drawable.circle55_r_alpha,
			R.drawable.circle55_b_alpha, R.drawable.circle55_l_alpha),
	CIRCLE_65("Circle 65", CircleBorderHandler.class,
			R.drawable.circle65_tl_alpha, R.drawable.circle65_tr_alpha,
			R.drawable.circle65_br_alpha, R.drawable.circle65_bl_alpha,
			R.drawable.circle65_t_alpha, R.drawable.circle65_r_alpha,
			R.drawable.circle65_b_alpha, R.drawable.circle65_l_alpha),
	CIRCLE_75("Circle 75", CircleBorderHandler.class,
			R.drawable.circle75_tl_alpha, R.drawable.circle75_tr_alpha,
			R.drawable.circle75_br_alpha, R.drawable.circle75_bl_alpha,
			R.drawable.circle75_t_alpha, R.drawable.circle75_r_alpha,
			R.drawable.circle75_b_alpha, R.drawable.circle75_l_alpha),
	CIRCLE_85("Circle 85", CircleBorderHandler.class,
			R.drawable.circle85_tl_alpha, R.drawable.circle85_tr_alpha,
			R.drawable.circle85_br_alpha, R.drawable.circle85_bl_alpha,
			R.drawable.circle85_t_alpha, R.drawable.circle85_r_alpha,
			R.drawable.circle85_b_alpha, R.drawable.circle85_l_alpha),
	CIRCLE_95("Circle 95", CircleBorderHandler.class,
			R.drawable.circle95_tl_alpha, R.drawable.circle95_tr_alpha,
			R.drawable.circle95_br_alpha, R.drawable.circle95_bl_alpha,
			R.drawable.circle95_t_alpha, R.drawable.circle95_r_alpha,
			R.drawable.circle95_b_alpha, R.drawable.circle95_l_alpha),
	CIRCLE_105("Circle 105", CircleBorderHandler.class,
			R.drawable.circle105_tl_alpha, R.drawable.circle105_tr_alpha,
			R.drawable.circle105_br_alpha, R.drawable.circle105_bl_alpha,
			R.drawable.circle105_t_alpha, R.drawable.circle105_r_alpha,
			R.drawable.circle105_b_alpha, R.drawable.circle105_l_alpha),
	CIRCLE_115("Circle 115", CircleBorderHandler.class,
			R.drawable.circle115_tl_alpha, R.drawable.circle115_tr_alpha,
			R.drawable.circle115_br_alpha, R.drawable.circle115_bl_alpha,
			R.drawable.circle115_t_alpha, R.drawable.circle115_r_alpha,
			R.drawable.circle115_b_alpha, R.drawable.circle115_l_alpha),
	CIRCLE_125("Circle 125", CircleBorderHandler.class,
			R.drawable.circle125_tl_alpha, R.drawable.circle125_tr_alpha,
			R.drawable.circle125_br_alpha, R.drawable.circle125_bl_alpha,
			R.drawable.circle125_t_alpha, R.drawable.circle125_r_alpha,
			R.drawable.circle125_b_alpha, R.drawable.circle125_l_alpha),
	CIRCLE_135("Circle 135", CircleBorderHandler.class,
			R.drawable.circle135_tl_alpha, R.drawable.circle135_tr_alpha,
			R.drawable.circle135_br_alpha, R.drawable.circle135_bl_alpha,
			R.drawable.circle135_t_alpha, R.drawable.circle135_r_alpha,
			R.drawable.circle135_b_alpha, R.drawable.circle135_l_alpha),
	CIRCLE_145("Circle 145", CircleBorderHandler.class,
			R.drawable.circle145_tl_alpha, R.drawable.circle145_tr_alpha,
			R.drawable.circle145_br_alpha, R.drawable.circle145_bl_alpha,
			R.drawable.circle145_t_alpha, R.drawable.circle145_r_alpha,
			R.drawable.circle145_b_alpha, R.drawable.circle145_l_alpha),
	CIRCLE_155("Circle 155", CircleBorderHandler.class,
			R.drawable.circle155_tl_alpha, R.drawable.circle155_tr_alpha,
			R.drawable.circle155_br_alpha, R.drawable.circle155_bl_alpha,
			R.drawable.circle155_t_alpha, R.drawable.circle155_r_alpha,
			R.drawable.circle155_b_alpha, R.drawable.circle155_l_alpha),
	CIRCLE_165("Circle 165", CircleBorderHandler.class,
			R.drawable.circle165_tl_alpha, R.drawable.circle165_tr_alpha,
			R.drawable.circle165_br_alpha, R.drawable.circle165_bl_alpha,
			R.drawable.circle165_t_alpha, R.drawable.circle165_r_alpha,
			R.drawable.circle165_b_alpha, R.drawable.circle165_l_alpha),
	CIRCLE_175("Circle 175", CircleBorderHandler.class,
			R.drawable.circle175_tl_alpha, R.drawable.circle175_tr_alpha,
			R.drawable.circle175_br_alpha, R.drawable.circle175_bl_alpha,
			R.drawable.circle175_t_alpha, R.drawable.circle175_r_alpha,
			R.drawable.circle175_b_alpha, R.drawable.circle175_l_alpha),
	CIRCLE_185("Circle 185", CircleBorderHandler.class,
			R.drawable.circle185_tl_alpha, R.drawable.circle185_tr_alpha,
			R.drawable.circle185_br_alpha, R.drawable.circle185_bl_alpha,
			R.drawable.circle185_t_alpha, R.drawable.circle185_r_alpha,
			R.drawable.circle185_b_alpha, R.drawable.circle185_l_alpha),
	CIRCLE_195("Circle 195", CircleBorderHandler.class,
			R.drawable.circle195_tl_alpha, R.drawable.circle195_tr_alpha,
			R.drawable.circle195_br_alpha, R.drawable.circle195_bl_alpha,
			R.drawable.circle195_t_alpha, R.drawable.circle195_r_alpha,
			R.drawable.circle195_b_alpha, R.drawable.circle195_l_alpha),
	/**
	 * From this entry on, most eight-piece entries use a different order: pieces interleaved
	 * clockwise starting at the top edge (t, tr, r, br, b, bl, l, tl), so index 0 is the top edge
	 * and index 7 the top-left corner. The handler class named beside each entry is what must
	 * agree with the order it is given. This entry uses non-alpha drawables.
	 */
	CUSTOM("Custom Frame", CustomBorderHandler.class,
			R.drawable.customframe_t, R.drawable.customframe_tr,
			R.drawable.customframe_r, R.drawable.customframe_br,
			R.drawable.customframe_b, R.drawable.customframe_bl,
			R.drawable.customframe_l, R.drawable.customframe_tl),
	/**
	 * The plain cursor entries share DiamondBorderHandler with the diamond shapes and use the same
	 * top-first interleaved order; bottom, right, left and top cursors differ only in their
	 * drawable sets.
	 */
	CURSOR_BOTTOM("Cursor Bottom", DiamondBorderHandler.class,
			R.drawable.bottom_cursor_t_alpha, R.drawable.bottom_cursor_tr_alpha,
			R.drawable.bottom_cursor_r_alpha, R.drawable.bottom_cursor_br_alpha,
			R.drawable.bottom_cursor_b_alpha, R.drawable.bottom_cursor_bl_alpha,
			R.drawable.bottom_cursor_l_alpha, R.drawable.bottom_cursor_tl_alpha),
	CURSOR_RIGHT("Cursor Right", DiamondBorderHandler.class,
			R.drawable.right_cursor_t_alpha, R.drawable.right_cursor_tr_alpha,
			R.drawable.right_cursor_r_alpha, R.drawable.right_cursor_br_alpha,
			R.drawable.right_cursor_b_alpha, R.drawable.right_cursor_bl_alpha,
			R.drawable.right_cursor_l_alpha, R.drawable.right_cursor_tl_alpha),
	CURSOR_LEFT("Cursor Left", DiamondBorderHandler.class,
			R.drawable.left_cursor_t_alpha, R.drawable.left_cursor_tr_alpha,
			R.drawable.left_cursor_r_alpha, R.drawable.left_cursor_br_alpha,
			R.drawable.left_cursor_b_alpha, R.drawable.left_cursor_bl_alpha,
			R.drawable.left_cursor_l_alpha, R.drawable.left_cursor_tl_alpha),
	CURSOR_TOP("Cursor Top", DiamondBorderHandler.class,
			R.drawable.top_cursor_t_alpha, R.drawable.top_cursor_tr_alpha,
			R.drawable.top_cursor_r_alpha, R.drawable.top_cursor_br_alpha,
			R.drawable.top_cursor_b_alpha, R.drawable.top_cursor_bl_alpha,
			R.drawable.top_cursor_l_alpha, R.drawable.top_cursor_tl_alpha),
	/**
	 * Right cursor with a hole still goes to DiamondBorderHandler, like the cursors without a
	 * hole, with the top-first interleaved order.
	 */
	CURSOR_RIGHT_W_HOLE("Cursor Right with Hole", DiamondBorderHandler.class,
			R.drawable.cursorholeright_t_alpha, R.drawable.cursorholeright_tr_alpha,
			R.drawable.cursorholeright_r_alpha, R.drawable.cursorholeright_br_alpha,
			R.drawable.cursorholeright_b_alpha, R.drawable.cursorholeright_bl_alpha,
			R.drawable.cursorholeright_l_alpha, R.drawable.cursorholeright_tl_alpha),
	CURSOR_LEFT_W_HOLE("Cursor Left with Hole", DiamondBorderHandler.class,
			R.drawable.cursorholeleft_t_alpha, R.drawable.cursorholeleft_tr_alpha,
			R.drawable.cursorholeleft_r_alpha, R.drawable.cursorholeleft_br_alpha,
			R.drawable.cursorholeleft_b_alpha, R.drawable.cursorholeleft_bl_alpha,
			R.drawable.cursorholeleft_l_alpha, R.drawable.cursorholeleft_tl_alpha),
	/**
	 * The top and bottom cursors with a hole are given CursorWithHoleHandler, while the left and
	 * right ones above use DiamondBorderHandler; all four pass drawables in the same top-first
	 * interleaved order.
	 */
	CURSOR_TOP_W_HOLE("Cursor Top with Hole", CursorWithHoleHandler.class,
			R.drawable.cursorholeup_t_alpha, R.drawable.cursorholeup_tr_alpha,
			R.drawable.cursorholeup_r_alpha, R.drawable.cursorholeup_br_alpha,
			R.drawable.cursorholeup_b_alpha, R.drawable.cursorholeup_bl_alpha,
			R.drawable.cursorholeup_l_alpha, R.drawable.cursorholeup_tl_alpha),
	CURSOR_BOTTOM_W_HOLE("Cursor Bottom with Hole", CursorWithHoleHandler.class,
			R.drawable.cursorholedown_t_alpha, R.drawable.cursorholedown_tr_alpha,
			R.drawable.cursorholedown_r_alpha, R.drawable.cursorholedown_br_alpha,
			R.drawable.cursorholedown_b_alpha, R.drawable.cursorholedown_bl_alpha,
			R.drawable.cursorholedown_l_alpha, R.drawable.cursorholedown_tl_alpha),
	/**
	 * Glow entries return to the corners-then-edges order; the -L variant draws from the glow50
	 * drawables and the -S variant from glow25.
	 */
	GLOW_L("Glow -L", GlowBorderHandler.class,
			R.drawable.glow50_tl_alpha, R.drawable.glow50_tr_alpha,
			R.drawable.glow50_br_alpha, R.drawable.glow50_bl_alpha,
			R.drawable.glow50_t_alpha, R.drawable.glow50_r_alpha,
			R.drawable.glow50_b_alpha, R.drawable.glow50_l_alpha),
	GLOW_S("Glow -S", GlowBorderHandler.class,
			R.drawable.glow25_tl_alpha, R.drawable.glow25_tr_alpha,
			R.drawable.glow25_br_alpha, R.drawable.glow25_bl_alpha,
			R.drawable.glow25_t_alpha, R.drawable.glow25_r_alpha,
			R.drawable.glow25_b_alpha, R.drawable.glow25_l_alpha),
	/**
	 * Diamond entries, numbered 15 to 195 in steps of 10, use DiamondBorderHandler with the
	 * top-first interleaved order, the same layout the cursor entries pass to that handler.
	 */
	DIAMOND_15("Diamond 15", DiamondBorderHandler.class,
			R.drawable.diamond15_t_alpha, R.drawable.diamond15_tr_alpha,
			R.drawable.diamond15_r_alpha, R.drawable.diamond15_br_alpha,
			R.drawable.diamond15_b_alpha, R.drawable.diamond15_bl_alpha,
			R.drawable.diamond15_l_alpha, R.drawable.diamond15_tl_alpha),
	DIAMOND_25("Diamond 25", DiamondBorderHandler.class,
			R.drawable.diamond25_t_alpha, R.drawable.diamond25_tr_alpha,
			R.drawable.diamond25_r_alpha, R.drawable.diamond25_br_alpha,
			R.drawable.diamond25_b_alpha, R.drawable.diamond25_bl_alpha,
			R.drawable.diamond25_l_alpha, R.drawable.diamond25_tl_alpha),
	DIAMOND_35("Diamond 35", DiamondBorderHandler.class,
			R.drawable.diamond35_t_alpha, R.drawable.diamond35_tr_alpha,
			R.drawable.diamond35_r_alpha, R.drawable.diamond35_br_alpha,
			R.drawable.diamond35_b_alpha, R.drawable.diamond35_bl_alpha,
			R.drawable.diamond35_l_alpha, R.drawable.diamond35_tl_alpha),
	DIAMOND_45("Diamond 45", DiamondBorderHandler.class,
			R.drawable.diamond45_t_alpha, R.drawable.diamond45_tr_alpha,
			R.drawable.diamond45_r_alpha, R.drawable.diamond45_br_alpha,
			R.drawable.diamond45_b_alpha, R.drawable.diamond45_bl_alpha,
			R.drawable.diamond45_l_alpha, R.drawable.diamond45_tl_alpha),
	DIAMOND_55("Diamond 55", DiamondBorderHandler.class,
			R.drawable.diamond55_t_alpha, R.drawable.diamond55_tr_alpha,
			R.drawable.diamond55_r_alpha, R.drawable.diamond55_br_alpha,
			R.drawable.diamond55_b_alpha, R.drawable.diamond55_bl_alpha,
			R.drawable.diamond55_l_alpha, R.drawable.diamond55_tl_alpha),
	DIAMOND_65("Diamond 65", DiamondBorderHandler.class,
			R.drawable.diamond65_t_alpha, R.drawable.diamond65_tr_alpha,
			R.drawable.diamond65_r_alpha, R.drawable.diamond65_br_alpha,
			R.drawable.diamond65_b_alpha, R.drawable.diamond65_bl_alpha,
			R.drawable.diamond65_l_alpha, R.drawable.diamond65_tl_alpha),
	DIAMOND_75("Diamond 75", DiamondBorderHandler.class,
			R.drawable.diamond75_t_alpha, R.drawable.diamond75_tr_alpha,
			R.drawable.diamond75_r_alpha, R.drawable.diamond75_br_alpha,
			R.drawable.diamond75_b_alpha, R.drawable.diamond75_bl_alpha,
			R.drawable.diamond75_l_alpha, R.drawable.diamond75_tl_alpha),
	DIAMOND_85("Diamond 85", DiamondBorderHandler.class,
			R.drawable.diamond85_t_alpha, R.drawable.diamond85_tr_alpha,
			R.drawable.diamond85_r_alpha, R.drawable.diamond85_br_alpha,
			R.drawable.diamond85_b_alpha, R.drawable.diamond85_bl_alpha,
			R.drawable.diamond85_l_alpha, R.drawable.diamond85_tl_alpha),
	DIAMOND_95("Diamond 95", DiamondBorderHandler.class,
			R.drawable.diamond95_t_alpha, R.drawable.diamond95_tr_alpha,
			R.drawable.diamond95_r_alpha, R.drawable.diamond95_br_alpha,
			R.drawable.diamond95_b_alpha, R.drawable.diamond95_bl_alpha,
			R.drawable.diamond95_l_alpha, R.drawable.diamond95_tl_alpha),
	DIAMOND_105("Diamond 105", DiamondBorderHandler.class,
			R.drawable.diamond105_t_alpha, R.drawable.diamond105_tr_alpha,
			R.drawable.diamond105_r_alpha, R.drawable.diamond105_br_alpha,
			R.drawable.diamond105_b_alpha, R.drawable.diamond105_bl_alpha,
			R.drawable.diamond105_l_alpha, R.drawable.diamond105_tl_alpha),
	DIAMOND_115("Diamond 115", DiamondBorderHandler.class,
			R.drawable.diamond115_t_alpha, R.drawable.diamond115_tr_alpha,
			R.drawable.diamond115_r_alpha, R.drawable.diamond115_br_alpha,
			R.drawable.diamond115_b_alpha, R.drawable.diamond115_bl_alpha,
			R.drawable.diamond115_l_alpha, R.drawable.diamond115_tl_alpha),
	DIAMOND_125("Diamond 125", DiamondBorderHandler.class,
			R.drawable.diamond125_t_alpha, R.drawable.diamond125_tr_alpha,
			R.drawable.diamond125_r_alpha, R.drawable.diamond125_br_alpha,
			R.drawable.diamond125_b_alpha, R.drawable.diamond125_bl_alpha,
			R.drawable.diamond125_l_alpha, R.drawable.diamond125_tl_alpha),
	DIAMOND_135("Diamond 135", DiamondBorderHandler.class,
			R.drawable.diamond135_t_alpha, R.drawable.diamond135_tr_alpha,
			R.drawable.diamond135_r_alpha, R.drawable.diamond135_br_alpha,
			R.drawable.diamond135_b_alpha, R.drawable.diamond135_bl_alpha,
			R.drawable.diamond135_l_alpha, R.drawable.diamond135_tl_alpha),
	DIAMOND_145("Diamond 145", DiamondBorderHandler.class,
			R.drawable.diamond145_t_alpha, R.drawable.diamond145_tr_alpha,
			R.drawable.diamond145_r_alpha, R.drawable.diamond145_br_alpha,
			R.drawable.diamond145_b_alpha, R.drawable.diamond145_bl_alpha,
			R.drawable.diamond145_l_alpha, R.drawable.diamond145_tl_alpha),
	DIAMOND_155("Diamond 155", DiamondBorderHandler.class,
			R.drawable.diamond155_t_alpha, R.drawable.diamond155_tr_alpha,
			R.drawable.diamond155_r_alpha, R.drawable.diamond155_br_alpha,
			R.drawable.diamond155_b_alpha, R.drawable.diamond155_bl_alpha,
			R.drawable.diamond155_l_alpha, R.drawable.diamond155_tl_alpha),
	DIAMOND_165("Diamond 165", DiamondBorderHandler.class,
			R.drawable.diamond165_t_alpha, R.drawable.diamond165_tr_alpha,
			R.drawable.diamond165_r_alpha, R.drawable.diamond165_br_alpha,
			R.drawable.diamond165_b_alpha, R.drawable.diamond165_bl_alpha,
			R.drawable.diamond165_l_alpha, R.drawable.diamond165_tl_alpha),
	DIAMOND_175("Diamond 175", DiamondBorderHandler.class,
			R.drawable.diamond175_t_alpha, R.drawable.diamond175_tr_alpha,
			R.drawable.diamond175_r_alpha, R.drawable.diamond175_br_alpha,
			R.drawable.diamond175_b_alpha, R.drawable.diamond175_bl_alpha,
			R.drawable.diamond175_l_alpha, R.drawable.diamond175_tl_alpha),
	DIAMOND_185("Diamond 185", DiamondBorderHandler.class,
			R.drawable.diamond185_t_alpha, R.drawable.diamond185_tr_alpha,
			R.drawable.diamond185_r_alpha, R.drawable.diamond185_br_alpha,
			R.drawable.diamond185_b_alpha, R.drawable.diamond185_bl_alpha,
			R.drawable.diamond185_l_alpha, R.drawable.diamond185_tl_alpha),
	DIAMOND_195("Diamond 195", DiamondBorderHandler.class,
			R.drawable.diamond195_t_alpha, R.drawable.diamond195_tr_alpha,
			R.drawable.diamond195_r_alpha, R.drawable.diamond195_br_alpha,
			R.drawable.diamond195_b_alpha, R.drawable.diamond195_bl_alpha,
			R.drawable.diamond195_l_alpha, R.drawable.diamond195_tl_alpha),
	/**
	 * Double bevel entries use DBevelBorderHandler with the top-first interleaved order. Lookups
	 * by name, both in parse and in the two XML tables, compare against the display string (here
	 * Double Bevel Raised -L) and never against the constant identifier, so the identifier's
	 * spelling plays no part in matching.
	 */
	DOUBLE_BEVEL_REISED_L("Double Bevel Raised -L", DBevelBorderHandler.class,
			R.drawable.dbevell_off_t, R.drawable.dbevell_off_tr,
			R.drawable.dbevell_off_r, R.drawable.dbevell_off_br,
			R.drawable.dbevell_off_b, R.drawable.dbevell_off_bl,
			R.drawable.dbevell_off_l, R.drawable.dbevell_off_tl),
	/**
	 * Inset counterpart of the large raised double bevel; the on drawables take the place of the
	 * off drawables in the same positions.
	 */
	DOUBLE_BEVEL_INSET_L("Double Bevel Inset -L", DBevelBorderHandler.class,
			R.drawable.dbevell_on_t, R.drawable.dbevell_on_tr,
			R.drawable.dbevell_on_r, R.drawable.dbevell_on_br,
			R.drawable.dbevell_on_b, R.drawable.dbevell_on_bl,
			R.drawable.dbevell_on_l, R.drawable.dbevell_on_tl),
	DOUBLE_BEVEL_REISED_M("Double Bevel Raised -M", DBevelBorderHandler.class,
			R.drawable.dbevelm_off_t, R.drawable.dbevelm_off_tr,
			R.drawable.dbevelm_off_r, R.drawable.dbevelm_off_br,
			R.drawable.dbevelm_off_b, R.drawable.dbevelm_off_bl,
			R.drawable.dbevelm_off_l, R.drawable.dbevelm_off_tl),
	DOUBLE_BEVEL_INSET_M("Double Bevel Inset -M", DBevelBorderHandler.class,
			R.drawable.dbevelm_on_t, R.drawable.dbevelm_on_tr,
			R.drawable.dbevelm_on_r, R.drawable.dbevelm_on_br,
			R.drawable.dbevelm_on_b, R.drawable.dbevelm_on_bl,
			R.drawable.dbevelm_on_l, R.drawable.dbevelm_on_tl),
	DOUBLE_BEVEL_REISED_S("Double Bevel Raised -S", DBevelBorderHandler.class,
			R.drawable.dbevels_off_t, R.drawable.dbevels_off_tr,
			R.drawable.dbevels_off_r, R.drawable.dbevels_off_br,
			R.drawable.dbevels_off_b, R.drawable.dbevels_off_bl,
			R.drawable.dbevels_off_l, R.drawable.dbevels_off_tl),
	DOUBLE_BEVEL_INSET_S("Double Bevel Inset -S", DBevelBorderHandler.class,
			R.drawable.dbevels_on_t, R.drawable.dbevels_on_tr,
			R.drawable.dbevels_on_r, R.drawable.dbevels_on_br,
			R.drawable.dbevels_on_b, R.drawable.dbevels_on_bl,
			R.drawable.dbevels_on_l, R.drawable.dbevels_on_tl),
	/**
	 * The fuzzy entry uses the corners-then-edges order with alpha drawables, like the glow and
	 * circle groups.
	 */
	FUZZY("Fuzzy", FuzzyBorderHandler.class,
			R.drawable.fuzzyborder_tl_alpha, R.drawable.fuzzyborder_tr_alpha,
			R.drawable.fuzzyborder_br_alpha, R.drawable.fuzzyborder_bl_alpha,
			R.drawable.fuzzyborder_t_alpha, R.drawable.fuzzyborder_r_alpha,
			R.drawable.fuzzyborder_b_alpha, R.drawable.fuzzyborder_l_alpha),
	/**
	 * The two help shapes use different handlers: Help Down Reversed goes to HelpLeftBorderHandler
	 * with the helpdown2 drawables, and Help Down goes to HelpRightBorderHandler with the helpdown
	 * drawables; both lists are in top-first interleaved order.
	 */
	HELP_DOWN_REVERSED("Help Down Reversed", HelpLeftBorderHandler.class,
			R.drawable.helpdown2_t_alpha, R.drawable.helpdown2_tr_alpha,
			R.drawable.helpdown2_r_alpha, R.drawable.helpdown2_br_alpha,
			R.drawable.helpdown2_b_alpha, R.drawable.helpdown2_bl_alpha,
			R.drawable.helpdown2_l_alpha, R.drawable.helpdown2_tl_alpha),
	HELP_DOWN("Help Down", HelpRightBorderHandler.class,
			R.drawable.helpdown_t_alpha, R.drawable.helpdown_tr_alpha,
			R.drawable.helpdown_r_alpha, R.drawable.helpdown_br_alpha,
			R.drawable.helpdown_b_alpha, R.drawable.helpdown_bl_alpha,
			R.drawable.helpdown_l_alpha, R.drawable.helpdown_tl_alpha),
	/**
	 * Menu-bottom entries pass only five drawables: t, tr, r, l, tl. No bottom edge or bottom
	 * corner is listed, so MenuBottomBorderHandler receives a five-element array and indexes 0 to
	 * 4 only.
	 */
	MENU_BOTTOM_15("Menu Bottom Rounded 15", MenuBottomBorderHandler.class,
			R.drawable.bottommenurounded15_t_alpha, R.drawable.bottommenurounded15_tr_alpha,
			R.drawable.bottommenurounded15_r_alpha, R.drawable.bottommenurounded15_l_alpha,
			R.drawable.bottommenurounded15_tl_alpha),
	MENU_BOTTOM_25("Menu Bottom Rounded 25", MenuBottomBorderHandler.class,
			R.drawable.bottommenurounded25_t_alpha, R.drawable.bottommenurounded25_tr_alpha,
			R.drawable.bottommenurounded25_r_alpha, R.drawable.bottommenurounded25_l_alpha,
			R.drawable.bottommenurounded25_tl_alpha),
	MENU_BOTTOM_35("Menu Bottom Rounded 35", MenuBottomBorderHandler.class,
			R.drawable.bottommenurounded35_t_alpha, R.drawable.bottommenurounded35_tr_alpha,
			R.drawable.bottommenurounded35_r_alpha, R.drawable.bottommenurounded35_l_alpha,
			R.drawable.bottommenurounded35_tl_alpha),
	MENU_BOTTOM_45("Menu Bottom Rounded 45", MenuBottomBorderHandler.class,
			R.drawable.bottommenurounded45_t_alpha, R.drawable.bottommenurounded45_tr_alpha,
			R.drawable.bottommenurounded45_r_alpha, R.drawable.bottommenurounded45_l_alpha,
			R.drawable.bottommenurounded45_tl_alpha),
	MENU_BOTTOM_55("Menu Bottom Rounded 55", MenuBottomBorderHandler.class,
			R.drawable.bottommenurounded55_t_alpha, R.drawable.bottommenurounded55_tr_alpha,
			R.drawable.bottommenurounded55_r_alpha, R.drawable.bottommenurounded55_l_alpha,
			R.drawable.bottommenurounded55_tl_alpha),
	MENU_BOTTOM_65("Menu Bottom Rounded 65", MenuBottomBorderHandler.class,
			R.drawable.bottommenurounded65_t_alpha, R.drawable.bottommenurounded65_tr_alpha,
			R.drawable.bottommenurounded65_r_alpha, R.drawable.bottommenurounded65_l_alpha,
			R.drawable.bottommenurounded65_tl_alpha),
	MENU_BOTTOM_75("Menu Bottom Rounded 75", MenuBottomBorderHandler.class,
			R.drawable.bottommenurounded75_t_alpha, R.drawable.bottommenurounded75_tr_alpha,
			R.drawable.bottommenurounded75_r_alpha, R.drawable.bottommenurounded75_l_alpha,
			R.drawable.bottommenurounded75_tl_alpha),
	MENU_BOTTOM_85("Menu Bottom Rounded 85", MenuBottomBorderHandler.class,
			R.drawable.bottommenurounded85_t_alpha, R.drawable.bottommenurounded85_tr_alpha,
			R.drawable.bottommenurounded85_r_alpha, R.drawable.bottommenurounded85_l_alpha,
			R.drawable.bottommenurounded85_tl_alpha),
	MENU_BOTTOM_95("Menu Bottom Rounded 95", MenuBottomBorderHandler.class,
			R.drawable.bottommenurounded95_t_alpha, R.drawable.bottommenurounded95_tr_alpha,
			R.drawable.bottommenurounded95_r_alpha, R.drawable.bottommenurounded95_l_alpha,
			R.drawable.bottommenurounded95_tl_alpha),
	MENU_BOTTOM_105("Menu Bottom Rounded 105", MenuBottomBorderHandler.class,
			R.drawable.bottommenurounded105_t_alpha, R.drawable.bottommenurounded105_tr_alpha,
			R.drawable.bottommenurounded105_r_alpha, R.drawable.bottommenurounded105_l_alpha,
			R.drawable.bottommenurounded105_tl_alpha),
	MENU_BOTTOM_115("Menu Bottom Rounded 115", MenuBottomBorderHandler.class,
			R.drawable.bottommenurounded115_t_alpha, R.drawable.bottommenurounded115_tr_alpha,
			R.drawable.bottommenurounded115_r_alpha, R.drawable.bottommenurounded115_l_alpha,
			R.drawable.bottommenurounded115_tl_alpha),
	MENU_BOTTOM_125("Menu Bottom Rounded 125", MenuBottomBorderHandler.class,
			R.drawable.bottommenurounded125_t_alpha, R.drawable.bottommenurounded125_tr_alpha,
			R.drawable.bottommenurounded125_r_alpha, R.drawable.bottommenurounded125_l_alpha,
			R.drawable.bottommenurounded125_tl_alpha),
	MENU_BOTTOM_135("Menu Bottom Rounded 135", MenuBottomBorderHandler.class,
			R.drawable.bottommenurounded135_t_alpha, R.drawable.bottommenurounded135_tr_alpha,
			R.drawable.bottommenurounded135_r_alpha, R.drawable.bottommenurounded135_l_alpha,
			R.drawable.bottommenurounded135_tl_alpha),
	MENU_BOTTOM_145("Menu Bottom Rounded 145", MenuBottomBorderHandler.class,
			R.drawable.bottommenurounded145_t_alpha, R.drawable.bottommenurounded145_tr_alpha,
			R.drawable.bottommenurounded145_r_alpha, R.drawable.bottommenurounded145_l_alpha,
			R.drawable.bottommenurounded145_tl_alpha),
	MENU_BOTTOM_155("Menu Bottom Rounded 155", MenuBottomBorderHandler.class,
			R.drawable.bottommenurounded155_t_alpha, R.drawable.bottommenurounded155_tr_alpha,
			R.drawable.bottommenurounded155_r_alpha, R.drawable.bottommenurounded155_l_alpha,
			R.drawable.bottommenurounded155_tl_alpha),
	MENU_BOTTOM_165("Menu Bottom Rounded 165", MenuBottomBorderHandler.class,
			R.drawable.bottommenurounded165_t_alpha, R.drawable.bottommenurounded165_tr_alpha,
			R.drawable.bottommenurounded165_r_alpha, R.drawable.bottommenurounded165_l_alpha,
			R.drawable.bottommenurounded165_tl_alpha),
	MENU_BOTTOM_175("Menu Bottom Rounded 175", MenuBottomBorderHandler.class,
			R.drawable.bottommenurounded175_t_alpha, R.drawable.bottommenurounded175_tr_alpha,
			R.drawable.bottommenurounded175_r_alpha, R.drawable.bottommenurounded175_l_alpha,
			R.drawable.bottommenurounded175_tl_alpha),
	MENU_BOTTOM_185("Menu Bottom Rounded 185", MenuBottomBorderHandler.class,
			R.drawable.bottommenurounded185_t_alpha, R.drawable.bottommenurounded185_tr_alpha,
			R.drawable.bottommenurounded185_r_alpha, R.drawable.bottommenurounded185_l_alpha,
			R.drawable.bottommenurounded185_tl_alpha),
	MENU_BOTTOM_195("Menu Bottom Rounded 195", MenuBottomBorderHandler.class,
			R.drawable.bottommenurounded195_t_alpha, R.drawable.bottommenurounded195_tr_alpha,
			R.drawable.bottommenurounded195_r_alpha, R.drawable.bottommenurounded195_l_alpha,
			R.drawable.bottommenurounded195_tl_alpha),
	/**
	 * Menu-left entries pass five drawables: t, tr, r, b, br. No left edge or left corner is
	 * listed; index 1 is the top-right corner here.
	 */
	MENU_LEFT_15("Menu Left Rounded 15", MenuLeftBorderHandler.class, 
			R.drawable.leftmenurounded15_t_alpha, R.drawable.leftmenurounded15_tr_alpha,
			R.drawable.leftmenurounded15_r_alpha, R.drawable.leftmenurounded15_b_alpha,
			R.drawable.leftmenurounded15_br_alpha),
	MENU_LEFT_25("Menu Left Rounded 25", MenuLeftBorderHandler.class, 
			R.drawable.leftmenurounded25_t_alpha, R.drawable.leftmenurounded25_tr_alpha,
			R.drawable.leftmenurounded25_r_alpha, R.drawable.leftmenurounded25_b_alpha,
			R.drawable.leftmenurounded25_br_alpha),
	MENU_LEFT_35("Menu Left Rounded 35", MenuLeftBorderHandler.class, 
			R.drawable.leftmenurounded35_t_alpha, R.drawable.leftmenurounded35_tr_alpha,
			R.drawable.leftmenurounded35_r_alpha, R.drawable.leftmenurounded35_b_alpha,
			R.drawable.leftmenurounded35_br_alpha),
	MENU_LEFT_45("Menu Left Rounded 45", MenuLeftBorderHandler.class, 
			R.drawable.leftmenurounded45_t_alpha, R.drawable.leftmenurounded45_tr_alpha,
			R.drawable.leftmenurounded45_r_alpha, R.drawable.leftmenurounded45_b_alpha,
			R.drawable.leftmenurounded45_br_alpha),
	MENU_LEFT_55("Menu Left Rounded 55", MenuLeftBorderHandler.class, 
			R.drawable.leftmenurounded55_t_alpha, R.drawable.leftmenurounded55_tr_alpha,
			R.drawable.leftmenurounded55_r_alpha, R.drawable.leftmenurounded55_b_alpha,
			R.drawable.leftmenurounded55_br_alpha),
	MENU_LEFT_65("Menu Left Rounded 65", MenuLeftBorderHandler.class, 
			R.drawable.leftmenurounded65_t_alpha, R.drawable.leftmenurounded65_tr_alpha,
			R.drawable.leftmenurounded65_r_alpha, R.drawable.leftmenurounded65_b_alpha,
			R.drawable.leftmenurounded65_br_alpha),
	MENU_LEFT_75("Menu Left Rounded 75", MenuLeftBorderHandler.class, 
			R.drawable.leftmenurounded75_t_alpha, R.drawable.leftmenurounded75_tr_alpha,
			R.drawable.leftmenurounded75_r_alpha, R.drawable.leftmenurounded75_b_alpha,
			R.drawable.leftmenurounded75_br_alpha),
	MENU_LEFT_85("Menu Left Rounded 85", MenuLeftBorderHandler.class, 
			R.drawable.leftmenurounded85_t_alpha, R.drawable.leftmenurounded85_tr_alpha,
			R.drawable.leftmenurounded85_r_alpha, R.drawable.leftmenurounded85_b_alpha,
			R.drawable.leftmenurounded85_br_alpha),
	MENU_LEFT_95("Menu Left Rounded 95", MenuLeftBorderHandler.class, 
			R.drawable.leftmenurounded95_t_alpha, R.drawable.leftmenurounded95_tr_alpha,
			R.drawable.leftmenurounded95_r_alpha, R.drawable.leftmenurounded95_b_alpha,
			R.drawable.leftmenurounded95_br_alpha),
	MENU_LEFT_105("Menu Left Rounded 105", MenuLeftBorderHandler.class, 
			R.drawable.leftmenurounded105_t_alpha, R.drawable.leftmenurounded105_tr_alpha,
			R.drawable.leftmenurounded105_r_alpha, R.drawable.leftmenurounded105_b_alpha,
			R.drawable.leftmenurounded105_br_alpha),
	MENU_LEFT_115("Menu Left Rounded 115", MenuLeftBorderHandler.class, 
			R.drawable.leftmenurounded115_t_alpha, R.drawable.leftmenurounded115_tr_alpha,
			R.drawable.leftmenurounded115_r_alpha, R.drawable.leftmenurounded115_b_alpha,
			R.drawable.leftmenurounded115_br_alpha),
	MENU_LEFT_125("Menu Left Rounded 125", MenuLeftBorderHandler.class, 
			R.drawable.leftmenurounded125_t_alpha, R.drawable.leftmenurounded125_tr_alpha,
			R.drawable.leftmenurounded125_r_alpha, R.drawable.leftmenurounded125_b_alpha,
			R.drawable.leftmenurounded125_br_alpha),
	MENU_LEFT_135("Menu Left Rounded 135", MenuLeftBorderHandler.class, 
			R.drawable.leftmenurounded135_t_alpha, R.drawable.leftmenurounded135_tr_alpha,
			R.drawable.leftmenurounded135_r_alpha, R.drawable.leftmenurounded135_b_alpha,
			R.drawable.leftmenurounded135_br_alpha),
	MENU_LEFT_145("Menu Left Rounded 145", MenuLeftBorderHandler.class, 
			R.drawable.leftmenurounded145_t_alpha, R.drawable.leftmenurounded145_tr_alpha,
			R.drawable.leftmenurounded145_r_alpha, R.drawable.leftmenurounded145_b_alpha,
			R.drawable.leftmenurounded145_br_alpha),
	MENU_LEFT_155("Menu Left Rounded 155", MenuLeftBorderHandler.class, 
			R.drawable.leftmenurounded155_t_alpha, R.drawable.leftmenurounded155_tr_alpha,
			R.drawable.leftmenurounded155_r_alpha, R.drawable.leftmenurounded155_b_alpha,
			R.drawable.leftmenurounded155_br_alpha),
	MENU_LEFT_165("Menu Left Rounded 165", MenuLeftBorderHandler.class, 
			R.drawable.leftmenurounded165_t_alpha, R.drawable.leftmenurounded165_tr_alpha,
			R.drawable.leftmenurounded165_r_alpha, R.drawable.leftmenurounded165_b_alpha,
			R.drawable.leftmenurounded165_br_alpha),
	MENU_LEFT_175("Menu Left Rounded 175", MenuLeftBorderHandler.class, 
			R.drawable.leftmenurounded175_t_alpha, R.drawable.leftmenurounded175_tr_alpha,
			R.drawable.leftmenurounded175_r_alpha, R.drawable.leftmenurounded175_b_alpha,
			R.drawable.leftmenurounded175_br_alpha),
	MENU_LEFT_185("Menu Left Rounded 185", MenuLeftBorderHandler.class, 
			R.drawable.leftmenurounded185_t_alpha, R.drawable.leftmenurounded185_tr_alpha,
			R.drawable.leftmenurounded185_r_alpha, R.drawable.leftmenurounded185_b_alpha,
			R.drawable.leftmenurounded185_br_alpha),
	MENU_LEFT_195("Menu Left Rounded 195", MenuLeftBorderHandler.class, 
			R.drawable.leftmenurounded195_t_alpha, R.drawable.leftmenurounded195_tr_alpha,
			R.drawable.leftmenurounded195_r_alpha, R.drawable.leftmenurounded195_b_alpha,
			R.drawable.leftmenurounded195_br_alpha),
	/**
	 * Menu-right entries mirror the left ones with five drawables: t, tl, l, b, bl. No right edge
	 * or right corner is listed, and index 1 is the top-left corner, so the left and right
	 * handlers read the same index as opposite corners.
	 */
	MENU_RIGHT_15("Menu Right Rounded 15", MenuRightBorderHandler.class, 
			R.drawable.rightmenurounded15_t_alpha, R.drawable.rightmenurounded15_tl_alpha,
			R.drawable.rightmenurounded15_l_alpha, R.drawable.rightmenurounded15_b_alpha,
			R.drawable.rightmenurounded15_bl_alpha),
	MENU_RIGHT_25("Menu Right Rounded 25", MenuRightBorderHandler.class, 
			R.drawable.rightmenurounded25_t_alpha, R.drawable.rightmenurounded25_tl_alpha,
			R.drawable.rightmenurounded25_l_alpha, R.drawable.rightmenurounded25_b_alpha,
			R.drawable.rightmenurounded25_bl_alpha),
	MENU_RIGHT_35("Menu Right Rounded 35", MenuRightBorderHandler.class, 
			R.drawable.rightmenurounded35_t_alpha, R.drawable.rightmenurounded35_tl_alpha,
			R.drawable.rightmenurounded35_l_alpha, R.drawable.rightmenurounded35_b_alpha,
			R.drawable.rightmenurounded35_bl_alpha),
	MENU_RIGHT_45("Menu Right Rounded 45", MenuRightBorderHandler.class, 
			R.drawable.rightmenurounded45_t_alpha, R.drawable.rightmenurounded45_tl_alpha,
			R.drawable.rightmenurounded45_l_alpha, R.drawable.rightmenurounded45_b_alpha,
			R.drawable.rightmenurounded45_bl_alpha),
	MENU_RIGHT_55("Menu Right Rounded 55", MenuRightBorderHandler.class, 
			R.drawable.rightmenurounded55_t_alpha, R.drawable.rightmenurounded55_tl_alpha,
			R.drawable.rightmenurounded55_l_alpha, R.drawable.rightmenurounded55_b_alpha,
			R.drawable.rightmenurounded55_bl_alpha),
	MENU_RIGHT_65("Menu Right Rounded 65", MenuRightBorderHandler.class, 
			R.drawable.rightmenurounded65_t_alpha, R.drawable.rightmenurounded65_tl_alpha,
			R.drawable.rightmenurounded65_l_alpha, R.drawable.rightmenurounded65_b_alpha,
			R.drawable.rightmenurounded65_bl_alpha),
	MENU_RIGHT_75("Menu Right Rounded 75", MenuRightBorderHandler.class, 
			R.drawable.rightmenurounded75_t_alpha, R.drawable.rightmenurounded75_tl_alpha,
			R.drawable.rightmenurounded75_l_alpha, R.drawable.rightmenurounded75_b_alpha,
			R.drawable.rightmenurounded75_bl_alpha),
	MENU_RIGHT_85("Menu Right Rounded 85", MenuRightBorderHandler.class, 
			R.drawable.rightmenurounded85_t_alpha, R.drawable.rightmenurounded85_tl_alpha,
			R.drawable.rightmenurounded85_l_alpha, R.drawable.rightmenurounded85_b_alpha,
			R.drawable.rightmenurounded85_bl_alpha),
	MENU_RIGHT_95("Menu Right Rounded 95", MenuRightBorderHandler.class, 
			R.drawable.rightmenurounded95_t_alpha, R.drawable.rightmenurounded95_tl_alpha,
			R.drawable.rightmenurounded95_l_alpha, R.drawable.rightmenurounded95_b_alpha,
			R.drawable.rightmenurounded95_bl_alpha),
	MENU_RIGHT_105("Menu Right Rounded 105", MenuRightBorderHandler.class, 
			R.drawable.rightmenurounded105_t_alpha, R.drawable.rightmenurounded105_tl_alpha,
			R.drawable.rightmenurounded105_l_alpha, R.drawable.rightmenurounded105_b_alpha,
			R.drawable.rightmenurounded105_bl_alpha),
	MENU_RIGHT_115("Menu Right Rounded 115", MenuRightBorderHandler.class, 
			R.drawable.rightmenurounded115_t_alpha, R.drawable.rightmenurounded115_tl_alpha,
			R.drawable.rightmenurounded115_l_alpha, R.drawable.rightmenurounded115_b_alpha,
			R.drawable.rightmenurounded115_bl_alpha),
	MENU_RIGHT_125("Menu Right Rounded 125", MenuRightBorderHandler.class, 
			R.drawable.rightmenurounded125_t_alpha, R.drawable.rightmenurounded125_tl_alpha,
			R.drawable.rightmenurounded125_l_alpha, R.drawable.rightmenurounded125_b_alpha,
			R.drawable.rightmenurounded125_bl_alpha),
	MENU_RIGHT_135("Menu Right Rounded 135", MenuRightBorderHandler.class, 
			R.drawable.rightmenurounded135_t_alpha, R.drawable.rightmenurounded135_tl_alpha,
			R.drawable.rightmenurounded135_l_alpha, R.drawable.rightmenurounded135_b_alpha,
			R.drawable.rightmenurounded135_bl_alpha),
	MENU_RIGHT_145("Menu Right Rounded 145", MenuRightBorderHandler.class, 
			R.drawable.rightmenurounded145_t_alpha, R.drawable.rightmenurounded145_tl_alpha,
			R.drawable.rightmenurounded145_l_alpha, R.drawable.rightmenurounded145_b_alpha,
			R.drawable.rightmenurounded145_bl_alpha),
	MENU_RIGHT_155("Menu Right Rounded 155", MenuRightBorderHandler.class, 
			R.drawable.rightmenurounded155_t_alpha, R.drawable.rightmenurounded155_tl_alpha,
			R.drawable.rightmenurounded155_l_alpha, R.drawable.rightmenurounded155_b_alpha,
			R.drawable.rightmenurounded155_bl_alpha),
	MENU_RIGHT_165("Menu Right Rounded 165", MenuRightBorderHandler.class, 
			R.drawable.rightmenurounded165_t_alpha, R.drawable.rightmenurounded165_tl_alpha,
			R.drawable.rightmenurounded165_l_alpha, R.drawable.rightmenurounded165_b_alpha,
			R.drawable.rightmenurounded165_bl_alpha),
	MENU_RIGHT_175("Menu Right Rounded 175", MenuRightBorderHandler.class, 
			R.drawable.rightmenurounded175_t_alpha, R.drawable.rightmenurounded175_tl_alpha,
			R.drawable.rightmenurounded175_l_alpha, R.drawable.rightmenurounded175_b_alpha,
			R.drawable.rightmenurounded175_bl_alpha),
	MENU_RIGHT_185("Menu Right Rounded 185", MenuRightBorderHandler.class, 
			R.drawable.rightmenurounded185_t_alpha, R.drawable.rightmenurounded185_tl_alpha,
			R.drawable.rightmenurounded185_l_alpha, R.drawable.rightmenurounded185_b_alpha,
			R.drawable.rightmenurounded185_bl_alpha),
	MENU_RIGHT_195("Menu Right Rounded 195", MenuRightBorderHandler.class, 
			R.drawable.rightmenurounded195_t_alpha, R.drawable.rightmenurounded195_tl_alpha,
			R.drawable.rightmenurounded195_l_alpha, R.drawable.rightmenurounded195_b_alpha,
			R.drawable.rightmenurounded195_bl_alpha),	
			
			/**
			 * Menu-top entries pass five drawables starting with the right edge: r, br, l, b, bl.
			 * No top edge or top corner is listed, so index 0 here is a side edge rather than the
			 * top.
			 */
			MENU_TOP_15("Menu Top Rounded 15", MenuTopBorderHandler.class, 
					R.drawable.topmenurounded15_r_alpha, R.drawable.topmenurounded15_br_alpha,
					R.drawable.topmenurounded15_l_alpha, R.drawable.topmenurounded15_b_alpha,
					R.drawable.topmenurounded15_bl_alpha),
			MENU_TOP_25("Menu Top Rounded 25", MenuTopBorderHandler.class, 
					R.drawable.topmenurounded25_r_alpha, R.drawable.topmenurounded25_br_alpha,
					R.drawable.topmenurounded25_l_alpha, R.drawable.topmenurounded25_b_alpha,
					R.drawable.topmenurounded25_bl_alpha),
			MENU_TOP_35("Menu Top Rounded 35", MenuTopBorderHandler.class, 
					R.drawable.topmenurounded35_r_alpha, R.drawable.topmenurounded35_br_alpha,
					R.drawable.topmenurounded35_l_alpha, R.drawable.topmenurounded35_b_alpha,
					R.drawable.topmenurounded35_bl_alpha),
			MENU_TOP_45("Menu Top Rounded 45", MenuTopBorderHandler.class, 
					R.drawable.topmenurounded45_r_alpha, R.drawable.topmenurounded45_br_alpha,
					R.drawable.topmenurounded45_l_alpha, R.drawable.topmenurounded45_b_alpha,
					R.drawable.topmenurounded45_bl_alpha),
			MENU_TOP_55("Menu Top Rounded 55", MenuTopBorderHandler.class, 
					R.drawable.topmenurounded55_r_alpha, R.drawable.topmenurounded55_br_alpha,
					R.drawable.topmenurounded55_l_alpha, R.drawable.topmenurounded55_b_alpha,
					R.drawable.topmenurounded55_bl_alpha),
			MENU_TOP_65("Menu Top Rounded 65", MenuTopBorderHandler.class, 
					R.drawable.topmenurounded65_r_alpha, R.drawable.topmenurounded65_br_alpha,
					R.drawable.topmenurounded65_l_alpha, R.drawable.topmenurounded65_b_alpha,
					R.drawable.topmenurounded65_bl_alpha),
			MENU_TOP_75("Menu Top Rounded 75", MenuTopBorderHandler.class, 
					R.drawable.topmenurounded75_r_alpha, R.drawable.topmenurounded75_br_alpha,
					R.drawable.topmenurounded75_l_alpha, R.drawable.topmenurounded75_b_alpha,
					R.drawable.topmenurounded75_bl_alpha),
			MENU_TOP_85("Menu Top Rounded 85", MenuTopBorderHandler.class, 
					R.drawable.topmenurounded85_r_alpha, R.drawable.topmenurounded85_br_alpha,
					R.drawable.topmenurounded85_l_alpha, R.drawable.topmenurounded85_b_alpha,
					R.drawable.topmenurounded85_bl_alpha),
			MENU_TOP_95("Menu Top Rounded 95", MenuTopBorderHandler.class, 
					R.drawable.topmenurounded95_r_alpha, R.drawable.topmenurounded95_br_alpha,
					R.drawable.topmenurounded95_l_alpha, R.drawable.topmenurounded95_b_alpha,
					R.drawable.topmenurounded95_bl_alpha),
			MENU_TOP_105("Menu Top Rounded 105", MenuTopBorderHandler.class, 
					R.drawable.topmenurounded105_r_alpha, R.drawable.topmenurounded105_br_alpha,
					R.drawable.topmenurounded105_l_alpha, R.drawable.topmenurounded105_b_alpha,
					R.drawable.topmenurounded105_bl_alpha),
			MENU_TOP_115("Menu Top Rounded 115", MenuTopBorderHandler.class, 
					R.drawable.topmenurounded115_r_alpha, R.drawable.topmenurounded115_br_alpha,
					R.drawable.topmenurounded115_l_alpha, R.drawable.topmenurounded115_b_alpha,
					R.drawable.topmenurounded115_bl_alpha),
			MENU_TOP_125("Menu Top Rounded 125", MenuTopBorderHandler.class, 
					R.drawable.topmenurounded125_r_alpha, R.drawable.topmenurounded125_br_alpha,
					R.drawable.topmenurounded125_l_alpha, R.drawable.topmenurounded125_b_alpha,
					R.drawable.topmenurounded125_bl_alpha),
			MENU_TOP_135("Menu Top Rounded 135", MenuTopBorderHandler.class, 
					R.drawable.topmenurounded135_r_alpha, R.drawable.topmenurounded135_br_alpha,
					R.drawable.topmenurounded135_l_alpha, R.drawable.topmenurounded135_b_alpha,
					R.drawable.topmenurounded135_bl_alpha),
			MENU_TOP_145("Menu Top Rounded 145", MenuTopBorderHandler.class, 
					R.drawable.topmenurounded145_r_alpha, R.drawable.topmenurounded145_br_alpha,
					R.drawable.topmenurounded145_l_alpha, R.drawable.topmenurounded145_b_alpha,
					R.drawable.topmenurounded145_bl_alpha),
			MENU_TOP_155("Menu Top Rounded 155", MenuTopBorderHandler.class, 
					R.drawable.topmenurounded155_r_alpha, R.drawable.topmenurounded155_br_alpha,
					R.drawable.topmenurounded155_l_alpha, R.drawable.topmenurounded155_b_alpha,
					R.drawable.topmenurounded155_bl_alpha),
					/**
					 * Remaining menu-top sizes keep the same five-piece r, br, l, b, bl layout;
					 * the deeper indentation has no effect on the enum.
					 */
					MENU_TOP_165("Menu Top Rounded 165", MenuTopBorderHandler.class, 
							R.drawable.topmenurounded165_r_alpha, R.drawable.topmenurounded165_br_alpha,
							R.drawable.topmenurounded165_l_alpha, R.drawable.topmenurounded165_b_alpha,
							R.drawable.topmenurounded165_bl_alpha),
					MENU_TOP_175("Menu Top Rounded 175", MenuTopBorderHandler.class, 
							R.drawable.topmenurounded175_r_alpha, R.drawable.topmenurounded175_br_alpha,
							R.drawable.topmenurounded175_l_alpha, R.drawable.topmenurounded175_b_alpha,
							R.drawable.topmenurounded175_bl_alpha),
					MENU_TOP_185("Menu Top Rounded 185", MenuTopBorderHandler.class, 
							R.drawable.topmenurounded185_r_alpha, R.drawable.topmenurounded185_br_alpha,
							R.drawable.topmenurounded185_l_alpha, R.drawable.topmenurounded185_b_alpha,
							R.drawable.topmenurounded185_bl_alpha),
					MENU_TOP_195("Menu Top Rounded 195", MenuTopBorderHandler.class, 
							R.drawable.topmenurounded195_r_alpha, R.drawable.topmenurounded195_br_alpha,
							R.drawable.topmenurounded195_l_alpha, R.drawable.topmenurounded195_b_alpha,
							R.drawable.topmenurounded195_bl_alpha),
	
	/**
	 * The vertical menu passes two drawables, right edge then left edge, so
	 * MenuVerticalBorderHandler gets a two-element array.
	 */
	MENU_VERTICAL("Menu Rounded Vertical", MenuVerticalBorderHandler.class, 
			R.drawable.menuverticalrounded_r_alpha, R.drawable.menuverticalrounded_l_alpha),

	/**
	 * The horizontal menu passes two drawables, top edge then bottom edge.
	 */
	MENU_HORIZONTAL("Menu Rounded Horizontal", MenuHorizontalBorderHandler.class, 
			R.drawable.menuhorizontalrounded_t_alpha, R.drawable.menuhorizontalrounded_b_alpha),
	
			
	/**
	 * Neon entries pass sixteen drawables: the eight alpha pieces in top-first interleaved order,
	 * then the eight non-alpha pieces in the same order. Index i and index i+8 thus name the same
	 * position; for example 0 and 8 are both the top edge and 7 and 15 both the top-left corner.
	 * The F constants carry the display name Active Off and the N constants Active On.
	 */
	NEON_ACTIVE_F("Neon Active Off -S", NeonBorderHandler.class,
			R.drawable.neon75_f_t_alpha, R.drawable.neon75_f_tr_alpha,
			R.drawable.neon75_f_r_alpha, R.drawable.neon75_f_br_alpha,
			R.drawable.neon75_f_b_alpha, R.drawable.neon75_f_bl_alpha,
			R.drawable.neon75_f_l_alpha, R.drawable.neon75_f_tl_alpha,
			R.drawable.neon75_f_t, R.drawable.neon75_f_tr, R.drawable.neon75_f_r,
			R.drawable.neon75_f_br, R.drawable.neon75_f_b, R.drawable.neon75_f_bl,
			R.drawable.neon75_f_l, R.drawable.neon75_f_tl),
	NEON_ACTIVE_N("Neon Active On -S", NeonBorderHandler.class,
			R.drawable.neon75_n_t_alpha, R.drawable.neon75_n_tr_alpha,
			R.drawable.neon75_n_r_alpha, R.drawable.neon75_n_br_alpha,
			R.drawable.neon75_n_b_alpha, R.drawable.neon75_n_bl_alpha,
			R.drawable.neon75_n_l_alpha, R.drawable.neon75_n_tl_alpha,
			R.drawable.neon75_n_t, R.drawable.neon75_n_tr, R.drawable.neon75_n_r,
			R.drawable.neon75_n_br, R.drawable.neon75_n_b, R.drawable.neon75_n_bl,
			R.drawable.neon75_n_l, R.drawable.neon75_n_tl),
	/**
	 * Large neon pair, drawn from the neon150 drawables with the same sixteen-element layout as
	 * the small neon75 pair.
	 */
	NEON_ACTIVE_F_L("Neon Active Off -L", NeonBorderHandler.class,
			R.drawable.neon150_f_t_alpha, R.drawable.neon150_f_tr_alpha,
			R.drawable.neon150_f_r_alpha, R.drawable.neon150_f_br_alpha,
			R.drawable.neon150_f_b_alpha, R.drawable.neon150_f_bl_alpha,
			R.drawable.neon150_f_l_alpha, R.drawable.neon150_f_tl_alpha,
			R.drawable.neon150_f_t, R.drawable.neon150_f_tr, R.drawable.neon150_f_r,
			R.drawable.neon150_f_br, R.drawable.neon150_f_b, R.drawable.neon150_f_bl,
			R.drawable.neon150_f_l, R.drawable.neon150_f_tl),
	NEON_ACTIVE_N_L("Neon Active On -L", NeonBorderHandler.class,
			R.drawable.neon150_n_t_alpha, R.drawable.neon150_n_tr_alpha,
			R.drawable.neon150_n_r_alpha, R.drawable.neon150_n_br_alpha,
			R.drawable.neon150_n_b_alpha, R.drawable.neon150_n_bl_alpha,
			R.drawable.neon150_n_l_alpha, R.drawable.neon150_n_tl_alpha,
			R.drawable.neon150_n_t, R.drawable.neon150_n_tr, R.drawable.neon150_n_r,
			R.drawable.neon150_n_br, R.drawable.neon150_n_b, R.drawable.neon150_n_bl,
			R.drawable.neon150_n_l, R.drawable.neon150_n_tl),
	/**
	 * The inactive neon entries draw from the pipe drawables (pipe100 for -L, pipe50 for -S) but
	 * still go to NeonBorderHandler with the sixteen-element alpha-then-plain layout.
	 */
	NEON_INACTIVE_L("Neon Inactive -L", NeonBorderHandler.class,
			R.drawable.pipe100_t_alpha, R.drawable.pipe100_tr_alpha,
			R.drawable.pipe100_r_alpha, R.drawable.pipe100_br_alpha,
			R.drawable.pipe100_b_alpha, R.drawable.pipe100_bl_alpha,
			R.drawable.pipe100_l_alpha, R.drawable.pipe100_tl_alpha,
			R.drawable.pipe100_t, R.drawable.pipe100_tr, R.drawable.pipe100_r,
			R.drawable.pipe100_br, R.drawable.pipe100_b, R.drawable.pipe100_bl,
			R.drawable.pipe100_l, R.drawable.pipe100_tl),
	NEON_INACTIVE_S("Neon Inactive -S", NeonBorderHandler.class,
			R.drawable.pipe50_t_alpha, R.drawable.pipe50_tr_alpha,
			R.drawable.pipe50_r_alpha, R.drawable.pipe50_br_alpha,
			R.drawable.pipe50_b_alpha, R.drawable.pipe50_bl_alpha,
			R.drawable.pipe50_l_alpha, R.drawable.pipe50_tl_alpha,
			R.drawable.pipe50_t, R.drawable.pipe50_tr, R.drawable.pipe50_r,
			R.drawable.pipe50_br, R.drawable.pipe50_b, R.drawable.pipe50_bl,
			R.drawable.pipe50_l, R.drawable.pipe50_tl),
	/**
	 * Oval entries use OvalBorderHandler with alpha drawables in top-first interleaved order;
	 * horizontal ovals come from hoval drawables and vertical ones from voval drawables, and the
	 * size in the display name is repeated in the drawable names.
	 */
	OVAL_H60x30("Oval H 60x30", OvalBorderHandler.class,
			R.drawable.hoval60x30_t_alpha, R.drawable.hoval60x30_tr_alpha,
			R.drawable.hoval60x30_r_alpha, R.drawable.hoval60x30_br_alpha,
			R.drawable.hoval60x30_b_alpha, R.drawable.hoval60x30_bl_alpha,
			R.drawable.hoval60x30_l_alpha, R.drawable.hoval60x30_tl_alpha),
	/**
	 * The three news header entries share OvalBorderHandler and the oval index layout; they differ
	 * only in drawable sets.
	 */
	NEWS_HEADER("News Header", OvalBorderHandler.class,
			R.drawable.newsheader_t_alpha, R.drawable.newsheader_tr_alpha,
			R.drawable.newsheader_r_alpha, R.drawable.newsheader_br_alpha,
			R.drawable.newsheader_b_alpha, R.drawable.newsheader_bl_alpha,
			R.drawable.newsheader_l_alpha, R.drawable.newsheader_tl_alpha),
	NEWS_HEADER_R("News Header Right", OvalBorderHandler.class,
			R.drawable.newsheaderright_t_alpha, R.drawable.newsheaderright_tr_alpha,
			R.drawable.newsheaderright_r_alpha, R.drawable.newsheaderright_br_alpha,
			R.drawable.newsheaderright_b_alpha, R.drawable.newsheaderright_bl_alpha,
			R.drawable.newsheaderright_l_alpha, R.drawable.newsheaderright_tl_alpha),
	NEWS_HEADER_L("News Header Left", OvalBorderHandler.class,
			R.drawable.newsheaderleft_t_alpha, R.drawable.newsheaderleft_tr_alpha,
			R.drawable.newsheaderleft_r_alpha, R.drawable.newsheaderleft_br_alpha,
			R.drawable.newsheaderleft_b_alpha, R.drawable.newsheaderleft_bl_alpha,
			R.drawable.newsheaderleft_l_alpha, R.drawable.newsheaderleft_tl_alpha),
	OVAL_H100x50("Oval H 100x50", OvalBorderHandler.class,
			R.drawable.hoval100x50_t_alpha, R.drawable.hoval100x50_tr_alpha,
			R.drawable.hoval100x50_r_alpha, R.drawable.hoval100x50_br_alpha,
			R.drawable.hoval100x50_b_alpha, R.drawable.hoval100x50_bl_alpha,
			R.drawable.hoval100x50_l_alpha, R.drawable.hoval100x50_tl_alpha),
	OVAL_H150x75("Oval H 150x75", OvalBorderHandler.class,
			R.drawable.hoval150x75_t_alpha, R.drawable.hoval150x75_tr_alpha,
			R.drawable.hoval150x75_r_alpha, R.drawable.hoval150x75_br_alpha,
			R.drawable.hoval150x75_b_alpha, R.drawable.hoval150x75_bl_alpha,
			R.drawable.hoval150x75_l_alpha, R.drawable.hoval150x75_tl_alpha),
	OVAL_H200x100("Oval H 200x100", OvalBorderHandler.class,
			R.drawable.hoval200x100_t_alpha, R.drawable.hoval200x100_tr_alpha,
			R.drawable.hoval200x100_r_alpha, R.drawable.hoval200x100_br_alpha,
			R.drawable.hoval200x100_b_alpha, R.drawable.hoval200x100_bl_alpha,
			R.drawable.hoval200x100_l_alpha, R.drawable.hoval200x100_tl_alpha),
	OVAL_V30x60("Oval V 30x60", OvalBorderHandler.class,
			R.drawable.voval30x60_t_alpha, R.drawable.voval30x60_tr_alpha,
			R.drawable.voval30x60_r_alpha, R.drawable.voval30x60_br_alpha,
			R.drawable.voval30x60_b_alpha, R.drawable.voval30x60_bl_alpha,
			R.drawable.voval30x60_l_alpha, R.drawable.voval30x60_tl_alpha),
	OVAL_V50x100("Oval V 50x100", OvalBorderHandler.class,
			R.drawable.voval50x100_t_alpha, R.drawable.voval50x100_tr_alpha,
			R.drawable.voval50x100_r_alpha, R.drawable.voval50x100_br_alpha,
			R.drawable.voval50x100_b_alpha, R.drawable.voval50x100_bl_alpha,
			R.drawable.voval50x100_l_alpha, R.drawable.voval50x100_tl_alpha),
	OVAL_V75x150("Oval V 75x150", OvalBorderHandler.class,
			R.drawable.voval75x150_t_alpha, R.drawable.voval75x150_tr_alpha,
			R.drawable.voval75x150_r_alpha, R.drawable.voval75x150_br_alpha,
			R.drawable.voval75x150_b_alpha, R.drawable.voval75x150_bl_alpha,
			R.drawable.voval75x150_l_alpha, R.drawable.voval75x150_tl_alpha),
	OVAL_V100x200("Oval V 100x200", OvalBorderHandler.class,
			R.drawable.voval100x200_t_alpha, R.drawable.voval100x200_tr_alpha,
			R.drawable.voval100x200_r_alpha, R.drawable.voval100x200_br_alpha,
			R.drawable.voval100x200_b_alpha, R.drawable.voval100x200_bl_alpha,
			R.drawable.voval100x200_l_alpha, R.drawable.voval100x200_tl_alpha),
	/**
	 * The picture frame uses FrameBorderHandler with the corners-then-edges order, like the bevel
	 * group.
	 */
	PICTURE_FRAME("Picture Frame", FrameBorderHandler.class,
			R.drawable.pf_tl_alpha, R.drawable.pf_tr_alpha,
			R.drawable.pf_br_alpha, R.drawable.pf_bl_alpha,
			R.drawable.pf_t_alpha, R.drawable.pf_r_alpha,
			R.drawable.pf_b_alpha, R.drawable.pf_l_alpha),
	/**
	 * Windows-style popups pass eight non-alpha drawables in top-first interleaved order to
	 * PopupBorderHandler.
	 */
	POPUP("Windows Style Popup", PopupBorderHandler.class, 
			R.drawable.windowspopup_t, R.drawable.windowspopup_tr, 
			R.drawable.windowspopup_r, R.drawable.windowspopup_br, 
			R.drawable.windowspopup_b,
			R.drawable.windowspopup_bl, 
			R.drawable.windowspopup_l, R.drawable.windowspopup_tl),	
	/**
	 * Status-bar popup; same handler and layout as the plain popup, with the windowspopupstatus
	 * drawables.
	 */
	POPUP_STATUS("Windows Style Popup (Status Bar)", PopupBorderHandler.class, 
			R.drawable.windowspopupstatus_t, R.drawable.windowspopupstatus_tr, 
			R.drawable.windowspopupstatus_r, R.drawable.windowspopupstatus_br, 
			R.drawable.windowspopupstatus_b,
			R.drawable.windowspopupstatus_bl, R.drawable.windowspopupstatus_l,
			R.drawable.windowspopupstatus_tl),
	/**
	 * Smart button entries pass sixteen drawables to SmartBorderHandler, eight alpha pieces then
	 * eight non-alpha pieces, both in top-first interleaved order, the same layout as the neon
	 * entries. Small uses the aqua set, Medium the aquasmall set, Large the aquamed set and Very
	 * Large the aqualarge set.
	 */
	SMART_BUBBLED_SMALL("Smart Button Bubbled Small", SmartBorderHandler.class, R.drawable.aqua_t_alpha,
			R.drawable.aqua_tr_alpha, R.drawable.aqua_r_alpha,
			R.drawable.aqua_br_alpha, R.drawable.aqua_b_alpha,
			R.drawable.aqua_bl_alpha, R.drawable.aqua_l_alpha,
			R.drawable.aqua_tl_alpha, R.drawable.aqua_t, R.drawable.aqua_tr, R.drawable.aqua_r,
			R.drawable.aqua_br, R.drawable.aqua_b, R.drawable.aqua_bl,
			R.drawable.aqua_l, R.drawable.aqua_tl),
	SMART_BUBBLED_MEDIUM("Smart Button Bubbled Medium", SmartBorderHandler.class, R.drawable.aquasmall_t_alpha,
			R.drawable.aquasmall_tr_alpha, R.drawable.aquasmall_r_alpha, 
			R.drawable.aquasmall_br_alpha,R.drawable.aquasmall_b_alpha,
			R.drawable.aquasmall_bl_alpha,R.drawable.aquasmall_l_alpha,
			R.drawable.aquasmall_tl_alpha,R.drawable.aquasmall_t, R.drawable.aquasmall_tr,
			R.drawable.aquasmall_r,R.drawable.aquasmall_br, R.drawable.aquasmall_b,
			R.drawable.aquasmall_bl, R.drawable.aquasmall_l, R.drawable.aquasmall_tl),
	SMART_BUBBLED_LARGE("Smart Button Bubbled Large", SmartBorderHandler.class, R.drawable.aquamed_t_alpha,
			R.drawable.aquamed_tr_alpha, R.drawable.aquamed_r_alpha, 
			R.drawable.aquamed_br_alpha,R.drawable.aquamed_b_alpha,
			R.drawable.aquamed_bl_alpha, R.drawable.aquamed_l_alpha,
			R.drawable.aquamed_tl_alpha, R.drawable.aquamed_t,
			R.drawable.aquamed_tr,R.drawable.aquamed_r, R.drawable.aquamed_br,
			R.drawable.aquamed_b,R.drawable.aquamed_bl, R.drawable.aquamed_l, R.drawable.aquamed_tl),
	SMART_BUBBLED_VLARGE("Smart Button Bubbled Very Large", SmartBorderHandler.class, R.drawable.aqualarge_t_alpha,
			R.drawable.aqualarge_tr_alpha, R.drawable.aqualarge_r_alpha, 
			R.drawable.aqualarge_br_alpha,R.drawable.aqualarge_b_alpha,
			R.drawable.aqualarge_bl_alpha, R.drawable.aqualarge_l_alpha,
			R.drawable.aqualarge_tl_alpha, R.drawable.aqualarge_t,
			R.drawable.aqualarge_tr,R.drawable.aqualarge_r, R.drawable.aqualarge_br,
			R.drawable.aqualarge_b,R.drawable.aqualarge_bl, R.drawable.aqualarge_l, R.drawable.aqualarge_tl),
	/**
	 * Squared smart buttons keep the sixteen-element layout; Small, Medium and Large draw from the
	 * sbsquaredsmall, sbsquaredmed and sbsquaredlarge sets respectively.
	 */
	SMART_SQUARED_SMALL("Smart Button Squared Small", SmartBorderHandler.class, R.drawable.sbsquaredsmall_t_alpha,
			R.drawable.sbsquaredsmall_tr_alpha, R.drawable.sbsquaredsmall_r_alpha, 
			R.drawable.sbsquaredsmall_br_alpha,R.drawable.sbsquaredsmall_b_alpha,
			R.drawable.sbsquaredsmall_bl_alpha,R.drawable.sbsquaredsmall_l_alpha,
			R.drawable.sbsquaredsmall_tl_alpha,R.drawable.sbsquaredsmall_t, R.drawable.sbsquaredsmall_tr,
			R.drawable.sbsquaredsmall_r,R.drawable.sbsquaredsmall_br, R.drawable.sbsquaredsmall_b,
			R.drawable.sbsquaredsmall_bl, R.drawable.sbsquaredsmall_l, R.drawable.sbsquaredsmall_tl),
	SMART_SQUARED_MEDIUM("Smart Button Squared Medium", SmartBorderHandler.class, R.drawable.sbsquaredmed_t_alpha,
			R.drawable.sbsquaredmed_tr_alpha, R.drawable.sbsquaredmed_r_alpha, 
			R.drawable.sbsquaredmed_br_alpha,R.drawable.sbsquaredmed_b_alpha,
			R.drawable.sbsquaredmed_bl_alpha, R.drawable.sbsquaredmed_l_alpha,
			R.drawable.sbsquaredmed_tl_alpha,R.drawable.sbsquaredmed_t, R.drawable.sbsquaredmed_tr,
			R.drawable.sbsquaredmed_r,R.drawable.sbsquaredmed_br, R.drawable.sbsquaredmed_b,
			R.drawable.sbsquaredmed_bl, R.drawable.sbsquaredmed_l, R.drawable.sbsquaredmed_tl),
	SMART_SQUARED_LARGE("Smart Button Squared Large", SmartBorderHandler.class, R.drawable.sbsquaredlarge_t_alpha,
			R.drawable.sbsquaredlarge_tr_alpha, R.drawable.sbsquaredlarge_r_alpha, 
			R.drawable.sbsquaredlarge_br_alpha,R.drawable.sbsquaredlarge_b_alpha,
			R.drawable.sbsquaredlarge_bl_alpha, R.drawable.sbsquaredlarge_l_alpha,
			R.drawable.sbsquaredlarge_tl_alpha,R.drawable.sbsquaredlarge_t,
			R.drawable.sbsquaredlarge_tr,R.drawable.sbsquaredlarge_r, R.drawable.sbsquaredlarge_br,
			R.drawable.sbsquaredlarge_b,R.drawable.sbsquaredlarge_bl, R.drawable.sbsquaredlarge_l, R.drawable.sbsquaredlarge_tl);
	
	
	/**
	 * Values the entry listed, in listed order; the length depends on the group: 1 for plain
	 * lines, 2 for the vertical and horizontal menus, 5 for the rounded menus, 8 for most shapes,
	 * and 16 for neon and smart buttons. getHandler hands this same array to every handler it
	 * creates; no copy is made here, so if a handler keeps and alters that array, every later
	 * handler of the same constant sees the change.
	 */
	private final int[] resources;
	/**
	 * Display string shown for the border and the only text that parse, and through it both XML
	 * tables, match against; across the constants declared here no two are equal ignoring case.
	 */
	private final String borderName;
	/**
	 * Handler class created reflectively in getHandler; it needs an accessible no-argument
	 * constructor, or getHandler throws.
	 */
	private final Class<? extends BorderHandler> handler;
	
    /**
     * Returns the display string; for each constant declared here, passing it to parse yields that
     * same constant back.
     */
    public String getBorderName() {
		return borderName;
	}
	
	/**
	 * Varargs lets each entry list as many ids as its handler expects; the array is stored as
	 * given, so the count and order written in the entry are what the handler receives.
	 */
	Border(String borderName, Class<? extends BorderHandler> handler, int... borderResources) {
		this.borderName = borderName;
		this.handler = handler;
		this.resources = borderResources;
	}

    /**
     * Creates a new handler on every call instead of caching one, so callers each get their own
     * instance, configured with this entry's resources and display name.
     */
    public BorderHandler getHandler() {
		try {
			// Class.newInstance needs an accessible no-argument constructor and also rethrows
			// anything that constructor throws, including checked exceptions, all of which the
			// catch below receives.
			BorderHandler h = handler.newInstance();
			// The resources are set before the name; both setters run before the handler is
			// returned, so a caller never sees a handler lacking either value.
			h.setResources(resources);
			h.setBorderName(borderName);
			return h;
		} catch (Exception ex) {
			// Any failure, from creating the instance or from either setter, becomes an unchecked
			// RuntimeException carrying the cause, so callers do not declare checked exceptions
			// but still see the failure.
			throw new RuntimeException(ex);
		}
    }

    /**
     * Linear scan over values() in declaration order, comparing each display name to the argument
     * ignoring case; for example circle 25 returns CIRCLE_25. A null argument matches nothing,
     * since equalsIgnoreCase with null is false. Both XML loaders call this for every border name
     * they read.
     */
    public static Border parse(String borderName) {
    	for (Border b : Border.values()) {
			if (b.borderName.equalsIgnoreCase(borderName))
				return b;
		}
    	// Reached for null, empty or unknown names; callers must handle the null, and the XML
    	// loaders either store it or skip it.
    	return null;
    }
    
    /**
     * Pairs the border drawn in the off state with the one drawn in the on state; filled by the
     * style loader, which leaves a side null when the XML lacks it or names an unknown border.
     */
    public static class BorderStyle {
    	/**
    	 * Set from the string that follows the key 1 inside a style's dict.
    	 */
    	private Border offStyle;
    	/**
    	 * Set from the string that follows the key 2 inside a style's dict.
    	 */
    	private Border onStyle;
		/**
		 * Used by the style loader, which creates an empty pair when it meets a style name and
		 * fills it through the setters as its dict is read.
		 */
		public BorderStyle() {
			super();
		}
		/**
		 * Builds a complete pair in one step; either argument may still be null.
		 */
		public BorderStyle(Border offStyle, Border onStyle) {
			super();
			this.offStyle = offStyle;
			this.onStyle = onStyle;
		}
		public Border getOffStyle() {
			return offStyle;
		}
		public void setOffStyle(Border offStyle) {
			this.offStyle = offStyle;
		}
		public Border getOnStyle() {
			return onStyle;
		}
		public void setOnStyle(Border onStyle) {
			this.onStyle = onStyle;
		}
    }

    
    
    // Style name -> off/on borders, read from the border_styles XML resource
    private static final HashMap<String, BorderStyle> styleNamesMap = new HashMap<String, Border.BorderStyle>() {
		{
			// Double-brace initialization: this instance initializer of an anonymous HashMap
			// subclass runs when the static field initializes, during Border class initialization,
			// so put below adds to the map being built. The file expects a dict whose keys are
			// style names, each mapped to an inner dict with keys 1 and 2 holding border display
			// names; for example a style S whose inner dict maps 1 to Bevel Raised -L and 2 to
			// Bevel Inset -L is stored as S with off BEVEL_RAISED_L and on BEVEL_INSET_L.
			XmlResourceParser xrp = null;
			try {
				// Needs AppContext to already hold a context; if getting it or opening the
				// resource throws, the catch below swallows the exception and the map stays empty,
				// so parseBorderStyle returns null for every name.
				Context ctx = AppContext.getInstance().getContext();
				xrp = ctx.getResources().getXml(R.xml.border_styles);
				int parserEvent;
				// Style name read from the most recent key at depth 1; used as the map key when
				// that style's inner dict closes.
				String currentKey = null;
				// Text of the most recent key at any depth; inside a style's dict it is 1 or 2 and
				// decides which side the next string fills.
				String currentString = null;
				// Name of the most recent start tag; it is not cleared on end tags, so any text
				// reported after a closing tag is treated as belonging to the last tag opened.
				String currentXmlTag = "";
				// Pair being built for the current style; replaced by a new empty pair at each
				// depth-1 key.
				BorderStyle currentValue = null;
				// Count of open dict elements: 1 inside the outer dict, 2 inside a style's dict.
				int currentXmlLevel = 0;
				// Pulls events until END_DOCUMENT; only start tags, text and end tags are acted
				// on, and every other event type falls through the switch unchanged.
				for(parserEvent = xrp.next(); parserEvent != XmlResourceParser.END_DOCUMENT; parserEvent = xrp.next()) {
					switch(parserEvent) {
						case XmlResourceParser.START_TAG:
							currentXmlTag = xrp.getName(); 
							// Only dict tags change the depth; key and string tags just update the
							// current tag name.
							if ("dict".equalsIgnoreCase(currentXmlTag))
								currentXmlLevel++;
							break;
							
						case XmlResourceParser.TEXT:
							// Text is used as reported, without trimming, so a key of 1 with
							// surrounding spaces would not match the side checks below.
							String txt = xrp.getText();
							if ("key".equalsIgnoreCase(currentXmlTag)) {
								currentString = txt;
								// A key at depth 1 names a style and starts a fresh pair; keys at
								// depth 2 only set currentString.
								if (currentXmlLevel == 1) {
									currentKey = currentString;
									currentValue = new BorderStyle();
								}
							}
							else if ("string".equalsIgnoreCase(currentXmlTag) && currentXmlLevel == 2) {
								// Key 1 fills the off side and key 2 the on side; any other key
								// leaves both untouched, and an unknown border name stores null on
								// that side. If a string at depth 2 appears before any depth-1
								// key, currentValue is null, the call throws, and the outer catch
								// ends loading with only the styles stored so far.
								if ("1".equals(currentString))
									currentValue.setOffStyle(Border.parse(txt));
								else if ("2".equals(currentString))
									currentValue.setOnStyle(Border.parse(txt));
							}
							break;
							
						case XmlResourceParser.END_TAG:
							// Depth is counted on closing dict tags only, mirroring the start-tag
							// count.
							if ("dict".equalsIgnoreCase(xrp.getName())) {
								currentXmlLevel--;
								// Dropping back to depth 1 means a style's inner dict just closed,
								// so its pair is stored; a later style with the same name
								// overwrites the earlier one. When the outer dict closes the depth
								// reaches 0 and nothing is stored.
								if (currentXmlLevel == 1)
									put(currentKey, currentValue);
							}
							break;
					}
				}
			} catch (Exception ex) {
			} finally {
				// Closes the parser whether loading finished or failed part way.
				if (xrp != null)
					xrp.close();
			}
			
		}
	};

	/**
	 * Exact, case-sensitive HashMap lookup, unlike Border.parse; returns null for names absent
	 * from the resource or when loading failed before reaching them.
	 */
	public static BorderStyle parseBorderStyle(String borderStyleName) {
		return styleNamesMap.get(borderStyleName);
	}


    
	// Border number -> border, read from the border_number XML resource
	private static final HashMap<Integer, Border> borderNumberMap = new HashMap<Integer, Border>() {
		{
			// Same double-brace pattern as the style map, filled during Border class
			// initialization. The file is read as a flat dict of key and string pairs, each key a
			// number and each string a border display name; for example a key 5 followed by the
			// string Fuzzy stores 5 mapped to FUZZY.
			XmlResourceParser xrp = null;
			try {
				// Same dependency on AppContext as the style loader: a failure here leaves this
				// map empty and parseBorder returns null for every number.
				Context ctx = AppContext.getInstance().getContext();
				xrp = ctx.getResources().getXml(R.xml.border_number);
				// Number from the latest depth-1 key; becomes the map key when the following
				// string tag closes.
				Integer currentNumber = null;
				int parserEvent;
				Border currentValue = null;
				// Incremented on every dict start tag and never decremented, so entries are read
				// only while exactly one dict start tag has been seen.
				int currentXmlLevel = 0;
				String currentXmlTag = "";
				// Same event loop as the style loader, but entries are stored on closing string
				// tags rather than closing dict tags.
				for(parserEvent = xrp.next(); parserEvent != XmlResourceParser.END_DOCUMENT; parserEvent = xrp.next()) {
					switch(parserEvent) {
					case XmlResourceParser.START_TAG:
						// The latest start tag name decides how following text is read; it stays
						// set after the tag closes.
						currentXmlTag = xrp.getName();
						if ("dict".equalsIgnoreCase(currentXmlTag))
							currentXmlLevel++;
						break;
							
					case XmlResourceParser.TEXT:
						// Text is trimmed here, so surrounding whitespace does not stop a number
						// or a name from matching.
						String txt = xrp.getText().trim();
						if (currentXmlLevel == 1) {
							// Each key begins a new entry, which is why the value is reset below.
							if ("key".equalsIgnoreCase(currentXmlTag)) {
								try {
									// Integer.decode accepts decimal, hexadecimal with 0x, 0X or #
									// and octal with a leading zero, so 26, 0x1A and 032 all give
									// 26; a leading zero therefore changes the value, as with 010
									// decoding to 8.
									currentNumber = Integer.decode(txt);
								} catch (NumberFormatException  nfe) {
									// Keys that fail to decode all share -1, so among several such
									// entries the last one read wins.
									currentNumber = -1;
								}
								// Cleared so a string whose name does not parse stores null for
								// this key rather than the previous key's border.
								currentValue = null;
							}
							else if ("string".equalsIgnoreCase(currentXmlTag)) {
								// Only a recognized name replaces the value; if two strings follow
								// one key, an unknown second name leaves the first one in place.
								Border bi = Border.parse(txt);
								if (bi != null)
									currentValue = bi;
							}
						}
						break;
							
					case XmlResourceParser.END_TAG:
						// The test uses the closing tag's own name, so each string element that
						// closes at depth 1 stores an entry, even when its value is null; a
						// repeated number overwrites the earlier entry.
						if (currentXmlLevel == 1 && "string".equalsIgnoreCase(xrp.getName())) {
							put(currentNumber, currentValue);
						}
						break;
					}
				}
			} catch (Exception ex) {
			} finally {
				// Closes the parser whether the loop finished or an exception cut it short.
				if (xrp != null)
					xrp.close();
			}
		}
	};

	/**
	 * Boxes the int and looks it up; null for numbers absent from the resource, numbers whose name
	 * did not parse, or when loading failed, and -1 returns whatever the last undecodable key
	 * stored.
	 */
	public static Border parseBorder(int borderNumber) {
		return borderNumberMap.get(borderNumber);
	}

}
