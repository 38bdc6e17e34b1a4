/*
 * Java binding for a RenderScript script loaded from the raw resource named "border". It exposes
 * three script globals (a source allocation, an output allocation and a script) and one invokable
 * function. Each setter pushes the value into the script with setVar by a fixed slot index and
 * caches it, so a getter returns the last value set from Java, not anything the script wrote.
 * invoke_filter packs three unsigned 32-bit arguments and calls the exported function at index 0.
 */
package com.weltero.tpcontrol.activity;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

public class ScriptC_border extends ScriptC {
    private static final String __rs_resource_name = "border";
    // Constructor
    public  ScriptC_border(RenderScript rs) {
        // getIdentifier returns 0 when no raw resource named border exists in the package.
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
                 "border", "raw",
                 rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_border(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        __ALLOCATION = Element.ALLOCATION(rs);
        __SCRIPT = Element.SCRIPT(rs);
    }

    private Element __ALLOCATION;
    private Element __SCRIPT;

    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_SCRIPT;
    /**
     * Slot indices 0, 1 and 2 must match the order of the globals in the script source.
     */
    private final static int mExportVarIdx_allocSrc = 0;
    private Allocation mExportVar_allocSrc;
    /**
     * The setters are synchronized, so setVar and the cache update are not interleaved with
     * another setter; the getters are not synchronized.
     */
    public synchronized void set_allocSrc(Allocation v) {
        setVar(mExportVarIdx_allocSrc, v);
        mExportVar_allocSrc = v;
    }

    public Allocation get_allocSrc() {
        return mExportVar_allocSrc;
    }

    private final static int mExportVarIdx_out = 1;
    private Allocation mExportVar_out;
    public synchronized void set_out(Allocation v) {
        setVar(mExportVarIdx_out, v);
        mExportVar_out = v;
    }

    public Allocation get_out() {
        return mExportVar_out;
    }

    private final static int mExportVarIdx_script = 2;
    private Script mExportVar_script;
    public synchronized void set_script(Script v) {
        setVar(mExportVarIdx_script, v);
        mExportVar_script = v;
    }

    public Script get_script() {
        return mExportVar_script;
    }

    private final static int mExportFuncIdx_filter = 0;
    public void invoke_filter(long direction, long dstX, long dstY) {
        // 4*3 = 12 bytes gives room for three 4-byte unsigned values, in the order direction,
        // dstX, dstY. Because addU32 takes a long, values up to 2^32-1 fit.
        FieldPacker filter_fp = new FieldPacker(4*3);
        filter_fp.addU32(direction);
        filter_fp.addU32(dstX);
        filter_fp.addU32(dstY);
        invoke(mExportFuncIdx_filter, filter_fp);
    }

}
