/*
 * Mirrors the device battery level and charger state into the panel model. A system battery
 * broadcast receiver updates the level and, through onDocked, the docking state. A docking change
 * sets the panel docking-status channel, optionally sends the cradle output channel and a
 * dock/undock string, and switches which charge and discharge button groups are hidden. start must
 * run before broadcasts arrive, and stop unregisters the same receiver.
 */
package com.weltero.tpcontrol.tp4.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.util.ArrayList;

public final class BatteryInfoManager implements Manager, PortCodeConstants {

	/**
	 * Button-group keys, all on port 0; the two charge groups are shown while charging and the two
	 * discharge groups while not.
	 */
	private static final Integer ADDRESS_PORT_BATTERY_ONE_CHARGE_KEY = ModelsHelper.createPortCode((short) 0, ADDRESS_PORT_BATTERY_ONE_CHARGE);
	private static final Integer ADDRESS_PORT_BATTERY_ONE_DISCHARGE_KEY = ModelsHelper.createPortCode((short) 0, ADDRESS_PORT_BATTERY_ONE_DISCHARGE);
	private static final Integer ADDRESS_PORT_BOTH_BATTERIES_CHARGE_KEY = ModelsHelper.createPortCode((short) 0, ADDRESS_PORT_BOTH_BATTERIES_CHARGE);
	private static final Integer ADDRESS_PORT_BOTH_BATTERIES_DISCHARGE_KEY = ModelsHelper.createPortCode((short) 0, ADDRESS_PORT_BOTH_BATTERIES_DISCHARGE);
	/**
	 * Level keys on port 0 that receive the same raw battery level as the project's configured
	 * battery level port.
	 */
	private static final Integer LEVEL_PORT_BATTERY_ONE_CHARGE_KEY = ModelsHelper.createPortCode((short) 0, LEVEL_PORT_BATTERY_ONE_CHARGE);
	private static final Integer LEVEL_PORT_BOTH_BATTERIES_CHARGE_KEY = ModelsHelper.createPortCode((short) 0, LEVEL_PORT_BOTH_BATTERIES_CHARGE);
	private static final Integer LEVEL_PORT_BATTERY_ONE_DISCHARGE_KEY = ModelsHelper.createPortCode((short) 0, LEVEL_PORT_BATTERY_ONE_DISCHARGE);

	/**
	 * Port 0 docking-status channel, set true only while the dock state is 2.
	 */
	private static final Integer channelCodePanelSetupDockingStatus = ModelsHelper.createPortCode((short) 0, CHANNEL_CODE_PANEL_SETUP_DOCKING_STATUS);
	private final Tp4Player player;

	/**
	 * Last level pushed to the level infos; it starts at 0, so a first broadcast with level 0 does
	 * not by itself trigger a level push.
	 */
	private int batteryLevel = 0;

