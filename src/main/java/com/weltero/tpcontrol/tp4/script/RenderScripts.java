package com.weltero.tpcontrol.tp4.script;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;

/**
 * Holds one RenderScript context and the three scripts built on it, so every allocation made here
 * shares the scripts' context.
 */
public class RenderScripts {
    private final RenderScript renderScript;
    private final ScriptC_TextEffectRenderer textEffectRenderer;
    private final ScriptC_BorderGenerator borderGenerator;
    private final ScriptC_AudioConverter audioConverter;

    public RenderScripts(Context context) {
        this.renderScript = RenderScript.create(context);
        this.textEffectRenderer = new ScriptC_TextEffectRenderer(renderScript);
        this.borderGenerator = new ScriptC_BorderGenerator(renderScript);
        this.audioConverter = new ScriptC_AudioConverter(renderScript);
    }

    public RenderScript getRs() {
        return renderScript;
    }

    public ScriptC_TextEffectRenderer getTextEffectRenderer() {
        return textEffectRenderer;
    }

    public ScriptC_BorderGenerator getBorderGenerator() {
        return borderGenerator;
    }

    public ScriptC_AudioConverter getAudioConverter() {
        return audioConverter;
    }

    public Allocation createAllocation(final Bitmap bitmap) {
        // Usage flag 1 is USAGE_SCRIPT. No mipmaps are built, so the allocation mirrors only the
        // bitmap's base level.
        return Allocation.createFromBitmap(renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, 1);
    }

    public Allocation createAllocation(final short[] data) {
        // Sized to data.length 16-bit elements. The array's contents are not copied, so callers
        // must copy them in.
        return Allocation.createSized(renderScript, Element.I16(renderScript), data.length, 1);
    }

    public Allocation createAllocation(final byte[] data) {
        return Allocation.createSized(renderScript, Element.I8(renderScript), data.length, 1);
    }

}
