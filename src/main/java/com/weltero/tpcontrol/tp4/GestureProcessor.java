/*
 * Turns touch and accelerometer input into panel gestures and fires each one as a press of a
 * matching external button. processTouchEvent follows up to two pointers to detect a rotation,
 * then passes every event on to a GestureDetector, whose callbacks report flings as swipes and
 * double taps; onSensorChanged counts accelerometer jolts to detect a shake. All of these paths
 * end in performGestureAction. It looks for a button whose id equals the gesture's external id on
 * the current page's external-button page or on page 0, presses and releases it, and can send a
 * trace event. The isDetectionCancelled flag is shared: each gesture sets it and onDown clears it,
 * so later touch gestures are ignored until the next touch-down, while shakes always pass.
 */
package com.weltero.tpcontrol.tp4;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.weltero.tpcontrol.net.nl.NLCustomEvents;
import com.weltero.tpcontrol.tp4.manager.NetLinxManager;
import com.weltero.tpcontrol.tp4.controller.ExternalButtonController;
import com.weltero.tpcontrol.tp4.controller.PageController;
import com.weltero.tpcontrol.tp4.manager.PagingManager;
import com.weltero.tpcontrol.tp4.model.Tp4Project;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.utils.Logger;

import java.util.ArrayList;

/**
 * Shake detection only runs when this instance receives accelerometer SensorEvents; readings from
 * other sensor types are ignored.
 */
public final class GestureProcessor implements SensorEventListener, GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {

    private final PagingManager pagingManager;
    private final Tp4Project tp4Project;
    private final Tp4Player tp4Player;
    private final NetLinxManager netLinxManager;

    /**
     * Receives every touch event after rotation tracking and calls back onDown, onFling and
     * onDoubleTap on this object.
     */
    private final GestureDetector gestureDetector;

    /**
     * Takes its managers from the player, so those fields must already be set when this runs.
     */
    public GestureProcessor(Context context, Tp4Player tp4Player) {
        this.buttonController = new ExternalButtonController(tp4Player);
        this.pagingManager = tp4Player.pagingManager;
        this.tp4Project = tp4Player.tp4Project;
        this.tp4Player = tp4Player;
        this.netLinxManager = tp4Player.netLinxManager;

        gestureDetector = new GestureDetector(context, this);
        gestureDetector.setOnDoubleTapListener(this);
    }

    /**
     * Blocks touch gestures, though shakes still fire, until proceedRecognition or the next onDown
     * clears the flag.
     */
    public void stopRecognition() {
        isDetectionCancelled = true;
    }

    public void proceedRecognition() {
        isDetectionCancelled = false;
    }

