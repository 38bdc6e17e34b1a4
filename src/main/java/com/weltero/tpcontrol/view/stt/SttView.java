package com.weltero.tpcontrol.view.stt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.tp4.manager.NetLinxManager;
import com.weltero.tpcontrol.tp4.manager.PortCodeConstants;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.view.ToastMaker;
import com.weltero.tpcontrol.view.ToastMaker.ToastDuration;
import com.weltero.tpcontrol.view.ToastMaker.ToastType;

import java.util.ArrayList;

/**
 * Speech-to-text panel of the main window. TPCSTT starts it (show), TPCSTT-END stops listening
 * and TPCSTT-CANCEL cancels. It drives Android's SpeechRecognizer, whose callbacks go to
 * SttRecognitionListener, and the recognised text is sent to the master from there.
 */
public class SttView extends LinearLayout {

    public enum State {
        LISTENING, RECOGNIZING, ERROR
    }

    private static final String TPCSTT_READY = "TPCSTT-READY";
    private static final String TPCSTT_ERROR = "TPCSTT-ERROR,";
    /** SttRecognitionListener sends up to three results. */
    private static final int MAX_RESULTS = 3;

    // Views
    public TextView title;
    public ImageView volumeIndicator;
    public Button buttonDoneRestart;
    private Button languageButton;
    private Button cancelButton;

    public LanguageDialog languageDialog;
    public NetLinxManager netLinxManager;
    /** True from the start of listening until the results or an error arrive. */
    public boolean isSttProcessing;

    private SpeechRecognizer speechRecognizer;
    private ArrayList<String> supportedLanguages;
    private State state = State.LISTENING;

    public SttView(Context context) {
        super(context);
        init(context);
    }

    public SttView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        View.inflate(context, R.layout.stt_view, this);

        title = (TextView) findViewById(R.id.stt_title);
        volumeIndicator = (ImageView) findViewById(R.id.stt_volume);
        buttonDoneRestart = (Button) findViewById(R.id.stt_done_restart);
        languageButton = (Button) findViewById(R.id.stt_language);
        cancelButton = (Button) findViewById(R.id.stt_cancel);

