/*
 * Writes panel, project and master-connection details as text into the project's button models
 * that sit at fixed port-0 address codes. Each address key is built once, when the class loads, by
 * ModelsHelper.createPortCode from port 0 and an address code, which is either a PortCodeConstants
 * entry or a literal number. The manager keeps the project's own buttonModels map, so updateInfo
 * looks up whatever lists that map holds at the time of the call. start runs updateInfo once.
 * Values that change later, such as the master address, reach the buttons only when updateInfo is
 * called again.
 */
package com.weltero.tpcontrol.tp4.manager;

import android.content.Context;

import com.weltero.tpcontrol.net.tptransfer.answers.AnswerSearchV1;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.util.ArrayList;
import java.util.TreeMap;

public final class PanelInfoManager implements Manager, PortCodeConstants {

    /**
     * Keys are boxed Integers so they can be passed straight to TreeMap.get on the Integer-keyed
     * button map.
     */
    private static final Integer ADDRESS_CODE_PANEL_INFO_BUILD_NUMBER_KEY = ModelsHelper.createPortCode((short) 0, ADDRESS_CODE_PANEL_INFO_BUILD_NUMBER);
    private static final Integer ADDRESS_CODE_PANEL_INFO_DESIGNER_ID_KEY = ModelsHelper.createPortCode((short) 0, ADDRESS_CODE_PANEL_INFO_DESIGNER_ID);
    private static final Integer ADDRESS_CODE_PANEL_INFO_DEALER_ID_KEY = ModelsHelper.createPortCode((short) 0, ADDRESS_CODE_PANEL_INFO_DEALER_ID);
    private static final Integer ADDRESS_CODE_PANEL_INFO_JOB_NAME_KEY = ModelsHelper.createPortCode((short) 0, ADDRESS_CODE_PANEL_INFO_JOB_NAME);
    private static final Integer ADDRESS_CODE_PANEL_INFO_SALES_ORDER_KEY = ModelsHelper.createPortCode((short) 0, ADDRESS_CODE_PANEL_INFO_SALES_ORDER);
    private static final Integer ADDRESS_CODE_PANEL_INFO_PURCHASE_ORDER_KEY = ModelsHelper.createPortCode((short) 0, ADDRESS_CODE_PANEL_INFO_PURCHASE_ORDER);
    private static final Integer ADDRESS_CODE_PANEL_INFO_JOB_COMMENT_KEY = ModelsHelper.createPortCode((short) 0, ADDRESS_CODE_PANEL_INFO_JOB_COMMENT);
    private static final Integer ADDRESS_CODE_PANEL_INFO_CREATION_DATE_KEY = ModelsHelper.createPortCode((short) 0, ADDRESS_CODE_PANEL_INFO_CREATION_DATE);
    private static final Integer ADDRESS_CODE_PANEL_INFO_REVISION_DATE_KEY = ModelsHelper.createPortCode((short) 0, ADDRESS_CODE_PANEL_INFO_REVISION_DATE);
    private static final Integer ADDRESS_CODE_PANEL_INFO_LAST_SAVE_DATE_KEY = ModelsHelper.createPortCode((short) 0, ADDRESS_CODE_PANEL_INFO_LAST_SAVE_DATE);
    private static final Integer ADDRESS_CODE_PANEL_INFO_FILE_NAME_KEY = ModelsHelper.createPortCode((short) 0, ADDRESS_CODE_PANEL_INFO_FILE_NAME);
    private static final Integer ADDRESS_CODE_PANEL_INFO_FILE_REVISION_KEY = ModelsHelper.createPortCode((short) 0, ADDRESS_CODE_PANEL_INFO_FILE_REVISION);
    /**
     * In this key and the next four the address is a literal number rather than a
     * PortCodeConstants entry. The port stays 0, as in the keys above.
     */
    private static final Integer ADDRESS_CODE_PANEL_INFO_BLINK_RATE_KEY = ModelsHelper.createPortCode((short) 0, (short) 36);
    private static final Integer ADDRESS_CODE_PANEL_ID_DEVICE_NAME_KEY = ModelsHelper.createPortCode((short) 0, (short) 128);
    private static final Integer ADDRESS_CODE_PANEL_ID_DEVICE_NUMBER_KEY = ModelsHelper.createPortCode((short) 0, (short) 111);
    private static final Integer ADDRESS_CODE_MASTER_IP_ADDRESS_KEY = ModelsHelper.createPortCode((short) 0, (short) 122);
    private static final Integer ADDRESS_CODE_MASTER_SYSTEM_ID_KEY = ModelsHelper.createPortCode((short) 0, (short) 123);

    /**
     * TreeMap.get returns null for a port code with no entry, and that null list is passed
     * unchanged to ModelsHelper.setText.
     */
    private final TreeMap<Integer, ArrayList<ButtonModel>> addressedButtonModels;
    private final Tp4Player tp4Player;

    public PanelInfoManager(Tp4Player tp4Player) {
        this.tp4Player = tp4Player;
        // tp4Player.tp4Project must already be set when this constructor runs. The field refers to
        // the project's own buttonModels map, not a copy.
        this.addressedButtonModels = tp4Player.tp4Project.buttonModels;
    }

