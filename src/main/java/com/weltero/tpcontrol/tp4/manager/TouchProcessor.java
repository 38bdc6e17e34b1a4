/*
 * Turns touch input and accelerometer readings into gestures and fires matching external buttons.
 * Swipes and double taps come from the Android GestureDetector, which receives every event that
 * processTouchEvent handles. Rotation is tracked by hand from the path of up to two fingers.
 * Shakes come from onSensorChanged. Every gesture goes through performGestureAction. It looks up a
 * button on the current page's external-button page or on page 0 whose id matches the gesture,
 * presses and releases it through the ExternalButtonController, and can report the gesture over
 * the NetLinx connection. isDetectionCancelled is set after each gesture and cleared by onDown, so
 * a touch sequence fires at most one touch gesture.
 */
package com.weltero.tpcontrol.tp4.manager;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.net.nl.NLCustomEvents;
import com.weltero.tpcontrol.net.socket.SKTSocket;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.controller.ExternalButtonController;
import com.weltero.tpcontrol.tp4.controller.PageController;
import com.weltero.tpcontrol.tp4.model.Tp4Project;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.tp4.view.Tp4Layout;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.utils.SKTCommandHelper;

import java.util.ArrayList;
import java.util.List;

public final class TouchProcessor implements SensorEventListener, GestureDetector.OnDoubleTapListener,
		GestureDetector.OnGestureListener, UIDependantManager {

	private static final int GESTURE_FINGER_SHAKE_TOLERANCE = 10;
	private static final int MIN_FORCE = 10;

	private static final int EXTERNAL_ID_NONE = -1;
	private static final int EXTERNAL_ID_DOUBLE_TAP = 38;
	private static final int EXTERNAL_ID_UP = 32;
	private static final int EXTERNAL_ID_DOWN = 33;
	private static final int EXTERNAL_ID_LEFT = 34;
	private static final int EXTERNAL_ID_RIGHT = 35;
	private static final int EXTERNAL_ID_ROTATE_CC = 36;
	private static final int EXTERNAL_ID_ROTATE_CW = 37;
	private static final int EXTERNAL_ID_SHAKE = 39;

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

	private static final int SPEED_SWIPE_NORMAL = 480;
	private static final int SPEED_SWIPE_SLOW = 200;

	private static final int SPEED_TAP_NORMAL = 200;
	private static final int SPEED_TAP_SLOW = 480;

	private static final int SPEED_ROTATE_NORMAL = 480;
	private static final int SPEED_ROTATE_SLOW = 200;

	private static final int ZERO_PAGE_ID = 0;
	private static final int INVALID_POINTER_ID = -1;
	private static final int MAX_PAUSE_BETWEEN_DIRECTION_CHANGE = 300;
	private static final int MAX_TOTAL_DURATION_OF_SHAKE = 600;
	private static final int MAX_ROTATION_TIME = 2000;
	private static final float GESTURE_ROTATE_TOLERANCE = 5f;
	private final PagingManager pagingManager;
	private final Tp4Project tp4Project;
	private final NetLinxManager netLinxManager;
	private final GestureDetector gestureDetector;
	private ExternalButtonController buttonController;
	private int firstPointerId = INVALID_POINTER_ID;
	private int secondPointerId = INVALID_POINTER_ID;
	private int directionChangeCount = 0;
	private long firstDirectionChangeTime = 0;
	private long lastDirectionChangeTime;
	private long lastTouchDownTime;
	private float lastX = 0;
	private float lastY = 0;
	private float lastZ = 0;
	private Tp4Layout tp4Layout;
	private boolean isTraceEnabled = true;
	private boolean isTopOn = false;
	private boolean isSktOn = false;
	private boolean isDetectionCancelled = false;
	private SKTSocket sktSocket = null;

	/**
	 * Pulls the shared managers from the player and registers this object as both the gesture
	 * listener and the double-tap listener of its own detector.
	 */
	public TouchProcessor(Context context, Tp4Player tp4Player) {
		buttonController = new ExternalButtonController(tp4Player);
		pagingManager = tp4Player.pagingManager;
		tp4Project = tp4Player.tp4Project;
		netLinxManager = tp4Player.netLinxManager;
		gestureDetector = new GestureDetector(context, this);
		gestureDetector.setOnDoubleTapListener(this);

	}

	@Override
	public void start(Context context) {
	}

	@Override
	public void stop() {

	}

	/**
	 * Shake detection. A reading counts as a direction change only when the sum of the three axes
	 * differs by more than 10 from the last stored reading. Two changes, each under 300 ms apart
	 * and together under 600 ms, fire SHAKE. Example: a stale change at t=0 resets; t=200 gives
	 * count 1 and first=200; t=400 gives count 2, and 400-200=200<600, so SHAKE fires.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		Sensor sensor = event.sensor;
		if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			long currentTime;
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			// Readings that barely change are ignored and do not touch any timer; stored values
			// become the new reference for the next comparison.
			if (Math.abs(x + y + z - lastX - lastY - lastZ) > 10) {
				lastX = x;
				lastY = y;
				lastZ = z;
			} else {
				return;
			}

			currentTime = System.currentTimeMillis();
			long timeFromLastDirChange = currentTime - lastDirectionChangeTime;
			lastDirectionChangeTime = currentTime;

			// After a shake the count stays at 2, so further changes within 1000 ms are swallowed;
			// this debounces a single physical shake into one event.
			if (directionChangeCount >= MIN_DIRECTION_CHANGE) {
				if (timeFromLastDirChange < 1000) {
					return;
				} else {
					directionChangeCount = 0;
				}
			}
			if (timeFromLastDirChange < MAX_PAUSE_BETWEEN_DIRECTION_CHANGE) {
				if (firstDirectionChangeTime == 0) {
					firstDirectionChangeTime = currentTime;
				}
				directionChangeCount++;
				if (directionChangeCount >= MIN_DIRECTION_CHANGE) {
					if (currentTime - firstDirectionChangeTime < MAX_TOTAL_DURATION_OF_SHAKE) {
						performGestureAction(GestureType.SHAKE, 0);
					} else {
						// Too slow overall; only the count restarts here, and the reference values
						// are cleared just below.
						directionChangeCount = 0;
					}
					firstDirectionChangeTime = 0;
					// Zeroing the reference means the next reading is compared against a zero sum
					// rather than the last shaking value.
					lastX = 0;
					lastY = 0;
					lastZ = 0;
				}
			} else {
				// Pause of 300 ms or more between changes: everything restarts.
				firstDirectionChangeTime = 0;
				lastX = 0;
				lastY = 0;
				lastZ = 0;
				directionChangeCount = 0;
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Do nothing here
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	/**
	 * The speed passed here is the interval in ms since onDown last stamped lastTouchDownTime;
	 * getSpeedType treats a longer interval as slower, e.g. 300 ms is NORMAL and 600 ms is SLOW.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		performGestureAction(GestureType.DOUBLE_TAP,
				Math.round(System.currentTimeMillis() - lastTouchDownTime));
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	/**
	 * Each new touch re-enables gesture actions that performGestureAction disabled.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		lastTouchDownTime = System.currentTimeMillis();
		isDetectionCancelled = false;
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Start minus end, so a positive value means the finger moved left or up.
		float scrollX = e1.getRawX() - e2.getRawX();
		float scrollY = e1.getRawY() - e2.getRawY();
		// The dominant axis decides the swipe. velocityY is reused to hold the chosen velocity,
		// divided by the layout scale so speeds are in project units rather than screen pixels.
		if (Math.abs(scrollX) > Math.abs(scrollY)) {
			if (tp4Layout == null) {
				velocityY = velocityX;
			} else {
				velocityY = velocityX / tp4Layout.getScaleX();
			}
			if (scrollX > 0) {
				performGestureAction(GestureType.SWIPE_LEFT, Math.round(Math.abs(velocityY)));
			} else {
				performGestureAction(GestureType.SWIPE_RIGHT, Math.round(Math.abs(velocityY)));
			}
		} else {
			if (tp4Layout == null) {
				velocityY = velocityY;
			} else {
				velocityY = velocityY / tp4Layout.getScaleY();
			}
			if (scrollY > 0) {
				performGestureAction(GestureType.SWIPE_UP, Math.round(Math.abs(velocityY)));
			} else {
				performGestureAction(GestureType.SWIPE_DOWN, Math.round(Math.abs(velocityY)));
			}
		}
		// Returning true marks the fling as consumed, which becomes the result of
		// processTouchEvent.
		return true;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Runs rotation tracking for each event, then always forwards the event to the GestureDetector
	 * and returns its result. Rotation detection starts on the first finger down, accepts a second
	 * finger, stops on a third finger or a cancel, and is evaluated on the final finger up.
	 */
	public boolean processTouchEvent(MotionEvent event) {
		boolean result;
		int pointerIndex = 0;
		double length;
		long gestureLength;
		double divider;
		long velocity;
		int pointersCount = event.getPointerCount();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			firstPointerId = event.getPointerId(pointerIndex);
			// NaN means the pointer could not be found in the event, so no rotation is tracked for
			// this touch.
			firstRotatePathLength = processFingerDown(firstPointerId, firstFingerPath, event);
			secondRotatePathLength = 0;
			if (Double.isNaN(firstRotatePathLength)) {
				stopDetection();
			} else {
				startDetection();
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (startRotateDetection) {
				if (pointersCount == 2) {
					secondPointerId = event.getPointerId(1);
					secondRotatePathLength = processFingerDown(secondPointerId, secondFingerPath, event);
					if (Double.isNaN(secondRotatePathLength)) {
						stopDetection();
					}
				} else {
					// A third finger ends rotation detection for the rest of this touch.
					stopDetection();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (startRotateDetection) {
				if (firstPointerId != INVALID_POINTER_ID) {
					// The last partial segment of each finger is added before the pointer ids are
					// invalidated.
					firstRotatePathLength += processFingerMove(firstPointerId, firstFingerPath, event);
					firstPointerId = INVALID_POINTER_ID;
				}
				if (secondPointerId != INVALID_POINTER_ID) {
					secondRotatePathLength += processFingerMove(secondPointerId, secondFingerPath, event);
					secondPointerId = INVALID_POINTER_ID;
				}
				gestureLength = System.currentTimeMillis() - gestureStartTime;
				// Rotations of 2000 ms or longer fire nothing.
				if (gestureLength < MAX_ROTATION_TIME) {
					if (tp4Layout == null) {
						divider = 1;
					} else {
						// The geometric mean of both scales converts the path length to project
						// units, matching how onFling scales swipe speed.
						divider = Math.sqrt(tp4Layout.getScaleX() * tp4Layout.getScaleY());
					}
					length = Math.max(firstRotatePathLength, secondRotatePathLength);
					// Pixels per second of the longer finger path. Example: a 300 px path in 500
					// ms at scale 1.5 x 1.5 gives 300*1000/500/1.5 = 400, which is NORMAL speed.
					velocity = Math.round(length * 1000 / gestureLength / divider);
					Logger.v("Rotate length: %s, velocity %s", length, velocity);
					// With orientation still NONE, no rotate gesture fires.
					switch (rotationOrientation) {
					case CLOCKWISE:
						performGestureAction(GestureType.ROTATE_RIGHT, (int) velocity);
						break;
					case ANTICLOCKWISE:
						performGestureAction(GestureType.ROTATE_LEFT, (int) velocity);
						break;
					}
				}
				stopDetection();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (startRotateDetection) {
				// Both pointers are finalised here even if only one lifted, so later moves add no
				// length. Detection stays active, so the final ACTION_UP still evaluates the
				// lengths gathered so far.
				if (firstPointerId != INVALID_POINTER_ID) {
					firstRotatePathLength += processFingerMove(firstPointerId, firstFingerPath, event);
					firstPointerId = INVALID_POINTER_ID;
				}
				if (secondPointerId != INVALID_POINTER_ID) {
					secondRotatePathLength += processFingerMove(secondPointerId, secondFingerPath, event);
					secondPointerId = INVALID_POINTER_ID;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (startRotateDetection) {
				firstRotatePathLength += processFingerMove(firstPointerId, firstFingerPath, event);
				secondRotatePathLength += processFingerMove(secondPointerId, secondFingerPath, event);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			stopDetection();
			break;
		}
		result = gestureDetector.onTouchEvent(event);
		return result;
	}

	/**
	 * Mirrors touch positions to the NetLinx connection, to SKT socket clients, or to both,
	 * depending on which output is switched on. Only the pointer at index 0 is reported, and
	 * coordinates outside the project screen are dropped.
	 */
	public void processTouchTrace(MotionEvent event) {
		if (isTopOn || isSktOn) {
			String topMessage = null;
			String sktMessage = null;
			int action = event.getActionMasked();
			int positionIndex = event.getActionIndex();
			int firstPosIdx = event.findPointerIndex(event.getPointerId(0));
			// Pointer-down and pointer-up events for other fingers have a different action index
			// and are skipped; move events report index 0, so moves always pass.
			if (firstPosIdx == positionIndex) {
				int x = Math.round(event.getX(firstPosIdx));
				int y = Math.round(event.getY(firstPosIdx));
				if (x < 0 || x > tp4Project.screenWidth || y < 0 || y > tp4Project.screenHeight) {
					return;
				}
				switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					if (isTopOn) {
						topMessage = SKTCommandHelper.constructPressForTop(x, y);
					}
					if (isSktOn) {
						sktMessage = SKTCommandHelper.constructPressMessage(x, y);
					}
					break;
				// Move positions go only to SKT clients; the NetLinx output gets press and release
				// only.
				case MotionEvent.ACTION_MOVE:
					if (isSktOn) {
						sktMessage = SKTCommandHelper.constructMoveMessage(x, y);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_CANCEL:
					if (isTopOn) {
						topMessage = SKTCommandHelper.constructReleaseForTop(x, y);
					}
					if (isSktOn) {
						sktMessage = SKTCommandHelper.constructReleaseMessage(x, y);
					}
					break;
				}
				if (topMessage != null) {
					netLinxManager.nlConnection.sendString(PortCodeConstants.DEFAULT_PORT, topMessage);
				}
				if (sktMessage != null) {
					sktSocket.sendMessageToClients(sktMessage);
				}
			}
		}
	}

	private long gestureStartTime;
	private RotationOrientation rotationOrientation = RotationOrientation.NONE;
	private double firstRotatePathLength;
	private double secondRotatePathLength;
	private boolean startRotateDetection;

	/**
	 * Sliding window per finger: [0] is the previously accepted point, [1] the last accepted
	 * point, and [2] the newest candidate. checkRotationGesture reads all three.
	 */
	private Point[] firstFingerPath = { new Point(), new Point(), new Point() };
	private Point[] secondFingerPath = { new Point(), new Point(), new Point() };

	/**
	 * Maps each gesture to the id of the external button it triggers and to the GCE id sent in the
	 * custom event.
	 */
	private enum GestureType {
		NONE(EXTERNAL_ID_NONE, GCE_ID_NONE), SWIPE_LEFT(EXTERNAL_ID_LEFT, GCE_ID_LEFT), SWIPE_RIGHT(EXTERNAL_ID_RIGHT,
				GCE_ID_RIGHT), SWIPE_UP(EXTERNAL_ID_UP, GCE_ID_UP), SWIPE_DOWN(EXTERNAL_ID_DOWN, GCE_ID_DOWN), ROTATE_LEFT(
				EXTERNAL_ID_ROTATE_CC, GCE_ID_CC_CIRCLE), ROTATE_RIGHT(EXTERNAL_ID_ROTATE_CW, GCE_ID_CW_CIRCLE), DOUBLE_TAP(
				EXTERNAL_ID_DOUBLE_TAP, GCE_ID_DOUBLE_TAP), SHAKE(EXTERNAL_ID_SHAKE, GCE_ID_SHAKE);

		private int externalId;
		private int gceId;

		private GestureType(int externalId, int gceId) {
			this.externalId = externalId;
			this.gceId = gceId;
		}

		/**
		 * Linear search by external button id; unknown ids give NONE.
		 */
		public static GestureType parse(int id) {
			GestureType result;
			GestureType retult[] = GestureType.values();
			int length = retult.length;
			result = NONE;
			for (int i = 0; i < length; i++) {
				if (retult[i].externalId == id) {
					result = retult[i];
					break;
				}
			}
			return result;
		}
	}

	private static final int MIN_DIRECTION_CHANGE = 2;

	private enum RotationOrientation {
		NONE, CLOCKWISE, ANTICLOCKWISE
	}

	public void setTOPCommandEnabled(boolean isOn) {
		isTopOn = isOn;
	}

	/**
	 * Only 0 or ports above 1023 are applied; 1 to 1023 and negative values change nothing. Port 0
	 * is passed only to an existing socket and never creates one. isSktOn is refreshed from the
	 * socket's own state in every case.
	 */
	public void setSKTport(int port) {
		if ((port == 0 || port > 1023)) {
			if (port == 0) {
				if (sktSocket != null) {
					sktSocket.setPort(port);
				}
			} else {
				if (sktSocket == null) {
					sktSocket = new SKTSocket();

				}
				sktSocket.setPort(port);
			}
		}
		isSktOn = sktSocket != null && sktSocket.isOn();
	}

	/**
	 * Called on first finger down; starts the clock used for the 2000 ms limit and clears any
	 * earlier orientation.
	 */
	private void startDetection() {
		startRotateDetection = true;
		gestureStartTime = System.currentTimeMillis();
		rotationOrientation = RotationOrientation.NONE;
	}

	private void stopDetection() {
		startRotateDetection = false;
		firstPointerId = INVALID_POINTER_ID;
		secondPointerId = INVALID_POINTER_ID;
		rotationOrientation = RotationOrientation.NONE;
	}

	public void setTraceEnabled(boolean isEnabled) {
		isTraceEnabled = isEnabled;
	}

	/**
	 * Blocks touch gestures until proceedRecognition or the next onDown; shakes still fire.
	 */
	public void stopRecognition() {
		isDetectionCancelled = true;
	}

	public void proceedRecognition() {
		isDetectionCancelled = false;
	}

	/**
	 * Measures how far the middle point lies from the line through the outer points. The sign sets
	 * the turn direction, and a clear turn the opposite way aborts rotation. Example: start (0,0),
	 * middle (20,0), end (20,20) give a=-20, b=20, c=0, so the distance is -400/28.28 = -14.1,
	 * which is CLOCKWISE.
	 */
	private void checkRotationGesture(Point[] path) {
		Point startPoint = path[0];
		Point controlPoint = path[1];
		Point endPoint = path[2];
		// Outer points sharing an x or a y are skipped, which also rules out a zero divisor.
		if (startPoint.x == endPoint.x || startPoint.y == endPoint.y) {
			return;
		}
		// Signed distance of the middle point from the line through the outer points
		int a = startPoint.y - endPoint.y;
		int b = endPoint.x - startPoint.x;
		int c = startPoint.x * endPoint.y - endPoint.x * startPoint.y;
		double distance = (a * controlPoint.x + b * controlPoint.y + c) / Math.sqrt(a * a + b * b);
		Logger.v("Line: %s*x+%s*y+%s=0 distance %s", a, b, c, distance);
		if (distance > 0 || distance < 0) {
			switch (rotationOrientation) {
			case CLOCKWISE:
				if (distance > GESTURE_ROTATE_TOLERANCE) {
					rotationOrientation = RotationOrientation.NONE;
					startRotateDetection = false;
					Logger.v("Orientation changed to ACW");
				}
				break;
			case ANTICLOCKWISE:
				if (distance < -GESTURE_ROTATE_TOLERANCE) {
					rotationOrientation = RotationOrientation.NONE;
					startRotateDetection = false;
					Logger.v("Orientation changed to CW");
				}
				break;
			case NONE:
				// The first bend larger than 5 px fixes the orientation; smaller bends leave it
				// undecided.
				if (Math.abs(distance) > GESTURE_ROTATE_TOLERANCE) {
					rotationOrientation = distance < 0 ? RotationOrientation.CLOCKWISE
							: RotationOrientation.ANTICLOCKWISE;
					Logger.v("Applying base orientation: %s", rotationOrientation);
				}
				break;
			}
		}
	}

	/**
	 * Returns the length of the newly accepted segment, or 0. Moves under 10 px on both axes from
	 * the last accepted point are not accepted and the window does not shift, so small steps add
	 * up until they cross the threshold.
	 */
	private double processFingerMove(int pointerId, Point[] fingerPath, MotionEvent event) {
		double length;
		if (pointerId != INVALID_POINTER_ID) {
			int pointerIndex = event.findPointerIndex(pointerId);
			if (pointerIndex != -1) {
				fingerPath[2].set(Math.round(event.getX(pointerIndex)), Math.round(event.getY(pointerIndex)));
				if (Math.abs(fingerPath[2].x - fingerPath[1].x) >= GESTURE_FINGER_SHAKE_TOLERANCE
						|| Math.abs(fingerPath[2].y - fingerPath[1].y) >= GESTURE_FINGER_SHAKE_TOLERANCE) {
					checkRotationGesture(fingerPath);
					int distanceX = fingerPath[2].x - fingerPath[1].x;
					int distanceY = fingerPath[2].y - fingerPath[1].y;
					length = Math.sqrt(distanceX * distanceX + distanceY * distanceY);
					// The window shifts only after the rotation check has seen the old three
					// points.
					fingerPath[0].set(fingerPath[1].x, fingerPath[1].y);
					fingerPath[1].set(fingerPath[2].x, fingerPath[2].y);
					return length;
				}
			}
		}
		return 0;
	}

	/**
	 * Seeds both earlier window slots with the touch position so the first move measures from
	 * there. Returns 0 on success or NaN if the pointer is not in the event.
	 */
	private double processFingerDown(int pointerId, Point[] fingerPath, MotionEvent event) {
		if (pointerId != INVALID_POINTER_ID) {
			int pointerIndex = event.findPointerIndex(pointerId);
			if (pointerIndex != -1) {
				fingerPath[0].set(Math.round(event.getX(pointerIndex)), Math.round(event.getY(pointerIndex)));
				fingerPath[1].set(fingerPath[0].x, fingerPath[0].y);
				return 0;
			}
		}
		return Double.NaN;
	}

	/**
	 * Shake bypasses the cancel flag, since it does not come from touch.
	 */
	private void performGestureAction(GestureType gestureType, int velocity) {
		if (gestureType != GestureType.SHAKE && isDetectionCancelled) {
			Logger.v("%s gesture on is cancelled", gestureType);
			isDetectionCancelled = true;
			return;
		}
		Logger.v("%s gesture speed: %s", gestureType, velocity);
		PageController currentPage = pagingManager.getCurrentPage();
		if (currentPage != null) {
			PageModel pageModel = tp4Project.externalButtonPages.get(currentPage.model.getId());
			PageModel defaultPageModel = tp4Project.externalButtonPages.get(ZERO_PAGE_ID);
			// Page-specific buttons come first, so they win over page 0 buttons with the same id;
			// only the first match fires.
			List<ButtonModel> buttons = new ArrayList<ButtonModel>();
			if (pageModel != null) {
				buttons.addAll(pageModel.getChildren());
			}
			if (defaultPageModel != null) {
				buttons.addAll(defaultPageModel.getChildren());
			}
			for (ButtonModel b : buttons) {
				if (b.getId() == gestureType.externalId) {
					buttonController.setModel(b);

					buttonController.onPress(0, 0);

					if (isTraceEnabled) {
						// The GCE report goes out between press and release when tracing is
						// enabled.
						netLinxManager.nlConnection.sendCustomEvent(NLCustomEvents.CUSTOM_EVENT_CODE_GCE, (short) 1, (short) 1, (short) 0,
								gestureType.gceId, getSpeedType(gestureType, velocity), velocity, null);
					}

					buttonController.onRelease(0, 0);
					break;
				}
			}
		}
		// Set even when no page or button matched, so a touch that has already produced a gesture
		// cannot fire another until the next onDown.
		isDetectionCancelled = true;
	}

	/**
	 * Buckets a velocity into FAST, NORMAL or SLOW; SHAKE and NONE give 0. For swipes and
	 * rotations a higher value is faster, e.g. 300 is NORMAL and 500 is FAST. For double taps the
	 * value is a time, so a higher value is slower.
	 */
	private int getSpeedType(GestureType gestureType, int velocity) {
		int result = 0;
		switch (gestureType) {
		case SWIPE_LEFT:
		case SWIPE_RIGHT:
		case SWIPE_UP:
		case SWIPE_DOWN:
			if (velocity <= SPEED_SWIPE_NORMAL) {
				result = velocity <= SPEED_SWIPE_SLOW ? SPEED_TYPE_SLOW : SPEED_TYPE_NORMAL;
			} else {
				result = SPEED_TYPE_FAST;
			}
			break;
		case ROTATE_LEFT:
		case ROTATE_RIGHT:
			if (velocity <= SPEED_ROTATE_NORMAL) {
				result = velocity <= SPEED_ROTATE_SLOW ? SPEED_TYPE_SLOW : SPEED_TYPE_NORMAL;
			} else {
				result = SPEED_TYPE_FAST;
			}
			break;
		case DOUBLE_TAP:
			if (velocity > SPEED_TAP_NORMAL) {
				result = velocity > SPEED_TAP_SLOW ? SPEED_TYPE_SLOW : SPEED_TYPE_NORMAL;
			} else {
				result = SPEED_TYPE_FAST;
			}
			break;
		}
		return result;
	}

	/**
	 * The stored layout supplies the scale used to convert gesture speeds; while detached, a scale
	 * of 1 is assumed.
	 */
	@Override
	public void attachUi(Tp4Layout view, MainActivity activity) {
		tp4Layout = view;
		view.setTouchProcessor(this);
	}

	@Override
	public void detachUi() {
		if (tp4Layout != null) {
			tp4Layout.setTouchProcessor(null);
			tp4Layout = null;
		}
	}
}
