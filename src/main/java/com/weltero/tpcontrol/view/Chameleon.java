/*
 * Caches the chameleon image for one button state and reloads it from the project directory only
 * when the state's image name changes. setDefined records whether the image is usable: 1 when a
 * name is set and the file was found or the bitmap is cached, 2 when the named file is absent, 0
 * with no name. isDefined accepts only 1.
 */
package com.weltero.tpcontrol.view;

import android.graphics.Bitmap;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.xml.page.State;

import java.io.File;
import java.io.IOException;

public class Chameleon {
    /**
     * state index
     */
    private short index = 1;

    /**
     * Chameleon Name : Image name of current state displayed
     */
    private String chameleonName = null;

    /**
     * Chameleon image of the current state
     */
    protected Bitmap bitmapChameleon = null;

    protected Bitmap bitmapChameleonRed = null;

    protected Bitmap bitmapChameleonGreen = null;

    /**
     * Define if this Chameleon is used in page
     */
    private short defined = 0;

    protected Chameleon(short state) {
        index = state;
    }

    protected void setDefined(State stateData) {
        String name = stateData.getChameleonImageName();
        // Null-aware name comparison: any change, including to or from null, drops all three
        // cached bitmaps so they are reloaded for the new image.
        if ((this.chameleonName != null && name == null) ||
                (this.chameleonName == null && name != null) ||
                (this.chameleonName != null && name != null &&
                !name.equals(this.chameleonName))) {

            this.chameleonName = name;

            if (bitmapChameleon != null) {
                bitmapChameleon = null;
            }

            if (bitmapChameleonRed != null) {
                bitmapChameleonRed = null;
            }

            if (bitmapChameleonGreen != null) {
                bitmapChameleonGreen = null;
            }
        }

        if (chameleonName != null) {
            // Set before loading, so an IOException from the resource manager still leaves the
            // state defined with no bitmap.
            defined = 1;
            // A cached bitmap for an unchanged name is reused without touching the file system.
            if (bitmapChameleon == null) {
                try {
                    File file = new File(AppContext.getInstance().getProjectDir(),
                                         stateData.getChameleonImageName());

                    if (file.exists()) {
                        try {
                            bitmapChameleon = ResourceManager.getInstance()
                                    .getBitmap(file);
                        } catch (IOException e) {
                            Logger.d(e.toString());
                        }
                    } else {
                        // A named image whose file is absent counts as not defined.
                        defined = 2;
                    }
                } catch (Exception e) {
                    Logger.d(e.toString());
                }
            }
        } else {
            defined = 0;
        }

    }

    protected boolean isDefined() {
        return defined == 1;
    }

    /**
     * Resets to the undefined state; the next setDefined with a name reloads the image.
     */
    protected void clear() {
        if (bitmapChameleon != null) {
            bitmapChameleon = null;
        }

        if (bitmapChameleonRed != null) {
            bitmapChameleonRed = null;
        }

        if (bitmapChameleonGreen != null) {
            bitmapChameleonGreen = null;
        }

        chameleonName = null;
        defined = 0;
    }

}
