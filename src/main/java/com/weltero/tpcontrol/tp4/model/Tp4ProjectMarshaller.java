/*
 * Converts a Tp4Project to a binary stream and back, with marshall and unmarshall handling the
 * same fields in the same fixed sequence. That sequence is a presence marker, then 27 ints, 13
 * shorts, 28 strings, and then the page maps, popup list, palettes, resources, icons and fonts.
 * The nested parts are handled by the sub-marshaller fields or by MarshallerUtils helpers. Nothing
 * in the stream names a field, so the write and read sequences must stay identical or every later
 * value is misread. A shared TimingLogger records a split after each section, and unmarshall calls
 * index() on the rebuilt project before returning it.
 */
package com.weltero.tpcontrol.tp4.model;

import android.util.TimingLogger;

import com.weltero.tpcontrol.tp4.model.controls.PageModelMarshaller;
import com.weltero.tpcontrol.tp4.model.info.BorderPaletteMarshaller;
import com.weltero.tpcontrol.tp4.model.info.ColorPaletteMarshaller;
import com.weltero.tpcontrol.tp4.model.info.FontMarshaller;
import com.weltero.tpcontrol.tp4.model.info.IconMarshaller;
import com.weltero.tpcontrol.tp4.model.info.ResourceMarshaller;
import com.weltero.tpcontrol.tp4.model.info.SubPageSetMarshaller;
import com.weltero.tpcontrol.tp4.model.info.TextEffectPaletteMarshaller;
import com.weltero.tpcontrol.utils.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One instance keeps its sub-marshallers and one TimingLogger for its whole life, so every call on
 * that instance reuses them and starts by resetting the logger.
 */
public class Tp4ProjectMarshaller implements Marshaller<Tp4Project> {


  /**
   * Shared by four collections, externalButtonPages, pageModelsMap, popupModelsMap and
   * subPageModelsMap, because each stores page models.
   */
  private final PageModelMarshaller pageModelMarshaller = new PageModelMarshaller();
  private final BorderPaletteMarshaller borderPaletteMarshaller = new BorderPaletteMarshaller();
  private final TextEffectPaletteMarshaller textEffectPaletteMarshaller = new TextEffectPaletteMarshaller();
  private final ColorPaletteMarshaller colorPaletteMarshaller = new ColorPaletteMarshaller();
  private final ResourceMarshaller resourceMarshaller = new ResourceMarshaller();
  private final SubPageSetMarshaller subPageSetMarshaller = new SubPageSetMarshaller();
  private final IconMarshaller iconMarshaller = new IconMarshaller();
  private final FontMarshaller fontMarshaller = new FontMarshaller();
  /**
   * The tag and label are set again by each reset call, which switches the label between
   * Marshalling and Unmarshalling. Android's TimingLogger only records and dumps when verbose
   * logging is enabled for the tag.
   */
  private final TimingLogger timingLogger = new TimingLogger("TPControl+", "Marshalling");

