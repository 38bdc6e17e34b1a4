package com.weltero.tpcontrol.tp4.script;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;

import java.util.function.IntBinaryOperator;

/**
 * Composes a border of a given size from its corner and edge pieces: a mask (the border's shape)
 * and two layers (the pieces themselves and their alpha variants). Works in Java on the bitmaps
 * behind allocations made by RenderScripts.
 * <p>
 * A position names where a piece goes, in the order invoke_renderBorder takes the pieces: 0
 * top-left corner, 1 top edge, 2 top-right corner, 3 left edge, 4 right edge, 5 bottom-left
 * corner, 6 bottom edge, 7 bottom-right corner. Corners sit in their corner of the border; an
 * edge is stretched over the gap between its two corners (render1 and render3 of the line
 * functions) along the border's side.
 */
public class ScriptC_BorderGenerator {
    private static final int POSITION_TOP_LEFT = 0;
    private static final int POSITION_TOP = 1;
    private static final int POSITION_TOP_RIGHT = 2;
    private static final int POSITION_LEFT = 3;
    private static final int POSITION_RIGHT = 4;
    private static final int POSITION_BOTTOM_LEFT = 5;
    private static final int POSITION_BOTTOM = 6;
    private static final int POSITION_BOTTOM_RIGHT = 7;
    private static final int POSITIONS = 8;
    /**
     * The corners before and after each edge (-1 for the corners themselves).
     */
    private static final int[] CORNER_BEFORE = {-1, POSITION_TOP_LEFT, -1, POSITION_TOP_LEFT, POSITION_TOP_RIGHT, -1, POSITION_BOTTOM_LEFT, -1};
    private static final int[] CORNER_AFTER = {-1, POSITION_TOP_RIGHT, -1, POSITION_BOTTOM_LEFT, POSITION_BOTTOM_RIGHT, -1, POSITION_BOTTOM_RIGHT, -1};
    /**
     * Edges first, so the corners are drawn over the ends of the edges.
     */
    private static final int[] DRAW_ORDER = {POSITION_TOP, POSITION_LEFT, POSITION_RIGHT, POSITION_BOTTOM,
            POSITION_TOP_LEFT, POSITION_TOP_RIGHT, POSITION_BOTTOM_LEFT, POSITION_BOTTOM_RIGHT};

    /**
     * Mask strategies, the codes of BorderID.Strategy.
     */
    private static final int LAYER1_SUBTRACT_GENERATION = 1;
    private static final int LAYER2_GENERATION = 2;
    private static final int LAYER2_SUBTRACT_GENERATION = 3;

    /**
     * A piece's pixel is the border's outer edge when its alpha comes this close to the piece's
     * strongest alpha.
     */
    private static final int EDGE_TOLERANCE = 5;

    public  ScriptC_BorderGenerator(RenderScript rs) {
    }

    /**
     * Clears the mask outside the border line of the corner piece render: each row of the piece is
     * scanned from the border's outer side, and the mask is made transparent up to the first
     * pixel where the piece is (nearly) at its full alpha.
     */
    public void invoke_applyMaskCorner(int width, int height, Allocation mask, Allocation render, int position) {
        Target target = new Target(RenderScripts.getBitmap(mask), width, height);
        cut(target, position, piece(render), null, null);
        target.store();
        RenderScripts.sync(mask);
    }

    /**
     * Takes the alpha of the corner piece render away from the mask's alpha.
     */
    public void invoke_applyMaskCornerSubtract(int width, int height, Allocation mask, Allocation render, int position) {
        Target target = new Target(RenderScripts.getBitmap(mask), width, height);
        subtract(target, position, piece(render), null, null);
        target.store();
        RenderScripts.sync(mask);
    }

    /**
     * As invoke_applyMaskCorner for the edge piece render2 between the corners render1 and
     * render3; the piece is scanned across the edge from the border's outer side.
     */
    public void invoke_applyMaskLine(int width, int height, Allocation mask, Allocation render1, Allocation render2, Allocation render3, int position) {
        Target target = new Target(RenderScripts.getBitmap(mask), width, height);
        cut(target, position, piece(render2), piece(render1), piece(render3));
        target.store();
        RenderScripts.sync(mask);
    }

    public void invoke_applyMaskLineSubtract(int width, int height, Allocation mask, Allocation render1, Allocation render2, Allocation render3, int position) {
        Target target = new Target(RenderScripts.getBitmap(mask), width, height);
        subtract(target, position, piece(render2), piece(render1), piece(render3));
        target.store();
        RenderScripts.sync(mask);
    }

