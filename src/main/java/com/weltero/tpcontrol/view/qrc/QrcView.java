/*
 * Scans QR or bar codes through a camera preview and passes the decoded text to the connected
 * panel player. show() attaches the view, switches to the scanning layout and starts the scanner.
 * Each scan is either executed at once, which also hides the view, or, when the review toggle is
 * checked, shown in a review layout where Continue executes it and Cancel goes back to scanning.
 * hide() stops the scanner and removes the view from its parent, so later calls to show() re-add
 * it with the parent and layout params captured on the first call.
 */
package com.weltero.tpcontrol.view.qrc;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.command.TPCQRCCommandHandler;
import com.weltero.tpcontrol.utils.Logger;

import eu.branebex.zxscan.ScannerView;

public class QrcView extends RelativeLayout {

    /**
     * Marks cameraId when the device reports no camera; startQrPreview then reports an error to
     * the master instead of starting the scanner.
     */
    private static final int                 NO_CAMERA_ID	= -1;

    //Views
    private TextView	  				qrcTitle;
    private ImageButton                 qrcCameraSwapBtn;
    private ToggleButton	  			qrcSwitcher;
    private TextView					qrTextView;
    private TextView                    qrcPreviewTitle;
    private TextView                    qrcInfoMessage;
    private Button						continueButton;
    private Button                      cancelBtn;
    private ImageView                   qrcSeparator;
    private ScannerView                 cameraPreview;

    /**
     * Camera index handed to the scanner; it starts at 0 when a camera exists and is rotated by
     * swapCamera.
     */
    private int 		   				cameraId;
    /**
     * Both stay null until the first show(); after that they let show() re-add the view that
     * hide() removed.
     */
    private ViewGroup.LayoutParams 		params;
    private ViewParent                  parent;
    /**
     * Set only while hide() changes visibility, so a nested hide() call made during that change
     * skips the visibility step.
     */
    private boolean 					isHiding		= false;

    public QrcView(Context context) {
        super(context);
        init(context);
    }

    public QrcView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public QrcView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Index 0 is the first camera in the Camera API's numbering.
        cameraId = Camera.getNumberOfCameras() > 0
                   ? 0
                   : NO_CAMERA_ID;

        View.inflate(context, R.layout.qrc_dialog, this);

        qrcTitle = (TextView) findViewById(R.id.qrc_title);
        qrcCameraSwapBtn = (ImageButton) findViewById(R.id.qrc_swap);
        qrcSwitcher = (ToggleButton) findViewById(R.id.qrc_switcher);
        qrTextView = (TextView) findViewById(R.id.qr_result);
        continueButton = (Button) findViewById(R.id.positiveButton);
        cancelBtn = (Button) findViewById(R.id.negativeButton);
        qrcSeparator = (ImageView) findViewById(R.id.qrc_separator);
        qrcPreviewTitle = (TextView) findViewById(R.id.qrc_preview_title);
        qrcInfoMessage = (TextView) findViewById(R.id.qrc_info_message);

