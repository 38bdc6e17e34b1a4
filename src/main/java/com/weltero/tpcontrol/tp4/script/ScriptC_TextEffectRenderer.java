package com.weltero.tpcontrol.tp4.script;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.FieldPacker;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

public class ScriptC_TextEffectRenderer extends ScriptC {
    private static final int mExportFuncIdx_drawEffects = 0;
    private static final String __rs_resource_name = "texteffectrenderer";
    // Constructor
    public  ScriptC_TextEffectRenderer(RenderScript rs) {
        this(rs,
            rs.getApplicationContext().getResources(),
            rs.getApplicationContext().getResources().getIdentifier(
                __rs_resource_name, "raw",
                rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_TextEffectRenderer(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);

    }

    public void invoke_drawEffects(
            Allocation input,
            Allocation output,
            Allocation brush,
            int brushWidth,
            int brushHeight,
            int left,
            int right,
            long color,
            boolean cutout,
            int textureWidth,
            int textureHeight) {
        // 44 bytes: three handles (12), four ints (16), color (4), the boolean plus 3 padding
        // bytes (4), and two ints (8).
        FieldPacker drawEffects_fp = new FieldPacker(44);
        drawEffects_fp.addObj(input);
        drawEffects_fp.addObj(output);
        drawEffects_fp.addObj(brush);
        drawEffects_fp.addI32(brushWidth);
        drawEffects_fp.addI32(brushHeight);
        drawEffects_fp.addI32(left);
        drawEffects_fp.addI32(right);
        // color is a long only so it can hold an unsigned 32-bit value. addU32 throws
        // IllegalArgumentException for values below 0 or above 0xFFFFFFFF.
        drawEffects_fp.addU32(color);
        drawEffects_fp.addBoolean(cutout);
        // Pads after the one-byte boolean so that textureWidth starts on a 4-byte boundary.
        drawEffects_fp.skip(3);
        drawEffects_fp.addI32(textureWidth);
        drawEffects_fp.addI32(textureHeight);
        invoke(mExportFuncIdx_drawEffects, drawEffects_fp);
    }
}