    /**
     * Draws the corner piece render over layer.
     */
    public void invoke_applyCorner(int width, int height, Allocation layer, Allocation render, int position) {
        Target target = new Target(RenderScripts.getBitmap(layer), width, height);
        compose(target, position, piece(render), null, null);
        target.store();
        RenderScripts.sync(layer);
    }

    /**
     * Draws the edge piece render2, stretched between the corners render1 and render3, over layer.
     */
    public void invoke_applyLine(int width, int height, Allocation layer, Allocation render1, Allocation render2, Allocation render3, int position) {
        Target target = new Target(RenderScripts.getBitmap(layer), width, height);
        compose(target, position, piece(render2), piece(render1), piece(render3));
        target.store();
        RenderScripts.sync(layer);
    }

    /**
     * Cuts the layer 1 piece l1Res to the shape of its layer 2 (alpha) piece l2Res, in place.
     */
    public void invoke_fixResource(Allocation l1Res, Allocation l2Res) {
        Bitmap bitmap = RenderScripts.getBitmap(l1Res);
        Piece fixed = fix(piece(l1Res), piece(l2Res));
        bitmap.setPixels(fixed.pixels, 0, fixed.width, 0, 0, fixed.width, fixed.height);
        RenderScripts.sync(l1Res);
    }

    /**
     * Builds the mask and the layers that are given (null ones are skipped). The mask, by
     * strategy: 1 takes the layer 1 pieces' alpha away from it, 2 clears it outside the border
     * line of the layer 2 pieces, 3 takes the layer 2 pieces' alpha away from it. l1 gets the
     * pieces, l2 their A (alpha) variants; missing pieces are null. With fixResource the layer 1
     * pieces are first cut to the shape of their alpha variants (on copies, so the shared pieces
     * stay as loaded).
     */
    public void invoke_renderBorder(
            int width,
            int height,
            int strategy,
            Allocation mask,
            Allocation l1,
            Allocation l2,
            Allocation tlCorner,
            Allocation tLine,
            Allocation trCorner,
            Allocation lLine,
            Allocation rLine,
            Allocation blCorner,
            Allocation bLine,
            Allocation brCorner,
            Allocation tlCornerA,
            Allocation tLineA,
            Allocation trCornerA,
            Allocation lLineA,
            Allocation rLineA,
            Allocation blCornerA,
            Allocation bLineA,
            Allocation brCornerA,
            boolean fixResource) {
        Piece[] layer1Pieces = {piece(tlCorner), piece(tLine), piece(trCorner), piece(lLine),
                piece(rLine), piece(blCorner), piece(bLine), piece(brCorner)};
        Piece[] layer2Pieces = {piece(tlCornerA), piece(tLineA), piece(trCornerA), piece(lLineA),
                piece(rLineA), piece(blCornerA), piece(bLineA), piece(brCornerA)};

        if (mask != null) {
            Target target = new Target(RenderScripts.getBitmap(mask), width, height);
            for (int position = 0; position < POSITIONS; position++) {
                switch (strategy) {
                    case LAYER1_SUBTRACT_GENERATION:
                        subtract(target, position, layer1Pieces[position], before(layer1Pieces, position), after(layer1Pieces, position));
                        break;
                    case LAYER2_GENERATION:
                        cut(target, position, layer2Pieces[position], before(layer2Pieces, position), after(layer2Pieces, position));
                        break;
                    case LAYER2_SUBTRACT_GENERATION:
                        subtract(target, position, layer2Pieces[position], before(layer2Pieces, position), after(layer2Pieces, position));
                        break;
                }
            }
            target.store();
            RenderScripts.sync(mask);
        }

        if (l1 != null) {
            Piece[] pieces = layer1Pieces;
            if (fixResource) {
                pieces = new Piece[POSITIONS];
                for (int position = 0; position < POSITIONS; position++) {
                    Piece piece = layer1Pieces[position];
                    Piece alpha = layer2Pieces[position];
                    pieces[position] = piece != null && alpha != null ? fix(piece, alpha) : piece;
                }
            }
            Target target = new Target(RenderScripts.getBitmap(l1), width, height);
            for (int position : DRAW_ORDER) {
                compose(target, position, pieces[position], before(pieces, position), after(pieces, position));
            }
            target.store();
            RenderScripts.sync(l1);
        }

        if (l2 != null) {
            Target target = new Target(RenderScripts.getBitmap(l2), width, height);
            for (int position : DRAW_ORDER) {
                compose(target, position, layer2Pieces[position], before(layer2Pieces, position), after(layer2Pieces, position));
            }
            target.store();
            RenderScripts.sync(l2);
        }
    }

