/*
 * Maps each slider style's display name to a renderer class and an ordered array of drawable ids.
 * Renderers read the array by position: indexes 0 to 3 are the top, bottom, left and right pieces
 * and 4 and 5 the horizontal and vertical centers. The ball style adds the same six as full images
 * at 6 to 11. getHandler builds a fresh renderer each call and hands it the style's array.
 */
package com.weltero.tpcontrol.bargraph;

import com.weltero.tpcontrol.R;

public enum BargraphSlider {
	CIRCLE_L("Circle -L", CircleBargraphHandler.class,
			R.drawable.circlel_t_alpha, R.drawable.circlel_b_alpha,
			R.drawable.circlel_l_alpha, R.drawable.circlel_r_alpha,
			R.drawable.circlel_h_alpha, R.drawable.circlel_v_alpha ),
	CIRCLE_M("Circle -M", CircleBargraphHandler.class,
			R.drawable.circlem_t_alpha, R.drawable.circlem_b_alpha,
			R.drawable.circlem_l_alpha, R.drawable.circlem_r_alpha,
			R.drawable.circlem_h_alpha, R.drawable.circlem_v_alpha ),
	CIRCLE_S("Circle -S", CircleBargraphHandler.class,
			R.drawable.circles_t_alpha, R.drawable.circles_b_alpha,
			R.drawable.circles_l_alpha, R.drawable.circles_r_alpha,
			R.drawable.circles_h_alpha, R.drawable.circles_v_alpha ),
	/**
	 * BALL is the only entry with twelve ids, which it needs because BallBargraphHandler reads
	 * indexes up to 11.
	 */
	BALL("Ball", BallBargraphHandler.class,
			R.drawable.ball_t_alpha, R.drawable.ball_b_alpha,
			R.drawable.ball_l_alpha, R.drawable.ball_r_alpha,
			R.drawable.ball_h_alpha, R.drawable.ball_v_alpha,
			R.drawable.ball_t, R.drawable.ball_b, R.drawable.ball_l,
			R.drawable.ball_r, R.drawable.ball_h, R.drawable.ball_v ),
	PRECISION("Precision", PrecisionBargraphHandler.class,
			R.drawable.prec_t_alpha, R.drawable.prec_b_alpha,
			R.drawable.prec_l_alpha, R.drawable.prec_r_alpha,
			R.drawable.prec_h_alpha, R.drawable.prec_v_alpha ),
	RECTANGLE_S("Rectangle -S", RectangleBargraphHandler.class,
			R.drawable.lines_t, R.drawable.lines_b,
			R.drawable.lines_l, R.drawable.lines_r,
			R.drawable.lines_h, R.drawable.lines_v ),
	RECTANGLE_M("Rectangle -M", RectangleBargraphHandler.class,
			R.drawable.linem_t, R.drawable.linem_b,
			R.drawable.linem_l, R.drawable.linem_r,
			R.drawable.linem_h, R.drawable.linem_v ),
	RECTANGLE_L("Rectangle -L", RectangleBargraphHandler.class,
			R.drawable.linel_t, R.drawable.linel_b,
			R.drawable.linel_l, R.drawable.linel_r,
			R.drawable.linel_h, R.drawable.linel_v ),
	WINDOWS("Windows", WindowsBargraphHandler.class,
			R.drawable.windows_t, R.drawable.windows_b,
			R.drawable.windows_l, R.drawable.windows_r,
			R.drawable.windows_h, R.drawable.windows_v ),
	WINDOWS_ACTIVE("Windows Active", WindowsBargraphHandler.class,
			R.drawable.windowactive_t, R.drawable.windowactive_b,
			R.drawable.windowactive_l, R.drawable.windowactive_r,
			R.drawable.windowactive_h, R.drawable.windowactive_v );

	private final String bargraphName;
	private final Class<? extends BargraphHandler> handler;
	private final int[] resources;

	/**
	 * The varargs array is kept as passed and given to every handler this constant creates, so all
	 * of them share it.
	 */
	private BargraphSlider( String bargraphName, Class<? extends BargraphHandler> handler,
							int... resources )
	{
		this.bargraphName = bargraphName;
		this.handler = handler;
		this.resources = resources;
	}

	public BargraphHandler getHandler()
	{
		try
		{
			// newInstance needs an accessible no-argument constructor; any failure is rethrown
			// unchecked.
			BargraphHandler h = handler.newInstance();
			h.setResources( resources );
			return h;
		} catch( Exception ex )
		{
			throw new RuntimeException( ex );
		}
	}

	/**
	 * Matches display names exactly and case-sensitively; an unknown or null name yields null.
	 */
	public static BargraphSlider parse( String bargraphName )
	{
		for( BargraphSlider c : values() )
		{
			if( c.bargraphName.equals( bargraphName ) )
				return c;
		}
		return null;
	}
}
