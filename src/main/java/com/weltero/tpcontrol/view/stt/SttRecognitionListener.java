/*
 * Handles speech recognizer callbacks for an SttView, turning them into view state changes, a
 * volume indicator level, toasts and messages on the view's connection. It reads and writes
 * SttView fields directly, so it must be built with the view whose recognizer it serves.
 * End-of-speech and error events leave the UI untouched while the language dialog is showing, and
 * the auto-hide preference decides whether the view hides or shows the error state. Final results
 * are joined into three semicolon-terminated fields, split into chunks that keep multi-byte
 * characters whole, and sent with a "TPCSTT-" prefix.
 */
package com.weltero.tpcontrol.view.stt;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;
import android.widget.Toast;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.tp4.manager.PortCodeConstants;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.view.ToastMaker;
import com.weltero.tpcontrol.view.ToastMaker.ToastDuration;
import com.weltero.tpcontrol.view.ToastMaker.ToastType;

import java.util.ArrayList;

public final class SttRecognitionListener implements RecognitionListener {

    /**
     * Largest chunk, in bytes, sent after the prefix in one sendString call.
     */
    private static final int TPCSTT_MAX_PART_SIZE = 200;
    private static final String TPCSTT_COMMAND_PREFIX = "TPCSTT-";

    /**
     * Lowest and highest levels seen since construction; both start at 0, so the range always
     * includes 0.
     */
    private float       minRmsdB;
    private float       maxRmsdB;

    private final SttView sttView;

    public SttRecognitionListener(SttView sttView) {
        this.sttView = sttView;
        minRmsdB = 0;
        maxRmsdB = 0;
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        Logger.d("onReadyForSpeech");
        sttView.sendReady();
    }

    @Override
    public void onBeginningOfSpeech() {
        Logger.d("onBeginningOfSpeech");
        sttView.updateView(SttView.State.LISTENING);
        sttView.buttonDoneRestart.setEnabled(true);
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        // Save the min and max decibel level values to know where to position the volume ring.
        minRmsdB = Math.min(rmsdB, minRmsdB);
        maxRmsdB = Math.max(rmsdB, maxRmsdB);

        // Example: min -2, max 10, rmsdB 4 gives size 12 and offset 6, so the level is round(6 /
        // 12 * 7) = round(3.5) = 4. When min and max are both 0, the division gives NaN and
        // Math.round returns level 0.
        float rmsdBSize = maxRmsdB - minRmsdB;
        float rmsdBOffset = rmsdB - minRmsdB;

        // Scale the current level into the indicator drawable levels 0..7.
        // Note that the rmsdB max may continue to change if the user talks louder.
        Drawable animDrawable = sttView.volumeIndicator.getDrawable();
        animDrawable.setLevel(Math.round(rmsdBOffset / rmsdBSize * 7));
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        // Do nothing
    }

    @Override
    public void onEndOfSpeech() {
        Logger.d("onEndOfSpeech");
        // Do not change UI state for this kind of events if dialog language is showed
        if (!sttView.languageDialog.isShowing()) {
            sttView.updateView(SttView.State.RECOGNIZING);
            if (Application.getPreferences().isSttAutoHide()) {
                sttView.hide();
            }
        }
    }

