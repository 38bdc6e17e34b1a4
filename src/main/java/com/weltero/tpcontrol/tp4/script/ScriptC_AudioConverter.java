package com.weltero.tpcontrol.tp4.script;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.FieldPacker;
import android.renderscript.RenderScript;
import android.renderscript.ScriptC;

public class ScriptC_AudioConverter extends ScriptC {
    private static final int mExportFuncIdx_convertToUlaw = 0;
    private static final int mExportFuncIdx_convertToPmc = 1;
    private static final String __rs_resource_name = "audioconverter";
    // Constructor
    public  ScriptC_AudioConverter(RenderScript rs) {
        this(rs,
            rs.getApplicationContext().getResources(),
            rs.getApplicationContext().getResources().getIdentifier(
                __rs_resource_name, "raw",
                rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_AudioConverter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    /**
     * 16-bit PCM samples in pcm become µ-law bytes in the payload of the RTP packet in ulaw, after
     * the gain (percent) is applied.
     */
    public void invoke_convertToUlaw(Allocation pcm, Allocation ulaw, int gain) {
        FieldPacker convertToUlaw_fp = new FieldPacker(12);
        convertToUlaw_fp.addObj(pcm);
        convertToUlaw_fp.addObj(ulaw);
        convertToUlaw_fp.addI32(gain);
        invoke(mExportFuncIdx_convertToUlaw, convertToUlaw_fp);
    }

    /**
     * The µ-law payload of the RTP packet in ulaw becomes 16-bit PCM samples in pcm.
     */
    public void invoke_convertToPmc(Allocation ulaw, Allocation pcm) {
        FieldPacker convertToPmc_fp = new FieldPacker(8);
        convertToPmc_fp.addObj(ulaw);
        convertToPmc_fp.addObj(pcm);
        invoke(mExportFuncIdx_convertToPmc, convertToPmc_fp);
    }
}