    /**
     * Runs rotation tracking on the raw event first and only then hands the same event to the
     * GestureDetector, returning its result. The order matters: a rotation fired on ACTION_UP sets
     * isDetectionCancelled before the detector can report a fling for that same up event, so that
     * fling is dropped.
     */
    public boolean processTouchEvent(MotionEvent motionEvent) {
        int pointerCount = motionEvent.getPointerCount();
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Rotation tracking starts with a single finger and a second one is optional, so a
                // one-finger circle is measured too. A valid pointer gives a starting length of 0
                // and a missing one gives NaN.
                firstPointerId = motionEvent.getPointerId(0);
                firstRotatePathLength = processFingerDown(firstPointerId, firstFingerPath, motionEvent);
                // Clears the length left over from the previous sequence, because no second finger
                // may arrive in this one.
                secondRotatePathLength = 0.0;
                if (Double.isNaN(firstRotatePathLength)) {
                    stopDetection();
                } else {
                    startDetection();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (startRotateDetection) {
                    // A third finger aborts rotation for the rest of this touch sequence, since
                    // only ACTION_DOWN restarts it.
                    if (pointerCount > 2) {
                        stopDetection();
                    } else {
                        // With exactly two pointers down, index 1 is taken as the second finger.
                        secondPointerId = motionEvent.getPointerId(1);
                        secondRotatePathLength = processFingerDown(secondPointerId, secondFingerPath, motionEvent);
                        if (Double.isNaN(secondRotatePathLength)) {
                            stopDetection();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (startRotateDetection) {
                    // Each move adds the distance from the finger's last accepted position. A
                    // finger with an invalid id, or one that has not yet moved far enough, adds 0.
                    firstRotatePathLength += processFingerMove(firstPointerId, firstFingerPath, motionEvent);
                    secondRotatePathLength += processFingerMove(secondPointerId, secondFingerPath, motionEvent);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (startRotateDetection) {
                    // When either finger lifts, both fingers take their final step and both ids
                    // are invalidated. Later moves then add nothing, while the lengths and the
                    // orientation wait for ACTION_UP.
                    if (firstPointerId != INVALID_POINTER_ID) {
                        firstRotatePathLength += processFingerMove(firstPointerId, firstFingerPath, motionEvent);
                        firstPointerId = INVALID_POINTER_ID;
                    }
                    if (secondPointerId != INVALID_POINTER_ID) {
                        secondRotatePathLength += processFingerMove(secondPointerId, secondFingerPath, motionEvent);
                        secondPointerId = INVALID_POINTER_ID;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDetection();
                break;
            case MotionEvent.ACTION_UP:
                if (startRotateDetection) {
                    if (firstPointerId != INVALID_POINTER_ID) {
                        firstRotatePathLength += processFingerMove(firstPointerId, firstFingerPath, motionEvent);
                        firstPointerId = INVALID_POINTER_ID;
                    }
                    if (secondPointerId != INVALID_POINTER_ID) {
                        secondRotatePathLength += processFingerMove(secondPointerId, secondFingerPath, motionEvent);
                        secondPointerId = INVALID_POINTER_ID;
                    }

                    // Measured from startDetection at ACTION_DOWN, so the whole touch sequence
                    // must take less than MAX_ROTATION_TIME.
                    long gestureDuration = System.currentTimeMillis() - gestureStartTime;
                    //proceed recognition only within specified interval
                    if (gestureDuration < MAX_ROTATION_TIME) {
                        //quick and dirty computing actual zoom
                        double zoomFactor = Math.sqrt(tp4Player.getLayout().getScaleX() * tp4Player.getLayout().getScaleY());
                        //longest path is proceeded
                        double rotationPathLength = Math.max(firstRotatePathLength, secondRotatePathLength);
                        // Speed is the longer finger's path in pixels per second, divided by the
                        // geometric mean of the layout scales. A 600-pixel path over 1000 ms at
                        // scale 2×2 gives 600*1000/1000/2 = 300, which getSpeedType rates NORMAL.
                        long rotationSpeed = Math.round((rotationPathLength * 1000) / gestureDuration / zoomFactor);
                        Logger.v("Rotate length: %s, velocity %s", rotationPathLength, rotationSpeed);

                        // NONE means no sideways deviation ever went past the tolerance, as in a
                        // straight drag, so no rotation fires.
                        switch (rotationOrientation) {
                            case CLOCKWISE:
                                performGestureAction(GestureType.ROTATE_RIGHT, (int) rotationSpeed);
                                break;
                            case ANTICLOCKWISE:
                                performGestureAction(GestureType.ROTATE_LEFT, (int) rotationSpeed);
                                break;
                            case NONE:
                                break;
                        }
                    }
                    //reset rotation detection
                    stopDetection();
                }
                break;
        }
        // Every event reaches the detector, including those that ended rotation tracking, so
        // swipes and double taps are found independently of it.
        return gestureDetector.onTouchEvent(motionEvent);
    }

    /**
     * processes multi-touch drag (ACTION_MOVE) events, which are used to detect rotation gesture.
     */
    private double processFingerMove(int fingerId, Point[] points, MotionEvent motionEvent) {
        // Returns the straight-line step from the last accepted position. It returns 0 when the id
        // is invalid, when the pointer is absent from this event, or when the step is under
        // GESTURE_FINGER_SHAKE_TOLERANCE on both axes. Rejected jitters leave LAST_POSITION in
        // place, so small moves add up until a later reading is 10 px away on some axis.
        if (fingerId != INVALID_POINTER_ID) {
            int pointerIndex = motionEvent.findPointerIndex(fingerId);
            if (pointerIndex != INVALID_POINTER_ID) {
                points[POSSIBLE_NEW_POSITION].x = Math.round(motionEvent.getX(pointerIndex));
                points[POSSIBLE_NEW_POSITION].y = Math.round(motionEvent.getY(pointerIndex));
                //check if travel distance for this finger is big enough
                if (Math.abs(points[POSSIBLE_NEW_POSITION].x - points[LAST_POSITION].x) >= GESTURE_FINGER_SHAKE_TOLERANCE || Math.abs(points[POSSIBLE_NEW_POSITION].y - points[LAST_POSITION].y) >= GESTURE_FINGER_SHAKE_TOLERANCE) {
                    // Must run before the shift below, while the array still holds the previous,
                    // last and candidate positions in that order.
                    checkRotationGesture(points);
                    //compute finger travel distance
                    int dx = points[POSSIBLE_NEW_POSITION].x - points[LAST_POSITION].x;
                    int dy = points[POSSIBLE_NEW_POSITION].y - points[LAST_POSITION].y;
                    // For example, dx 12 and dy 5 give a step of 13.
                    double fingerMoveLength = Math.sqrt((dx * dx) + (dy * dy));

                    //update finger position array
                    points[PREVIOUS_POSITION].set(points[LAST_POSITION].x, points[LAST_POSITION].y);
                    points[LAST_POSITION].set(points[POSSIBLE_NEW_POSITION].x, points[POSSIBLE_NEW_POSITION].y);
                    return fingerMoveLength;
                }
            }
        }
        return 0.0;
    }

    /**
     * This external-button page is searched for every gesture after the current page's, so its
     * buttons act as defaults.
     */
    private static final int ZERO_PAGE_ID = 0;

    /**
     * Thresholds for getSpeedType. For swipes and rotations, speeds above the first threshold are
     * fast and above the second are normal. For double taps the speed is an interval, so larger
     * values mean slower.
     */
    private static final int SPEED_SWIPE_NORMAL = 480;
    private static final int SPEED_SWIPE_SLOW = 200;
    private static final int SPEED_ROTATE_NORMAL = 480;
    private static final int SPEED_ROTATE_SLOW = 200;
    private static final int SPEED_TAP_SLOW = 480;
    private static final int SPEED_TAP_NORMAL = 200;

    /**
     * Gesture codes sent in the trace custom event; each GestureType carries one.
     */
    private static final int GCE_ID_NONE = -1;
    private static final int GCE_ID_UP = 1;
    private static final int GCE_ID_DOWN = 2;
    private static final int GCE_ID_RIGHT = 3;
    private static final int GCE_ID_LEFT = 4;
    private static final int GCE_ID_CW_CIRCLE = 5;
    private static final int GCE_ID_CC_CIRCLE = 6;
    private static final int GCE_ID_DOUBLE_TAP = 7;
    private static final int GCE_ID_SHAKE = 8;

    /**
     * Speed classes sent in the trace event; shakes report 0 instead.
     */
    private static final int SPEED_TYPE_FAST = 1;
    private static final int SPEED_TYPE_NORMAL = 2;
    private static final int SPEED_TYPE_SLOW = 3;

    /**
     * processes finger down motion event, which is used to detect rotation gesture.
     */
    private double processFingerDown(int fingerId, Point[] points, MotionEvent motionEvent) {
        // Seeds both PREVIOUS_POSITION and LAST_POSITION with the touch point and returns 0. It
        // returns NaN when the id is invalid or not in this event, which callers treat as a reason
        // to abort. Because both seeds are equal, the first accepted move has zero distance from
        // the line and cannot set an orientation.
        double startingPathLength = 0.0;
        if (fingerId != INVALID_POINTER_ID) {
            int pointerIndex = motionEvent.findPointerIndex(fingerId);
            if (pointerIndex != INVALID_POINTER_ID) {
                points[PREVIOUS_POSITION].x = Math.round(motionEvent.getX(pointerIndex));
                points[PREVIOUS_POSITION].y = Math.round(motionEvent.getY(pointerIndex));
                points[LAST_POSITION].set(points[PREVIOUS_POSITION].x, points[PREVIOUS_POSITION].y);
            } else {
                startingPathLength = Double.NaN;
            }
        } else {
            startingPathLength = Double.NaN;
        }
        return startingPathLength;
    }

    private void startDetection() {
        startRotateDetection = true;
        gestureStartTime = System.currentTimeMillis();
        rotationOrientation = RotationOrientation.NONE;
    }

    /**
     * Leaves path lengths and gestureStartTime as they are; ACTION_DOWN sets them again.
     */
    private void stopDetection() {
        startRotateDetection = false;
        secondPointerId = INVALID_POINTER_ID;
        firstPointerId = INVALID_POINTER_ID;
        rotationOrientation = RotationOrientation.NONE;
    }

    /**
     * Decides the turning direction from three accepted positions. The line a*x+b*y+c=0 runs
     * through the previous and the new point, and the sign of the middle point's normalised
     * distance from it shows which side the path bends to. With previous (0,0), new (20,0) and
     * last (10,10): a=0, b=20, c=0, distance = 200/20 = 10. That is above the tolerance of 5, so
     * under NONE it sets ANTICLOCKWISE.
     */
    private void checkRotationGesture(Point[] points) {
        final Point p1 = points[PREVIOUS_POSITION];
        final Point p2 = points[LAST_POSITION];
        final Point p3 = points[POSSIBLE_NEW_POSITION];
        //signed distance of the middle point from the line through the outer points
        if (p1.x != p3.x || p1.y != p3.y) {
            int a = p1.y - p3.y;
            int b = p3.x - p1.x;
            int c = p1.x * p3.y - p3.x * p1.y;
            double distance = (p2.x * a + p2.y * b + c) / Math.sqrt(a * a + b * b);
            Logger.v("Line: %s*x+%s*y+%s=0 distance %s", a, b, c, distance);
            if (distance > 0 || distance < 0) {
                // Once a direction is set, going past the tolerance to the opposite side clears it
                // and stops rotation tracking for this sequence. Deviations within ±5 are
                // tolerated.
                switch (rotationOrientation) {
                    case CLOCKWISE:
                        //invalid direction!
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
                        if (Math.abs(distance) > GESTURE_ROTATE_TOLERANCE) {
                            // A negative distance is taken as CLOCKWISE and a positive one as
                            // ANTICLOCKWISE.
                            rotationOrientation = distance < 0 ? RotationOrientation.CLOCKWISE : RotationOrientation.ANTICLOCKWISE;
                            Logger.v("Applying base orientation: %s", rotationOrientation);
                        }
                        break;
                }
            }
        }
    }

    //<editor-fold desc="Shake detection">

    public void setTraceEnabled(boolean isTraceEnabled) {
        this.isTraceEnabled = isTraceEnabled;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // A reading counts as a direction change when the sum of its axes differs from the last
        // counted reading's sum by more than MIN_FORCE. Only counted readings update lastX/Y/Z.
        // For example, a change long after the previous one resets the chain. Changes 200 ms and
        // then 150 ms later give count 1 and then count 2, with a total of 150 ms, so SHAKE fires.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            //if all directional acceleration coordinates added are greater than tolerance -
            float acceleration = Math.abs(x + y + z - lastX - lastY - lastZ);
            if (acceleration > MIN_FORCE) {
                lastX = x;
                lastY = y;
                lastZ = z;
                long now = System.currentTimeMillis();
                long deltaTime = now - lastDirectionChangeTime;
                lastDirectionChangeTime = now;

                // After a shake the count stays at MIN_DIRECTION_CHANGE, so changes less than a
                // second apart are swallowed. Each swallowed change still moves
                // lastDirectionChangeTime, so steady jolting keeps the block in place, and only a
                // gap of a second or more starts a new chain.
                if (directionChangeCount >= MIN_DIRECTION_CHANGE) {
                    if (deltaTime < 1000) {
                        //if next change is faster then second -  return immediately
                        return;
                    } else {
                        //count as new shake gesture
                        directionChangeCount = 0;
                    }
                }

                if (deltaTime < MAX_PAUSE_BETWEEN_DIRECTION_CHANGE) {
                    if (firstDirectionChangeTime == 0) {
                        firstDirectionChangeTime = now;
                    }
                    //accumulate event
                    directionChangeCount++;
                    if (directionChangeCount >= MIN_DIRECTION_CHANGE) {
                        //now we have the last shake event
                        long totalDuration = now - firstDirectionChangeTime;
                        if (totalDuration < MAX_TOTAL_DURATION_OF_SHAKE) {
                            //yes, it looks like a real shake
                            performGestureAction(GestureType.SHAKE, 0);
                            //reset all shake detection counters
                            firstDirectionChangeTime = 0;
                            // Zeroing the stored readings makes the next reading compare against a
                            // zero sum.
                            lastX = 0;
                            lastY = 0;
                            lastZ = 0;
                        } else {
                            //get rid of old shake event chain
                            firstDirectionChangeTime = 0;
                            lastX = 0;
                            lastY = 0;
                            lastZ = 0;
                            directionChangeCount = 0;
                        }
                    }
                } else {
                    //get rid of old shake event
                    firstDirectionChangeTime = 0;
                    lastX = 0;
                    lastY = 0;
                    lastZ = 0;
                    directionChangeCount = 0;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    //</editor-fold>

    //<editor-fold desc="GestureListener implementation">

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        return false; //do nothing
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        // The speed is the milliseconds since lastTouchDownTime, so a shorter interval rates
        // faster: 150 ms is FAST, 300 ms is NORMAL and 600 ms is SLOW.
        performGestureAction(GestureType.DOUBLE_TAP, Math.round(System.currentTimeMillis() - lastTouchDownTime));
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        return false; //do nothing
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // Also clears isDetectionCancelled, which re-enables touch gestures for the new sequence
        // and undoes stopRecognition.
        lastTouchDownTime = System.currentTimeMillis();
        isDetectionCancelled = false;
        return false; //do nothing
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
        //do nothing
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        //do nothing
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
        //do nothing
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        //do nothing
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The path is start minus end in raw coordinates, so a positive xPath means the finger
        // moved left and a positive yPath means it moved up.
        float xPath = e1.getRawX() - e2.getRawX();
        float yPath = e1.getRawY() - e2.getRawY();
        // A tie between the axes counts as vertical.
        if (Math.abs(xPath) > Math.abs(yPath)) {
            //correct velocity for zoom factor
            velocityX = velocityX / tp4Player.getLayout().getScaleX();
            //horizontal swipe
            if (xPath > 0) {
                performGestureAction(GestureType.SWIPE_LEFT, Math.round(Math.abs(velocityX)));
            } else {
                performGestureAction(GestureType.SWIPE_RIGHT, Math.round(Math.abs(velocityX)));
            }
        } else {
            //correct velocity for zoom factor
            velocityY = velocityY / tp4Player.getLayout().getScaleY();
            //vertical swipe
            if (yPath > 0) {
                performGestureAction(GestureType.SWIPE_UP, Math.round(Math.abs(velocityY)));
            } else {
                performGestureAction(GestureType.SWIPE_DOWN, Math.round(Math.abs(velocityY)));
            }
        }
        return true;
    }

    //</editor-fold>

    private enum GestureType {
        /**
         * Each gesture pairs the button id it presses, matched against external-button ids, with
         * the code it reports in the trace event.
         */
        NONE(EXTERNAL_ID_NONE, GCE_ID_NONE), SWIPE_LEFT(EXTERNAL_ID_LEFT, GCE_ID_LEFT), SWIPE_RIGHT(EXTERNAL_ID_RIGHT, GCE_ID_RIGHT), SWIPE_UP(EXTERNAL_ID_UP, GCE_ID_UP), SWIPE_DOWN(EXTERNAL_ID_DOWN, GCE_ID_DOWN), ROTATE_LEFT(EXTERNAL_ID_ROTATE_LEFT, GCE_ID_CC_CIRCLE), ROTATE_RIGHT(EXTERNAL_ID_ROTATE_RIGHT, GCE_ID_CW_CIRCLE), DOUBLE_TAP(EXTERNAL_ID_DOUBLE_TAP, GCE_ID_DOUBLE_TAP), SHAKE(EXTERNAL_ID_SHAKE, GCE_ID_SHAKE);
        private int externalId;
        private int gceId;

        GestureType(int externalId, int gceId) {
            this.externalId = externalId;
            this.gceId = gceId;
        }

        /**
         * Returns the first type with this external id, or NONE when nothing matches.
         */
        public static GestureType parse(int externalId) {
            for (GestureType type : values()) {
                if (type.externalId == externalId) {
                    return type;
                }
            }
            return NONE;
        }
    }

    /**
     * Shakes always pass; other gestures pass only while isDetectionCancelled is false. The
     * current page's external buttons are searched before page 0's, and only the first button with
     * a matching id is pressed and released, so a current-page button overrides a page-0 button
     * with the same id. Nothing happens when no page is current or no button matches.
     */
    private void performGestureAction(GestureType gestureType, int speed) {
        if (gestureType == GestureType.SHAKE || !isDetectionCancelled) {
            Logger.v("%s gesture speed: %s", gestureType, speed);
            PageController pageController = pagingManager.getCurrentPage();
            if (pageController != null) {
                PageModel currentPage = tp4Project.externalButtonPages.get(pageController.model.getId());
                PageModel zeroPage = tp4Project.externalButtonPages.get(ZERO_PAGE_ID);

                ArrayList<ButtonModel> allGestureButtons = new ArrayList<>();
                if (currentPage != null) {
                    allGestureButtons.addAll(currentPage.getChildren());
                }
                if (zeroPage != null) {
                    allGestureButtons.addAll(zeroPage.getChildren());
                }

                for (ButtonModel button : allGestureButtons) {
                    if (button.getId() == gestureType.externalId) {
                        buttonController.setModel(button);
                        buttonController.onPress(0, 0);

                        if (isTraceEnabled) {
                            // Sent between press and release, carrying the gesture code, its speed
                            // class and the raw speed.
                            netLinxManager.nlConnection.sendCustomEvent(NLCustomEvents.CUSTOM_EVENT_CODE_GCE, (short) 1, (short) 1, (short) 0, gestureType.gceId, getSpeedType(gestureType, speed), speed, null);
                        }

                        buttonController.onRelease(0, 0);
                        break;
                    }
                }
            }
        } else {
            Logger.v("%s gesture on is cancelled", gestureType);
        }
        // Set even for shakes and for cancelled or unmatched gestures, so touch gestures stay
        // blocked until onDown or proceedRecognition.
        isDetectionCancelled = true;
    }

    /**
     * returns the speed type (fast, normal or slow) of a gesture, 0 for gestures without speed
     */
    private int getSpeedType(GestureType gestureType, int speed) {
        // FAST is only a default; every GestureType has a case that overwrites it.
        int speedType = SPEED_TYPE_FAST;
        switch (gestureType) {
            case SWIPE_LEFT:
            case SWIPE_RIGHT:
            case SWIPE_UP:
            case SWIPE_DOWN:
                if (speed > SPEED_SWIPE_NORMAL) {
                    speedType = SPEED_TYPE_FAST;
                } else if (speed > SPEED_SWIPE_SLOW) {
                    speedType = SPEED_TYPE_NORMAL;
                } else {
                    speedType = SPEED_TYPE_SLOW;
                }
                break;
            case ROTATE_LEFT:
            case ROTATE_RIGHT:
                if (speed > SPEED_ROTATE_NORMAL) {
                    speedType = SPEED_TYPE_FAST;
                } else if (speed > SPEED_ROTATE_SLOW) {
                    speedType = SPEED_TYPE_NORMAL;
                } else {
                    speedType = SPEED_TYPE_SLOW;
                }
                break;
            case DOUBLE_TAP:
                // The comparisons are inverted because the double-tap speed is an interval.
                if (speed > SPEED_TAP_SLOW) {
                    speedType = SPEED_TYPE_SLOW;
                } else if (speed > SPEED_TAP_NORMAL) {
                    speedType = SPEED_TYPE_NORMAL;
                } else {
                    speedType = SPEED_TYPE_FAST;
                }
                break;
            case SHAKE:
            case NONE:
                speedType = 0;
                break;
        }

        return speedType;
    }


    /**
     * Stays NONE until checkRotationGesture sees a large enough deviation.
     */
    private static enum RotationOrientation {
        NONE, CLOCKWISE, ANTICLOCKWISE,
    }

    /**
     * MIN_FORCE is compared with the change in the summed axis readings, and
     * MAX_PAUSE_BETWEEN_DIRECTION_CHANGE is 300 ms.
     */
    private static final int MIN_FORCE = 10;
    private static final int MIN_DIRECTION_CHANGE = 2;
    private static final int MAX_PAUSE_BETWEEN_DIRECTION_CHANGE = 6 * 50;
    private static final int MAX_TOTAL_DURATION_OF_SHAKE = 600;

    /**
     * A value of 0 means no chain has been started.
     */
    private long firstDirectionChangeTime = 0;
    /**
     * Starts at 0, so the first change gets a huge delta and resets the chain.
     */
    private long lastDirectionChangeTime;
    private int directionChangeCount = 0;

    private float lastX = 0;
    private float lastY = 0;
    private float lastZ = 0;
    private boolean isTraceEnabled = true;

    private final ExternalButtonController buttonController;

    /**
     * Button ids that gestures press on the external-button pages.
     */
    private static final int EXTERNAL_ID_NONE = -1;
    private static final int EXTERNAL_ID_UP = 32;
    private static final int EXTERNAL_ID_DOWN = 33;
    private static final int EXTERNAL_ID_LEFT = 34;
    private static final int EXTERNAL_ID_RIGHT = 35;
    private static final int EXTERNAL_ID_ROTATE_LEFT = 36;
    private static final int EXTERNAL_ID_ROTATE_RIGHT = 37;
    private static final int EXTERNAL_ID_DOUBLE_TAP = 38;
    private static final int EXTERNAL_ID_SHAKE = 39;

    private static final int INVALID_POINTER_ID = -1;

    /**
     * The finger tolerance is the per-axis pixel step needed before a position is accepted. The
     * rotate tolerance is the largest sideways distance that leaves the orientation unchanged.
     */
    private static final int GESTURE_FINGER_SHAKE_TOLERANCE = 10;
    //TODO: determine tolerance mathematically?
    private static final float GESTURE_ROTATE_TOLERANCE = 5f;
    /**
     * Indexes into the three-point finger path arrays.
     */
    private static final int PREVIOUS_POSITION = 0;
    private static final int LAST_POSITION = 1;
    private static final int POSSIBLE_NEW_POSITION = 2;
    private static final int MAX_ROTATION_TIME = 2000; //2 seconds

    private RotationOrientation rotationOrientation = RotationOrientation.NONE;

    /**
     * True from a valid ACTION_DOWN until stopDetection or an opposite-direction deviation.
     */
    private boolean startRotateDetection;
    private boolean isDetectionCancelled = false;

    private long gestureStartTime;
    private long lastTouchDownTime;
    private long lastDoubleTap;

    private int firstPointerId = INVALID_POINTER_ID;
    private int secondPointerId = INVALID_POINTER_ID;
    /**
     * Three reused points per finger, written in place on every accepted step.
     */
    private Point[] firstFingerPath = new Point[]{new Point(), new Point(), new Point()};
    private Point[] secondFingerPath = new Point[]{new Point(), new Point(), new Point()};
    private double firstRotatePathLength;
    private double secondRotatePathLength;
}