  @Override
  public void marshall(DataOutputStream outputStream, Tp4Project model) throws IOException {

    // -1 marks a null project, 0 a present one
    if (model == null) {
      // unmarshall checks only for -1, so any other marker value is read as a present project
      // followed by its fields.
      outputStream.writeInt(-1);
    } else {
      long start = System.currentTimeMillis();
      // Clears the splits left by the previous call on this instance and restores the Marshalling
      // label, which unmarshall replaces with Unmarshalling.
      timingLogger.reset("TPControl+", "Marshalling");

      outputStream.writeInt(0);

      // The 27 int fields from here to voipCommandPort are written as 4-byte big-endian values.
      // They must appear in exactly the order unmarshall assigns them.
      outputStream.writeInt(model.formatVersion);
      outputStream.writeInt(model.graphicsVersion);
      outputStream.writeInt(model.specifyPortCount);
      outputStream.writeInt(model.specifyChanCount);
      outputStream.writeInt(model.setupPort);
      outputStream.writeInt(model.feedbackBlinkRate);
      outputStream.writeInt(model.idleTimeout);
      outputStream.writeInt(model.extButtonsKey);
      outputStream.writeInt(model.screenWidth);
      outputStream.writeInt(model.screenHeight);
      outputStream.writeInt(model.screenRefresh);
      outputStream.writeInt(model.screenRotate);
      outputStream.writeInt(model.pageTracking);
      outputStream.writeInt(model.cursor);
      outputStream.writeInt(model.brightness);
      outputStream.writeInt(model.irPortAMX38Emit);
      outputStream.writeInt(model.irPortAMX455Emit);
      outputStream.writeInt(model.irPortAMX38Recv);
      outputStream.writeInt(model.irPortAMX455Recv);
      outputStream.writeInt(model.irPortUser1);
      outputStream.writeInt(model.irPortUser2);
      outputStream.writeInt(model.buildNumber);
      outputStream.writeInt(model.buildNumberMod);
      outputStream.writeInt(model.activePalette);
      outputStream.writeInt(model.marqueeSpeed);
      outputStream.writeInt(model.setupPagesProject);
      outputStream.writeInt(model.voipCommandPort);
      // writeShort writes only the low two bytes of its argument, and readShort gives back a
      // signed value in -32768..32767. For example, a written 40000 would read back as -25536.
      outputStream.writeShort(model.lightSensorLevelPort);
      outputStream.writeShort(model.lightSensorLevelCode);
      outputStream.writeShort(model.lightSensorChannelPort);
      outputStream.writeShort(model.motionSensorChannelPort);
      outputStream.writeShort(model.motionSensorChannelCode);
      outputStream.writeShort(model.batteryLevelPort);
      outputStream.writeShort(model.batteryLevelCode);
      outputStream.writeShort(model.portCount);
      outputStream.writeShort(model.addressCount);
      outputStream.writeShort(model.channelCount);
      outputStream.writeShort(model.levelCount);
      outputStream.writeShort(model.cradleChannelPort);
      outputStream.writeShort(model.cradleChannelCode);
      // The 28 strings are written through MarshallerUtils.writeString, whose byte layout
      // readString must consume in the same sequence.
      MarshallerUtils.writeString(outputStream, model.fileVersion);
      MarshallerUtils.writeString(outputStream, model.protection);
      MarshallerUtils.writeString(outputStream, model.panelType);
      MarshallerUtils.writeString(outputStream, model.fileRevision);
      MarshallerUtils.writeString(outputStream, model.dealerId);
      MarshallerUtils.writeString(outputStream, model.jobName);
      MarshallerUtils.writeString(outputStream, model.salesOrder);
      MarshallerUtils.writeString(outputStream, model.purchaseOrder);
      MarshallerUtils.writeString(outputStream, model.jobComment);
      MarshallerUtils.writeString(outputStream, model.designerId);
      MarshallerUtils.writeString(outputStream, model.creationDate);
      MarshallerUtils.writeString(outputStream, model.revisionDate);
      MarshallerUtils.writeString(outputStream, model.lastSaveDate);
      MarshallerUtils.writeString(outputStream, model.fileName);
      MarshallerUtils.writeString(outputStream, model.mapFile);
      MarshallerUtils.writeString(outputStream, model.colorFile);
      MarshallerUtils.writeString(outputStream, model.fontFile);
      MarshallerUtils.writeString(outputStream, model.iconFile);
      MarshallerUtils.writeString(outputStream, model.externalButtonFile);
      MarshallerUtils.writeString(outputStream, model.powerUpPage);
      MarshallerUtils.writeString(outputStream, model.startupString);
      MarshallerUtils.writeString(outputStream, model.wakeupString);
      MarshallerUtils.writeString(outputStream, model.sleepString);
      MarshallerUtils.writeString(outputStream, model.idlePage);
      MarshallerUtils.writeString(outputStream, model.uniqueID);
      MarshallerUtils.writeString(outputStream, model.appCreated);
      MarshallerUtils.writeString(outputStream, model.appModified);
      MarshallerUtils.writeString(outputStream, model.buildStatusMod);

      // Each addSplit records the time elapsed since the previous split, so this split covers all
      // the scalar fields above.
      timingLogger.addSplit("Done saving info");

      // The indexed-map format comes from MarshallerUtils, with each value passed to
      // pageModelMarshaller. unmarshall must read it back with readIndexedMap and the same
      // marshaller at the same position.
      MarshallerUtils.writeIndexedMap(outputStream, model.externalButtonPages, pageModelMarshaller);

      timingLogger.addSplit("Done saving externalButtonPages");

      // The list is written with no element marshaller, unlike the maps, so the helper alone
      // decides how each element is encoded.
      MarshallerUtils.writeList(outputStream, model.powerUpPopups);

      timingLogger.addSplit("Done saving powerUpPopups");

      // The three palettes are single objects written by their own marshallers. On reading they
      // are assigned from the returned value rather than filled into an existing container.
      borderPaletteMarshaller.marshall(outputStream, model.borderPalette);

      timingLogger.addSplit("Done saving borderPalette");

      textEffectPaletteMarshaller.marshall(outputStream, model.textEffectPalette);

      timingLogger.addSplit("Done saving textEffectPalette");

      colorPaletteMarshaller.marshall(outputStream, model.colorPalette);

      timingLogger.addSplit("Done saving colorPalette");

      // Resources use the named-map helper rather than the indexed one, and readNamedMap must
      // mirror this choice.
      MarshallerUtils.writeNamedMap(outputStream, model.resources, resourceMarshaller);

      timingLogger.addSplit("Done saving resources");

      MarshallerUtils.writeIndexedMap(outputStream, model.subPageSets, subPageSetMarshaller);

      timingLogger.addSplit("Done saving subPageSets");

      MarshallerUtils.writeIndexedMap(outputStream, model.icons, iconMarshaller);

      timingLogger.addSplit("Done saving icons");

      MarshallerUtils.writeIndexedMap(outputStream, model.fonts, fontMarshaller);

      timingLogger.addSplit("Done saving fonts");

      // Pages, popups and subpages are written in that sequence with the same page marshaller, so
      // only their position in the stream tells them apart when read.
      MarshallerUtils.writeNamedMap(outputStream, model.pageModelsMap, pageModelMarshaller);

      timingLogger.addSplit("Done saving pages");

      MarshallerUtils.writeNamedMap(outputStream, model.popupModelsMap, pageModelMarshaller);

      timingLogger.addSplit("Done saving popups");

      MarshallerUtils.writeNamedMap(outputStream, model.subPageModelsMap, pageModelMarshaller);

      timingLogger.addSplit("Done saving subpages");
      // Writes every split recorded since the reset to the log under the current tag and label.
      timingLogger.dumpToLog();

      // The duration is wall-clock milliseconds from currentTimeMillis. For example, a start of
      // 1000 and a finish of 1250 logs "Serialize time: 250ms".
      Logger.d("Serialize time: %sms", System.currentTimeMillis() - start);

    }


  }

