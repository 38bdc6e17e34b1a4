/*
 * Stand-in for the camera code-scanner view (eu.branebex.zxscan), which cannot be had as a build
 * dependency. It keeps which camera it scans with and its switches, and draws the aiming frame
 * while scanning; it holds no camera preview and no decoder, so it reads no code.
 */
package eu.branebex.zxscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ScannerView extends View {

	public interface ScannerViewEventListener {
		/**
		 * Gets the text of a code read by the scanner.
		 */
		boolean onCodeScanned(String data);
	}

	/**
	 * The camera the scanner uses; -1 while none is started.
	 */
	public static final class ScannerCamera {
		private int cameraId = -1;

		public void start(int cameraId) {
			this.cameraId = cameraId;
		}

		public void stop() {
			cameraId = -1;
		}

		public boolean isStarted() {
			return cameraId != -1;
		}
	}

	private final ScannerCamera camera = new ScannerCamera();
	private final Paint hudPaint = new Paint();
	private boolean hudVisible;
	private boolean playSound;
	private ScannerViewEventListener scannerViewEventListener;

	public ScannerView(Context context) {
		super(context);
		init();
	}

	public ScannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		hudPaint.setStyle(Paint.Style.STROKE);
		hudPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
		hudPaint.setColor(0xFF00C000);
		hudPaint.setAntiAlias(true);
	}

	/**
	 * Whether the aiming frame is drawn over the preview.
	 */
	public void setHudVisible(boolean visible) {
		hudVisible = visible;
		invalidate();
	}

	/**
	 * Whether a sound is played when a code is read.
	 */
	public void setPlaySound(boolean playSound) {
		this.playSound = playSound;
	}

	public void setScannerViewEventListener(ScannerViewEventListener listener) {
		scannerViewEventListener = listener;
	}

	public ScannerCamera getCamera() {
		return camera;
	}

	public void startScanner(int cameraId) {
		camera.start(cameraId);
		invalidate();
	}

	public void stopScanner() {
		camera.stop();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (hudVisible && camera.isStarted()) {
			// A centred square of 60% of the shorter side, where a code is aimed.
			float side = Math.min(getWidth(), getHeight()) * 0.6f;
			float left = (getWidth() - side) / 2f;
			float top = (getHeight() - side) / 2f;
			canvas.drawRect(left, top, left + side, top + side, hudPaint);
		}
	}
}
