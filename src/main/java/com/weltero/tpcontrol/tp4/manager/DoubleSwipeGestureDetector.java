/*
 * Detects a two-finger horizontal swipe in a stream of MotionEvents and reports its direction to
 * the listener. ACTION_DOWN opens a DETECTION_TIME window and records the first finger; the next
 * pointer-down records the second. On each move, processFirstFingerMove and
 * processSecondFingerMove add up horizontal travel per finger, and stop detection on too much
 * vertical drift, a change of direction or timeout. A swipe fires when both totals share a sign,
 * differ by at most fingerPathDeltaTolerance and each reach minFingerDistance. Detection then
 * stops, so a swipe can fire only once per ACTION_DOWN.
 */
package com.weltero.tpcontrol.tp4.manager;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.weltero.tpcontrol.utils.Logger;

public class DoubleSwipeGestureDetector {

    /**
     * Milliseconds after ACTION_DOWN during which finger moves are still accepted; both fingers
     * share this window.
     */
    private static final int DETECTION_TIME = 1000;
    /**
     * Pixel tolerances computed from dp values and screen density in the constructor.
     */
    private final int horizontalFingerTolerance;
    private final int fingerMoveTolerance;
    private final int fingerPathDeltaTolerance;
    private final int minFingerDistance;

    private final DoubleSwipeGestureListener listener;
    private final PointF firstPoint = new PointF();
    private final PointF secondPoint = new PointF();
    private boolean isDetectionStarted;
    /**
     * Set to -1 when no pointer is tracked; the move handlers skip a finger whose id is -1.
     */
    private int firstPointerId, secondPointerId;
    /**
     * Signed horizontal travel per finger; positive means movement to the right.
     */
    private float firstFingerDistance, secondFingerDistance;
    private long startTime;

    public interface DoubleSwipeGestureListener {
        void onDoubleSwipeToLeft();
        void onDoubleSwipeToRight();
    }

    public DoubleSwipeGestureDetector(Context context, DoubleSwipeGestureListener listener) {
        this.listener = listener;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Scales dp to pixels: on a 320 dpi axis, 30 dp becomes 60 px and 5 dp becomes 10 px.
        horizontalFingerTolerance = Math.round(30 * (dm.xdpi / 160.0F));
        fingerMoveTolerance = Math.round(10 * (dm.ydpi / 160.0F));
        fingerPathDeltaTolerance = Math.round(50 * (dm.ydpi / 160.0F));
        minFingerDistance = Math.round(5 * (dm.ydpi / 160.0F));
    }

    public final void onTouchEvent(MotionEvent ev) {
        int count = ev.getPointerCount();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (ev.getPointerCount() > 0) {
                    firstPointerId = ev.getPointerId(0);
                    if (firstPointerId != -1) {
                        firstPoint.set(ev.getX(firstPointerId),
                                ev.getY(firstPointerId));
                        startDetection();
                    } else {
                        stopDetection();
                    }
                } else {
                    stopDetection();
                }
            }
            break;

            case MotionEvent.ACTION_CANCEL:
                stopDetection();
                break;

