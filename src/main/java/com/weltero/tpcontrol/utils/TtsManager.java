/*
 * Speaks phrases on request and reports each outcome over the NetLinx connection as a "TPCTTS-"
 * string. attachUi creates the TextToSpeech engine and loads the phrase cache index from disk. say
 * then uses the on-device engine when offline TTS is preferred, or plays a cached MP3, downloading
 * it on a background thread when the cache has no entry. The cache maps phrase plus locale to an
 * absolute file path and is serialized to the TTS directory after each download. say does nothing
 * until attachUi has loaded the cache.
 */
package com.weltero.tpcontrol.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.tasks.DeleteDirTask;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.manager.UIDependantManager;
import com.weltero.tpcontrol.tp4.view.Tp4Layout;
import com.weltero.tpcontrol.view.ToastMaker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Class for TTS commands processing.
 * 
 **/
public final class TtsManager implements UIDependantManager {

	/**
	 * These suffixes follow "TPCTTS-" in sendResult, and success is sent as "OK;".
	 */
	public static final String ERROR_TTS = "ERROR_TTS;";
	public static final String ERROR_PLAYER = "ERROR_PLAYER;";
	public static final String UNSUPPORTED_LANGUAGE_LOCALE = "Unsupported Language/Locale;";
	private final Preferences preferences;
	/**
	 * The serialized cache index is stored under this name inside Application.getTtsFilesDir().
	 */
	private final String cacheIndexFileName = "ttsHashMap.ser";
	private final Tp4Player tp4Player;

	@Override
	public void start(Context context) {
	}

	@Override
	public void attachUi(Tp4Layout layout, MainActivity activity) {
		// The engine and cache are built only when no engine exists. detachUi nulls the engine, so
		// the next attach creates a new one and reloads the index.
		if (textToSpeech == null) {
			textToSpeech = new TextToSpeech(context,
					new TextToSpeech.OnInitListener() {

						@Override
						public void onInit(int status) {
							// An init failure is only logged, and textToSpeech stays set.
							if (status != TextToSpeech.SUCCESS) {
								Logger.e("Could not initialize TextToSpeech.");
							}
						}
					});
			phraseCache = getPhraseHashMap();
		}
	}

	@Override
	public void detachUi() {
		if (textToSpeech != null) {
			textToSpeech.shutdown();
			textToSpeech = null;
		}
		// The release is done under the same lock as playFile, so a download thread cannot start
		// playback while the player is being released.
		synchronized (this) {
			if (mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}

	@Override
	public void stop() {
	}

	private void deleteRecursive(File fileOrDirectory) {
		new DeleteDirTask(fileOrDirectory).start();
	}

	private MediaPlayer mediaPlayer;

	private Context context = Application.getContext();

	private TextToSpeech textToSpeech;

	private Map<String, String> phraseCache;

	@SuppressWarnings("unchecked")
	private Map<String, String> getPhraseHashMap() {
		File ttsFileDirectory = Application.getTtsFilesDir();
		File hashIndexFile = new File(ttsFileDirectory, cacheIndexFileName);
		Map<String, String> result = null;
		try {
			FileInputStream fis = new FileInputStream(hashIndexFile);
			try {
				ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(fis));
				result = (Map<String, String>) ois.readObject();
			} finally {
				fis.close();
			}

		} catch (IOException e) {
			Logger.w(e.toString());
			deleteRecursive(ttsFileDirectory);
			result = Collections
					.synchronizedMap(new HashMap<String, String>());
		} catch (ClassNotFoundException e) {
			Logger.w(e.toString());
			deleteRecursive(ttsFileDirectory);
			result = Collections
					.synchronizedMap(new HashMap<String, String>());
		}

		return result;
	}

	/**
	 * Rewrites the whole index after each new entry. The lock keeps two download threads from
	 * writing the file at once.
	 */
	private synchronized void savePhraseIndex() {
		if (phraseCache != null) {
			File hashIndexFile = new File(Application.getTtsFilesDir(),
					cacheIndexFileName);
			ObjectOutputStream oos;
			try {
				FileOutputStream out = new FileOutputStream(hashIndexFile);
				try {
					oos = new ObjectOutputStream(new BufferedOutputStream(out));
					oos.writeObject(phraseCache);
					oos.flush();
				} finally {
					out.close();
				}
			} catch (IOException e) {
				Logger.w(e.toString());
			}
		}
	}

	public TtsManager(Tp4Player tp4Player) {
		this.tp4Player = tp4Player;
		this.preferences = tp4Player.preferences;
	}

	/**
	 * At zero music volume a warning toast is posted to the main-thread handler, and nothing is
	 * spoken or reported. The cache key is the phrase joined to the locale, so "Hello" and "en"
	 * give "Helloen".
	 */
	public void say(final String phrase, final String locale) {
		AudioManager audioManager = (AudioManager) Application.getContext()
				.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
			Application.getHandler().post(new Runnable() {

				@Override
				public void run() {
					ToastMaker.construct(R.string.tts_volume_warning,
							ToastMaker.ToastType.WARNING, ToastMaker.ToastDuration.SHORT)
							.show();
				}
			});
		} else if (phraseCache != null) {
			// The offline preference bypasses the MP3 cache entirely.
			if (preferences.useOfflineTts()) {
				playUsingGoogleTts(phrase, locale);
			} else {
				String phraseFileName = phraseCache.get(phrase + locale);
				if (TextUtils.isEmpty(phraseFileName)) {
					// if there is no file in cache, download and play it
					downloadFromGoogleTranslateAndPlay(phrase, locale);
				} else {
					// if found locally, play it
					playFile(phraseFileName);
				}
			}
		}
	}