    @Override
    public void start(Context context) {
        updateInfo();
    }

    /**
     * Nothing is undone here: buttons keep the last text that updateInfo wrote.
     */
    @Override
    public void stop() {

    }

    /**
     * Each block follows the same steps: fetch the button list for one key, build the text, and
     * pass both to ModelsHelper.setText. Adding a field means adding a key constant and one more
     * such block. The blocks are independent, and their order only decides which label is written
     * first.
     */
    public void updateInfo() {
        String text;
        ArrayList<ButtonModel> models;

        models = addressedButtonModels.get(ADDRESS_CODE_PANEL_ID_DEVICE_NAME_KEY);
        // Device name and number come from static getters on AnswerSearchV1, not from the project
        // or the connection.
        text = AnswerSearchV1.getDeviceWCName();
        ModelsHelper.setText(models, text);

        models = addressedButtonModels.get(ADDRESS_CODE_PANEL_ID_DEVICE_NUMBER_KEY);
        text = Integer.toString(AnswerSearchV1.getDeviceID());
        ModelsHelper.setText(models, text);

        models = addressedButtonModels.get(ADDRESS_CODE_MASTER_SYSTEM_ID_KEY);
        // Reads the live connection through tp4Player.netLinxManager, so that manager must exist
        // before updateInfo runs, including the call from start.
        text = Integer.toString(tp4Player.netLinxManager.nlConnection.getDstSystem());
        ModelsHelper.setText(models, text);

        models = addressedButtonModels.get(ADDRESS_CODE_MASTER_IP_ADDRESS_KEY);
        text = tp4Player.netLinxManager.nlConnection.getMasterAddress();
        ModelsHelper.setText(models, text);

        models = addressedButtonModels.get(ADDRESS_CODE_PANEL_INFO_BUILD_NUMBER_KEY);
        // From here on each value is a project field turned into text with String.valueOf. For
        // example, if buildNumber is the int 42 the buttons show "42".
        text = String.valueOf(tp4Player.tp4Project.buildNumber);
        ModelsHelper.setText(models, text);

        models = addressedButtonModels.get(ADDRESS_CODE_PANEL_INFO_DESIGNER_ID_KEY);
        text = String.valueOf(tp4Player.tp4Project.designerId);
        ModelsHelper.setText(models, text);

        models = addressedButtonModels.get(ADDRESS_CODE_PANEL_INFO_DEALER_ID_KEY);
        text = String.valueOf(tp4Player.tp4Project.dealerId);
        ModelsHelper.setText(models, text);

        models = addressedButtonModels.get(ADDRESS_CODE_PANEL_INFO_JOB_NAME_KEY);
        text = String.valueOf(tp4Player.tp4Project.jobName);
        ModelsHelper.setText(models, text);

        models = addressedButtonModels.get(ADDRESS_CODE_PANEL_INFO_SALES_ORDER_KEY);
        text = String.valueOf(tp4Player.tp4Project.salesOrder);
        ModelsHelper.setText(models, text);

        models = addressedButtonModels.get(ADDRESS_CODE_PANEL_INFO_PURCHASE_ORDER_KEY);
        text = String.valueOf(tp4Player.tp4Project.purchaseOrder);
        ModelsHelper.setText(models, text);

        models = addressedButtonModels.get(ADDRESS_CODE_PANEL_INFO_JOB_COMMENT_KEY);
        text = String.valueOf(tp4Player.tp4Project.jobComment);
        ModelsHelper.setText(models, text);

        models = addressedButtonModels.get(ADDRESS_CODE_PANEL_INFO_CREATION_DATE_KEY);
        text = String.valueOf(tp4Player.tp4Project.creationDate);
        ModelsHelper.setText(models, text);

        models = addressedButtonModels.get(ADDRESS_CODE_PANEL_INFO_REVISION_DATE_KEY);
        text = String.valueOf(tp4Player.tp4Project.revisionDate);
        ModelsHelper.setText(models, text);

        models = addressedButtonModels.get(ADDRESS_CODE_PANEL_INFO_LAST_SAVE_DATE_KEY);
        text = String.valueOf(tp4Player.tp4Project.lastSaveDate);
        ModelsHelper.setText(models, text);

        models = addressedButtonModels.get(ADDRESS_CODE_PANEL_INFO_FILE_NAME_KEY);
        text = String.valueOf(tp4Player.tp4Project.fileName);
        ModelsHelper.setText(models, text);

        models = addressedButtonModels.get(ADDRESS_CODE_PANEL_INFO_FILE_REVISION_KEY);
        text = String.valueOf(tp4Player.tp4Project.fileRevision);
        ModelsHelper.setText(models, text);

        // Blink rate sits at a literal address code like the device and master keys, yet its value
        // comes from the project's feedbackBlinkRate field.
        models = addressedButtonModels.get(ADDRESS_CODE_PANEL_INFO_BLINK_RATE_KEY);
        text = String.valueOf(tp4Player.tp4Project.feedbackBlinkRate);
        ModelsHelper.setText(models, text);
    }
}