  @Override
  public Tp4Project unmarshall(DataInputStream inputStream) throws IOException {

    // Reads the marker written first by marshall, where -1 means a null project and anything else
    // means the fields follow.
    boolean isNull = inputStream.readInt() == -1;

    Tp4Project model;

    if (isNull) {
      model = null;
    } else {
      long start = System.currentTimeMillis();
      timingLogger.reset("TPControl+", "Unmarshalling");

      // The map and list fields are passed to the read helpers as targets instead of being
      // assigned, so this new project supplies the containers they fill.
      model = new Tp4Project();

      // The reads below mirror marshall one to one: 27 ints, then 13 shorts, then 28 strings.
      // Adding, removing or reordering a field on only one side shifts every later read.
      model.formatVersion = inputStream.readInt();
      model.graphicsVersion = inputStream.readInt();
      model.specifyPortCount = inputStream.readInt();
      model.specifyChanCount = inputStream.readInt();
      model.setupPort = inputStream.readInt();
      model.feedbackBlinkRate = inputStream.readInt();
      model.idleTimeout = inputStream.readInt();
      model.extButtonsKey = inputStream.readInt();
      model.screenWidth = inputStream.readInt();
      model.screenHeight = inputStream.readInt();
      model.screenRefresh = inputStream.readInt();
      model.screenRotate = inputStream.readInt();
      model.pageTracking = inputStream.readInt();
      model.cursor = inputStream.readInt();
      model.brightness = inputStream.readInt();
      model.irPortAMX38Emit = inputStream.readInt();
      model.irPortAMX455Emit = inputStream.readInt();
      model.irPortAMX38Recv = inputStream.readInt();
      model.irPortAMX455Recv = inputStream.readInt();
      model.irPortUser1 = inputStream.readInt();
      model.irPortUser2 = inputStream.readInt();
      model.buildNumber = inputStream.readInt();
      model.buildNumberMod = inputStream.readInt();
      model.activePalette = inputStream.readInt();
      model.marqueeSpeed = inputStream.readInt();
      model.setupPagesProject = inputStream.readInt();
      model.voipCommandPort = inputStream.readInt();
      // readShort sign-extends the two bytes, so values written as 32768..65535 come back
      // negative.
      model.lightSensorLevelPort = inputStream.readShort();
      model.lightSensorLevelCode = inputStream.readShort();
      model.lightSensorChannelPort = inputStream.readShort();
      model.motionSensorChannelPort = inputStream.readShort();
      model.motionSensorChannelCode = inputStream.readShort();
      model.batteryLevelPort = inputStream.readShort();
      model.batteryLevelCode = inputStream.readShort();
      model.portCount = inputStream.readShort();
      model.addressCount = inputStream.readShort();
      model.channelCount = inputStream.readShort();
      model.levelCount = inputStream.readShort();
      model.cradleChannelPort = inputStream.readShort();
      model.cradleChannelCode = inputStream.readShort();
      model.fileVersion = MarshallerUtils.readString(inputStream);
      model.protection = MarshallerUtils.readString(inputStream);
      model.panelType = MarshallerUtils.readString(inputStream);
      model.fileRevision = MarshallerUtils.readString(inputStream);
      model.dealerId = MarshallerUtils.readString(inputStream);
      model.jobName = MarshallerUtils.readString(inputStream);
      model.salesOrder = MarshallerUtils.readString(inputStream);
      model.purchaseOrder = MarshallerUtils.readString(inputStream);
      model.jobComment = MarshallerUtils.readString(inputStream);
      model.designerId = MarshallerUtils.readString(inputStream);
      model.creationDate = MarshallerUtils.readString(inputStream);
      model.revisionDate = MarshallerUtils.readString(inputStream);
      model.lastSaveDate = MarshallerUtils.readString(inputStream);
      model.fileName = MarshallerUtils.readString(inputStream);
      model.mapFile = MarshallerUtils.readString(inputStream);
      model.colorFile = MarshallerUtils.readString(inputStream);
      model.fontFile = MarshallerUtils.readString(inputStream);
      model.iconFile = MarshallerUtils.readString(inputStream);
      model.externalButtonFile = MarshallerUtils.readString(inputStream);
      model.powerUpPage = MarshallerUtils.readString(inputStream);
      model.startupString = MarshallerUtils.readString(inputStream);
      model.wakeupString = MarshallerUtils.readString(inputStream);
      model.sleepString = MarshallerUtils.readString(inputStream);
      model.idlePage = MarshallerUtils.readString(inputStream);
      model.uniqueID = MarshallerUtils.readString(inputStream);
      model.appCreated = MarshallerUtils.readString(inputStream);
      model.appModified = MarshallerUtils.readString(inputStream);
      model.buildStatusMod = MarshallerUtils.readString(inputStream);

      // This split covers the scalar fields read since the reset.
      timingLogger.addSplit("Done loading info");

      // Fills externalButtonPages in place. It must sit at the same position as the matching
      // writeIndexedMap and use the same marshaller.
      MarshallerUtils.readIndexedMap(inputStream, model.externalButtonPages, pageModelMarshaller);

      timingLogger.addSplit("Done loading externalButtonPages");

      // Elements are decoded by the helper itself, matching the marshaller-free writeList on the
      // write side.
      MarshallerUtils.readList(inputStream, model.powerUpPopups);

      timingLogger.addSplit("Done loading powerUpPopups");

      // The palettes come next in the stream, after powerUpPopups and before resources, matching
      // marshall.
      model.borderPalette = borderPaletteMarshaller.unmarshall(inputStream);

      timingLogger.addSplit("Done loading borderPalette");

      model.textEffectPalette = textEffectPaletteMarshaller.unmarshall(inputStream);

      timingLogger.addSplit("Done loading textEffectPalette");

      model.colorPalette = colorPaletteMarshaller.unmarshall(inputStream);

      timingLogger.addSplit("Done loading colorPalette");

      // Resources are a named map, matching writeNamedMap with resourceMarshaller.
      MarshallerUtils.readNamedMap(inputStream, model.resources, resourceMarshaller);

      timingLogger.addSplit("Done loading resources");

      MarshallerUtils.readIndexedMap(inputStream, model.subPageSets, subPageSetMarshaller);

      timingLogger.addSplit("Done loading subpages");

      MarshallerUtils.readIndexedMap(inputStream, model.icons, iconMarshaller);

      timingLogger.addSplit("Done loading icons");

      MarshallerUtils.readIndexedMap(inputStream, model.fonts, fontMarshaller);

      timingLogger.addSplit("Done loading fonts");

      // Pages, popups and subpages share pageModelMarshaller, so the read sequence alone decides
      // which map each section fills.
      MarshallerUtils.readNamedMap(inputStream, model.pageModelsMap, pageModelMarshaller);

      timingLogger.addSplit("Done loading pages");

      MarshallerUtils.readNamedMap(inputStream, model.popupModelsMap, pageModelMarshaller);

      timingLogger.addSplit("Done loading popups");

      MarshallerUtils.readNamedMap(inputStream, model.subPageModelsMap, pageModelMarshaller);

      timingLogger.addSplit("Done loading subpages");
      // index() runs only after every map and list has been filled, so it sees the complete loaded
      // project. It is given its own timing split.
      model.index();
      timingLogger.addSplit("Done indexing");

      // Dumps the loading splits under the Unmarshalling label set by the reset above.
      timingLogger.dumpToLog();

      Logger.d("Deserialize time: %sms", System.currentTimeMillis() - start);

    }


    // This is null when the marker was -1; otherwise it is the fully read and indexed project.
    return model;
  }
}
