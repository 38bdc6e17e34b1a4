/*
 * Bus message holding a display rotation both as the Surface.ROTATION_* constant and in degrees.
 */
package com.weltero.tpcontrol.sip.bus;

import android.view.Surface;

public final class DeviceRotationEvent {
    public final int rotationConst, rotationAngle;

    public DeviceRotationEvent(int rotation) {
        rotationConst = rotation;
        int _rotation = 0;
        // For example ROTATION_270 becomes 270; any value outside the four constants is kept as
        // given but gets an angle of 0.
        switch (rotation) {
            case Surface.ROTATION_90: _rotation = 90; break;
            case Surface.ROTATION_180: _rotation = 180; break;
            case Surface.ROTATION_270: _rotation = 270; break;
            case Surface.ROTATION_0:
            default: _rotation = 0; break;
        }
        rotationAngle = _rotation;
    }
}
