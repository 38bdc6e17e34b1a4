/*
 * Stand-in for the linphone media library (org.linphone.mediastream), which cannot be had as a
 * build dependency. Lists the device's cameras through android.hardware.Camera.
 */
package org.linphone.mediastream.video.capture.hwconf;

import android.hardware.Camera;

public final class AndroidCameraConfiguration {

	public static final class AndroidCamera {
		public final int id;
		public final boolean frontFacing;

		AndroidCamera(int id, boolean frontFacing) {
			this.id = id;
			this.frontFacing = frontFacing;
		}
	}

	private AndroidCameraConfiguration() {
	}

	/**
	 * One entry per camera, in the order the system numbers them.
	 */
	public static AndroidCamera[] retrieveCameras() {
		int count = Camera.getNumberOfCameras();
		AndroidCamera[] cameras = new AndroidCamera[count];
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int id = 0; id < count; id++) {
			Camera.getCameraInfo(id, info);
			cameras[id] = new AndroidCamera(id, info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
		}
		return cameras;
	}
}