    // intent receiver, pridelen na systemku Android
    private final BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // zmena stavu baterie
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {

                boolean needToFireBatteryChangeLevel = false;

                // Missing extras fall back to level 0 and plugged -1; -1 matches neither AC nor
                // USB and so maps to dock state 1.
                int level = intent.getIntExtra("level", 0);
                int plugged = intent.getIntExtra("plugged", -1);

                if (batteryLevel != level){
                	needToFireBatteryChangeLevel = true;
                	batteryLevel = level;
                }

                // je pripojen dokovaci delic - nabijecka
                if (onDocked (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB ? 2 : 1)) {
                	needToFireBatteryChangeLevel = true;
                	onBatteryStatusChange();
                }

                // A dock-state change forces a level push even when the level itself is unchanged.
                if (needToFireBatteryChangeLevel)
                	onBatteryLevelChange();
            }
        }
    };
	private int isDocking = 0; // 0 - nedefinovany stav, 1 - nedokuje, 2 - je pripojen nabijeci davek
	private static final String DOCKED_STATE = "dock";
	private static final String UNDOCKED_STATE = "undock";
	/**
	 * Null unless the project has both a positive cradle port and a positive code; onDocked then
	 * skips the output channel.
	 */
	private final Integer cradleChannel;
	private final LevelManager.LevelInfo batteryLevelInfo;
	private final LevelManager.LevelInfo batteryOneChargeLevelInfo;
	private final LevelManager.LevelInfo batteryBothChargeLevelInfo;
	private final LevelManager.LevelInfo batteryOneDischargeLevelInfo;

	public BatteryInfoManager(Tp4Player player) {
		this.player = player;

		LevelManager levelManager = player.levelManager;
		// All four level infos get the same value in onBatteryLevelChange.
		batteryLevelInfo = levelManager.getLevelInfo(ModelsHelper.createPortCode(player.tp4Project.batteryLevelPort, player.tp4Project.batteryLevelCode));
		batteryOneChargeLevelInfo = levelManager.getLevelInfo(LEVEL_PORT_BATTERY_ONE_CHARGE_KEY);
		batteryBothChargeLevelInfo = levelManager.getLevelInfo(LEVEL_PORT_BOTH_BATTERIES_CHARGE_KEY);
		batteryOneDischargeLevelInfo = levelManager.getLevelInfo(LEVEL_PORT_BATTERY_ONE_DISCHARGE_KEY);

        if (player.tp4Project.cradleChannelPort > 0 && player.tp4Project.cradleChannelCode > 0) {
			cradleChannel = ModelsHelper.createPortCode(player.tp4Project.cradleChannelPort, player.tp4Project.cradleChannelCode);
        } else {
            cradleChannel = null;
        }

	}
	// vraci true, pokud je pripojen dokovaci delic - nabijecka, jinak false

	private boolean isCharging () {
		return isDocking == 2;
	}

	/**
	 * Nastaveni indikace, ze je zarizeni dokovano. Pokud je nastaven kanal kolebky, posle jeho stav. Take nastavuje stav kanalu 0:292.
	 *
	 * @param dockStatus
	 *            1 - nedokuje, 2 - je pripojena nabijecka, 0 a mene - jen znovu odesle aktualni stav
	 * @return true, pokud se stav dokovani zmenil
	 */
	public boolean onDocked (int dockStatus) {
        boolean needToFireBatteryChangeLevel = false;
        // Positive values are new states; zero or less only re-sends the current state without
        // changing isDocking, and then the method returns false.
        if (dockStatus > 0) {
			if (isDocking != dockStatus) {
				needToFireBatteryChangeLevel = true;
				// isDocking is updated before the sends below, so they report the new state.
				isDocking = dockStatus;

                if (cradleChannel != null) {
                    player.netLinxManager.nlConnection.sendOutputChannel(cradleChannel, this.isDocking == 2);
                }

				player.channelManager.setChannel(
						channelCodePanelSetupDockingStatus,
								isDocking == 2);

				// Notification
				if (Application.getPreferences().isDockingNotif()) {
					String message = (this.isDocking == 2) ? DOCKED_STATE : UNDOCKED_STATE;
					player.netLinxManager.nlConnection.sendString(DEFAULT_PORT, message);
				}
			}
		} else {
            if (cradleChannel != null) {
                player.netLinxManager.nlConnection.sendOutputChannel(cradleChannel, this.isDocking == 2);
            }

			// Notification
			if (Application.getPreferences().isDockingNotif()) {
				String message = (this.isDocking == 2) ? DOCKED_STATE : UNDOCKED_STATE;
				player.netLinxManager.nlConnection.sendString(DEFAULT_PORT, message);
			}
            // A re-send also pushes the stored battery level to every level info; the
            // changed-state path leaves that to the receiver.
            onBatteryLevelChange();
		}

        return needToFireBatteryChangeLevel;
	}

	/**
	 * Inicializace agenta.
	 */
    @Override
	public void start (Context context) {
		// Registered on the application context, which stop also uses to unregister.
		// ACTION_BATTERY_CHANGED is sticky, so the current battery state is delivered soon after
		// registering.
		Application.getContext().registerReceiver(batteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

		// pro dokovaci delic
		IntentFilter dockIntentsFilter = new IntentFilter();
		dockIntentsFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		dockIntentsFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		dockIntentsFilter.addAction(Intent.ACTION_DOCK_EVENT);
	}

	/**
	 * Ukonceni agenta, uvolneni prostredku.
	 */
    @Override
	public void stop () {
		// Android throws IllegalArgumentException here if the receiver was never registered, so
		// start must come first.
		Application.getContext().unregisterReceiver(batteryInfoReceiver);
	}

	private void onBatteryLevelChange() {
		batteryOneChargeLevelInfo.setValue(batteryLevel);
		batteryBothChargeLevelInfo.setValue(batteryLevel);
		batteryOneDischargeLevelInfo.setValue(batteryLevel);
		batteryLevelInfo.setValue(batteryLevel);
	}

	private void onBatteryStatusChange() {
		// Charging (isDocking == 2) shows the charge groups and hides the discharge groups; states
		// 0 and 1 do the reverse.
		setButtonsVisibility(ADDRESS_PORT_BATTERY_ONE_CHARGE_KEY, !isCharging());
		setButtonsVisibility(ADDRESS_PORT_BOTH_BATTERIES_CHARGE_KEY, !isCharging());
		setButtonsVisibility(ADDRESS_PORT_BATTERY_ONE_DISCHARGE_KEY, isCharging());
		setButtonsVisibility(ADDRESS_PORT_BOTH_BATTERIES_DISCHARGE_KEY, isCharging());
	}

	private void setButtonsVisibility(Integer portCode, boolean isHidden){
		// Keys with no button group are skipped.
		ArrayList<ButtonModel> buttonModels = player.tp4Project.buttonModels.get(portCode);
		if (buttonModels != null)
			for (ButtonModel buttonModel: buttonModels) {
				buttonModel.setHidden(isHidden);
			}
	}
}