        // Continue is visible only in the review layout; the scanning layout is restored first so
        // the next show() starts there, then the reviewed text is executed and the view hidden.
        continueButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                initCameraLayout();
                executeCommandOrUrl(qrTextView.getText()
                        .toString());
                hide();
            }
        });

        qrcCameraSwapBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                swapCamera();
            }
        });

        cameraPreview = (ScannerView) findViewById(R.id.camera_preview);

        // The layout editor has no camera, so scanner setup is skipped there.
        if(!isInEditMode()) {
            cameraPreview.setHudVisible(true);
            cameraPreview.setPlaySound(true);
            cameraPreview.setScannerViewEventListener(new ScannerView.ScannerViewEventListener() {

                @Override
                public boolean onCodeScanned(String data) {
                    // With the review toggle on, the scan is only displayed; nothing is sent until
                    // Continue is pressed.
                    if(qrcSwitcher.isChecked()) {
                        initPreviewLayout(data);
                    }
                    else {
                        // Hiding first stops the scanner, so no second scan arrives while the text
                        // is being executed.
                        hide();
                        executeCommandOrUrl(data);
                        cancelBtn.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                cancel();
                            }
                        });
                    }
                    return true;
                }
            });
        }
        initCameraLayout();
    }

    /**
     * Stopping the scanner keeps new scans from replacing the text under review; Cancel here
     * resumes scanning instead of closing the view.
     */
    private void initPreviewLayout(String data) {
        stopQtPreview();
        qrcInfoMessage.setText(R.string.qrc_review_help);
        qrcTitle.setText(R.string.qrc_review);
        qrcSwitcher.setVisibility(INVISIBLE);
        qrcSeparator.setVisibility(INVISIBLE);
        qrcPreviewTitle.setVisibility(INVISIBLE);
        qrcCameraSwapBtn.setVisibility(INVISIBLE);
        cameraPreview.setVisibility(GONE);
        continueButton.setVisibility(VISIBLE);
        qrTextView.setVisibility(VISIBLE);
        qrTextView.setText(data);

        cancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                initCameraLayout();
                startQrPreview();
            }
        });
    }

    /**
     * Resets the scanning layout and binds Cancel to cancel(), which reports the cancellation and
     * hides; in edit mode nothing is changed.
     */
    private void initCameraLayout() {

        if(!isInEditMode()) {
            qrcTitle.setText(R.string.qrc_scan);
            qrcInfoMessage.setText(R.string.qrc_align);
            qrcSwitcher.setVisibility(VISIBLE);
            qrcSeparator.setVisibility(VISIBLE);
            qrcPreviewTitle.setVisibility(VISIBLE);
            qrcCameraSwapBtn.setVisibility(VISIBLE);
            cameraPreview.setVisibility(VISIBLE);
            continueButton.setVisibility(GONE);
            qrTextView.setVisibility(GONE);

            cancelBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    cancel();
                }
            });
        }
    }

    private void swapCamera() {
        // Switch camera id
        int numberOfCameras = Camera.getNumberOfCameras();
        // With 2 cameras the id goes 0 to 1 and back to 0; from NO_CAMERA_ID it becomes (-1 + 1) %
        // 2 = 0, and with no camera it falls back to NO_CAMERA_ID.
        cameraId = numberOfCameras > 0
                   ? (cameraId + 1) % numberOfCameras
                   : NO_CAMERA_ID;
        // Stop preview with old camera id
        stopQtPreview();
        // The camera is restarted on the new id before the scanner is started again with the same
        // id.
        cameraPreview.getCamera()
                .stop();
        cameraPreview.getCamera()
                .start(cameraId);
        // Start preview with new camera id
        startQrPreview();
    }

    public void show() {

        if(params == null) {
            // Remember layout params and parent to re-attach on later shows
            params = this.getLayoutParams();
            parent = this.getParent();
        }
        else if (getParent() == null) {
            ((ViewManager) parent).addView(this, params);
        }
        // Called on every show because hide() can run while the review layout is on screen, and
        // that layout would otherwise remain.
        initCameraLayout();
        setVisibility(VISIBLE);
        Logger.d("Qrc show startAnimation animation");
        startQrPreview();
    }

    // Start QRC preview
    private void startQrPreview() {
        // A negative id occurs only when no camera was found; the error text then goes to the
        // master instead.
        if (cameraId >= 0) {
            cameraPreview.startScanner(cameraId);
        }
        else {
            sendError(R.string.qrc_error_no_camera);
        }
    }

    // Stop QRC preview
    private void stopQtPreview() {
        cameraPreview.stopScanner();
    }

    /**
     * Text without a ':' is treated as a package name and launched through its launch intent, so
     * "abc" starts package abc if it has one; text with a ':' is parsed as a URI and opened with
     * ACTION_VIEW in a new task. Returns true only when an activity was started.
     */
    private boolean executeUrl(String urlOrAppName) {
        boolean res = false;
        if(urlOrAppName != null) {
            Intent i = null;
            int indexRunPacket = urlOrAppName.indexOf(":");
            Context context = Application.getContext();
            if(indexRunPacket < 0) {
                // Url is a package name, so, launch it
                PackageManager manager = context.getPackageManager();
                if(manager != null) {
                    i = manager.getLaunchIntentForPackage(urlOrAppName);
                    if(i != null) {
                        context.startActivity(i);
                    }
                }
            }
            else {
                // Execute url
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(urlOrAppName));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(i);
                }
                catch(ActivityNotFoundException e) {
                    Logger.d("Error " + e);
                    i = null;
                }
            }
            // i is null when the package has no launch intent, the package manager is missing, or
            // no activity handles the URI.
            res = (i != null);
        }
        return res;
    }

    /**
     * Does nothing without a player. Otherwise the text always goes to the master first, and it is
     * processed as a panel command only when it could not be opened as a URL or package.
     */
    private void executeCommandOrUrl(String commandOrUrl) {
        Tp4Player panel = Application.getTasksFragment()
                .getTp4Player();
        if (panel != null) {
            // Send QR/Bar code to master
            TPCQRCCommandHandler.sendResult(commandOrUrl, panel.netLinxManager);
            // Try to execute it as URL or package name
            if(!executeUrl(commandOrUrl)) {
                // Send QR code to Panel if isn't correct URL
                panel.commandExecutor
                        .processCommand(commandOrUrl, (short) 1);
            }
        }
    }

    /**
     * Reports the error as the string resource's text, through the same result channel as a
     * scanned code.
     */
    private void sendError(int code) {
        Tp4Player panel = Application.getTasksFragment()
                .getTp4Player();
        if (panel != null) {
            TPCQRCCommandHandler.sendResult(Application.getContext()
                    .getString(code), panel.netLinxManager);
        }
    }

    public void cancel() {
        // Acts only while visible, so a repeat call after hide() sends no second cancellation.
        if(getVisibility() == VISIBLE) {
            sendError(R.string.qrc_error_cancelled);
            hide();
        }
    }

    public void hide() {
        Logger.i("Hiding Qrc");

        // The scanner is stopped even when a hide is already under way.
        stopQtPreview();
        if (!isHiding) {
            isHiding = true;
            this.setVisibility(GONE);
            this.invalidate();
            isHiding = false;
        }
        ((ViewManager) getParent()).removeView(this);
    }
}