	private void playUsingGoogleTts(String phrase, String locale) {
		if (context != null) {
			// A language failure reports UNSUPPORTED_LANGUAGE_LOCALE, and a null engine or a speak
			// that does not return SUCCESS reports ERROR_TTS. QUEUE_FLUSH drops anything still
			// being spoken.
			if (!ttsSetLanguage(locale)) {
				sendResult(UNSUPPORTED_LANGUAGE_LOCALE);
			} else {
				// A local copy is used because the download thread can run this while detachUi
				// nulls the field.
				TextToSpeech tts = textToSpeech;
				if (tts != null && tts.speak(phrase, TextToSpeech.QUEUE_FLUSH, null) == TextToSpeech.SUCCESS) {
					sendResult(null);
				} else {
					sendResult(ERROR_TTS);
				}
			}
		}
	}

	/**
	 * The locale string is used as a language code, so "de" becomes new Locale("de"). An empty
	 * locale or a null engine returns true. setLanguage is skipped when the engine already uses
	 * that locale.
	 */
	private boolean ttsSetLanguage(String locale) {
		boolean result = true;
		if (textToSpeech != null && !TextUtils.isEmpty(locale)) {
			Locale textLocale = new Locale(locale);

			int ttsLangResult = textToSpeech.isLanguageAvailable(textLocale);
			if (ttsLangResult == TextToSpeech.LANG_MISSING_DATA
					|| ttsLangResult == TextToSpeech.LANG_NOT_SUPPORTED) {
				Logger.e(locale + " - language is not available.");
				result = false;
			} else {
				Locale curLocale = textToSpeech.getLanguage();
				if (curLocale == null || !curLocale.equals(textLocale)) {
					ttsLangResult = textToSpeech.setLanguage(textLocale);
					if (ttsLangResult == TextToSpeech.LANG_MISSING_DATA
							|| ttsLangResult == TextToSpeech.LANG_NOT_SUPPORTED) {
						Logger.e(locale + " - language is not available.");
						result = false;
					} else {
						result = true;
					}
				}
			}
		}
		return result;
	}

	private void sendResult(final String msg) {
		tp4Player.netLinxManager.nlConnection.sendString(
				(short) 1, "TPCTTS-" + ((msg != null) ? msg : "OK;"));
	}

	private void downloadFromGoogleTranslateAndPlay(final String phrase,
			final String locale) {
		// The URL is built from the tts_url resource with the locale and the UTF-8 URL-encoded
		// phrase. The response is buffered in memory and written to a file named after the
		// hashCode of phrase plus locale.
		if (context != null && phraseCache != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String ttsUrlString = context.getString(
								R.string.tts_url, locale,
								URLEncoder.encode(phrase, "UTF-8"));

						URL url = new URL(ttsUrlString);
						URLConnection ttsURLConnection = url.openConnection();
						BufferedInputStream bis = new BufferedInputStream(
								ttsURLConnection.getInputStream());
						ByteArrayBuffer bab = new ByteArrayBuffer(64);
						try {
							int current;
							while ((current = bis.read()) != -1) {
								bab.append((byte) current);
							}
						} finally {
							bis.close();
						}

						// create file for the new TTS
						File phraseFile = new File(Application.getTtsFilesDir()
								+ "/"
								+ String.valueOf((phrase + locale).hashCode())
								+ ".mp3");

						FileOutputStream fos = new FileOutputStream(phraseFile);

						try {
							fos.write(bab.toByteArray());
						} finally {
							fos.close();
						}

						// save data to phraseHashMap and play it
						phraseCache.put((phrase + locale),
								phraseFile.getAbsolutePath());
						savePhraseIndex();
						playFile(phraseFile.getAbsolutePath());
					} catch (IOException e) {
						Logger.w(e.toString());
						// Any network or file error falls back to the on-device engine for the
						// same phrase.
						playUsingGoogleTts(phrase, locale);
					}
				}
			}).start();
		}
	}

	/**
	 * Any previous player is stopped and released first, so a new phrase cuts off the one that is
	 * playing. An IllegalStateException raised here is only logged.
	 */
	private synchronized void playFile(String fileName) {
		if (!TextUtils.isEmpty(fileName)) {
			if (mediaPlayer != null) {
				try {
					mediaPlayer.stop();
					mediaPlayer.release();
				} catch (IllegalStateException e) {
					Logger.w(e.toString());
				}
			}
			mediaPlayer = MediaPlayer.create(context,
					Uri.fromFile(new File(fileName)));

			if (mediaPlayer != null) {
				AudioManager audioManager = (AudioManager) Application
						.getContext().getSystemService(Context.AUDIO_SERVICE);
				// The player volume follows the music stream, so level 5 of 15 gives 0.33 on both
				// channels. OK is reported once playback starts, and ERROR_PLAYER when
				// MediaPlayer.create returns null.
				float volume = (float) audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC)
						/ audioManager
								.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

				mediaPlayer.setVolume(volume, volume);
				mediaPlayer.start();
				sendResult(null);
			} else {
				sendResult(ERROR_PLAYER);
			}
		}
	}

	public void applySettings() {
		// The flag is reset first. Then the in-memory index is emptied and the directory, index
		// file included, is deleted.
		if (preferences.needToClearTtsCache()) {
			preferences.setTtsCacheCleared();

			if (phraseCache != null) {
				phraseCache.clear();
			}

			deleteRecursive(Application.getTtsFilesDir());
		}
	}
}