    // region Implementation
    private static Piece before(Piece[] pieces, int position) {
        return CORNER_BEFORE[position] < 0 ? null : pieces[CORNER_BEFORE[position]];
    }

    private static Piece after(Piece[] pieces, int position) {
        return CORNER_AFTER[position] < 0 ? null : pieces[CORNER_AFTER[position]];
    }

    private static Piece piece(Allocation allocation) {
        Bitmap bitmap = RenderScripts.getBitmap(allocation);
        return bitmap == null ? null : new Piece(bitmap);
    }

    /**
     * The rectangle {x, y, width, height} the piece covers in a width x height border, or null
     * when the piece is missing or has no room.
     */
    private static int[] place(int width, int height, int position, Piece piece, Piece before, Piece after) {
        if (piece == null || piece.width == 0 || piece.height == 0) {
            return null;
        }
        int beforeWidth = before == null ? 0 : before.width;
        int beforeHeight = before == null ? 0 : before.height;
        int afterWidth = after == null ? 0 : after.width;
        int afterHeight = after == null ? 0 : after.height;
        int[] rect;
        switch (position) {
            case POSITION_TOP_LEFT:
                rect = new int[]{0, 0, piece.width, piece.height};
                break;
            case POSITION_TOP_RIGHT:
                rect = new int[]{width - piece.width, 0, piece.width, piece.height};
                break;
            case POSITION_BOTTOM_LEFT:
                rect = new int[]{0, height - piece.height, piece.width, piece.height};
                break;
            case POSITION_BOTTOM_RIGHT:
                rect = new int[]{width - piece.width, height - piece.height, piece.width, piece.height};
                break;
            case POSITION_TOP:
                rect = new int[]{beforeWidth, 0, width - beforeWidth - afterWidth, piece.height};
                break;
            case POSITION_BOTTOM:
                rect = new int[]{beforeWidth, height - piece.height, width - beforeWidth - afterWidth, piece.height};
                break;
            case POSITION_LEFT:
                rect = new int[]{0, beforeHeight, piece.width, height - beforeHeight - afterHeight};
                break;
            case POSITION_RIGHT:
                rect = new int[]{width - piece.width, beforeHeight, piece.width, height - beforeHeight - afterHeight};
                break;
            default:
                return null;
        }
        return rect[2] > 0 && rect[3] > 0 ? rect : null;
    }

    /**
     * Draws the piece, stretched to its rectangle, over the target (source over).
     */
    private static void compose(Target target, int position, Piece piece, Piece before, Piece after) {
        blend(target, position, piece, before, after, ScriptC_BorderGenerator::sourceOver);
    }

    /**
     * Lowers the target's alpha by the piece's alpha.
     */
    private static void subtract(Target target, int position, Piece piece, Piece before, Piece after) {
        blend(target, position, piece, before, after, (sample, pixel) ->
                (Math.max(0, (pixel >>> 24) - (sample >>> 24)) << 24) | (pixel & 0x00FFFFFF));
    }

    /**
     * Sets each target pixel under the piece's rectangle to blend(piece's sample, target pixel).
     */
    private static void blend(Target target, int position, Piece piece, Piece before, Piece after, IntBinaryOperator blend) {
        int[] rect = place(target.borderWidth, target.borderHeight, position, piece, before, after);
        if (rect == null) {
            return;
        }
        int fromX = Math.max(0, rect[0]), toX = Math.min(target.width, rect[0] + rect[2]);
        int fromY = Math.max(0, rect[1]), toY = Math.min(target.height, rect[1] + rect[3]);
        for (int y = fromY; y < toY; y++) {
            for (int x = fromX; x < toX; x++) {
                int index = y * target.width + x;
                target.pixels[index] = blend.applyAsInt(piece.sample(rect, x, y), target.pixels[index]);
            }
        }
    }