        buttonDoneRestart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == State.ERROR) {
                    startListening();
                } else {
                    stopListening();
                }
            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

        languageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguageDialog();
            }
        });

        // The listener asks the dialog whether it is showing, so one exists from the start.
        languageDialog = createLanguageDialog();
    }

    /**
     * Shows the panel and starts listening. Results and errors go to the master through
     * netLinxManager.
     */
    public void show(NetLinxManager netLinxManager) {
        this.netLinxManager = netLinxManager;
        if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
            Logger.w("Speech recognition is not available");
            ToastMaker.construct(R.string.stt_error_not_available, ToastType.WARNING, ToastDuration.SHORT).show();
            sendErrorToNi(SpeechRecognizer.ERROR_CLIENT, R.string.stt_error_not_available);
            return;
        }
        setVisibility(VISIBLE);
        requestSupportedLanguages();
        startListening();
    }

    /**
     * Stops listening; what was heard so far is still recognised and sent.
     */
    public void stopListening() {
        if (speechRecognizer != null && isSttProcessing) {
            speechRecognizer.stopListening();
            updateView(State.RECOGNIZING);
        }
    }

    /**
     * Drops the recognition in progress without sending anything, and hides the panel.
     */
    public void cancel() {
        // A disabled title makes the listener ignore the error that the cancellation causes.
        title.setEnabled(false);
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
        }
        isSttProcessing = false;
        if (languageDialog.isShowing()) {
            languageDialog.cancel();
        }
        hide();
    }

    /**
     * Releases the recognizer; called when the activity is destroyed.
     */
    public void destroy() {
        hide();
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
        isSttProcessing = false;
        if (languageDialog.isShowing()) {
            languageDialog.dismiss();
        }
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void updateView(State state) {
        this.state = state;
        switch (state) {
            case LISTENING:
                title.setText(R.string.stt_listening);
                buttonDoneRestart.setText(R.string.stt_done);
                volumeIndicator.setVisibility(VISIBLE);
                break;
            case RECOGNIZING:
                title.setText(R.string.stt_recognizing);
                buttonDoneRestart.setText(R.string.stt_done);
                buttonDoneRestart.setEnabled(false);
                volumeIndicator.getDrawable().setLevel(0);
                break;
            case ERROR:
                title.setText(R.string.stt_error_title);
                buttonDoneRestart.setText(R.string.stt_restart);
                volumeIndicator.setVisibility(INVISIBLE);
                break;
        }
    }

    /**
     * Tells the master that the recognizer listens.
     */
    public void sendReady() {
        sendToNi(TPCSTT_READY);
    }

    /**
     * Tells the master that recognition failed: SpeechRecognizer error code and description.
     */
    public void sendErrorToNi(int error, int descriptionId) {
        sendToNi(TPCSTT_ERROR + error + ',' + getResources().getString(descriptionId));
    }

    private void sendToNi(String text) {
        if (netLinxManager != null) {
            netLinxManager.nlConnection.sendString(PortCodeConstants.DEFAULT_PORT, text);
        }
    }

    private void startListening() {
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
            speechRecognizer.setRecognitionListener(new SttRecognitionListener(this));
        } else {
            speechRecognizer.cancel();
        }
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, MAX_RESULTS);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getContext().getPackageName());
        final String language = Application.getPreferences().getDefaultSttLanguage();
        if (!TextUtils.isEmpty(language)) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        }
        title.setEnabled(true);
        // enabled again by the listener when speech begins
        buttonDoneRestart.setEnabled(false);
        updateView(State.LISTENING);
        isSttProcessing = true;
        speechRecognizer.startListening(intent);
    }

    /**
     * Asks the recognition service for its languages; the answer comes back as an ordered
     * broadcast result.
     */
    private void requestSupportedLanguages() {
        if (supportedLanguages != null) return;
        final Intent detailsIntent = RecognizerIntent.getVoiceDetailsIntent(getContext());
        if (detailsIntent == null) return;
        getContext().sendOrderedBroadcast(detailsIntent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final Bundle extras = getResultExtras(true);
                final ArrayList<String> languages = extras.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                if (languages != null && !languages.isEmpty()) {
                    supportedLanguages = languages;
                }
            }
        }, null, Activity.RESULT_OK, null, null);
    }

    private LanguageDialog createLanguageDialog() {
        String selected = Application.getPreferences().getDefaultSttLanguage();
        if (TextUtils.isEmpty(selected)) {
            selected = getResources().getString(R.string.stt_automatic_language_title);
        }
        final ArrayList<String> languages = supportedLanguages == null ? null : new ArrayList<>(supportedLanguages);
        final LanguageDialog dialog = new LanguageDialog(getContext(), languages, selected);
        dialog.setTitle(R.string.stt_language);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                onLanguageDialogDismissed((LanguageDialog) dialogInterface);
            }
        });
        return dialog;
    }

    private void showLanguageDialog() {
        // Listening pauses while a language is picked; the listener ignores the resulting error.
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
        }
        isSttProcessing = false;
        languageDialog = createLanguageDialog();
        languageDialog.show();
    }

    private void onLanguageDialogDismissed(LanguageDialog dialog) {
        if (!dialog.isCanceled()) {
            final String selected = dialog.getSelectedLanguage();
            final String automatic = getResources().getString(R.string.stt_automatic_language_title);
            Application.getPreferences().setDefaultSttLanguage(automatic.equals(selected) ? null : selected);
        }
        // Cancelled from outside (cancel or destroy): the panel stays closed.
        if (getVisibility() == VISIBLE && title.isEnabled()) {
            startListening();
        }
    }
}
