/*
 * Builds and caches the bitmaps for a border style at a given size. From the border's resource
 * prefix it loads up to sixteen corner and edge allocations, eight colour and eight alpha. A
 * RenderScript kernel composes them into a mask and up to two layers, and the result is returned
 * as mask, layer1 and layer2. A layer is null when none of its pieces exist. Results sit in an
 * LruCache weighed by bitmap bytes and keyed by border ordinal, width and height; a single mutable
 * Key does the lookups and a copy is stored, so calls must not overlap.
 */
package com.weltero.tpcontrol.tp4.render.border;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.util.LruCache;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.tp4.model.enums.BorderID;
import com.weltero.tpcontrol.tp4.resource.ResourceManager;
import com.weltero.tpcontrol.tp4.script.RenderScripts;
import com.weltero.tpcontrol.tp4.script.ScriptC_BorderGenerator;
import com.weltero.tpcontrol.utils.StringUtils;

public final class BorderAssembler {
    private final ResourceManager resourceManager;
    private final RenderScript renderScript;
    private final ScriptC_BorderGenerator borderGenerator;
    /**
     * The capacity is two sevenths of Application.getMaxMemory(), measured against the byte totals
     * that sizeOf returns.
     */
    private final LruCache<Key, Bitmap[]> borderCache = new LruCache<Key, Bitmap[]>(Application.getMaxMemory() * 2 / 7) {

        @Override
        protected int sizeOf(Key key, Bitmap[] bitmap) {
            int sum = 0;

            for (Bitmap b : bitmap) {
                if (b == null) {
                    continue;
                }
                // Null layers add nothing; a 100x50 ARGB_8888 bitmap with 400 row bytes counts
                // 20000.
                sum += b.getRowBytes() * b.getHeight();
            }
            return sum;
        }
    };
    /**
     * Reused lookup key, overwritten on every call.
     */
    private final Key key = new Key();

    public BorderAssembler(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
        RenderScripts scripts = Application.getScripts();
        this.renderScript = scripts.getRs();
        this.borderGenerator = scripts.getBorderGenerator();
    }

