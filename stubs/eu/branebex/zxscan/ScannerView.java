/*
 * Stand-in for the camera code-scanner view (eu.branebex.zxscan), a device library that cannot be
 * had as a build dependency. It holds no camera preview and no decoder. Its camera stand-in "sees"
 * the text of a code given to it from outside: the system property zxscan.code, or else the file
 * named by the system property zxscan.code.file. While the scanner runs on a started camera, it looks
 * for such a code every 200 ms and hands it to the listener on the main thread, as the decoder does
 * with a code read from a frame; scanning then pauses unless the listener refuses the code (returns
 * false). With no camera (id -1) nothing is scanned, and QrcView reports the missing camera itself.
 * It draws the aiming frame while its camera runs and beeps on a read code when its sound is on.
 */
package eu.branebex.zxscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ScannerView extends View {

	/** The text of the code in front of the camera. */
	public static final String CODE_PROPERTY = "zxscan.code";
	/** A file holding the text of the code in front of the camera. */
	public static final String CODE_FILE_PROPERTY = "zxscan.code.file";
	private static final long FRAME_INTERVAL_MS = 200;
	private static final int BEEP_MS = 150;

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
			return cameraId >= 0;
		}

		/**
		 * The code in front of the started camera, or null when it sees none.
		 */
		String readCode() {
			if (!isStarted()) {
				return null;
			}
			String code = System.getProperty(CODE_PROPERTY);
			if (TextUtils.isEmpty(code)) {
				String path = System.getProperty(CODE_FILE_PROPERTY);
				File file = TextUtils.isEmpty(path) ? null : new File(path);
				if (file != null && file.isFile()) {
					try {
						code = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
					} catch (IOException e) {
						code = null;
					}
				}
			}
			return TextUtils.isEmpty(code) ? null : code;
		}
	}

	private final ScannerCamera camera = new ScannerCamera();
	private final Paint hudPaint = new Paint();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable scanFrame = new Runnable() {
		@Override
		public void run() {
			scanNextFrame();
		}
	};
	private boolean hudVisible;
	private boolean playSound;
	private boolean scanning;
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
		scanning = camera.isStarted();
		scheduleFrame();
		invalidate();
	}

	public void stopScanner() {
		scanning = false;
		handler.removeCallbacks(scanFrame);
		camera.stop();
		invalidate();
	}

	private void scheduleFrame() {
		handler.removeCallbacks(scanFrame);
		if (scanning) {
			handler.postDelayed(scanFrame, FRAME_INTERVAL_MS);
		}
	}

	private void scanNextFrame() {
		String code = scanning ? camera.readCode() : null;
		if (code != null && scannerViewEventListener != null) {
			// The decoder pauses while the listener handles the code; the listener may stop or
			// restart the scanner meanwhile.
			scanning = false;
			if (playSound) {
				final ToneGenerator beep = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
				beep.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						beep.release();
					}
				}, BEEP_MS);
			}
			if (!scannerViewEventListener.onCodeScanned(code) && camera.isStarted()) {
				scanning = true;
			}
		}
		if (scanning) {
			scheduleFrame();
		}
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
