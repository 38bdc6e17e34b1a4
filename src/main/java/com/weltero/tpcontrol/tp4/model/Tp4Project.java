package com.weltero.tpcontrol.tp4.model;

import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.tp4.model.info.BorderPalette;
import com.weltero.tpcontrol.tp4.model.info.ColorPalette;
import com.weltero.tpcontrol.tp4.model.info.Font;
import com.weltero.tpcontrol.tp4.model.info.Icon;
import com.weltero.tpcontrol.tp4.model.info.Resource;
import com.weltero.tpcontrol.tp4.model.info.SubPageSet;
import com.weltero.tpcontrol.tp4.model.info.TextEffectPalette;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A panel project: the settings of prj.xma, the palettes, fonts, icons and resources, and the
 * pages, popups and sub-pages. Tp4ProjectMarshaller writes and reads every stored field. The
 * lookup tables at the end (buttonModels, pageModels, portTree, portLevels) are not stored: they
 * are derived from the pages by addPage and index().
 */
public final class Tp4Project implements Serializable {

  public int formatVersion;
  public int graphicsVersion;
  public int specifyPortCount;
  public int specifyChanCount;
  public int setupPort;
  public int feedbackBlinkRate;
  public int idleTimeout;
  public int extButtonsKey;
  public int screenWidth;
  public int screenHeight;
  public int screenRefresh;
  public int screenRotate;
  public int pageTracking;
  public int cursor;
  public int brightness;
  public int irPortAMX38Emit;
  public int irPortAMX455Emit;
  public int irPortAMX38Recv;
  public int irPortAMX455Recv;
  public int irPortUser1;
  public int irPortUser2;
  public int buildNumber;
  public int buildNumberMod;
  public int activePalette;
  public int marqueeSpeed;
  public int setupPagesProject;
  public int voipCommandPort;

  public short lightSensorLevelPort;
  public short lightSensorLevelCode;
  public short lightSensorChannelPort;
  /**
   * Read from prj.xma but not written to prj.ser, so it is 0 in a project loaded from the cache.
   */
  public short lightSensorChannelCode;
  public short motionSensorChannelPort;
  public short motionSensorChannelCode;
  public short batteryLevelPort;
  public short batteryLevelCode;
  public short portCount;
  public short addressCount;
  public short channelCount;
  public short levelCount;
  public short cradleChannelPort;
  public short cradleChannelCode;

  public String fileVersion;
  public String protection;
  public String panelType;
  public String fileRevision;
  public String dealerId;
  public String jobName;
  public String salesOrder;
  public String purchaseOrder;
  public String jobComment;
  public String designerId;
  public String creationDate;
  public String revisionDate;
  public String lastSaveDate;
  public String fileName;
  public String mapFile;
  public String colorFile;
  public String fontFile;
  public String iconFile;
  public String externalButtonFile;
  public String powerUpPage;
  public String startupString;
  public String wakeupString;
  public String sleepString;
  public String idlePage;
  public String uniqueID;
  public String appCreated;
  public String appModified;
  public String buildStatusMod;

  public BorderPalette borderPalette;
  public TextEffectPalette textEffectPalette;
  public ColorPalette colorPalette;

  /**
   * Popup names in prj.xma order.
   */
  public final ArrayList<String> powerUpPopups = new ArrayList<>();
  /**
   * External button pages by page id; id 0 holds the buttons used on every page.
   */
  public final TreeMap<Integer, PageModel> externalButtonPages = new TreeMap<>();
  public final HashMap<String, Resource> resources = new HashMap<>();
  public final HashMap<Integer, SubPageSet> subPageSets = new HashMap<>();
  public final TreeMap<Integer, Icon> icons = new TreeMap<>();
  public final TreeMap<Integer, Font> fonts = new TreeMap<>();

  public final TreeMap<String, PageModel> pageModelsMap = new TreeMap<>();
  public final TreeMap<String, PageModel> popupModelsMap = new TreeMap<>();
  public final TreeMap<String, PageModel> subPageModelsMap = new TreeMap<>();

