/*
 * Turns a project font index into a Typeface on a Paint, caching each loaded Typeface by the
 * font's file name. The instance loadFont first looks for an asset with exactly that file name at
 * the asset root. Next it tries the file in the project directory, matching the name without
 * regard to case if needed, and last the assets' default folder. The static loadFont then applies
 * the style named by the font's subfamily and sets the text size. The shared instance takes its
 * AssetManager from AppContext on first use.
 */
package com.weltero.tpcontrol.font;

import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Log;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.xml.font.Font;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FontManager {

	private static final String TAG = FontManager.class.getSimpleName();

	private static FontManager instance;

	private AssetManager assertManager;

	/**
	 * Typefaces keyed by Font.getFile(), stored before any style is applied.
	 */
	private Map<String, Typeface> map = new HashMap<String, Typeface>();

	public static FontManager getInstance() {

		if (instance == null) {

			synchronized (FontManager.class) {

				if (instance == null) {

					instance = new FontManager();

					instance.assertManager = AppContext.getInstance()
							.getContext().getResources().getAssets();

				}
			}
		}

		return instance;

	}

	private Typeface loadFont(Font font, File fontFile) {

		// A cache hit skips all searching; if an exception is thrown, the value found so far,
		// possibly null, is returned and nothing is cached.
		Typeface typeface = map.get(font.getFile());

		try {
			if (typeface == null) {

				Log.i(TAG, "Font: " + font);

				String[] files = assertManager.list("");

				if (files != null) {

					for (int i = 0; i < files.length; i++) {

						if (files[i].equals(fontFile.getName())) {

							String file = files[i];

							typeface = Typeface.createFromAsset(assertManager,
									file);

							Log.i(TAG, "Loaded: from Assets" + font.getFile());

							map.put(font.getFile(), typeface);

							return typeface;

						}

					}

				}

				File ourFontFile = null;

				if (fontFile.exists()) {
					
					ourFontFile = fontFile;
					
				} else {

					// look for the file name ignoring case
					File path = new File(fontFile.getParent());

					File[] dirFiles = path.listFiles();

					if (dirFiles != null) {

						for (int i = 0; i < dirFiles.length; i++) {

							String fileName = dirFiles[i].getName();

							if (fileName != null
									&& fileName
											.equalsIgnoreCase(fontFile.getName())) {

								ourFontFile = dirFiles[i];

								break;

							}

						}

					}

				}

				if (ourFontFile == null) {

					// The default asset folder is the last place searched, again matching the name
					// exactly.
					files = assertManager.list("default");

					String file = null;

					if (files != null) {

						for (int i = 0; i < files.length; i++) {

							if (files[i].equals(fontFile.getName())) {

								file = files[i];

								break;

							}

						}

					}

					typeface = Typeface.createFromAsset(assertManager, "default/" + file);

					Log.i(TAG, "Loaded: from Assets" + font.getFile());

				} else {

					typeface = Typeface.createFromFile(ourFontFile);

					Log.i(TAG, "Path: " + ourFontFile.getAbsolutePath());

					Log.i(TAG, "Loaded: " + font.getFile() + " ["
							+ ourFontFile.exists() + "]");

				}

				map.put(font.getFile(), typeface);

			}

		} catch (Exception ex) {

			ex.printStackTrace();

		}

		return typeface;

	}

	/**
	 * Loads font into paint control.
	 * 
	 * @param paint
	 *            {@link Paint} to set font for.
	 * @param fontIndex
	 *            Index of the font in the project's font list.
	 */
	public static void loadFont(final Paint paint, final int fontIndex) {
		Font font = AppContext.getInstance().getTp4Data().getFontList()
				.getFonts().get(fontIndex);
		if (font != null) {
			final File f = new File(AppContext.getInstance().getProjectDir(), font.getFile());
			Typeface typeface = FontManager.getInstance().loadFont(font, f);
			
			// Only the exact, case-sensitive subfamily names Bold, Italic and Bold Italic select a
			// style; any other value gives NORMAL.
			if ("Bold".equals(font.getSubfamilyName())) {
				typeface = Typeface.create(typeface, Typeface.BOLD);
			} else if ("Italic".equals(font.getSubfamilyName())) {
				typeface = Typeface.create(typeface, Typeface.ITALIC);
			} else if ("Bold Italic".equals(font.getSubfamilyName())) {
				typeface = Typeface.create(typeface, Typeface.BOLD_ITALIC);
			} else {
				typeface = Typeface.create(typeface, Typeface.NORMAL);
			}
			
			paint.setTypeface(typeface);
			// The size is scaled by 1.3, so a font of size 10 gives a text size of 13.
			paint.setTextSize(font.getSize() * 1.3f);
		} else {
			Log.e(TAG, "font is null");
			Log.e(TAG, "fontIndex=" + fontIndex);
		}
	}
}
