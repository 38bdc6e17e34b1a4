package com.weltero.tpcontrol.tp4.script;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Holds one RenderScript context and the three scripts built on it, so every allocation made here
 * shares the scripts' context.
 * <p>
 * The scripts run in Java on the object each allocation was created from (a Bitmap, short[],
 * byte[] or int[]). This class keeps that object per allocation; a script reads and writes it
 * directly and then copies it into the allocation, so the callers' copyTo calls read the script's
 * output.
 */
public class RenderScripts {
    /**
     * Allocation to the Java object behind it. Keys are held weakly and found by identity:
     * BaseObj.equals compares native ids, so a WeakHashMap would mix allocations up.
     */
    private static final AllocationRegistry registry = new AllocationRegistry();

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
        Allocation allocation = Allocation.createFromBitmap(renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, 1);
        registry.put(allocation, bitmap);
        return allocation;
    }

    public Allocation createAllocation(final short[] data) {
        // Sized to data.length 16-bit elements. The scripts work on data itself.
        Allocation allocation = Allocation.createSized(renderScript, Element.I16(renderScript), data.length, 1);
        registry.put(allocation, data);
        return allocation;
    }

    public Allocation createAllocation(final byte[] data) {
        Allocation allocation = Allocation.createSized(renderScript, Element.I8(renderScript), data.length, 1);
        registry.put(allocation, data);
        return allocation;
    }

    public Allocation createAllocation(final int[] data) {
        Allocation allocation = Allocation.createSized(renderScript, Element.I32(renderScript), data.length, 1);
        registry.put(allocation, data);
        return allocation;
    }

    /**
     * The object the allocation was created from, or null for a null allocation.
     *
     * @throws IllegalArgumentException if the allocation was not created by a RenderScripts
     */
    static Object getData(final Allocation allocation) {
        if (allocation == null) {
            return null;
        }
        Object data = registry.get(allocation);
        if (data == null) {
            throw new IllegalArgumentException("Allocation not created by RenderScripts: " + allocation);
        }
        return data;
    }

    static Bitmap getBitmap(final Allocation allocation) {
        return (Bitmap) getData(allocation);
    }

    /**
     * Copies the object behind the allocation into it, after a script has written the object.
     */
    static void sync(final Allocation allocation) {
        Object data = getData(allocation);
        if (data instanceof Bitmap) {
            allocation.copyFrom((Bitmap) data);
        } else if (data instanceof short[]) {
            allocation.copyFrom((short[]) data);
        } else if (data instanceof byte[]) {
            allocation.copyFrom((byte[]) data);
        } else if (data instanceof int[]) {
            allocation.copyFrom((int[]) data);
        }
    }

    private static final class AllocationRegistry {
        private final ReferenceQueue<Allocation> queue = new ReferenceQueue<Allocation>();
        private final HashMap<Key, Object> entries = new HashMap<Key, Object>();

        synchronized void put(Allocation allocation, Object data) {
            expunge();
            entries.put(new Key(allocation, queue), data);
        }

        synchronized Object get(Allocation allocation) {
            expunge();
            return entries.get(new Key(allocation, null));
        }

        private void expunge() {
            Reference<? extends Allocation> reference;
            while ((reference = queue.poll()) != null) {
                entries.remove(reference);
            }
        }
    }

    private static final class Key extends WeakReference<Allocation> {
        private final int hash;

        Key(Allocation allocation, ReferenceQueue<Allocation> queue) {
            super(allocation, queue);
            hash = System.identityHashCode(allocation);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Key)) {
                return false;
            }
            Allocation allocation = get();
            return allocation != null && allocation == ((Key) o).get();
        }
    }
}
