/*
 * Turns touch and accelerometer input into gesture ids and fires the matching external button on
 * the current page, optionally sending a custom event with a speed rating. One instance, a
 * multi-touch or single-touch subclass picked by SDK level, gets addStartPoint, addMovePoint and
 * addEndPoint for each down, move and up event. The first significant move fixes the gesture type,
 * later moves are checked against that type's axis, and the up event decides completion.
 * Subclasses share the base's point, time, axis and type fields, and a Timer clears the double-tap
 * and shake windows. onStartup must run before shakes are reported.
 */
package com.weltero.tpcontrol.view;

import android.content.Context;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.FloatMath;
import android.view.MotionEvent;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.command.AbstractCommandHandler;
import com.weltero.tpcontrol.xml.page.Button;
import com.weltero.tpcontrol.xml.page.Page;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public abstract class GestureManager implements SensorEventListener
{
	/**
	 * Each gesture carries two ids: the external id used to find an ExternalButton on the page,
	 * and the gce id sent in the custom event. NONE has -1 for both, so it fails both the
	 * externalId >= 0 and gceId > 0 checks.
	 */
	protected enum GestureType
	{
		NONE(EXTERNAL_ID_NONE, GCE_ID_NONE),
		SWIPE_LEFT(EXTERNAL_ID_LEFT, GCE_ID_LEFT),
		SWIPE_RIGHT(EXTERNAL_ID_RIGHT, GCE_ID_RIGHT),
		SWIPE_UP(EXTERNAL_ID_UP, GCE_ID_UP),
		SWIPE_DOWN(EXTERNAL_ID_DOWN, GCE_ID_DOWN),
		ROTATE_LEFT(EXTERNAL_ID_ROTATE_LEFT, GCE_ID_CC_CIRCLE),
		ROTATE_RIGHT(EXTERNAL_ID_ROTATE_RIGHT, GCE_ID_CW_CIRCLE),
		DOUBLE_TAP(EXTERNAL_ID_DOUBLE_TAP, GCE_ID_DOUBLE_TAP),
		SHAKE(EXTERNAL_ID_SHAKE, GCE_ID_SHAKE);

		/**
		 * Linear search by external id, falling back to NONE when nothing matches; for example
		 * parse(36) gives ROTATE_LEFT, whose gce id is 6.
		 */
		public static GestureType parse(int externalId)
		{
			GestureType temp = NONE;
			for (GestureType item : GestureType.values())
			{
				if (item.externalId == externalId)
				{
					temp = item;
					break;
				}
			}
			return temp;
		}

		private GestureType(int externalId, int gceId)
		{
			this.externalId = externalId;
			this.gceId = gceId;
		}

		public int getGceId()
		{
			return gceId;
		}

		private int externalId;
		private int gceId;
	}

	public static final int EXTERNAL_ID_NONE = -1;
	public static final int EXTERNAL_ID_UP = 32;
	public static final int EXTERNAL_ID_DOWN = 33;
	public static final int EXTERNAL_ID_LEFT = 34;
	public static final int EXTERNAL_ID_RIGHT = 35;
	public static final int EXTERNAL_ID_ROTATE_LEFT = 36;
	public static final int EXTERNAL_ID_ROTATE_RIGHT = 37;
	public static final int EXTERNAL_ID_DOUBLE_TAP = 38;
	public static final int EXTERNAL_ID_SHAKE = 39;

	/**
	 * Both subclasses add the first array to platformSupportedExternalIds; only the multi-touch
	 * one adds the rotation pair.
	 */
	public static final int[] EXTERNAL_IDS_PLATFORM_4 = new int[] { EXTERNAL_ID_LEFT, EXTERNAL_ID_RIGHT, EXTERNAL_ID_UP, EXTERNAL_ID_DOWN, EXTERNAL_ID_DOUBLE_TAP, EXTERNAL_ID_SHAKE };
	public static final int[] EXTERNAL_IDS_PLATFORM_5 = new int[] { EXTERNAL_ID_ROTATE_LEFT, EXTERNAL_ID_ROTATE_RIGHT };

	private static final int GCE_ID_NONE = -1;
	private static final int GCE_ID_UP = 1;
	private static final int GCE_ID_DOWN = 2;
	private static final int GCE_ID_RIGHT = 3;
	private static final int GCE_ID_LEFT = 4;
	private static final int GCE_ID_CW_CIRCLE = 5;
	private static final int GCE_ID_CC_CIRCLE = 6;
	private static final int GCE_ID_DOUBLE_TAP = 7;
	private static final int GCE_ID_SHAKE = 8;

	private static final int SPEED_TYPE_FAST = 1;
	private static final int SPEED_TYPE_NORMAL = 2;
	private static final int SPEED_TYPE_SLOW = 3;

	/**
	 * Bounds used in doExternalButton: swipe and rotate values above NORMAL are fast and above
	 * SLOW normal, while tap times at or below NORMAL are fast and at or below SLOW normal.
	 */
	private static final int SPEED_SWIPE_SLOW = 200;
	private static final int SPEED_SWIPE_NORMAL = 480;
	private static final int SPEED_ROTATE_SLOW = 200;
	private static final int SPEED_ROTATE_NORMAL = 480;
	private static final int SPEED_TAP_NORMAL = 200;
	private static final int SPEED_TAP_SLOW = 480;

	/**
	 * Swipe tuning in pixels: moves along the axis are judged in 30-pixel steps, a swipe completes
	 * past 150, the cross axis may drift at most 50 from its start, and each accepted step must go
	 * at least 0.6 times as far along the axis as across it.
	 */
	private static final float TOLERANCE_VERT = 50F;
	private static final float TOLERANCE_HORZ = 50F;
	private static final float TOLERANCE_DOUBLE_TAP = 50F;

	private static final float COMPLETE_SWIPE = 150F;
	private static final float SENSITIVITY_SWIPE = 30F;
	private static final float CHARACTER_SWIPE = .6F;

	/**
	 * Rotation tuning: finger distance may change by less than 150 pixels, steps are judged in
	 * tenths of pi radians, and a rotation completes past a quarter turn.
	 */
	private static final float TOLERANCE_ROTATE = 150F;
	private static final float SENSITIVITY_ROTATE = (float)Math.PI / 10F;
	private static final float CHARACTER_ROTATE = (float)Math.PI / 1200F;

	private static final int PERIOD_DOUBLE_TAP = 1000;
	private static final int PERIOD_SHAKE = 2000;

	/**
	 * Minimum accelerometer magnitude, in the sensor's m/s² units, counted as a shake; gravity
	 * alone gives about 9.8, so a device at rest stays below it.
	 */
	private static final float SENSITIVITY_SHAKE = 15F;

	private static final float PI = (float)Math.PI;
	private static final float PI2 = (float)(Math.PI * 2);

	private static final float COMPLETE_ROTATE = (float)(Math.PI / 4);

	private static volatile GestureManager INSTANCE = null;

	/**
	 * Double-checked locking: the volatile field makes the published instance visible to other
	 * threads. ECLAIR and later get the multi-touch manager.
	 */
	public static GestureManager getInstance()
	{
		if (INSTANCE == null)
		{
			synchronized (GestureManager.class)
			{
				if (INSTANCE == null)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
						INSTANCE = new MultiTouchGestureManager();
					else
						INSTANCE = new SingleTouchGestureManager();
				}
			}
		}

		return INSTANCE;
	}

	/**
	 * Clears only the reference; the next getInstance builds a fresh manager and rereads the
	 * preference.
	 */
	public static void drop()
	{
		INSTANCE = null;
	}

	/**
	 * A failing service lookup leaves sensorManager null. The platform id set is created here
	 * because subclass constructors fill it after this body runs, and active, read from the
	 * default shared preferences with true as default, overrides the field's false initializer.
	 */
	protected GestureManager()
	{
		try
		{
			sensorManager = (SensorManager)(AppContext.getInstance().getActivity().getSystemService(Context.SENSOR_SERVICE));
		}
		catch (Exception e)
		{
		}
		platformSupportedExternalIds = new HashSet<Integer>();
		active = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext())
				.getBoolean(AppContext.getInstance().getActivity().getResources().getString(R.string.key_gesture), true);
	}

	/**
	 * Collects the ids of all buttons on the external button pages, keeps only those this platform
	 * can detect, and registers the first accelerometer only when shake is among them. A failure
	 * while reading pages keeps the ids collected so far.
	 */
	public void onStartup()
	{
		supportedExternalIds = new HashSet<Integer>();
		try
		{
			for (Page externalButtonPage : AppContext.getInstance().getTp4Data().getExternalButtonPages().values())
				for (Button button : externalButtonPage.getButtons())
					supportedExternalIds.add(button.getId());
		}
		catch (Exception e)
		{
		}
		supportedExternalIds.retainAll(platformSupportedExternalIds);

		List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (sensors.size() > 0 && supportedExternalIds.contains(EXTERNAL_ID_SHAKE))
		{
			Sensor accelerometer = sensors.get(0);
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public void onShutdown()
	{
		sensorManager.unregisterListener(this);
	}

	/**
	 * Returns the live set, not a copy; it is empty until onStartup runs.
	 */
	public Set<Integer> getSupportedExternalIds()
	{
		return supportedExternalIds;
	}

	public abstract void addStartPoint(final MotionEvent event, int index);

	public abstract void addEndPoint(final MotionEvent event, int index);

	protected void log1()
	{
	}

	protected void log2()
	{
	}

	/**
	 * Picks the swipe direction from the first significant move and loads the axis fields:
	 * variable is the coordinate moving along the swipe, constant the one that should stay steady.
	 * Equal |dx| and |dy| count as vertical. For example prev (100,100) and curr (130,110) give
	 * SWIPE_RIGHT with variableStart 100, variableCurr 130, constantStart 100 and constantCurr
	 * 110.
	 */
	protected void doDetectType()
	{
		float dx = pointCurr.x - pointPrev.x;
		float dy = pointCurr.y - pointPrev.y;

		if (Math.abs(dx) > Math.abs(dy))
			type = (dx > 0 ? GestureType.SWIPE_RIGHT : GestureType.SWIPE_LEFT);
		else
			type = (dy > 0 ? GestureType.SWIPE_DOWN : GestureType.SWIPE_UP);

		timeStart = System.currentTimeMillis();

		switch (type)
		{
		case SWIPE_LEFT:
			variableStart = pointPrev.x;
			variableCurr = pointCurr.x;
			variableSensitivity = -SENSITIVITY_SWIPE;
			variableCompletedValue = -COMPLETE_SWIPE;

			constantStart = pointPrev.y;
			constantCurr = pointCurr.y;
			constantTolerance = TOLERANCE_HORZ;

			character = CHARACTER_SWIPE;
			break;

		case SWIPE_RIGHT:
			variableStart = pointPrev.x;
			variableCurr = pointCurr.x;
			variableSensitivity = SENSITIVITY_SWIPE;
			variableCompletedValue = COMPLETE_SWIPE;

			constantStart = pointPrev.y;
			constantCurr = pointCurr.y;
			constantTolerance = TOLERANCE_HORZ;

			character = CHARACTER_SWIPE;
			break;

		case SWIPE_UP:
			variableStart = pointPrev.y;
			variableCurr = pointCurr.y;
			variableSensitivity = -SENSITIVITY_SWIPE;
			variableCompletedValue = -COMPLETE_SWIPE;

			constantStart = pointPrev.x;
			constantCurr = pointCurr.x;
			constantTolerance = TOLERANCE_VERT;

			character = CHARACTER_SWIPE;
			break;

		case SWIPE_DOWN:
			variableStart = pointPrev.y;
			variableCurr = pointCurr.y;
			variableSensitivity = SENSITIVITY_SWIPE;
			variableCompletedValue = COMPLETE_SWIPE;

			constantStart = pointPrev.x;
			constantCurr = pointCurr.x;
			constantTolerance = TOLERANCE_VERT;

			character = CHARACTER_SWIPE;
			break;
		}
	}

	protected abstract void onGestBroken(final MotionEvent event);

	protected abstract boolean doMove(final MotionEvent event);

	/**
	 * pointStart must be set before doDetectType, since the multi-touch override measures the
	 * starting angle and distance from it.
	 */
	private void detectType()
	{
		pointStart.x = pointPrev.x;
		pointStart.y = pointPrev.y;

		doDetectType();

		log1();
	}

	/**
	 * A completed swipe maps its type to the swipe id. Otherwise taps are handled: a release while
	 * type is NONE opens a 1000 ms window, keeps the release point in pointPrev and sets
	 * DOUBLE_TAP; a second release inside the window within 50 pixels yields the double-tap id.
	 * Any other case returns the externalId passed in.
	 */
	protected int calcExternalId(int externalId, boolean completed, final MotionEvent event)
	{
		if (completed)
		{
			switch (type)
			{
			case SWIPE_LEFT:
				externalId = EXTERNAL_ID_LEFT;
				break;
			case SWIPE_RIGHT:
				externalId = EXTERNAL_ID_RIGHT;
				break;
			case SWIPE_UP:
				externalId = EXTERNAL_ID_UP;
				break;
			case SWIPE_DOWN:
				externalId = EXTERNAL_ID_DOWN;
				break;
			}
		}
		else
		{
			switch (type)
			{
			case NONE:
				tapChecking = true;
				// Cancelling the earlier task keeps an old window from closing the new one early.
				if (tapTask != null)
					tapTask.cancel();
				timer.schedule(tapTask = new TimerTask()
				{
					@Override
					public void run()
					{
						// Runs on the Timer's thread and resets type only if no second tap has
						// already cleared it.
						tapChecking = false;
						if (GestureType.DOUBLE_TAP == type)
							type = GestureType.NONE;
					}
				}, PERIOD_DOUBLE_TAP);

				pointPrev.x = event.getX();
				pointPrev.y = event.getY();

				type = GestureType.DOUBLE_TAP;
				break;

			case DOUBLE_TAP:
				if (tapChecking)
				{
					pointCurr.x = event.getX();
					pointCurr.y = event.getY();

					// A second tap 50 pixels or more away gives no id and leaves type DOUBLE_TAP,
					// so another tap near the first release can still match until the timer fires.
					if (distance(pointPrev, pointCurr) < TOLERANCE_DOUBLE_TAP)
					{
						externalId = EXTERNAL_ID_DOUBLE_TAP;
						type = GestureType.NONE;
					}
				}
				break;
			}
		}
		return externalId;
	}

	/**
	 * Controls only the custom event; the external button's own touch handler fires either way.
	 */
	public final void setSendEvent(boolean sendEvent)
	{
		this.sendEvent = sendEvent;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	/**
	 * Fires the button for a non-negative id on the current page with a zeroed TouchEvent, then,
	 * if sendEvent is on and the gesture has a positive gce id, rates its speed and sends a custom
	 * event. Exceptions in lookup or sending are swallowed.
	 */
	protected void doExternalButton(int externalId)
	{
		timeCurr = System.currentTimeMillis();

		try
		{
			if (externalId >= 0)
			{
				ExternalButton externalButton = AppContext.getInstance().getControlListener().getCurrentPage().getExternalButtonById(externalId);
				if (null != externalButton)
				{
					TouchEvent touchEvent = new TouchEvent(0, 0, 0, 0, 0);
					externalButton.onTouchEvent(touchEvent);

					if (sendEvent)
					{
						GestureType type = GestureType.parse(externalId);
						final int gceId = type.getGceId();

						if (gceId > 0)
						{
							// These defaults stay for gestures without a rating, so SHAKE is sent
							// as NORMAL with value 0.
							int speedType = SPEED_TYPE_NORMAL;
							int speedValue = 0;
							switch (type)
							{
							case SWIPE_LEFT:
							case SWIPE_RIGHT:
							case SWIPE_UP:
							case SWIPE_DOWN:
							{
								// Pixels per second along the axis: 300 pixels in 500 ms gives 0.6
								// * 1000 = 600, above 480, so FAST. Equal timestamps make the
								// float division infinite or NaN, which Math.round turns into
								// Integer.MAX_VALUE or 0.
								speedValue = Math.round(Math.abs((variableCurr - variableStart) / (timeCurr - timeStart)) * 1000f);
								if (speedValue > SPEED_SWIPE_NORMAL)
									speedType = SPEED_TYPE_FAST;
								else if (speedValue > SPEED_SWIPE_SLOW)
									speedType = SPEED_TYPE_NORMAL;
								else
									speedType = SPEED_TYPE_SLOW;
								break;
							}
							case ROTATE_LEFT:
							case ROTATE_RIGHT:
							{
								// Angle change times a quarter of the summed start and end finger
								// distances: 1.57 rad with both distances 400 gives 1.57 * 800 / 4
								// ≈ 314, between 200 and 480, so NORMAL.
								speedValue = Math.round(Math.abs((variableCurr - variableStart) * (constantCurr + constantStart) / 4f));
								if (speedValue > SPEED_ROTATE_NORMAL)
									speedType = SPEED_TYPE_FAST;
								else if (speedValue > SPEED_ROTATE_SLOW)
									speedType = SPEED_TYPE_NORMAL;
								else
									speedType = SPEED_TYPE_SLOW;
								break;
							}
							case DOUBLE_TAP:
							{
								// timeStart was normally last reset when the first tap's release
								// passed through here, so a 150 ms gap between releases gives
								// FAST.
								speedValue = (int)(timeCurr - timeStart);
								if (speedValue <= SPEED_TAP_NORMAL)
									speedType = SPEED_TYPE_FAST;
								else if (speedValue <= SPEED_TAP_SLOW)
									speedType = SPEED_TYPE_NORMAL;
								else
									speedType = SPEED_TYPE_SLOW;
								break;
							}
							}

							AbstractCommandHandler.sendCustomEvent((short)600, (short)1, (short)1, (short)0, gceId, speedType, speedValue, null);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		// Runs whether or not an id fired: moving variableStart up to variableCurr zeroes the
		// completion ratio, so a later tap is not read as a completed swipe from stale axis
		// values. A shake from the sensor callback resets these same fields.
		timeStart = System.currentTimeMillis();
		variableStart = variableCurr;
	}

	/**
	 * Swipe types read x or y from pointCurr; any other type yields 0 here.
	 */
	protected float calcVariableNew()
	{
		float temp = 0;

		switch (type)
		{
		case SWIPE_LEFT:
		case SWIPE_RIGHT:
			temp = pointCurr.x;
			break;

		case SWIPE_UP:
		case SWIPE_DOWN:
			temp = pointCurr.y;
			break;
		}

		return temp;
	}

	protected float calcConstantNew()
	{
		float temp = 0;

		switch (type)
		{
		case SWIPE_LEFT:
		case SWIPE_RIGHT:
			temp = pointCurr.y;
			break;

		case SWIPE_UP:
		case SWIPE_DOWN:
			temp = pointCurr.x;
			break;
		}

		return temp;
	}

	/**
	 * Moves of 5 pixels or less are ignored by doMove. The first real move while NONE or
	 * DOUBLE_TAP fixes the type, so a one-finger move during a second tap ends the double-tap
	 * chance. Later moves are judged only once they cover a whole sensitivity step; shorter ones
	 * stay pending because variableCurr is not advanced.
	 */
	public void addMovePoint(final MotionEvent event, int index)
	{
		if (active && doMove(event))
		{
			log2();

			if (type == GestureType.NONE || type == GestureType.DOUBLE_TAP)
				detectType();
			else
			{
				final float variableNew = calcVariableNew();
				final float diffVariable = variableNew - variableCurr;

				final float constantNew = calcConstantNew();
				final float diffConstant = constantNew - constantCurr;

				float diff = diffVariable / variableSensitivity;
				if (!(Math.abs(diff) < 1))
				{
					final float tempVariable = Math.abs(diffVariable);
					final float tempConstant = Math.abs(diffConstant);
					final float tempCharacter = tempVariable / tempConstant;

					log1();

					// Broken when the step goes backwards, leans too far across the axis, or the
					// cross coordinate drifts past tolerance. For SWIPE_RIGHT from (100,100) with
					// variableCurr 130, constantCurr 110: a move to (170,140) gives diff ≈ 1.33,
					// ratio ≈ 1.33, drift 40, accepted; (170,160) drifts 60 and restarts the
					// gesture. No cross movement gives an infinite ratio, which passes.
					boolean broken = diff < 0 || tempCharacter < character || Math.abs(constantNew - constantStart) > constantTolerance;
					if (broken)
						onGestBroken(event);
					else
					{
						variableCurr = variableNew;
						constantCurr = constantNew;
					}
				}
			}
		}
	}

	/**
	 * atan2 of the vector from p1 to p2, in -pi to pi; since screen y grows downward, a rising
	 * angle means the pair turned clockwise on screen.
	 */
	private static float angle(final PointF p1, final PointF p2)
	{
		return (float)(Math.atan2(p2.y - p1.y, p2.x - p1.x));
	}

	// Shifts source by whole turns so that it lies within PI of base
	private static float calcAngle(float base, float source)
	{
		// Example: base 3.0 and source -3.0 give D = -6.0 and floor((6.0 + pi) / 2pi) = 1, so
		// source becomes about 3.28, keeping a rotation across the -pi/pi seam continuous.
		final float D = source - base;
		if (D > PI)
			source -= Math.floor((D + PI) / PI2) * PI2;
		else if (D < -PI)
			source += Math.floor((-D + PI) / PI2) * PI2;

		return source;
	}

	private static float distance(final PointF p1, final PointF p2)
	{
		final float dx = p2.x - p1.x;
		final float dy = p2.y - p1.y;

		return FloatMath.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Reports a shake when the acceleration vector's length reaches 15, then ignores the sensor
	 * for 2000 ms; (10, 8, 9.8) has length about 16.1. While active is false nothing is reported,
	 * though the listener stays registered.
	 */
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (active)
		{
			switch (event.sensor.getType())
			{
			case Sensor.TYPE_ACCELEROMETER:
				if (!shakeDelayCheking)
				{
					final float x = event.values[0];
					final float y = event.values[1];
					final float z = event.values[2];
					final float sqrt = FloatMath.sqrt(x * x + y * y + z * z);

					if (sqrt >= SENSITIVITY_SHAKE)
					{
						shakeDelayCheking = true;

						timer.schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								shakeDelayCheking = false;
							}
						}, PERIOD_SHAKE);

						doExternalButton(EXTERNAL_ID_SHAKE);
					}
				}
				break;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	private boolean sendEvent = true;

	protected boolean active = false;

	protected Set<Integer> supportedExternalIds = new HashSet<Integer>();
	protected Set<Integer> platformSupportedExternalIds;
	protected SensorManager sensorManager;

	/**
	 * Both flags are cleared by Timer tasks on another thread.
	 */
	protected volatile boolean shakeDelayCheking;
	protected volatile boolean tapChecking;

	/**
	 * NONE between gestures; DOUBLE_TAP survives touch starts and ends so a second tap can still
	 * match.
	 */
	protected volatile GestureType type = GestureType.NONE;

	/**
	 * Pending double-tap timeout, kept so a new first tap can cancel it.
	 */
	private TimerTask tapTask;

	protected long timeStart;
	protected long timeCurr;
	/**
	 * pointStart is where the current gesture was detected, pointPrev and pointCurr the last two
	 * positions accepted by doMove; calcExternalId also reuses pointPrev for the first tap's
	 * release point.
	 */
	protected final PointF pointStart = new PointF();
	protected final PointF pointPrev = new PointF();
	protected final PointF pointCurr = new PointF();

	/**
	 * Axis state filled at detection: the moving value (x, y or finger angle) with its start, step
	 * size and signed completion distance, then the steady value (y, x or finger distance) with
	 * its start and allowed drift, and character, the minimum along-to-across step ratio.
	 */
	protected float variableCurr;
	protected float variableStart;
	protected float variableSensitivity;
	protected float variableCompletedValue;

	protected float constantCurr;
	protected float constantStart;
	protected float constantTolerance;

	protected float character;

	protected Timer timer = new Timer();

	/**
	 * Adds two-finger rotation on top of the base swipes and taps; multiTouch switches every
	 * override between one-finger and two-finger handling, with the second finger kept in
	 * pointStart2, pointPrev2 and pointCurr2.
	 */
	private static class MultiTouchGestureManager extends GestureManager
	{
		private MultiTouchGestureManager()
		{
			for (int externalId : EXTERNAL_IDS_PLATFORM_4)
				platformSupportedExternalIds.add(externalId);
			for (int externalId : EXTERNAL_IDS_PLATFORM_5)
				platformSupportedExternalIds.add(externalId);
		}

		@Override
		public void addStartPoint(final MotionEvent event, int index)
		{
			if (active)
			{
				// Two or more pointers start a two-finger gesture from pointers 0 and 1; otherwise
				// the default pointer's position is used.
				if (event.getPointerCount() >= 2)
				{
					pointCurr.x = event.getX(0);
					pointCurr.y = event.getY(0);
					pointCurr2.x = event.getX(1);
					pointCurr2.y = event.getY(1);
					multiTouch = true;
				}
				else
				{
					pointCurr.x = event.getX();
					pointCurr.y = event.getY();
				}

				if (GestureType.DOUBLE_TAP != type)
					type = GestureType.NONE;
			}
		}

		@Override
		public void addEndPoint(final MotionEvent event, int index)
		{
			if (active)
			{
				// The ratio exceeds 1 only past the target in the gesture's own direction: a left
				// swipe of -160 over -150 gives about 1.07.
				final boolean completed = (variableCurr - variableStart) / variableCompletedValue > 1;

				int externalId = EXTERNAL_ID_NONE;
				// A two-finger gesture yields a rotation id only on an up event still reporting
				// two pointers; one-finger gestures go through calcExternalId.
				if (multiTouch)
				{
					if (event.getPointerCount() >= 2)
					{
						multiTouch = false;

						if (completed)
						{
							switch (type)
							{
							case ROTATE_LEFT:
								externalId = EXTERNAL_ID_ROTATE_LEFT;
								break;
							case ROTATE_RIGHT:
								externalId = EXTERNAL_ID_ROTATE_RIGHT;
								break;
							}
						}
					}
				}
				else
				{
					externalId = calcExternalId(EXTERNAL_ID_NONE, completed, event);

					multiTouch = false;
				}

				doExternalButton(externalId);

				if (GestureType.DOUBLE_TAP != type)
					type = GestureType.NONE;
			}
		}

		/**
		 * For two fingers, if their distance changed by less than 150 pixels, the sign of the
		 * angle change picks the direction; otherwise type stays and the next move tries again.
		 * Fingers going from (100,100),(300,100) to (100,100),(300,180) turn about 0.38 rad while
		 * the distance grows from 200 to about 215, giving ROTATE_RIGHT.
		 */
		@Override
		protected void doDetectType()
		{
			if (multiTouch)
			{
				pointStart2.x = pointPrev2.x;
				pointStart2.y = pointPrev2.y;

				timeStart = System.currentTimeMillis();

				variableStart = angle(pointStart, pointStart2);
				variableCurr = calcAngle(variableStart, angle(pointCurr, pointCurr2));

				constantStart = distance(pointStart, pointStart2);
				constantCurr = distance(pointCurr, pointCurr2);

				if (Math.abs(constantCurr - constantStart) < TOLERANCE_ROTATE)
				{
					if (variableCurr - variableStart < 0)
						type = GestureType.ROTATE_LEFT;
					else
						type = GestureType.ROTATE_RIGHT;
				}

				switch (type)
				{
				case ROTATE_LEFT:
					variableSensitivity = -SENSITIVITY_ROTATE;
					variableCompletedValue = -COMPLETE_ROTATE;

					constantTolerance = TOLERANCE_ROTATE;

					character = CHARACTER_ROTATE;
					break;

				case ROTATE_RIGHT:
					variableSensitivity = SENSITIVITY_ROTATE;
					variableCompletedValue = COMPLETE_ROTATE;

					constantTolerance = TOLERANCE_ROTATE;

					character = CHARACTER_ROTATE;
					break;
				}
			}
			else
				super.doDetectType();
		}

		/**
		 * A move counts when either tracked finger shifts by more than 5 pixels on either axis;
		 * current points then become previous ones.
		 */
		@Override
		protected boolean doMove(final MotionEvent event)
		{
			boolean moved = false;

			float x0 = 0;
			float y0 = 0;
			float x1 = 0;
			float y1 = 0;
			if (multiTouch)
			{
				x0 = event.getX(0);
				y0 = event.getY(0);
				x1 = event.getX(1);
				y1 = event.getY(1);
			}
			else
			{
				x0 = event.getX();
				y0 = event.getY();
			}

			moved |= Math.abs(x0 - pointCurr.x) > 5;
			moved |= Math.abs(y0 - pointCurr.y) > 5;

			if (multiTouch)
			{
				moved |= Math.abs(x1 - pointCurr2.x) > 5;
				moved |= Math.abs(y1 - pointCurr2.y) > 5;
			}

			if (moved)
			{
				pointPrev.x = pointCurr.x;
				pointPrev.y = pointCurr.y;
				pointCurr.x = x0;
				pointCurr.y = y0;

				if (multiTouch)
				{
					pointPrev2.x = pointCurr2.x;
					pointPrev2.y = pointCurr2.y;
					pointCurr2.x = x1;
					pointCurr2.y = y1;
				}
			}

			return moved;
		}

		@Override
		protected float calcVariableNew()
		{
			float temp = 0;

			switch (type)
			{
			case ROTATE_LEFT:
			case ROTATE_RIGHT:
				// Unwrapping against variableCurr keeps the angle continuous past the -pi/pi seam.
				temp = calcAngle(variableCurr, angle(pointCurr, pointCurr2));
				break;

			default:
				temp = super.calcVariableNew();
				break;
			}

			return temp;
		}

		@Override
		protected float calcConstantNew()
		{
			float temp = 0;

			switch (type)
			{
			case ROTATE_LEFT:
			case ROTATE_RIGHT:
				temp = distance(pointCurr, pointCurr2);
				break;

			default:
				temp = super.calcConstantNew();
				break;
			}

			return temp;
		}

		/**
		 * Restarts from the current event; with two or more pointers this re-enters two-finger
		 * mode.
		 */
		@Override
		protected void onGestBroken(final MotionEvent event)
		{
			addStartPoint(event, (event.getPointerCount() > 1 ? 1 : 0));
		}

		private boolean multiTouch;
		private final PointF pointStart2 = new PointF();
		private final PointF pointPrev2 = new PointF();
		private final PointF pointCurr2 = new PointF();
	}

	/**
	 * One-finger variant for older platforms: swipes, double tap and shake, all through the base
	 * logic.
	 */
	private static class SingleTouchGestureManager extends GestureManager
	{
		private SingleTouchGestureManager()
		{
			for (int externalId : EXTERNAL_IDS_PLATFORM_4)
				platformSupportedExternalIds.add(externalId);
		}

		@Override
		public void addStartPoint(final MotionEvent event, int index)
		{
			if (active)
			{
				pointCurr.x = event.getX();
				pointCurr.y = event.getY();

				if (GestureType.DOUBLE_TAP != type)
					type = GestureType.NONE;
			}
		}

		@Override
		public void addEndPoint(final MotionEvent event, int index)
		{
			if (active)
			{
				// Same completion rule as the multi-touch class, but every release goes through
				// calcExternalId.
				final boolean completed = (variableCurr - variableStart) / variableCompletedValue > 1;

				int externalId = calcExternalId(EXTERNAL_ID_NONE, completed, event);
				doExternalButton(externalId);

				if (GestureType.DOUBLE_TAP != type)
					type = GestureType.NONE;
			}
		}

		@Override
		protected boolean doMove(final MotionEvent event)
		{
			boolean moved = false;

			float x = event.getX();
			float y = event.getY();

			moved |= Math.abs(x - pointCurr.x) > 5;
			moved |= Math.abs(y - pointCurr.y) > 5;

			if (moved)
			{
				pointPrev.x = pointCurr.x;
				pointPrev.y = pointCurr.y;
				pointCurr.x = x;
				pointCurr.y = y;
			}

			return moved;
		}

		/**
		 * Restarts at the current position with type NONE, so the next move detects a fresh type.
		 */
		@Override
		protected void onGestBroken(final MotionEvent event)
		{
			addStartPoint(event, -1);
		}
	}
}
