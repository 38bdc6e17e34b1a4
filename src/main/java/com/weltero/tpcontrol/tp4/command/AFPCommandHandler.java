package com.weltero.tpcontrol.tp4.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.enums.PageAnimation;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;
import com.weltero.tpcontrol.utils.Logger;

/**
 * ^AFP -- Flips to a page with an animation: "^AFP-page,animation,origin,time", for example
 * "^AFP-Main,fade,5,15". The animation is slide, sldBounce, doorFade, fade, blkGlass or pgCurl,
 * and the origin picks its direction. The time is in tenths of a second, kept within 3..30, and
 * defaults to 15. With nothing after the prefix, or an empty page name, the previous page is
 * shown instead.
 */
public final class AFPCommandHandler implements CommandHandler {
    private static final short DEFAULT_ORIGIN = 5;
    private static final float DEFAULT_FLIP_TIME = 15;

    private boolean showPrevious;
    private String pageName;
    private PageAnimation animation;
    private int animationTime;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        showPrevious = true;
        pageName = null;
        animation = PageAnimation.NONE;
        animationTime = 0;

        String arguments = command != null && command.length() > 4 ? command.substring(4) : "";
        if (arguments.startsWith("-")) {
            arguments = arguments.substring(1);
        }
        if (TextUtils.isEmpty(arguments)) {
            return;
        }

        // Trailing empty fields are dropped, so "Main,,," gives only the page name.
        String[] params = arguments.split(",");
        String paramPageName = params.length > 0 ? params[0].trim() : "";
        String paramAnimationType = params.length > 1 ? params[1].trim() : "";
        String paramOrigin = params.length > 2 ? params[2].trim() : null;
        String paramTime = params.length > 3 ? params[3].trim() : null;

        float flipTime;
        if (TextUtils.isEmpty(paramTime)) {
            flipTime = DEFAULT_FLIP_TIME;
        } else {
            try {
                flipTime = Float.parseFloat(paramTime);
            } catch (NumberFormatException e) {
                flipTime = DEFAULT_FLIP_TIME;
                Logger.d(e.toString());
            }
            // "45" becomes 30 and "1" becomes 3.
            if (flipTime > 30) {
                flipTime = 30;
            } else if (flipTime < 3) {
                flipTime = 3;
            }
        }

        short originId;
        if (TextUtils.isEmpty(paramOrigin)) {
            originId = DEFAULT_ORIGIN;
        } else {
            try {
                originId = Short.parseShort(paramOrigin);
            } catch (NumberFormatException e) {
                originId = DEFAULT_ORIGIN;
                Logger.d(e.toString());
            }
        }

        int animationId = animationId(paramAnimationType, originId);
        // Ids 1..19 follow the order of PageAnimation (SLIDE_*, BOUNCE_*, BLACK_GLASS_*, FADE,
        // DOOR_FADE_*, CURL_*); an unknown animation name gives 0, which flips without one.
        animation = animationId > 0 ? PageAnimation.values()[animationId - 1] : PageAnimation.NONE;
        animationTime = Math.round(flipTime * ModelsHelper.TO_MILLISECONDS_FACTOR);

        if (paramPageName.length() > 0) {
            pageName = paramPageName;
            showPrevious = false;
        }
    }

    /**
     * Each animation name has one id per origin. An unlisted origin gets the origin-5 id, and
     * pgCurl gets its origin-7 id. For example, "slide" with origin 2 gives 4.
     */
    private static int animationId(String animationType, short originId) {
        int id = 0;
        if (animationType.equalsIgnoreCase("slide")) {
            if (originId == 2)
                id = 4;
            else if (originId == 3)
                id = 3;
            else if (originId == 4)
                id = 2;
            else
                id = 1;
        } else if (animationType.equalsIgnoreCase("sldBounce")) {
            if (originId == 2)
                id = 8;
            else if (originId == 3)
                id = 7;
            else if (originId == 4)
                id = 6;
            else
                id = 5;
        } else if (animationType.equalsIgnoreCase("doorFade")) {
            if (originId == 2)
                id = 15;
            else if (originId == 3)
                id = 14;
            else if (originId == 4)
                id = 13;
            else
                id = 12;
        } else if (animationType.equalsIgnoreCase("fade")) {
            id = 11;
        } else if (animationType.equalsIgnoreCase("blkGlass")) {
            if (originId == 4)
                id = 10;
            else
                id = 9;
        } else if (animationType.equalsIgnoreCase("pgCurl")) {
            if (originId == 6)
                id = 16;
            else if (originId == 8)
                id = 18;
            else if (originId == 9)
                id = 19;
            else
                id = 17;
        }
        return id;
    }

    @Override
    public void execute(final Tp4Player tp4Player) {
        // Copied into locals so the posted runnable keeps these values even if parse runs again.
        final boolean showPrevious = this.showPrevious;
        final String pageName = this.pageName;
        final PageAnimation animation = this.animation;
        final int animationTime = this.animationTime;
        tp4Player.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (showPrevious) {
                    tp4Player.pagingManager.showPreviousPage(animation, animationTime);
                } else {
                    tp4Player.pagingManager.showPage(pageName, animation, animationTime);
                }
            }
        });
    }
}
