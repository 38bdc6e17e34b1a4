/*
 * Sets the show animation of a popup. parse takes the text after five characters and splits it at
 * ';'. The first field, untrimmed, is the popup name. The second field, with spaces removed, is
 * matched case-insensitively against SHOW_EFFECT and mapped to a code from 0 to 9. execute turns
 * the code into an animation with PopupAnimation.parse and stores it on the popup model from
 * popupModelsMap. An effect that is not recognised leaves showEffect null, and execute then does
 * nothing.
 */
package com.weltero.tpcontrol.tp4.command;

import android.text.TextUtils;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.tp4.model.enums.PopupAnimation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

//Page Show Effect
public final class PSECommandHandler implements CommandHandler {
    /**
     * Each alternative is anchored to the whole string, so extra text fails to match. "(fade)*"
     * also accepts a repeated suffix such as "slidefromleftfadefade", which matches but equals
     * none of the names below, so showEffect stays null.
     */
    private static final String SHOW_EFFECT = "^none$|^Fade$|^slidefrom(left|right|top|bottom)(fade)*$";
    private static final Pattern SHOW_EFFECT_PATTERN = Pattern.compile(SHOW_EFFECT, 
                                                                       Pattern.CASE_INSENSITIVE);
    private String popupName;
    /**
     * This is an Integer rather than an int, so null can mean no recognised effect.
     */
    private Integer showEffect;

    public PSECommandHandler () {
        // default constructor.
    }

    @Override
    public void parse (final String command, short port, final Tp4Player tp4Player) {
        popupName = null;
        showEffect = null;
        String str = command.substring(5);
        if (str != null) {
            String[] result = str.split(";");
            // At least two fields are required; any fields after the effect are ignored.
            if (result.length > 0 && result.length >= 2) {
                popupName = result[0];
                // Strip all spaces
                Matcher matcher = SHOW_EFFECT_PATTERN.matcher(result[1].replaceAll(" ", ""));
                // For example, "Slide From Left" becomes "SlideFromLeft", matches, and maps to 2
                // after lowercasing.
                if (matcher.find()) {
                    String effectValue = matcher.group(0);
                    if (effectValue != null) {
                        // Lowercasing lets the equals chain compare against a single spelling,
                        // since the match itself ignored case.
                        effectValue = effectValue.toLowerCase();
                        
                        // The codes run none 0, fade 1, slide from left, right, top and bottom 2
                        // to 5, and the same slides with fade 6 to 9.
                        if (effectValue.equals("none")) {
                            showEffect = 0;
                        }
                        else if (effectValue.equals("fade")) {
                            showEffect = 1;
                        }
                        else if (effectValue.equals("slidefromleft")) {
                            showEffect = 2;
                        }
                        else if (effectValue.equals("slidefromright")) {
                            showEffect = 3;
                        }
                        else if (effectValue.equals("slidefromtop")) {
                            showEffect = 4;
                        }
                        else if (effectValue.equals("slidefrombottom")) {
                            showEffect = 5;
                        }
                        else if (effectValue.equals("slidefromleftfade")) {
                            showEffect = 6;
                        }
                        else if (effectValue.equals("slidefromrightfade")) {
                            showEffect = 7;
                        }
                        else if (effectValue.equals("slidefromtopfade")) {
                            showEffect = 8;
                        }
                        else if (effectValue.equals("slidefrombottomfade")) {
                            showEffect = 9;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void execute (final Tp4Player tp4Player) {
        if (!TextUtils.isEmpty(popupName) && showEffect != null) {
            PageModel pageModel = tp4Player.tp4Project.popupModelsMap.get(popupName);
            if (pageModel != null) {
                pageModel.setShowEffect(PopupAnimation.parse(showEffect));
            }
        }
    }
}
