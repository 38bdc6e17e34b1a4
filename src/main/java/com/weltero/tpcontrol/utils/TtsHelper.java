/*
 * Speaks phrases for the master, either through the device TextToSpeech engine or by downloading
 * an MP3 from the URL in the tts_url string resource. Downloaded MP3s are cached in the cache
 * directory and played with MediaPlayer. A serialized map from phrase plus locale to file path
 * keeps downloads across runs: init loads it, each download updates and saves it, and flush wipes
 * it along with the files. init must run before say, since it sets the context, engine and cache.
 * Outcomes go back to the master as a "TPCTTS-" string on port 1.
 */
package com.weltero.tpcontrol.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.widget.Toast;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.net.NetLinxNetworkManager;
import com.weltero.tpcontrol.preference.CurrentPreferences;
import com.weltero.tpcontrol.view.VolumeManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.util.ByteArrayBuffer;

public class TtsHelper {
    // Tell Master if we're unable to speech according to preferred language
    public final static String UNSUPPORTED_LANGUAGE_LOCALE =  "Unsupported Language/Locale;";
    /**
     * Error suffixes sent after "TPCTTS-"; sendResult adds "OK;" when there is no error.
     */
    public final static String ERROR_TTS =  "ERROR_TTS;";
    public final static String ERROR_PLAYER =  "ERROR_PLAYER;";
    private TextToSpeech textToSpeech;
    private Context context;
    private MediaPlayer mediaPlayer;
    /**
     * Keys are the phrase followed by the locale, and values are the absolute path of the
     * downloaded MP3; set in init.
     */
    private Map<String, String> phraseCache;
    public static TtsHelper instance;
    private final String cacheIndexFileName = "ttsHashMap.ser";
    /**
     * Only these class names may appear when the index file is read back, matching the
     * synchronized HashMap of strings that savePhraseIndex writes.
     */
    private static final Set<String> PHRASE_INDEX_CLASSES = new HashSet<String>(Arrays.asList(
            "java.util.HashMap", "java.util.Collections$SynchronizedMap", "java.lang.String"));

    private TtsHelper() {
    }

    public static TtsHelper getInstance(){
        if(instance == null){
            instance = new TtsHelper();
        }
        return instance;
    }

