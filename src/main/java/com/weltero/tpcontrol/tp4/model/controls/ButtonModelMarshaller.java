/*
 * Converts a ButtonModel to and from a binary stream with a fixed field order: a marker int (-1
 * for null, 0 otherwise), the shared base fields through BaseModelMarshaller, then the button's
 * ints, booleans, shorts, strings, enums, lists and sub-page settings. Unmarshalling must read
 * every field in exactly the order marshalling wrote it. Any field that is added, removed or moved
 * has to change in both methods together, or every later value is read from the wrong bytes. Page
 * flips are encoded by a PageFlipMarshaller for each element, while strings, enums and the other
 * lists go through MarshallerUtils.
 */
package com.weltero.tpcontrol.tp4.model.controls;

import com.weltero.tpcontrol.tp4.model.Marshaller;
import com.weltero.tpcontrol.tp4.model.MarshallerUtils;
import com.weltero.tpcontrol.tp4.model.enums.ButtonType;
import com.weltero.tpcontrol.tp4.model.enums.Cursor;
import com.weltero.tpcontrol.tp4.model.enums.Feedback;
import com.weltero.tpcontrol.tp4.model.enums.LevelControl;
import com.weltero.tpcontrol.tp4.model.enums.LevelFunction;
import com.weltero.tpcontrol.tp4.model.enums.PageAnimation;
import com.weltero.tpcontrol.tp4.model.enums.Slider;
import com.weltero.tpcontrol.tp4.model.enums.TouchStyle;
import com.weltero.tpcontrol.tp4.model.info.PageFlipMarshaller;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ButtonModelMarshaller implements Marshaller<ButtonModel> {

  /**
   * Reused for every call. unmarshall first points it at the new model with setBaseModel, so one
   * instance fills one model at a time.
   */
  private BaseModelMarshaller baseModelMarshaller = new BaseModelMarshaller();

  /**
   * Encodes each entry of pageFlips, and the same instance serves both directions.
   */
  private PageFlipMarshaller pageFlipMarshaller = new PageFlipMarshaller();

  @Override
  public void marshall(DataOutputStream out, ButtonModel model) throws IOException {
    // A null model is written as the single int -1 and nothing else, which unmarshall turns back
    // into null.
    if (model == null) {
      out.writeInt(-1);
    } else {
      // Marshall placemarker
      out.writeInt(0);

      // Base fields come right after the marker and before any button field, and unmarshall reads
      // them at the same point.
      baseModelMarshaller.marshall(out, model);

      // Seventeen 4-byte ints follow in this fixed order, mirrored one for one in unmarshall.
      out.writeInt(model.animTimeUp);
      out.writeInt(model.animTimeDown);
      out.writeInt(model.cursorColor);
      out.writeInt(model.levelControlValue);
      out.writeInt(model.levelControlRepeatTime);
      out.writeInt(model.maxTextLength);
      out.writeInt(model.pageFlipAnimationTime);
      out.writeInt(model.rangeLow);
      out.writeInt(model.rangeHigh);
      out.writeInt(model.rangeDragIncrement);
      out.writeInt(model.rangeUpTime);
      out.writeInt(model.rangeDownTime);
      out.writeInt(model.sliderColor);
      out.writeInt(model.parent);
      out.writeInt(model.passwordProtection);
      out.writeInt(model.levelPortCode);
      out.writeInt(model.auxLevelPortCode);

      // Ten booleans follow, each written by DataOutputStream as a single byte.
      out.writeBoolean(model.isAbovePopup);
      out.writeBoolean(model.isAutoRepeat);
      out.writeBoolean(model.isDirHorBargraph);
      out.writeBoolean(model.isDisabled);
      out.writeBoolean(model.isHidden);
      out.writeBoolean(model.isRangeAuxInvert);
      out.writeBoolean(model.isRangeInvert);
      out.writeBoolean(model.isMultiLine);
      out.writeBoolean(model.isFocused);
      out.writeBoolean(model.hasDateTimeMarker);

      // writeShort keeps only the low 16 bits of its argument, so each level code and port takes
      // two bytes.
      out.writeShort(model.levelCode);
      out.writeShort(model.auxLevelCode);

      out.writeShort(model.levelPort);
      out.writeShort(model.commandPort);
      out.writeShort(model.stringPort);

      // Strings and enums use MarshallerUtils' own encodings, so their size in bytes depends on
      // that class rather than on this one.
      MarshallerUtils.writeString(out, model.inputMask);
      MarshallerUtils.writeString(out, model.parentName);
      MarshallerUtils.writeString(out, model.passChar);

      MarshallerUtils.writeEnum(out, model.cursor);
      MarshallerUtils.writeEnum(out, model.pageFlipAnimationId);
      MarshallerUtils.writeEnum(out, model.slider);
      MarshallerUtils.writeEnum(out, model.buttonType);
      MarshallerUtils.writeEnum(out, model.touchStyle);
      MarshallerUtils.writeEnum(out, model.levelControlType);
      MarshallerUtils.writeEnum(out, model.levelFunction);
      MarshallerUtils.writeEnum(out, model.feedback);

      // pageFlips needs a marshaller for each element, while strings and commands use the
      // MarshallerUtils overload without one.
      MarshallerUtils.writeList(out, model.pageFlips, pageFlipMarshaller);
      MarshallerUtils.writeList(out, model.strings);
      MarshallerUtils.writeList(out, model.commands);

      // Sub-page settings are written last, after the three lists, so unmarshall reaches them only
      // once all lists have been consumed.
      out.writeInt(model.subPageSet);
      out.writeInt(model.subPageSpacing);
      out.writeInt(model.subPageOrientation);
      out.writeInt(model.subPageArchorPosition);
      out.writeInt(model.subPageScrollBarOffset);
      out.writeBoolean(model.subPageScrollBar);
      out.writeBoolean(model.subPageWrapSubpages);
      out.writeBoolean(model.subPageShowSubpages);
      out.writeBoolean(model.subPageAllowDynamicReordering);
      out.writeBoolean(model.subPageResetViewOnShow);
    }
  }

  @Override
  public ButtonModel unmarshall(DataInputStream in) throws IOException {
    // Any marker other than -1 means a model follows; marshall writes 0 there.
    boolean unMarshalled = (in.readInt() == -1);
    if (unMarshalled) {
      return null;
    } else {
      ButtonModel model = new ButtonModel();

      // setBaseModel must run before unmarshall so that the base fields land in this new
      // ButtonModel rather than in a model set earlier.
      baseModelMarshaller.setBaseModel(model);
      baseModelMarshaller.unmarshall(in);

      model.animTimeUp = in.readInt();
      model.animTimeDown = in.readInt();
      model.cursorColor = in.readInt();
      model.levelControlValue = in.readInt();
      model.levelControlRepeatTime = in.readInt();
      model.maxTextLength = in.readInt();
      model.pageFlipAnimationTime = in.readInt();
      model.rangeLow = in.readInt();
      model.rangeHigh = in.readInt();
      model.rangeDragIncrement = in.readInt();
      model.rangeUpTime = in.readInt();
      model.rangeDownTime = in.readInt();
      model.sliderColor = in.readInt();
      model.parent = in.readInt();
      model.passwordProtection = in.readInt();
      model.levelPortCode = in.readInt();
      model.auxLevelPortCode = in.readInt();

      model.isAbovePopup = in.readBoolean();
      model.isAutoRepeat = in.readBoolean();
      model.isDirHorBargraph = in.readBoolean();
      model.isDisabled = in.readBoolean();
      model.isHidden = in.readBoolean();
      model.isRangeAuxInvert = in.readBoolean();
      model.isRangeInvert = in.readBoolean();
      model.isMultiLine = in.readBoolean();
      model.isFocused = in.readBoolean();
      model.hasDateTimeMarker = in.readBoolean();

      // readShort returns a signed 16-bit value in the range -32768 to 32767.
      model.levelCode = in.readShort();
      model.auxLevelCode = in.readShort();

      model.levelPort = in.readShort();
      model.commandPort = in.readShort();
      model.stringPort = in.readShort();

      model.inputMask = MarshallerUtils.readString(in);

      model.parentName = MarshallerUtils.readString(in);

      model.passChar = MarshallerUtils.readString(in);

      model.cursor = MarshallerUtils.readEnum(in, Cursor.class);
      model.pageFlipAnimationId = MarshallerUtils.readEnum(in, PageAnimation.class);
      model.slider = MarshallerUtils.readEnum(in, Slider.class);
      model.buttonType = MarshallerUtils.readEnum(in, ButtonType.class);
      model.touchStyle = MarshallerUtils.readEnum(in, TouchStyle.class);
      model.levelControlType = MarshallerUtils.readEnum(in, LevelControl.class);
      model.levelFunction = MarshallerUtils.readEnum(in, LevelFunction.class);
      model.feedback = MarshallerUtils.readEnum(in, Feedback.class);

      // The model's own lists are passed to readList to receive the decoded elements, in the same
      // order marshall wrote them.
      MarshallerUtils.readList(in, model.pageFlips, pageFlipMarshaller);
      MarshallerUtils.readList(in, model.strings);
      MarshallerUtils.readList(in, model.commands);

      model.subPageSet = in.readInt();
      model.subPageSpacing = in.readInt();
      model.subPageOrientation = in.readInt();
      model.subPageArchorPosition = in.readInt();
      model.subPageScrollBarOffset = in.readInt();
      model.subPageScrollBar = in.readBoolean();
      model.subPageWrapSubpages = in.readBoolean();
      model.subPageShowSubpages = in.readBoolean();
      model.subPageAllowDynamicReordering = in.readBoolean();
      model.subPageResetViewOnShow = in.readBoolean();

      return model;
    }
  }

}