            // A third finger, or any count other than two, cancels detection; otherwise the second
            // finger's start point is recorded.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (isDetectionStarted) {
                    if (count != 2) {
                        Logger.i("Too many pointers, stopping detection");
                        stopDetection();
                    } else {
                        secondPointerId = ev.getPointerId(1);
                        if (secondPointerId != -1) {
                            secondPoint.set(ev.getX(secondPointerId),
                                    ev.getY(secondPointerId));
                        } else {
                            stopDetection();
                        }
                    }
                }
                break;

            // On a finger lift, each tracked finger gets one last sample and its id is cleared.
            // Detection stays active, so a following ACTION_MOVE can still fire from the stored
            // totals.
            case MotionEvent.ACTION_POINTER_UP:
                if (isDetectionStarted) {
                    if (firstPointerId != -1) {
                        processFirstFingerMove(ev);
                        firstPointerId = -1;
                    }
                    if (secondPointerId != -1) {
                        processSecondFingerMove(ev);
                        secondPointerId = -1;
                    }
                }
                break;

            // Example at 160 dpi: totals of +40 and +55 px share a sign, differ by 15 ≤ 50 and
            // both are ≥ 5, so a right swipe fires. A finger with no travel has signum 0 and
            // cannot match.
            case MotionEvent.ACTION_MOVE:
                if (isDetectionStarted) {
                    if (firstPointerId != -1) processFirstFingerMove(ev);
                    if (secondPointerId != -1) processSecondFingerMove(ev);

                    Logger.i("minFingerDistance=%s", minFingerDistance);
                    float sign1 = Math.signum(firstFingerDistance);
                    float sign2 = Math.signum(secondFingerDistance);
                    Logger.v("Path 1: %s, Path 2: %s, |%s|", firstFingerDistance,
                            secondFingerDistance, Math.abs(firstFingerDistance - secondFingerDistance));
                    if (sign1 == sign2
                            && Math.abs(firstFingerDistance - secondFingerDistance) <= fingerPathDeltaTolerance
                            && Math.abs(firstFingerDistance) >= minFingerDistance
                            && Math.abs(secondFingerDistance) >= minFingerDistance) {
                        if (sign1 > 0) listener.onDoubleSwipeToRight();
                        else listener.onDoubleSwipeToLeft();
                        stopDetection();
                    }
                }
                break;

            // Lifting the last finger ends detection without firing.
            case MotionEvent.ACTION_UP:
                if (isDetectionStarted) {
                    stopDetection();
                }
                break;
        }
    }

    /**
     * Deltas are measured from the last accepted point, not from the start. Jitter below
     * fingerMoveTolerance leaves the point unchanged, so three 4 px steps count as one 12 px move
     * once they pass a 10 px tolerance. The vertical check uses the same reference point.
     */
    private void processFirstFingerMove(MotionEvent ev) {
        if (System.currentTimeMillis() - startTime <= DETECTION_TIME) {
            float x = ev.getX(firstPointerId), y = ev.getY(firstPointerId);
            if (Math.abs(y - firstPoint.y) <= horizontalFingerTolerance) {
                float deltaX = x - firstPoint.x;
                if (Math.abs(deltaX) < fingerMoveTolerance) {
                    return;
                }
                // The direction check runs only after some travel has been accepted, so the first
                // accepted move sets the direction.
                if (firstFingerDistance != 0) {
                    float sign1 = Math.signum(firstFingerDistance);
                    float sign2 = Math.signum(deltaX);
                    if (sign1 != sign2) {
                        Logger.i("1 Changed direction, stopping detection");
                        stopDetection();
                        return;
                    }
                }

                firstFingerDistance += deltaX;
                firstPoint.set(x, y);

            } else {
                Logger.i("1 horizontal delta over, stopping detection");
                stopDetection();
            }
        } else {
            Logger.i("1 detection time elapsed, stopping detection");
            stopDetection();
        }
    }

    /**
     * Same logic as processFirstFingerMove, applied to the second finger's point, id and total.
     */
    private void processSecondFingerMove(MotionEvent ev) {
        if (System.currentTimeMillis() - startTime <= DETECTION_TIME) {
            float x = ev.getX(secondPointerId), y = ev.getY(secondPointerId);
            if (Math.abs(y - secondPoint.y) <= horizontalFingerTolerance) {
                float deltaX = x - secondPoint.x;
                if (Math.abs(deltaX) < fingerMoveTolerance) {
                    return;
                }
                if (secondFingerDistance != 0) {
                    float sign1 = Math.signum(secondFingerDistance);
                    float sign2 = Math.signum(deltaX);
                    if (sign1 != sign2) {
                        Logger.i("2 Changed direction, stopping detection");
                        stopDetection();
                        return;
                    }
                }

                secondFingerDistance += deltaX;
                secondPoint.set(x, y);

            } else {
                Logger.i("2 horizontal delta over, stopping detection");
                stopDetection();
            }
        } else {
            Logger.i("2 detection time elapsed, stopping detection");
            stopDetection();
        }
    }

    private void stopDetection() {
        Logger.i("Gesture detection stopped");
        isDetectionStarted = false;
        firstPointerId = secondPointerId = -1;
        firstFingerDistance = secondFingerDistance = 0;
    }

    private void startDetection() {
        Logger.i("Gesture detection started");
        isDetectionStarted = true;
        // firstPointerId is left alone because ACTION_DOWN has just set it.
        secondPointerId = -1;
        firstFingerDistance = secondFingerDistance = 0;
        startTime = System.currentTimeMillis();
    }
}