    public Bitmap[] assembleBorderShader(BorderID borderId, int width, int height) {
        key.borderId = borderId.ordinal();
        key.width = width;
        key.height = height;

        // On a miss the bitmaps are generated and cached; on a hit the cached array is returned as
        // is.
        Bitmap[] bitmaps = borderCache.get(key);
        if (bitmaps == null) {
            int maskGenerationStrategy = borderId.getMaskGenerationStrategy();

            // Asset names are the border's resource prefix plus a suffix; a null allocation is
            // treated as a missing piece.
            Allocation tl = resourceManager.getAssetAllocation(StringUtils.cancat(borderId.getRes(), "_tl.png"));
            Allocation tr = resourceManager.getAssetAllocation(StringUtils.cancat(borderId.getRes(), "_tr.png"));
            Allocation bl = resourceManager.getAssetAllocation(StringUtils.cancat(borderId.getRes(), "_bl.png"));
            Allocation br = resourceManager.getAssetAllocation(StringUtils.cancat(borderId.getRes(), "_br.png"));
            Allocation t = resourceManager.getAssetAllocation(StringUtils.cancat(borderId.getRes(), "_t.png"));
            Allocation r = resourceManager.getAssetAllocation(StringUtils.cancat(borderId.getRes(), "_r.png"));
            Allocation b = resourceManager.getAssetAllocation(StringUtils.cancat(borderId.getRes(), "_b.png"));
            Allocation l = resourceManager.getAssetAllocation(StringUtils.cancat(borderId.getRes(), "_l.png"));
            Allocation tla = resourceManager.getAssetAllocation(StringUtils.cancat(borderId.getRes(), "_tl_alpha.png"));
            Allocation tra = resourceManager.getAssetAllocation(StringUtils.cancat(borderId.getRes(), "_tr_alpha.png"));
            Allocation bla = resourceManager.getAssetAllocation(StringUtils.cancat(borderId.getRes(), "_bl_alpha.png"));
            Allocation bra = resourceManager.getAssetAllocation(StringUtils.cancat(borderId.getRes(), "_br_alpha.png"));
            Allocation ta = resourceManager.getAssetAllocation(StringUtils.cancat(borderId.getRes(), "_t_alpha.png"));
            Allocation ra = resourceManager.getAssetAllocation(StringUtils.cancat(borderId.getRes(), "_r_alpha.png"));
            Allocation ba = resourceManager.getAssetAllocation(StringUtils.cancat(borderId.getRes(), "_b_alpha.png"));
            Allocation la = resourceManager.getAssetAllocation(StringUtils.cancat(borderId.getRes(), "_l_alpha.png"));

            // A layer is built only if at least one of its eight pieces was found.
            boolean drawLayer1 = tl != null || tr != null || bl != null || br != null
                    || t != null || b != null || l != null || r != null;
            boolean drawLayer2 = tla != null || tra != null || bla != null || bra != null
                    || ta != null || ba != null || la != null || ra != null;
            // The mask is generated unless the border's strategy is AVOID_GENERATION.
            boolean drawMask = maskGenerationStrategy != BorderID.Strategy.AVOID_GENERATION;

            boolean fixResources = false;

            //per-border overrides
            switch (borderId) {
                // These line borders never get layer1, even when colour pieces exist.
                case D2_STANDARD_DOUBLE_LINE:
                case D2_STANDARD_QUAD_LINE:
                case D2_STANDARD_SINGLE_LINE:
                    drawLayer1 = false;
                    break;
                case SMART_BUBBLED_LARGE:
                case SMART_BUBBLED_MEDIUM:
                case SMART_BUBBLED_SMALL:
                case SMART_BUBBLED_VERY_LARGE:

                case SMART_SQUARED_LARGE:
                case SMART_SQUARED_MEDIUM:
                case SMART_SQUARED_SMALL:

                case NEON_ACTIVE_F:
                case NEON_ACTIVE_F_L:
                case NEON_ACTIVE_N:
                case NEON_ACTIVE_N_L:
                case NEON_INACTIVE_L:
                case NEON_INACTIVE_S:
                    // Only these borders pass true to the kernel's fixResources argument; every
                    // other border passes false.
                    fixResources = true;
                    break;
            }

            // The mask bitmap is always created white; when drawMask is false it is returned as it
            // is, fully white.
            Bitmap maskB = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            maskB.eraseColor(Color.WHITE);
            Allocation maskA = null;
            if (drawMask) {
                // Without a mask the kernel receives null for it, like any layer that is not
                // drawn.
                maskA = Application.getScripts().createAllocation(maskB);
                maskA.copyFrom(maskB);
            }

            Bitmap layer1B = null;
            Allocation layer1A = null;
            if (drawLayer1) {
                layer1B = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // Layers start transparent and are copied to their allocations so the kernel
                // writes over a cleared buffer.
                layer1B.eraseColor(Color.TRANSPARENT);
                layer1A = Application.getScripts().createAllocation(layer1B);
                layer1A.copyFrom(layer1B);
            }

            Bitmap layer2B = null;
            Allocation layer2A = null;
            if (drawLayer2) {
                layer2B = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                layer2B.eraseColor(Color.TRANSPARENT);
                layer2A = Application.getScripts().createAllocation(layer2B);
                layer2A.copyFrom(layer2B);
            }

            // Pieces go in the order corners and edges top-left, top, top-right, left, right,
            // bottom-left, bottom, bottom-right, colour set first and alpha set second.
            borderGenerator.invoke_renderBorder(width, height, maskGenerationStrategy,
                    maskA, layer1A, layer2A,
                    tl, t, tr, l, r, bl, b, br,
                    tla, ta, tra, la, ra, bla, ba, bra,
                    fixResources);

            // Results are copied back only for the allocations that exist.
            if (drawMask) {
                maskA.copyTo(maskB);
            }
            if (drawLayer1) {
                layer1A.copyTo(layer1B);
            }
            if (drawLayer2) {
                layer2A.copyTo(layer2B);
            }

            // Callers get the mask at index 0 and layers at 1 and 2, either of which may be null.
            bitmaps = new Bitmap[]{maskB, layer1B, layer2B};

            // A copy is stored because the shared key is changed on the next call, which would
            // otherwise alter the cached entry's key.
            borderCache.put(key.copy(), bitmaps);
        }

        return bitmaps;
    }

    public void destroy() {
        borderCache.evictAll();
    }

    private static class Key implements Cloneable {
        public int borderId;
        public int width;
        public int height;

        private Key() {
        }

        private Key(int borderId, int width, int height) {
            this.borderId = borderId;
            this.width = width;
            this.height = height;
        }

        @Override
        public int hashCode() {
            // Example: border 1, width 10, height 20 gives ((14*13+10)*13)+20 = 2516.
            return ((borderId + 13) * 13 + width) * 13 + height;
        }

        @Override
        public boolean equals(Object o) {
            // Equal only for the same class with matching ordinal, width and height.
            if (o.getClass() == getClass()) {
                Key k = (Key) o;
                return k.borderId == this.borderId && k.width == this.width && k.height == this.height;
            }

            return false;
        }

        /**
         * Detached snapshot used as the stored cache key.
         */
        public Key copy() {
            return new Key(borderId, width, height);
        }
    }
}
