/*
 * Supplies a touch-panel project's renderer with decoded bitmaps, typefaces, per-color tint
 * filters and RenderScript allocations, loading each on first request and then caching it. Project
 * images, dynamic images, root asset images and per-control drawing buffers all share one LRU
 * cache that is bounded by bytes and keyed by a single reusable Key, which is cloned whenever an
 * entry is stored. start must run before any lookup, because it builds the case-insensitive
 * project file index, the asset name index and the two screen-sized text surfaces. stop empties
 * the bitmap cache and both indexes and destroys the text and asset allocations.
 */
package com.weltero.tpcontrol.tp4.resource;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.text.TextUtils;
import android.util.LruCache;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.tp4.manager.FileManager;
import com.weltero.tpcontrol.tp4.manager.Manager;
import com.weltero.tpcontrol.tp4.model.Tp4Project;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.tp4.model.enums.BorderID;
import com.weltero.tpcontrol.tp4.model.info.Border;
import com.weltero.tpcontrol.tp4.model.info.Font;
import com.weltero.tpcontrol.tp4.model.info.Icon;
import com.weltero.tpcontrol.tp4.render.border.BorderAssembler;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class ResourceManager implements Manager {

    /**
     * Each of the four color-filter caches holds at most this many filters, because those caches
     * use LruCache's default size of one per entry.
     */
    private static final int MAX_PALETTE_SIZE = 2048;
    /**
     * Compared with Font.subfamilyName by exact, case-sensitive equality in loadFont; any other
     * subfamily leaves the typeface's style as it was loaded.
     */
    private static final String BOLD_SUBFAMILY_NAME = "Bold";
    private static final String ITALIC_SUBFAMILY_NAME = "Italic";
    private static final String BOLD_ITALIC_SUBFAMILY_NAME = "Bold Italic";
    /**
     * Appended to an already lower-cased image name in getImage, so the result matches the
     * lower-cased keys of fileIndex.
     */
    private static final String EXT_JPG = ".jpg";
    private static final String EXT_PNG = ".png";

    private final FileManager fileManager;
    /**
     * Bounded by total bytes rather than entry count (see sizeOf in the constructor); it holds
     * project images, dynamic images, asset images and control buffers under different kinds of
     * Key.
     */
    private final LruCache<Key, Bitmap> cache;
    private final Tp4Project tp4Project;
    private final LruCache<Integer, ColorMatrixColorFilter> colorFilterCache = new LruCache<Integer, ColorMatrixColorFilter>(
            MAX_PALETTE_SIZE);
    private final LruCache<Integer, ColorMatrixColorFilter> greenFilterCache = new LruCache<Integer, ColorMatrixColorFilter>(
            MAX_PALETTE_SIZE);
    private final LruCache<Integer, ColorMatrixColorFilter> redFilterCache = new LruCache<Integer, ColorMatrixColorFilter>(
            MAX_PALETTE_SIZE);
    private final LruCache<Integer, ColorMatrixColorFilter> solidInvertAlphaColorFilterCache = new LruCache<Integer, ColorMatrixColorFilter>(
            MAX_PALETTE_SIZE);
    /**
     * Shared decode settings for every bitmap load; preloadDynamicShader sets inBitmap here only
     * for the length of a single decode.
     */
    private final BitmapFactory.Options options = new BitmapFactory.Options();
    /**
     * Keyed by the font file name followed directly by the subfamily name; failed loads are not
     * stored, so they are retried on every call.
     */
    private final HashMap<String, Typeface> typeFaceCache = new HashMap<String, Typeface>();
    private final BorderAssembler borderAssembler = new BorderAssembler(this);
    /**
     * Maps each project-directory file name in lower case to its real name, which lets getImage
     * find files regardless of case; if two names differ only by case, the one listed last wins.
     */
    private final HashMap<String, String> fileIndex = new HashMap<String, String>();
    /**
     * Names of files at the root of the app's assets, matched exactly and case-sensitively by
     * getAssetImage.
     */
    private final HashSet<String> assetsFileIndex = new HashSet<String>();
    /**
     * Holds one allocation per asset name; getAssetAllocation creates each one lazily and stop
     * destroys them.
     */
    private final HashMap<String, Allocation> assetAllocations = new HashMap<String, Allocation>();
    private final RenderScript renderScript;
    /**
     * Screen-sized ARGB_8888 surfaces created in start; they are null before start and after stop.
     */
    private Bitmap textBitmap;
    private Bitmap textEffectsBitmap;
    private Allocation textAllocation;
    private Allocation textEffectsAllocation;
    private AssetManager assetManager;
    /**
     * Scratch 4x5 row-major matrix that each get...MatrixByColor call refills; every result is
     * turned into a filter at once, before another call overwrites it.
     */
    private float[] colorMatrix = new float[20];
    /**
     * Reused lookup key that every cache lookup overwrites; entries are stored under key.clone()
     * so that later lookups cannot alter a stored key.
     */
    private Key key = new Key();

    public ResourceManager(final Tp4Project tp4Project, final FileManager fileManager) {
        this.fileManager = fileManager;
        renderScript = Application.getScripts().getRs();
        // Mutable, full-size ARGB_8888 decodes match the 4-bytes-per-pixel accounting below, and
        // they let a decoded bitmap serve later as inBitmap.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        options.inSampleSize = 1;
        long maxFree = Application.getMaxMemory();
        // Gives the bitmap cache four sevenths of the maximum heap, in bytes: with 268,435,456
        // bytes available, the limit is 153,391,689.
        int bmpCacheSize = Math.round(4L * maxFree / 7L);
        Logger.i("Memory available (Total/Bitmap cache): %s/%s", StringUtils.getHumanReadableSize(maxFree), StringUtils.getHumanReadableSize(bmpCacheSize));
        this.cache = new LruCache<Key, Bitmap>(bmpCacheSize) {
            @Override
            protected int sizeOf(Key key, Bitmap value) {
                // Counts 4 bytes per pixel to match ARGB_8888, so a 1024x768 buffer costs
                // 3,145,728 bytes of the cache budget.
                return value.getWidth() * value.getHeight() * 4;
            }
        };
        this.tp4Project = tp4Project;
    }

    /**
     * Builds a matrix that replaces every pixel's color with the given RGB and sets alpha to the
     * source alpha scaled by the color's alpha; for 0x80FF0000, a pixel with alpha 200 becomes red
     * with alpha of about 100.
     */
    private float[] getColorMatrixByColor(int color) {
        colorMatrix[0] = 0.0F;
        colorMatrix[1] = 0.0F;
        colorMatrix[2] = 0.0F;
        colorMatrix[3] = 0.0F;
        colorMatrix[4] = Color.red(color);
        colorMatrix[5] = 0.0F;
        colorMatrix[6] = 0.0F;
        colorMatrix[7] = 0.0F;
        colorMatrix[8] = 0.0F;
        colorMatrix[9] = Color.green(color);
        colorMatrix[10] = 0.0F;
        colorMatrix[11] = 0.0F;
        colorMatrix[12] = 0.0F;
        colorMatrix[13] = 0.0F;
        colorMatrix[14] = Color.blue(color);
        colorMatrix[15] = 0.0F;
        colorMatrix[16] = 0.0F;
        colorMatrix[17] = 0.0F;
        colorMatrix[18] = Color.alpha(color) / 255.0F;
        colorMatrix[19] = 0.0F;
        return colorMatrix;
    }

    /**
     * Uses the same constant RGB as getColorMatrixByColor, but the output alpha comes from the
     * source's green channel scaled by the color's alpha, so the green areas of the source act as
     * the mask.
     */
    private float[] getGreenMatrixByColor(int color) {
        colorMatrix[0] = 0.0F;
        colorMatrix[1] = 0.0F;
        colorMatrix[2] = 0.0F;
        colorMatrix[3] = 0.0F;
        colorMatrix[4] = Color.red(color);
        colorMatrix[5] = 0.0F;
        colorMatrix[6] = 0.0F;
        colorMatrix[7] = 0.0F;
        colorMatrix[8] = 0.0F;
        colorMatrix[9] = Color.green(color);
        colorMatrix[10] = 0.0F;
        colorMatrix[11] = 0.0F;
        colorMatrix[12] = 0.0F;
        colorMatrix[13] = 0.0F;
        colorMatrix[14] = Color.blue(color);
        colorMatrix[15] = 0.0F;
        // Index 16 is the green coefficient of the alpha row.
        colorMatrix[16] = Color.alpha(color) / 255.0F;
        colorMatrix[17] = 0.0F;
        colorMatrix[18] = 0.0F;
        colorMatrix[19] = 0.0F;
        return colorMatrix;
    }

    /**
     * Works like getGreenMatrixByColor, except that the output alpha comes from the source's red
     * channel.
     */
    private float[] getRedMatrixByColor(int color) {
        colorMatrix[0] = 0.0F;
        colorMatrix[1] = 0.0F;
        colorMatrix[2] = 0.0F;
        colorMatrix[3] = 0.0F;
        colorMatrix[4] = Color.red(color);
        colorMatrix[5] = 0.0F;
        colorMatrix[6] = 0.0F;
        colorMatrix[7] = 0.0F;
        colorMatrix[8] = 0.0F;
        colorMatrix[9] = Color.green(color);
        colorMatrix[10] = 0.0F;
        colorMatrix[11] = 0.0F;
        colorMatrix[12] = 0.0F;
        colorMatrix[13] = 0.0F;
        colorMatrix[14] = Color.blue(color);
        // Index 15 is the red coefficient of the alpha row.
        colorMatrix[15] = Color.alpha(color) / 255.0F;
        colorMatrix[16] = 0.0F;
        colorMatrix[17] = 0.0F;
        colorMatrix[18] = 0.0F;
        colorMatrix[19] = 0.0F;
        return colorMatrix;
    }

    /**
     * Paints the given RGB with an alpha of 255 minus the source alpha, so transparent source
     * pixels become solid color and opaque ones disappear; the color's own alpha is not used.
     */
    private float[] getColorMatrixByColorWithInvertAlpha(int color) {
        colorMatrix[0] = 0.0F;
        colorMatrix[1] = 0.0F;
        colorMatrix[2] = 0.0F;
        colorMatrix[3] = 0.0F;
        colorMatrix[4] = Color.red(color);
        colorMatrix[5] = 0.0F;
        colorMatrix[6] = 0.0F;
        colorMatrix[7] = 0.0F;
        colorMatrix[8] = 0.0F;
        colorMatrix[9] = Color.green(color);
        colorMatrix[10] = 0.0F;
        colorMatrix[11] = 0.0F;
        colorMatrix[12] = 0.0F;
        colorMatrix[13] = 0.0F;
        colorMatrix[14] = Color.blue(color);
        colorMatrix[15] = 0.0F;
        colorMatrix[16] = 0.0F;
        colorMatrix[17] = 0.0F;
        // Output alpha = -1 x source alpha + 255, so a source alpha of 0 gives 255 and a source
        // alpha of 255 gives 0.
        colorMatrix[18] = -1.0F;
        colorMatrix[19] = 255F;
        return colorMatrix;
    }

    /**
     * Must run before any lookup: the indexes built here drive getImage and getAssetImage, and the
     * text surfaces are sized from the project's screen dimensions.
     */
    @Override
    public void start(final Context context) {
        assetManager = context.getAssets();
        final String[] filesList = fileManager.getProjectDir().list();
        for (String file : filesList)
            fileIndex.put(file.toLowerCase(), file);
        try {
            // Only the asset root is listed; if listing fails, the error is logged and
            // getAssetImage then finds nothing.
            Collections.addAll(assetsFileIndex, assetManager.list(""));
        } catch (IOException e) {
            Logger.e(e);
        }
        final int screenWidth = tp4Project.screenWidth;
        final int screenHeight = tp4Project.screenHeight;
        textBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        textEffectsBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        // Each text bitmap gets its own allocation, which the getters below return.
        textAllocation = Application.getScripts().createAllocation(textBitmap);
        textEffectsAllocation = Application.getScripts().createAllocation(textEffectsBitmap);
    }

    /**
     * Removes each cached bitmap by key while iterating over a snapshot, so the live cache is
     * never iterated while it changes; the typeface and color-filter caches are kept.
     */
    @Override
    public void stop() {
        final Map<Key, Bitmap> snapshot = cache.snapshot();
        for (Key key : snapshot.keySet()) {
            cache.remove(key);
        }
        fileIndex.clear();
        assetsFileIndex.clear();
        textBitmap = null;
        if (textAllocation != null) {
            textAllocation.destroy();
            textAllocation = null;
        }
        textEffectsBitmap = null;
        if (textEffectsAllocation != null) {
            textEffectsAllocation.destroy();
            textEffectsAllocation = null;
        }
        borderAssembler.destroy();
        assetManager = null;
        // The map is cleared afterwards so that getAssetAllocation creates fresh allocations after
        // the next start.
        for (Allocation allocation : assetAllocations.values()) {
            if (allocation != null)
                allocation.destroy();
        }
        assetAllocations.clear();
    }

    /**
     * Returns null when there is no border or when its ID is null or VOID; otherwise
     * BorderAssembler builds the bitmaps for the given size.
     */
    public Bitmap[] getBorderShader(final Border border, final int width, final int height) {
        Bitmap[] bitmaps = null;
        if (border != null) {
            final BorderID borderID = border.borderID;
            if (borderID != null && borderID != BorderID.VOID)
                bitmaps = borderAssembler.assembleBorderShader(borderID, width, height);
        }
        return bitmaps;
    }

    /**
     * Resolves a font's file in this order: the asset root by exact name, the project path as
     * given, a case-insensitive scan of that path's directory, and finally the "default" asset
     * folder. The style named by subfamilyName is applied afterwards and the result is cached; a
     * null font, or a font found nowhere, gives null.
     */
    public Typeface loadFont(Font font) {
        Typeface typeface = null;
        if (font != null) {
            // Example key: file "arial.ttf" with subfamily "Bold" is cached as "arial.ttfBold".
            typeface = typeFaceCache.get(font.file.concat(font.subfamilyName));
            if (typeface == null) {
                File fontFile = new File(fileManager.getProjectDir(), font.file);
                // Only the last part of the file name is matched against the assets, so a font
                // path that includes folders still finds a bundled copy of the same name.
                typeface = loadTypefaceFromAssetDir("", fontFile.getName());
                if (typeface == null) {
                    File ourFontFile = null;
                    if (fontFile.exists())
                        ourFontFile = fontFile;
                    else {
                        // The exact path was missing, so the parent directory is scanned for a
                        // name that differs only in case; listFiles returns null when the
                        // directory is absent, which leaves ourFontFile null.
                        File path = new File(fontFile.getParent());
                        File[] files = path.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                final String fileName = file.getName();
                                if (fileName.equalsIgnoreCase(fontFile.getName())) {
                                    ourFontFile = file;
                                    break;
                                }
                            }
                        }
                    }
                    // not in the project: fall back to the bundled default fonts
                    if (ourFontFile == null)
                        typeface = loadTypefaceFromAssetDir("default", fontFile.getName());
                    else
                        typeface = Typeface.createFromFile(ourFontFile);
                }
                if (typeface != null) {
                    // The three names are distinct, so at most one style is applied; the typeface
                    // is cached after styling, under the same key that was used for the lookup.
                    if (BOLD_SUBFAMILY_NAME.equals(font.subfamilyName))
                        typeface = Typeface.create(typeface, Typeface.BOLD);
                    if (ITALIC_SUBFAMILY_NAME.equals(font.subfamilyName))
                        typeface = Typeface.create(typeface, Typeface.ITALIC);
                    if (BOLD_ITALIC_SUBFAMILY_NAME.equals(font.subfamilyName))
                        typeface = Typeface.create(typeface, Typeface.BOLD_ITALIC);
                    typeFaceCache.put(font.file.concat(font.subfamilyName), typeface);
                }
            }
        }
        return typeface;
    }

    /**
     * Returns the asset typeface named exactly name in the asset folder path, or null when it is
     * absent or the folder can't be listed; an empty path means the asset root.
     */
    private Typeface loadTypefaceFromAssetDir(String path, String name) {
        Typeface typeface = null;
        String[] files;
        try {
            files = assetManager.list(path);
        } catch (IOException e) {
            Logger.d(e.toString());
            return typeface;
        }
        for (String file : files) {
            if (file.equals(name)) {
                // A folder path is joined with the separator, so "default" and "Arial.ttf" become
                // "default/Arial.ttf"; files at the root are opened by name alone.
                if (!TextUtils.isEmpty(path))
                    file = path + File.separatorChar + file;
                typeface = Typeface.createFromAsset(assetManager, file);
                break;
            }
        }
        return typeface;
    }

    /**
     * This surface and the other three values returned below are null before start and after stop.
     */
    public Bitmap getTextBitmap() {
        return textBitmap;
    }

    public Bitmap getTextEffectsBitmap() {
        return textEffectsBitmap;
    }

    public Allocation getTextAllocation() {
        return textAllocation;
    }

    public Allocation getTextEffectsAllocation() {
        return textEffectsAllocation;
    }

    /**
     * Returns one cached filter per ARGB color, built from the matching matrix on first use; the
     * green, red and inverted-alpha variants below follow the same pattern, each with its own
     * cache.
     */
    public ColorMatrixColorFilter getColorFilter(int color) {
        ColorMatrixColorFilter filter = colorFilterCache.get(color);
        if (filter == null) {
            filter = new ColorMatrixColorFilter(getColorMatrixByColor(color));
            colorFilterCache.put(color, filter);
        }
        return filter;
    }

    public ColorMatrixColorFilter getGreenFilter(final int color) {
        ColorMatrixColorFilter filter = greenFilterCache.get(color);
        if (filter == null) {
            filter = new ColorMatrixColorFilter(getGreenMatrixByColor(color));
            greenFilterCache.put(color, filter);
        }
        return filter;
    }

    public ColorMatrixColorFilter getRedFilter(final int color) {
        ColorMatrixColorFilter filter = redFilterCache.get(color);
        if (filter == null) {
            filter = new ColorMatrixColorFilter(getRedMatrixByColor(color));
            redFilterCache.put(color, filter);
        }
        return filter;
    }

    public ColorMatrixColorFilter getSolidInvertAlphaColorFilter(final int color) {
        ColorMatrixColorFilter filter = solidInvertAlphaColorFilterCache.get(color);
        if (filter == null) {
            filter = new ColorMatrixColorFilter(getColorMatrixByColorWithInvertAlpha(color));
            solidInvertAlphaColorFilterCache.put(color, filter);
        }
        return filter;
    }

    /**
     * Decodes the file name inside parentDir with the given options, returning null when the file
     * can't be decoded.
     */
    private Bitmap loadBitmap(final File parentDir, final String name, final BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(parentDir.getAbsolutePath() + File.separatorChar + name, options);
    }

    /**
     * Returns a drawing buffer for a button, keyed by parent, id, width and height; a cached
     * buffer is reused only if it is at least the button's size, otherwise a new one is created
     * and stored.
     */
    public Bitmap getControlBuffer(final ButtonModel buttonModel) {
        key.setBuffer(buttonModel.getParent(), buttonModel.getId(), buttonModel.getWidth(), buttonModel.getHeight());
        Bitmap bitmap = cache.get(key);
        if (bitmap == null || bitmap.getWidth() < buttonModel.getWidth() || bitmap.getHeight() < buttonModel.getHeight()) {
            bitmap = Bitmap.createBitmap(buttonModel.getWidth(), buttonModel.getHeight(), Bitmap.Config.ARGB_8888);
            // Cloned because the next lookup overwrites key.
            cache.put(key.clone(), bitmap);
        }
        return bitmap;
    }

    /**
     * Pages use parent 0 in the key; otherwise the same reuse rule applies as for buttons.
     */
    public Bitmap getControlBuffer(final PageModel pageModel) {
        key.setBuffer(0, pageModel.getId(), pageModel.getWidth(), pageModel.getHeight());
        Bitmap bitmap = cache.get(key);
        if (bitmap == null || bitmap.getWidth() < pageModel.getWidth() || bitmap.getHeight() < pageModel.getHeight()) {
            bitmap = Bitmap.createBitmap(pageModel.getWidth(), pageModel.getHeight(), Bitmap.Config.ARGB_8888);
            cache.put(key.clone(), bitmap);
        }
        return bitmap;
    }

    /**
     * Looks up a project image case-insensitively, trying the name as given, then with ".jpg",
     * then with ".png", so "Logo" checks "logo", "logo.jpg" and "logo.png" in that order. Misses
     * are not cached, so each later call searches and logs again; a null or empty name gives null.
     */
    public Bitmap getImage(final String name) {
        Bitmap bitmap = null;
        if (!TextUtils.isEmpty(name)) {
            final String loWerCaseName = name.toLowerCase();
            key.setImage(loWerCaseName);
            bitmap = cache.get(key);
            if (bitmap == null) {
                String realImageName = fileIndex.get(loWerCaseName);
                if (realImageName != null)
                    bitmap = loadBitmap(fileManager.getProjectDir(), realImageName, options);
                // This index lookup runs even when an earlier load succeeded, but only a null
                // bitmap leads to another decode.
                String realImageNameAJpg = fileIndex.get(loWerCaseName + EXT_JPG);
                if (bitmap == null && realImageNameAJpg != null)
                    bitmap = loadBitmap(fileManager.getProjectDir(), realImageNameAJpg, options);
                String realImageNameAPng = fileIndex.get(loWerCaseName + EXT_PNG);
                if (bitmap == null && realImageNameAPng != null)
                    bitmap = loadBitmap(fileManager.getProjectDir(), realImageNameAPng, options);
                if (bitmap != null) {
                    cache.put(key.clone(), bitmap);
                } else {
                    Logger.w("Failed to find %s bitmap", loWerCaseName);
                }
            }
        }
        return bitmap;
    }

    /**
     * Loads an image from the dynamic-images directory by exact name and caches only a successful
     * decode; unlike getImage, there is no case folding, no extension fallback and no log on
     * failure.
     */
    public Bitmap getDynamicImage(final String name) {
        key.setDynamic(name);
        Bitmap bitmap = cache.get(key);
        if (bitmap == null) {
            final File parentDir = fileManager.getDynamicImagesDir();
            bitmap = loadBitmap(parentDir, name, options);
            if (bitmap != null)
                cache.put(key.clone(), bitmap);
        }
        return bitmap;
    }

    /**
     * Resolves an icon slot through the project's icon table; a dynamic icon is looked for in the
     * dynamic-images directory first, and any icon not found there falls back to the project image
     * of the same name. A null or unknown slot gives null.
     */
    public Bitmap getIcon(final Integer iconSlot) {
        Bitmap bitmap = null;
        if (iconSlot != null) {
            final Icon icon = tp4Project.icons.get(iconSlot);
            if (icon != null) {
                if (icon.isDynamic)
                    bitmap = getDynamicImage(icon.name);
                if (bitmap == null)
                    bitmap = getImage(icon.name);
            }
        }
        return bitmap;
    }

    public Bitmap getAssetImage(final String name) {
        Bitmap bitmap = null;
        // Only names present in the asset root index are opened, so a name missing from it returns
        // null without touching the asset manager.
        if (assetsFileIndex.contains(name)) {
            key.setAsset(name);
            bitmap = cache.get(key);
            if (bitmap == null) {
                InputStream assetFileInputStream = null;
                try {
                    // An open failure leaves the stream null, which makes the result null.
                    assetFileInputStream = assetManager.open(name);
                } catch (IOException e) {
                }
                if (assetFileInputStream != null) {
                    bitmap = BitmapFactory.decodeStream(assetFileInputStream, null, options);
                    try {
                        // Close errors are ignored because the bitmap has already been decoded.
                        assetFileInputStream.close();
                    } catch (IOException e) {
                    }
                }
                if (bitmap != null) {
                    cache.put(key.clone(), bitmap);
                }
            }
        }
        return bitmap;
    }

    /**
     * Fetches or decodes the asset bitmap, then wraps it in an allocation that is created once per
     * name and reused until stop; returns null when the asset can't be loaded.
     */
    public Allocation getAssetAllocation(String name) {
        final Bitmap bitmap = getAssetImage(name);
        Allocation bitmapAllocation = null;
        if (bitmap != null) {
            bitmapAllocation = assetAllocations.get(name);
            if (bitmapAllocation == null) {
                bitmapAllocation = Application.getScripts().createAllocation(bitmap);
                assetAllocations.put(name, bitmapAllocation);
            }
        }
        return bitmapAllocation;
    }

    /**
     * Installs the dynamic image file proposedName under the name dynamicResourceId and refreshes
     * the cached bitmap for it. Returns true only if the proposed file exists, the file swap
     * succeeds and the new image decodes; a failed swap leaves the original file in place.
     */
    public boolean preloadDynamicShader(String dynamicResourceId, String proposedName) {
        boolean result = false;
        final File proposedFile = fileManager.getDynamicImageFile(proposedName);
        final File actualFile = fileManager.getDynamicImageFile(dynamicResourceId);
        if (proposedFile != null && !proposedFile.isDirectory() && proposedFile.exists()) {
            result = true;
            File movedAside = null;
            if (actualFile.exists()) {
                // move the existing image aside so the new one can take its name
                movedAside = new File(actualFile.getParent(), System.currentTimeMillis() + ".tmp");
                // If the old file can't be moved aside, nothing has changed yet, so the method
                // stops here.
                if (!actualFile.renameTo(movedAside))
                    return false;
            }
            // On failure, the old file is renamed back, which restores the previous state.
            if (!proposedFile.renameTo(actualFile)) {
                if (movedAside != null)
                    movedAside.renameTo(actualFile);
                return false;
            }
            if (movedAside != null)
                movedAside.delete();
            key.setDynamic(dynamicResourceId);
            // The old bitmap is removed from the cache so it is not served while the replacement
            // is decoded.
            Bitmap theCachedBitmap = cache.remove(key);
            final File parentDir = fileManager.getDynamicImagesDir();
            Bitmap reusedBitmap = null;
            if (theCachedBitmap != null) {
                // Decoding into the old bitmap's memory avoids a new allocation; inBitmap is
                // cleared right after, so later loads through the shared options don't write into
                // this bitmap.
                options.inBitmap = theCachedBitmap;
                reusedBitmap = loadBitmap(parentDir, dynamicResourceId, options);
                options.inBitmap = null;
            }
            // When there was no cached bitmap, or the reuse attempt returned null, a plain decode
            // is tried.
            if (reusedBitmap == null) {
                reusedBitmap = loadBitmap(parentDir, dynamicResourceId, options);
            }
            if (reusedBitmap != null) {
                cache.put(key.clone(), reusedBitmap);
            } else {
                // The file swap has already happened, so false here means the new file is in place
                // but could not be decoded.
                result = false;
                Logger.v("Dynamic image[%s] is failed to load", dynamicResourceId, proposedName);
            }
        }
        return result;
    }

}