    /**
     * Works only while no engine exists, so repeated calls keep the first context. After destroy,
     * a new call builds a new engine and reloads the index. The engine reports readiness later
     * through onInit, which only logs a failure.
     */
    public void init(final Context context) {
        if (textToSpeech == null) {
            this.context = context;
            textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(final int status) {
                    if (status != TextToSpeech.SUCCESS) {
                        Logger.e("Could not initialize TextToSpeech.");
                    }
                }
            });
            phraseCache = getPhraseHashMap();
        }
    }

    /**
     * Any read failure, including a missing index on first run, deletes the whole cache directory
     * (which also removes every cached MP3) and starts with an empty synchronized map.
     */
    private Map<String,String> getPhraseHashMap(){
        final Map<String, String> map;
        final File hashIndexFile = new File(getExternalCacheDir(), cacheIndexFileName);
        try {
            final FileInputStream fileInputStream = new FileInputStream(hashIndexFile);
            try {
                final ObjectInputStream objectInputStream = openPhraseIndexStream(
                        new BufferedInputStream(fileInputStream));
                map = (Map<String, String>) objectInputStream.readObject();
            } finally {
                fileInputStream.close();
            }
        } catch (IOException e) {
            Logger.w(e.toString());
            deleteRecursive(getExternalCacheDir());
            return Collections.synchronizedMap(new HashMap<String, String>());
        } catch (ClassNotFoundException e) {
            Logger.w(e.toString());
            deleteRecursive(getExternalCacheDir());
            return Collections.synchronizedMap(new HashMap<String, String>());
        }
        return map;
    }

    /**
     * Checks each class name in the stream against PHRASE_INDEX_CLASSES. A class outside it raises
     * InvalidClassException, an IOException, so getPhraseHashMap treats it like a corrupt file.
     */
    private static ObjectInputStream openPhraseIndexStream(final InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(final ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!PHRASE_INDEX_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in phrase index");
                }
                return super.resolveClass(desc);
            }
        };
    }

    private File getExternalCacheDir(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? context.getExternalCacheDir() : context.getCacheDir();
    }

    /**
     * Rewrites the whole index each time. A failed write is only logged, and the in-memory cache
     * keeps working for this run.
     */
    private synchronized void savePhraseIndex(){
        final File hashIndexFile = new File(getExternalCacheDir(), cacheIndexFileName);
        final ObjectOutputStream objectOutputStream;
        try {
            final FileOutputStream fileOutputStream = new FileOutputStream(hashIndexFile);
            try {
                objectOutputStream = new ObjectOutputStream(
                        new BufferedOutputStream(fileOutputStream));
                objectOutputStream.writeObject(phraseCache);
                objectOutputStream.flush();
            } finally {
                fileOutputStream.close();
            }
        } catch (IOException e) {
            Logger.w(e.toString());
        }
    }

    /**
     * When muted, only a warning toast is shown, nothing is spoken and no result is sent.
     * Otherwise the offline preference selects the engine; if it is off, a cached file is played
     * or, on a miss, the phrase is downloaded.
     */
    public void say(final String phrase, final String locale) {
        if(VolumeManager.getInstance().isMuted()){
            AppContext.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    ToastMaker.construct(R.string.tts_volume_warning, ToastType.WARNING, Toast.LENGTH_SHORT).show();
                }
            });
        }else{
            final CurrentPreferences currentPreferences = AppContext.getInstance().getCurrentPreferences();
            if (currentPreferences.isOfflineTts()) {
                playUsingGoogleTts(phrase, locale);
            } else {
                // Example: phrase "Hello" with locale "en" looks up the key "Helloen".
                // TextUtils.isEmpty also covers the null returned for a missing key.
                final String phraseFileName = phraseCache.get(phrase+locale);
                if (TextUtils.isEmpty(phraseFileName)) {
                    downloadFromGoogleTranslateAndPlay(phrase, locale);
                } else {
                    playFile(phraseFileName);
                }
            }
        }
    }

    /**
     * Posted through AppContext's handler, so the toast is shown on that handler's thread rather
     * than the caller's, which may be the download thread. Nothing happens while AppContext has no
     * instance.
     */
    private void showNoSoundToast(){
        final AppContext ctx = AppContext.getInstance();
        if(ctx != null){
            ctx.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    ToastMaker.construct(R.string.tts_no_sound, ToastType.WARNING, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory; the directory
     * itself is then deleted too.
     */
    private void deleteRecursive(final File fileOrDirectory){
        if (fileOrDirectory != null && fileOrDirectory.isDirectory())
            for (final File child : fileOrDirectory.listFiles()){
                deleteRecursive(child);
            }
        if (fileOrDirectory != null)
            fileOrDirectory.delete();
    }

    /**
     * Releases the player under the same lock that playFile holds; the phrase cache and its files
     * stay.
     */
    public void destroy() {
        if (textToSpeech != null) {
            textToSpeech.shutdown();
            textToSpeech = null;
        }
        synchronized (this) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    public void flush() {
        if(phraseCache != null){
            phraseCache.clear();
        }
        deleteRecursive(getExternalCacheDir());
    }

    /**
     * Returns true when there is no engine or no locale, since nothing is checked then. The locale
     * string is used as a language code, and setLanguage is only called when it differs from the
     * engine's current language.
     */
    private boolean ttsSetLanguage(final String locale) {
        boolean result = true;
        if (textToSpeech != null && !TextUtils.isEmpty(locale)) {
            final Locale textLocale = new Locale(locale);
            int langResult = textToSpeech.isLanguageAvailable(textLocale);
            if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                result = false;
                Logger.e(locale + " - language is not available.");
            } else {
                final Locale currentLocale = textToSpeech.getLanguage();
                if(!currentLocale.equals(textLocale)){
                    langResult = textToSpeech.setLanguage(textLocale);
                    if (langResult == TextToSpeech.LANG_MISSING_DATA || langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                        result = false;
                        Logger.e(locale + " - language is not available.");
                    }
                }
            }
        }
        return result;
    }

    /**
     * null means success and sends "TPCTTS-OK;"; otherwise, for example, "TPCTTS-ERROR_TTS;" is
     * sent, as a string package on port 1.
     */
    private void sendResult(String result) {
        final NetLinxNetworkManager networkManager = NetLinxNetworkManager.getInstance();
        final byte[] data = networkManager.getPackageFactory().createString((short) 1,"TPCTTS-" + (result == null ? "OK;" : result));
        networkManager.sendPackage(data);
    }

    private void playUsingGoogleTts(final String phrase, String locale){
        if (context != null) {
            // An unsupported language is reported to the master and shown as a toast, and no
            // attempt is made to speak.
            if (!ttsSetLanguage(locale)) {
                sendResult(TtsHelper.UNSUPPORTED_LANGUAGE_LOCALE);
                showNoSoundToast();
            } else {
                // QUEUE_FLUSH drops anything still queued. SUCCESS here means the phrase was
                // queued, so OK is sent before the speech ends.
                if (textToSpeech != null && textToSpeech.speak(phrase, TextToSpeech.QUEUE_FLUSH, null) == TextToSpeech.SUCCESS) {
                    sendResult(null);
                } else {
                    sendResult(TtsHelper.ERROR_TTS);
                    showNoSoundToast();
                }
            }
        }
    }

    /**
     * Synchronized with destroy and with other plays, so only one player exists at a time. A
     * previous player is stopped and released even if it is still playing, and any state errors
     * from that are only logged.
     */
    private synchronized void playFile(final String fileName){
        if(!TextUtils.isEmpty(fileName)){
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                } catch (IllegalStateException e) {
                    Logger.w(e.toString());
                }
            }
            // create returns null when the file cannot be prepared, which is reported as
            // ERROR_PLAYER.
            mediaPlayer = MediaPlayer.create(context, Uri.fromFile(new File(fileName)));
            if (mediaPlayer != null) {
                // Scales the saved volume to MediaPlayer's 0 to 1 range: a stored 7 with a maximum
                // of 15 gives about 0.47 for both channels.
                final float volume = (float) VolumeManager.getInstance().loadVolume() / ((float) VolumeManager.getInstance().getMaxVolumeValue());
                mediaPlayer.setVolume(volume, volume);
                mediaPlayer.start();
                sendResult(null);

            } else {
                sendResult(TtsHelper.ERROR_PLAYER);
            }
        }
    }

    /**
     * Network and file work run on a new thread. The URL is the tts_url resource formatted with
     * the locale and the UTF-8 URL-encoded phrase.
     */
    private void downloadFromGoogleTranslateAndPlay(final String phrase, final String locale){
        if(context != null){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(context.getString(R.string.tts_url, locale, URLEncoder.encode(phrase, "UTF-8")));
                        /* Open a connection to that URL. */
                        final URLConnection ucon = url.openConnection();
                        final InputStream is = ucon.getInputStream();
                        final BufferedInputStream bis = new BufferedInputStream(is);
                        final ByteArrayBuffer baf = new ByteArrayBuffer(64);
                        int current;
                        try {
                            while ((current = bis.read()) != -1) {
                                baf.append((byte)current);
                            }
                        } finally {
                            is.close();
                        }

                        // Fewer than 4 bytes counts as no audio: only a toast is shown, nothing is
                        // cached and no result is sent.
                        if(baf.length() < 4){
                            showNoSoundToast();
                        } else {
                            // Named after the cache key's hashCode, which may be negative.
                            final File phraseFile = new File(getExternalCacheDir(), (phrase + locale).hashCode() + ".mp3");
                            final FileOutputStream fos = new FileOutputStream(phraseFile);
                            try {
                                fos.write(baf.toByteArray());
                            } finally {
                                fos.close();
                            }
                            // The entry is cached and the index saved before playback, so a later
                            // say finds the file even if playing fails.
                            phraseCache.put(phrase+locale, phraseFile.getAbsolutePath());
                            savePhraseIndex();
                            playFile(phraseFile.getAbsolutePath());
                        }
                    } catch (IOException e) {
                        Logger.w(e.toString());
                        playUsingGoogleTts(phrase, locale);
                    }
                }
            }).start();
        }
    }

    /**
     * Only affects a player that is playing now; the next playFile computes its volume from
     * VolumeManager again.
     */
    public void setVolume(final float volume){
        if(mediaPlayer != null && mediaPlayer.isPlaying() ){
            mediaPlayer.setVolume(volume,volume);
        }
    }


}