    @Override
    public void onError(int error) {
        // Cleared before the checks below, so it resets even when the UI is left alone.
        sttView.isSttProcessing = false;
        Logger.d("onError " + error);
        // Do not change UI state for this kind of events if dialog language is showed
        if (!sttView.languageDialog.isShowing() && sttView.title.isEnabled()) {
            sttView.buttonDoneRestart.setEnabled(true);
            // With auto-hide on, the error state is skipped because the view is hidden further
            // down.
            if (!Application.getPreferences().isSttAutoHide()) {
                sttView.updateView(SttView.State.ERROR);
            }
            // Each case shows a toast and passes the recognizer error code with the same
            // description to sendErrorToNi; network and network timeout share one message, as do
            // speech timeout and no match.
            switch (error) {
                case SpeechRecognizer.ERROR_NETWORK:
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    ToastMaker.construct(R.string.stt_error_desc_network,
                            ToastType.WARNING,
                            ToastDuration.SHORT).show();
                    sttView.sendErrorToNi(error, R.string.stt_error_desc_network);
                    break;
                case SpeechRecognizer.ERROR_AUDIO:
                    ToastMaker.construct(R.string.stt_error_desc_audio,
                            ToastType.WARNING,
                            ToastDuration.SHORT).show();
                    sttView.sendErrorToNi(error, R.string.stt_error_desc_audio);
                    break;
                case SpeechRecognizer.ERROR_SERVER:
                    ToastMaker.construct(R.string.stt_error_desc_server,
                            ToastType.WARNING,
                            ToastDuration.SHORT).show();
                    sttView.sendErrorToNi(error, R.string.stt_error_desc_server);
                    break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                case SpeechRecognizer.ERROR_NO_MATCH:
                    ToastMaker.construct(R.string.stt_error_desc_speech,
                            ToastType.WARNING,
                            ToastDuration.SHORT).show();
                    sttView.sendErrorToNi(error, R.string.stt_error_desc_speech);
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    ToastMaker.construct(R.string.stt_error_desc_busy,
                            ToastType.WARNING,
                            ToastDuration.SHORT).show();
                    sttView.sendErrorToNi(error, R.string.stt_error_desc_busy);
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    ToastMaker.construct(R.string.stt_error_desc_permission,
                            ToastType.WARNING,
                            ToastDuration.SHORT).show();
                    sttView.sendErrorToNi(error, R.string.stt_error_desc_permission);
                    break;
                default:
                    ToastMaker.construct(R.string.stt_error_unknown,
                            ToastType.WARNING,
                            ToastDuration.SHORT).show();
                    sttView.sendErrorToNi(error, R.string.stt_error_unknown);
                    break;
            }
            if (Application.getPreferences().isSttAutoHide() && !sttView.languageDialog.isShowing()) {
                sttView.hide();
            }
        }
    }

    @Override
    public void onResults(Bundle results) {
        Logger.d("onResults " + results);
        sttView.isSttProcessing = false;
        Preferences preferences = Application.getPreferences();
        // Hidden before the results are built and sent, whatever the results contain.
        sttView.hide();

        StringBuilder str = new StringBuilder();
        String strShow = "";
        final int resultCount = preferences.getSttMaxResults();
        ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (data != null) {
            int size = data.size();
            // With a preference of 3 and 5 results, three numbered lines such as 1: "a" are shown;
            // a single result is shown quoted without a number; zero results leave strShow empty,
            // so no toast.
            int resultNumber = Math.min(resultCount, size);
            if (resultNumber == 1) {
                strShow = String.format("\"%s\"", data.get(0));
            }
            else {
                for (int i=0; i<resultNumber; i++) {
                    String result = data.get(i);
                    strShow = String.format("%s%d: \"%s\"\n", strShow, i+1, result);
                }
                strShow = strShow.trim();
            }
            // Always three fields, whatever the preference; semicolons inside results become "\;".
            // Example: ["on", "a;b"] gives "on;a\;b;;".
            for (int i = 0; i < 3; i++) {
                if (size > i) {
                    str.append(data.get(i).replace(";", "\\;"));
                }
                str.append(';');
            }
        }

        // With no result list the string is empty, so the loop below sends nothing.
        byte[] pkgData = str.toString().getBytes();

        for(int i = 0, partSize; i < pkgData.length; i += partSize)
        {
            partSize = Math.min(pkgData.length - i, TPCSTT_MAX_PART_SIZE);
            // Bytes of the form 10xxxxxx continue a UTF-8 character; if the byte after a 200-byte
            // cut is one, the cut moves back until the next chunk starts on a whole character.
            while (i + partSize < pkgData.length && (pkgData[i + partSize] & 0xC0) == 0x80) {
                partSize--;
            }
            String part = new String(pkgData, i, partSize);

            // Without a manager the chunks are built but never sent.
            if(sttView.netLinxManager != null) {
                sttView.netLinxManager.nlConnection.sendString(PortCodeConstants.DEFAULT_PORT, TPCSTT_COMMAND_PREFIX + part);
            }
        }

        if (!TextUtils.isEmpty(strShow)) {
            // Show extracted string in Toast
            ToastMaker.construct(strShow, ToastType.STT, Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        Logger.d("onPartialResults");
        // Do nothing
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        Logger.d("onEvent");
        // Do nothing
    }
}
