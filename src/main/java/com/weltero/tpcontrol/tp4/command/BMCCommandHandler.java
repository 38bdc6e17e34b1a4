package com.weltero.tpcontrol.tp4.command;

import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.StateModel;
import com.weltero.tpcontrol.tp4.model.controls.TextModel;
import com.weltero.tpcontrol.tp4.model.info.Font;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * BMC (Button Copy)
 * <pre>
 * Copies properties of the states of a source button onto the buttons at the given addresses.
 * Each source state is copied onto the state with the same number; source state 0 copies every
 * state. The codes name the properties: BM bitmap, BR border, CB border color, CF fill color,
 * CT text color, EC text effect color, EF text effect, FT font, IC icon, JB bitmap justification,
 * JI icon justification, JT text justification, OP opacity, SO sound, TX text, WW word wrap.
 *
 * ^BMC-&lt;addresses&gt;,&lt;states&gt;,&lt;source port&gt;,&lt;source address&gt;,&lt;source states&gt;,&lt;codes&gt;
 * Example: ^BMC-2,0,1,3,0,%BM%CF
 * </pre>
 */
public final class BMCCommandHandler extends RangedStatedCommandHandler {
    private static final Pattern SOURCE_PATTERN = Pattern.compile("([0-9]+)\\s*,\\s*([0-9]+)\\s*,\\s*([\\.&0-9]+)");

    private final HashSet<Short> sourceStates = new HashSet<>();
    private ButtonModel source;
    private String[] codes;

    @Override
    public void parse(String command, short port, Tp4Player tp4Player) {
        super.parse(command, port, tp4Player);
        source = null;
        codes = null;
        sourceStates.clear();
        if (value != null) {
            Matcher matcher = SOURCE_PATTERN.matcher(value);
            if (matcher.find()) {
                try {
                    short sourcePort = Short.parseShort(matcher.group(1));
                    short sourceCode = Short.parseShort(matcher.group(2));
                    ArrayList<ButtonModel> sources = tp4Player.tp4Project.buttonModels
                            .get(ModelsHelper.createPortCode(sourcePort, sourceCode));
                    // Only the first button at the source address is copied from.
                    if (sources != null && !sources.isEmpty()) {
                        source = sources.get(0);
                    }
                } catch (NumberFormatException ex) {
                    source = null;
                }
                CommandHelper.getRange(matcher.group(3), sourceStates);
                // "%BM%CF" splits into "", "BM" and "CF"; the empty entry matches no code.
                codes = value.substring(matcher.end()).split("[%,]");
            }
        }
    }

    @Override
    public void execute(Tp4Player tp4Player) {
        if (source != null && codes != null) {
            super.execute(tp4Player);
        }
    }

    @Override
    protected void performAction(BaseModel model, Tp4Player player) {
        if (sourceStates.contains((short)0)) {
            for (int i = 0; i < source.getStateCount(); i++) {
                copyState(source.getState(i), model.getState(i), player);
            }
        } else {
            for (Short stateNumber : sourceStates) {
                copyState(source.getState(stateNumber - 1), model.getState(stateNumber - 1), player);
            }
        }
    }

    /**
     * Codes are matched ignoring case, and unknown codes are skipped.
     */
    private void copyState(StateModel from, StateModel to, Tp4Player player) {
        if (from == null || to == null) {
            return;
        }
        for (String code : codes) {
            code = code.trim();
            if (code.equalsIgnoreCase("BM")) {
                // The dynamic flag goes with the name: dropped before it, as ^BMP does, and set after
                // it, as ^BBR does.
                to.setBitmapDynamic(false);
                to.setBitmapName(from.getBitmapName());
                to.setBitmapDynamic(from.isBitmapDynamic());
            } else if (code.equalsIgnoreCase("BR")) {
                to.setBorder(from.getBorder());
            } else if (code.equalsIgnoreCase("CB")) {
                to.setBorderColor(from.getBorderColor());
            } else if (code.equalsIgnoreCase("CF")) {
                to.setFillColor(from.getFillColor());
            } else if (code.equalsIgnoreCase("CT")) {
                to.setTextColor(from.getTextColor());
            } else if (code.equalsIgnoreCase("EC")) {
                to.setTextEffectColor(from.getTextEffectColor());
            } else if (code.equalsIgnoreCase("EF")) {
                to.setTextEffect(from.getTextEffect());
            } else if (code.equalsIgnoreCase("FT")) {
                // The font is loaded as ^FON does, in case the destination page never used it.
                Font font = player.tp4Project.fonts.get(from.getFontIndex());
                if (font != null) {
                    player.resourceManager.loadFont(font);
                }
                to.setFontIndex(from.getFontIndex());
            } else if (code.equalsIgnoreCase("IC")) {
                to.setIconSlot(from.getIconSlot());
            } else if (code.equalsIgnoreCase("JB")) {
                to.setBitmapJustification(from.getBitmapJustification());
            } else if (code.equalsIgnoreCase("JI")) {
                to.setIconJustification(from.getIconJustification());
            } else if (code.equalsIgnoreCase("JT")) {
                to.setTextJustification(from.getTextJustification());
            } else if (code.equalsIgnoreCase("OP")) {
                to.setOpacity(from.getOpacity());
            } else if (code.equalsIgnoreCase("SO")) {
                to.setSound(from.getSound());
            } else if (code.equalsIgnoreCase("TX")) {
                TextModel textModel = from.getTextModel();
                to.setText(textModel != null ? textModel.getSourceText() : null);
            } else if (code.equalsIgnoreCase("WW")) {
                to.setTextWordWrapped(from.isTextWordWrapped());
            }
        }
    }
}
