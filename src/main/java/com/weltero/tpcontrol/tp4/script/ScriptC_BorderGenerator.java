package com.weltero.tpcontrol.tp4.script;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.FieldPacker;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

/**
 * Java binding for the "bordergenerator" script. Each invoke_ method packs its arguments by
 * position into a FieldPacker, so field order and byte sizes must match the script function's
 * signature exactly.
 */
public class ScriptC_BorderGenerator extends ScriptC {
    /**
     * Positions of the script's exported functions. invoke() selects the function by this index,
     * so renumbering breaks every call.
     */
    private static final int mExportFuncIdx_applyMaskCorner = 0;
    private static final int mExportFuncIdx_applyMaskCornerSubtract = 1;
    private static final int mExportFuncIdx_applyMaskLine = 2;
    private static final int mExportFuncIdx_applyMaskLineSubtract = 3;
    private static final int mExportFuncIdx_applyCorner = 4;
    private static final int mExportFuncIdx_applyLine = 5;
    private static final int mExportFuncIdx_fixResource = 6;
    private static final int mExportFuncIdx_renderBorder = 7;
    private static final String __rs_resource_name = "bordergenerator";
    // Constructor
    public  ScriptC_BorderGenerator(RenderScript rs) {
        // Looks the script up as a raw resource named __rs_resource_name in the application's own
        // package. getIdentifier returns 0 when no such resource exists.
        this(rs,
            rs.getApplicationContext().getResources(),
            rs.getApplicationContext().getResources().getIdentifier(
                __rs_resource_name, "raw",
                rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_BorderGenerator(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);

    }

    public void invoke_applyMaskCorner(int width, int height, Allocation mask, Allocation render, int position) {
        // 20 bytes: three 4-byte ints plus two 4-byte object handles.
        FieldPacker applyMaskCorner_fp = new FieldPacker(20);
        applyMaskCorner_fp.addI32(width);
        applyMaskCorner_fp.addI32(height);
        applyMaskCorner_fp.addObj(mask);
        applyMaskCorner_fp.addObj(render);
        applyMaskCorner_fp.addI32(position);
        invoke(mExportFuncIdx_applyMaskCorner, applyMaskCorner_fp);
    }

    public void invoke_applyMaskCornerSubtract(int width, int height, Allocation mask, Allocation render, int position) {
        // Same 20-byte layout as invoke_applyMaskCorner.
        FieldPacker applyMaskCornerSubtract_fp = new FieldPacker(20);
        applyMaskCornerSubtract_fp.addI32(width);
        applyMaskCornerSubtract_fp.addI32(height);
        applyMaskCornerSubtract_fp.addObj(mask);
        applyMaskCornerSubtract_fp.addObj(render);
        applyMaskCornerSubtract_fp.addI32(position);
        invoke(mExportFuncIdx_applyMaskCornerSubtract, applyMaskCornerSubtract_fp);
    }

    public void invoke_applyMaskLine(int width, int height, Allocation mask, Allocation render1, Allocation render2, Allocation render3, int position) {
        // 28 bytes: three ints plus four object handles, 4 bytes each.
        FieldPacker applyMaskLine_fp = new FieldPacker(28);
        applyMaskLine_fp.addI32(width);
        applyMaskLine_fp.addI32(height);
        applyMaskLine_fp.addObj(mask);
        applyMaskLine_fp.addObj(render1);
        applyMaskLine_fp.addObj(render2);
        applyMaskLine_fp.addObj(render3);
        applyMaskLine_fp.addI32(position);
        invoke(mExportFuncIdx_applyMaskLine, applyMaskLine_fp);
    }

    public void invoke_applyMaskLineSubtract(int width, int height, Allocation mask, Allocation render1, Allocation render2, Allocation render3, int position) {
        FieldPacker applyMaskLineSubtract_fp = new FieldPacker(28);
        applyMaskLineSubtract_fp.addI32(width);
        applyMaskLineSubtract_fp.addI32(height);
        applyMaskLineSubtract_fp.addObj(mask);
        applyMaskLineSubtract_fp.addObj(render1);
        applyMaskLineSubtract_fp.addObj(render2);
        applyMaskLineSubtract_fp.addObj(render3);
        applyMaskLineSubtract_fp.addI32(position);
        invoke(mExportFuncIdx_applyMaskLineSubtract, applyMaskLineSubtract_fp);
    }

    /**
     * Same 20-byte layout as the mask variants, with layer in the mask slot.
     */
    public void invoke_applyCorner(int width, int height, Allocation layer, Allocation render, int position) {
        FieldPacker applyCorner_fp = new FieldPacker(20);
        applyCorner_fp.addI32(width);
        applyCorner_fp.addI32(height);
        applyCorner_fp.addObj(layer);
        applyCorner_fp.addObj(render);
        applyCorner_fp.addI32(position);
        invoke(mExportFuncIdx_applyCorner, applyCorner_fp);
    }

    public void invoke_applyLine(int width, int height, Allocation layer, Allocation render1, Allocation render2, Allocation render3, int position) {
        FieldPacker applyLine_fp = new FieldPacker(28);
        applyLine_fp.addI32(width);
        applyLine_fp.addI32(height);
        applyLine_fp.addObj(layer);
        applyLine_fp.addObj(render1);
        applyLine_fp.addObj(render2);
        applyLine_fp.addObj(render3);
        applyLine_fp.addI32(position);
        invoke(mExportFuncIdx_applyLine, applyLine_fp);
    }

    public void invoke_fixResource(Allocation l1Res, Allocation l2Res) {
        // 8 bytes: two object handles.
        FieldPacker fixResource_fp = new FieldPacker(8);
        fixResource_fp.addObj(l1Res);
        fixResource_fp.addObj(l2Res);
        invoke(mExportFuncIdx_fixResource, fixResource_fp);
    }

    /**
     * The border pieces and their A variants must stay in the order tl, t, tr, l, r, bl, b, br,
     * because the script reads them by position.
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
        // 92 bytes: 3 ints (12) + 19 allocations (76) + the boolean with its padding (4).
        FieldPacker renderBorder_fp = new FieldPacker(92);
        renderBorder_fp.addI32(width);
        renderBorder_fp.addI32(height);
        renderBorder_fp.addI32(strategy);
        renderBorder_fp.addObj(mask);
        renderBorder_fp.addObj(l1);
        renderBorder_fp.addObj(l2);
        renderBorder_fp.addObj(tlCorner);
        renderBorder_fp.addObj(tLine);
        renderBorder_fp.addObj(trCorner);
        renderBorder_fp.addObj(lLine);
        renderBorder_fp.addObj(rLine);
        renderBorder_fp.addObj(blCorner);
        renderBorder_fp.addObj(bLine);
        renderBorder_fp.addObj(brCorner);
        renderBorder_fp.addObj(tlCornerA);
        renderBorder_fp.addObj(tLineA);
        renderBorder_fp.addObj(trCornerA);
        renderBorder_fp.addObj(lLineA);
        renderBorder_fp.addObj(rLineA);
        renderBorder_fp.addObj(blCornerA);
        renderBorder_fp.addObj(bLineA);
        renderBorder_fp.addObj(brCornerA);
        renderBorder_fp.addBoolean(fixResource);
        // The boolean takes one byte. skip(3) pads the buffer out to the 4-byte slot counted in
        // the size above.
        renderBorder_fp.skip(3);
        invoke(mExportFuncIdx_renderBorder, renderBorder_fp);
    }
}
