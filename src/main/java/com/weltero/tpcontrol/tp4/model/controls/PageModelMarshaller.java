/*
 * Converts a PageModel to and from the same marker-prefixed binary format as
 * ButtonModelMarshaller: -1 for null, otherwise 0, then the base fields, the page's own fields,
 * and finally its children. Each child is encoded with ButtonModelMarshaller. Both methods must
 * keep the same field order.
 */
package com.weltero.tpcontrol.tp4.model.controls;

import com.weltero.tpcontrol.tp4.model.Marshaller;
import com.weltero.tpcontrol.tp4.model.MarshallerUtils;
import com.weltero.tpcontrol.tp4.model.enums.PopupAnimation;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PageModelMarshaller implements Marshaller<PageModel> {

  private BaseModelMarshaller baseModelMarshaller = new BaseModelMarshaller();

  private ButtonModelMarshaller buttonModelMarshaller = new ButtonModelMarshaller();

  @Override
  public void marshall(DataOutputStream out, PageModel model) throws IOException {
    if (model == null) {
      out.writeInt(-1);
    } else {
      // Marshall placemarker
      out.writeInt(0);

      baseModelMarshaller.marshall(out, model);

      out.writeInt(model.showTime);
      out.writeInt(model.hideTime);
      out.writeInt(model.timeout);
      out.writeInt(model.showLocX);
      out.writeInt(model.showLocY);

      out.writeInt(model.hideLocX);
      out.writeInt(model.hideLocY);

      out.writeInt(model.popupType);

      out.writeBoolean(model.isModal);
      out.writeBoolean(model.resetPos);

      MarshallerUtils.writeString(out, model.group);

      MarshallerUtils.writeEnum(out, model.hideEffect);
      MarshallerUtils.writeEnum(out, model.showEffect);

      // Each child is written whole by the nested button marshaller, so the encoded size of a page
      // grows with all its buttons' fields.
      MarshallerUtils.writeList(out, model.children, buttonModelMarshaller);
    }
  }

  @Override
  public PageModel unmarshall(DataInputStream in) throws IOException {
    boolean unMarshalled = (in.readInt() == -1);
    if (unMarshalled) {
      return null;
    } else {
      PageModel model = new PageModel();

      baseModelMarshaller.setBaseModel(model);
      baseModelMarshaller.unmarshall(in);

      model.showTime = in.readInt();
      model.hideTime = in.readInt();
      model.timeout = in.readInt();
      model.showLocX = in.readInt();
      model.showLocY = in.readInt();
      model.hideLocX = in.readInt();
      model.hideLocY = in.readInt();
      // popupType and isModal are assigned directly, bypassing setPopupType and setModal. No
      // modality event fires while loading, and isModal is restored even on a page that is not a
      // popup.
      model.popupType = in.readInt();
      model.isModal = in.readBoolean();
      model.resetPos = in.readBoolean();
      model.group = MarshallerUtils.readString(in);
      model.hideEffect = MarshallerUtils.readEnum(in, PopupAnimation.class);
      model.showEffect = MarshallerUtils.readEnum(in, PopupAnimation.class);

      MarshallerUtils.readList(in, model.children, buttonModelMarshaller);

      return model;
    }
  }

}