    /**
     * Makes the target transparent from the border's outer side up to the piece's border line:
     * rows are scanned inward for corners and side edges, columns for the top and bottom edges.
     */
    private static void cut(Target target, int position, Piece piece, Piece before, Piece after) {
        int[] rect = place(target.borderWidth, target.borderHeight, position, piece, before, after);
        if (rect == null || piece.maxAlpha == 0) {
            return;
        }
        int threshold = Math.max(1, piece.maxAlpha - EDGE_TOLERANCE);
        boolean scanColumns = position == POSITION_TOP || position == POSITION_BOTTOM;
        boolean fromEnd = position == POSITION_TOP_RIGHT || position == POSITION_BOTTOM_RIGHT
                || position == POSITION_RIGHT || position == POSITION_BOTTOM;
        int lines = scanColumns ? rect[2] : rect[3];
        int length = scanColumns ? rect[3] : rect[2];
        for (int line = 0; line < lines; line++) {
            for (int step = 0; step < length; step++) {
                int along = fromEnd ? length - 1 - step : step;
                int x = rect[0] + (scanColumns ? line : along);
                int y = rect[1] + (scanColumns ? along : line);
                if ((piece.sample(rect, x, y) >>> 24) >= threshold) {
                    break;
                }
                if (x >= 0 && x < target.width && y >= 0 && y < target.height) {
                    target.pixels[y * target.width + x] = 0;
                }
            }
        }
    }

    /**
     * A copy of piece whose alpha is multiplied by the alpha of shape (stretched to the piece's
     * size).
     */
    private static Piece fix(Piece piece, Piece shape) {
        int[] rect = {0, 0, piece.width, piece.height};
        int[] pixels = new int[piece.pixels.length];
        for (int y = 0; y < piece.height; y++) {
            for (int x = 0; x < piece.width; x++) {
                int index = y * piece.width + x;
                int pixel = piece.pixels[index];
                int alpha = (pixel >>> 24) * (shape.sample(rect, x, y) >>> 24) / 255;
                pixels[index] = (alpha << 24) | (pixel & 0x00FFFFFF);
            }
        }
        return new Piece(piece.width, piece.height, pixels);
    }

    /**
     * Source-over of two unpremultiplied ARGB colors.
     */
    private static int sourceOver(int source, int destination) {
        int sourceAlpha = source >>> 24;
        if (sourceAlpha == 255) {
            return source;
        }
        if (sourceAlpha == 0) {
            return destination;
        }
        int destinationWeight = (destination >>> 24) * (255 - sourceAlpha) / 255;
        int alpha = sourceAlpha + destinationWeight;
        int result = alpha << 24;
        for (int shift = 0; shift <= 16; shift += 8) {
            int channel = (((source >> shift) & 0xFF) * sourceAlpha + ((destination >> shift) & 0xFF) * destinationWeight) / alpha;
            result |= channel << shift;
        }
        return result;
    }

    /**
     * The pixels of a border-sized bitmap, read once and written back by store.
     */
    private static final class Target {
        final Bitmap bitmap;
        /**
         * The border's size, by which the pieces are placed.
         */
        final int borderWidth, borderHeight;
        /**
         * The part of the border inside the bitmap.
         */
        final int width, height;
        final int[] pixels;

        Target(Bitmap bitmap, int borderWidth, int borderHeight) {
            this.bitmap = bitmap;
            this.borderWidth = borderWidth;
            this.borderHeight = borderHeight;
            this.width = Math.max(0, Math.min(borderWidth, bitmap.getWidth()));
            this.height = Math.max(0, Math.min(borderHeight, bitmap.getHeight()));
            this.pixels = new int[width * height];
            if (pixels.length > 0) {
                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            }
        }

        void store() {
            if (pixels.length > 0) {
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            }
        }
    }

    /**
     * The unpremultiplied ARGB pixels of a border piece.
     */
    private static final class Piece {
        final int width, height;
        final int[] pixels;
        final int maxAlpha;

        Piece(Bitmap bitmap) {
            this(bitmap.getWidth(), bitmap.getHeight(), readPixels(bitmap));
        }

        Piece(int width, int height, int[] pixels) {
            this.width = width;
            this.height = height;
            this.pixels = pixels;
            int max = 0;
            for (int pixel : pixels) {
                max = Math.max(max, pixel >>> 24);
            }
            this.maxAlpha = max;
        }

        private static int[] readPixels(Bitmap bitmap) {
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            return pixels;
        }

        /**
         * The piece's pixel shown at (x, y) when the piece is stretched over rect.
         */
        int sample(int[] rect, int x, int y) {
            int sx = (int) ((long) (x - rect[0]) * width / rect[2]);
            int sy = (int) ((long) (y - rect[1]) * height / rect[3]);
            return pixels[Math.min(height - 1, Math.max(0, sy)) * width + Math.min(width - 1, Math.max(0, sx))];
        }
    }
    // endregion
}