  /**
   * Buttons by combined address port and code (see ModelsHelper.createPortCode). Only buttons with
   * an address code above 0 are listed. The instance is never replaced, so holders of it see every
   * rebuild.
   */
  public final TreeMap<Integer, ArrayList<ButtonModel>> buttonModels = new TreeMap<>();
  /**
   * Pages, popups and sub-pages by combined address port and code, as for buttonModels.
   */
  public final TreeMap<Integer, ArrayList<PageModel>> pageModels = new TreeMap<>();
  /**
   * Every port the project uses for a channel, an address or a level. A port's list holds the
   * models whose channel is on that port, so a port used only for addresses or levels has an empty
   * list.
   */
  public final TreeMap<Short, ArrayList<BaseModel>> portTree = new TreeMap<>();
  /**
   * Level codes per level port, including the aux level of joysticks.
   */
  public final TreeMap<Short, TreeSet<Short>> portLevels = new TreeMap<>();

  /**
   * Files the page under its name in the map of its kind and adds it to the lookup tables. A popup
   * listed in a sub-page set is taken as a sub-page. A page that replaces one of the same name
   * rebuilds the tables, so the replaced page's entries go. A page of an unknown kind is not added.
   */
  public void addPage(PageModel pageModel) {
    if (pageModel.isPopup() && isSubPageSetItem(pageModel.getId())) {
      pageModel.setPopupType(PageModel.POPUP_TYPE_SUBPAGE);
    }

    final TreeMap<String, PageModel> pagesMap;
    if (pageModel.isPage()) {
      pagesMap = pageModelsMap;
    } else if (pageModel.isPopup()) {
      pagesMap = popupModelsMap;
    } else if (pageModel.isSubPage()) {
      pagesMap = subPageModelsMap;
    } else {
      return;
    }

    if (pagesMap.put(pageModel.getName(), pageModel) == null) {
      index(pageModel);
    } else {
      index();
    }
  }

  /**
   * Rebuilds buttonModels, pageModels, portTree and portLevels from the pages, popups and
   * sub-pages. External button pages are not indexed.
   */
  public void index() {
    buttonModels.clear();
    pageModels.clear();
    portTree.clear();
    portLevels.clear();

    for (PageModel pageModel : pageModelsMap.values()) {
      index(pageModel);
    }
    for (PageModel pageModel : popupModelsMap.values()) {
      index(pageModel);
    }
    for (PageModel pageModel : subPageModelsMap.values()) {
      index(pageModel);
    }
  }

  private boolean isSubPageSetItem(int pageId) {
    for (SubPageSet subPageSet : subPageSets.values()) {
      if (subPageSet.getItems().contains(pageId)) {
        return true;
      }
    }
    return false;
  }

  private void index(PageModel pageModel) {
    indexModel(pageModel, pageModels);
    for (ButtonModel buttonModel : pageModel.getChildren()) {
      indexModel(buttonModel, buttonModels);
    }
  }

  private <T extends BaseModel> void indexModel(T model, TreeMap<Integer, ArrayList<T>> addressedModels) {
    if (model.hasAddress()) {
      final Integer portCode = ModelsHelper.createPortCode(model.getAddressPort(), model.getAddressCode());
      ArrayList<T> models = addressedModels.get(portCode);
      if (models == null) {
        models = new ArrayList<>();
        addressedModels.put(portCode, models);
      }
      models.add(model);
      getPortModels(model.getAddressPort());
    }

    if (model.hasChannel()) {
      getPortModels(model.getChannelPort()).add(model);
    }

    if (model instanceof ButtonModel) {
      final ButtonModel buttonModel = (ButtonModel) model;
      if (buttonModel.hasLevel()) {
        final short levelPort = buttonModel.getLevelPort();
        getPortModels(levelPort);
        TreeSet<Short> levels = portLevels.get(levelPort);
        if (levels == null) {
          levels = new TreeSet<>();
          portLevels.put(levelPort, levels);
        }
        levels.add(buttonModel.getLevelCode());
        if (buttonModel.hasAuxLevel()) {
          levels.add(buttonModel.getAuxLevelCode());
        }
      }
    }
  }

  /**
   * Returns the port's list, adding an empty one first when the port is new.
   */
  private ArrayList<BaseModel> getPortModels(short port) {
    ArrayList<BaseModel> models = portTree.get(port);
    if (models == null) {
      models = new ArrayList<>();
      portTree.put(port, models);
    }
    return models;
  }
}
