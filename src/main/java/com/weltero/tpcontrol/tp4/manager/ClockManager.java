/*
 * Keeps clock text, clock-driven levels and a date/time editor on the panel in step with a clock
 * that is offset from the master's time. start arms a per-minute timer; each tick recomputes the
 * time, refreshes the text of attached clock displays and pushes the minute, hour, day, month and
 * week-day levels that changed. setTime, fed from the master, resets the offset, the edit values
 * and the timer. Buttons join the managed sets through attach and leave through detach. Holding a
 * time-set channel steps one edit field, repeating through an animator until channelReleased;
 * popupForModel records which edit field is selected, and the set-time channel sends the edited
 * values back over the connection.
 */
package com.weltero.tpcontrol.tp4.manager;

import android.content.Context;
import android.text.format.Time;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.info.PageFlip;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * Acts only on buttons whose address, channel or level port is 0, and picks its work by the codes
 * on that port.
 */
public final class ClockManager implements Manager, PortCodeConstants {

    /**
     * Popup names, matched case-insensitively in popupForModel, that mark a popup as part of the
     * time editor.
     */
    private static final String POPUP_TIME_GROUP1 = "time_adjust";
    private static final String POPUP_TIME_GROUP2 = "time_adjust_display";
    private static final String POPUP_TIME_ADJUST_YEAR = "__time_adjust_year_display";
    private static final String POPUP_TIME_ADJUST_MONTH = "__time_adjust_month_display";
    private static final String POPUP_TIME_ADJUST_DAY = "__time_adjust_day_display";
    private static final String POPUP_TIME_ADJUST_HOUR = "__time_adjust_hour_display";
    private static final String POPUP_TIME_ADJUST_MINUTE = "__time_adjust_minute_display";
    private static final String POPUP_TIME_ADJUST_SECOND = "__time_adjust_second_display";
    private static final String POPUP_TIME_YEAR = "__time_year";
    private static final String POPUP_TIME_MONTH = "__time_month";
    private static final String POPUP_TIME_DAY = "__time_day";
    private static final String POPUP_TIME_HOUR = "__time_hour";
    private static final String POPUP_TIME_MINUTE = "__time_minute";
    private static final String POPUP_TIME_SECOND = "__time_second";

    private final Tp4Player tp4Player;

    /**
     * Clock display buttons whose text is a formatted current date or time.
     */
    private final Set<ButtonModel> managedButtonsClock = Collections.synchronizedSet(new HashSet<>());
    /**
     * Buttons showing one edit field; address codes 131 to 136 map to year, month, day, hour,
     * minute and second in getValueForCode.
     */
    private final Set<ButtonModel> managedButtonsSet = Collections.synchronizedSet(new HashSet<>());
    /**
     * A reused snapshot for refresh loops, so that attach or detach on a source set while the loop
     * runs does not change what is iterated.
     */
    private final Set<ButtonModel> managedButtonsCopy = Collections.synchronizedSet(new HashSet<>());
    /**
     * Level buttons grouped by their time level code; changeTimeLevel drives a level through the
     * first model of a group.
     */
    private final TreeMap<Short, HashSet<ButtonModel>> levels = new TreeMap<>();
    /**
     * The edit-field button whose popup is showing, set by popupForModel; getCurrentChannel uses
     * it to redirect a held step button.
     */
    private ButtonModel buttonModelCurrent = null;
    /**
     * The time-set channel being held, from channelPressed until channelReleased; null while
     * nothing is held.
     */
    private ButtonModel buttonModelPressed = null;

    /**
     * Local clock minus master clock, in milliseconds; 0 until setTime, so the local clock is used
     * as is until then.
     */
    private long timeDiff = 0;
    /**
     * The current time, computed by updateTime as local time minus timeDiff.
     */
    private Time time = new Time();
    /**
     * Fields of the most recent update, plus the bits of the ones that changed, which drive level
     * updates.
     */
    private TPCTime timePrev = new TPCTime();
    /**
     * Values being edited and shown on the 131 to 136 buttons; setTime loads them from the master,
     * step channels change them, and the set-time channel sends them.
     */
    private TPCTime timeSet = new TPCTime();
    private byte animatorValue = 0;

    public ClockManager(Tp4Player tp4Player) {
        this.tp4Player = tp4Player;
    }

    /**
     * Picks the channel to step. With no held button this is 0. When the selected edit field
     * shares a parent with the held button, the held button's direction is kept but applied to the
     * selected field. Example: DAY_SET_DOWN is held while hour field 134 is selected, so the
     * result is HOUR_SET_DOWN. Otherwise the held button's own channel code is used.
     */
    private short getCurrentChannel() {
        short channelCode = buttonModelPressed == null ? 0 : buttonModelPressed.getChannelCode();
        if (buttonModelCurrent != null && buttonModelPressed != null
                && buttonModelCurrent.getParentName().equals(buttonModelPressed.getParentName())) {
            //increment
            boolean increment;
            // Every DOWN channel means decrement; any other code, including the UP channels, means
            // increment.
            switch (channelCode) {
                case CHANNEL_CODE_TIME_YEAR_SET_DOWN:
                case CHANNEL_CODE_TIME_MONTH_SET_DOWN:
                case CHANNEL_CODE_TIME_DAY_SET_DOWN:
                case CHANNEL_CODE_TIME_HOUR_SET_DOWN:
                case CHANNEL_CODE_TIME_MINUTE_SET_DOWN:
                case CHANNEL_CODE_TIME_SECOND_SET_DOWN:
                    increment = false;
                    break;
                default:
                    increment = true;
                    break;
            }
            // An address code outside 131 to 136 leaves the held button's channel unchanged.
            switch (buttonModelCurrent.getAddressCode()) {
                case 131: {
                    channelCode = increment ? CHANNEL_CODE_TIME_YEAR_SET_UP : CHANNEL_CODE_TIME_YEAR_SET_DOWN;
                    break;
                }
                case 132: {
                    channelCode = increment ? CHANNEL_CODE_TIME_MONTH_SET_UP : CHANNEL_CODE_TIME_MONTH_SET_DOWN;
                    break;
                }
                case 133: {
                    channelCode = increment ? CHANNEL_CODE_TIME_DAY_SET_UP : CHANNEL_CODE_TIME_DAY_SET_DOWN;
                    break;
                }
                case 134: {
                    channelCode = increment ? CHANNEL_CODE_TIME_HOUR_SET_UP : CHANNEL_CODE_TIME_HOUR_SET_DOWN;
                    break;
                }
                case 135: {
                    channelCode = increment ? CHANNEL_CODE_TIME_MINUTE_SET_UP : CHANNEL_CODE_TIME_MINUTE_SET_DOWN;
                    break;
                }
                case 136: {
                    channelCode = increment ? CHANNEL_CODE_TIME_SECOND_SET_UP : CHANNEL_CODE_TIME_SECOND_SET_DOWN;
                    break;
                }
            }
        }
        return channelCode;
    }

    /**
     * True only for the twelve up/down time-set channels on channel port 0.
     */
    private boolean isTimeSetChannel(BaseModel buttonModel) {
        boolean isTimeSetChannel = false;
        final short channelPort = buttonModel.getChannelPort();
        if (channelPort == 0) {
            switch (buttonModel.getChannelCode()) {
                case CHANNEL_CODE_TIME_YEAR_SET_UP:
                case CHANNEL_CODE_TIME_YEAR_SET_DOWN:
                case CHANNEL_CODE_TIME_MONTH_SET_UP:
                case CHANNEL_CODE_TIME_MONTH_SET_DOWN:
                case CHANNEL_CODE_TIME_DAY_SET_UP:
                case CHANNEL_CODE_TIME_DAY_SET_DOWN:
                case CHANNEL_CODE_TIME_HOUR_SET_UP:
                case CHANNEL_CODE_TIME_HOUR_SET_DOWN:
                case CHANNEL_CODE_TIME_MINUTE_SET_UP:
                case CHANNEL_CODE_TIME_MINUTE_SET_DOWN:
                case CHANNEL_CODE_TIME_SECOND_SET_UP:
                case CHANNEL_CODE_TIME_SECOND_SET_DOWN: {
                    isTimeSetChannel = true;
                    break;
                }
            }
        }
        return isTimeSetChannel;
    }

    /**
     * Returns a SimpleDateFormat pattern for a clock display code, or null for any other code, so
     * that no text is set. Example: "h:mm a" renders 15:07 as 3:07 PM, and "H:mm" renders it as
     * 15:07.
     */
    private String getFormatForAddress(short addressCode) {
        String format = null;
        switch (addressCode) {
            case ADDRESS_CODE_TIME_DISPLAY_STANDARD: {
                format = "h:mm";
                break;
            }
            case ADDRESS_CODE_TIME_DISPLAY_STANDARD_AM_PM: {
                format = "h:mm a";
                break;
            }
            case ADDRESS_CODE_TIME_DISPLAY_24_HOUR: {
                format = "H:mm";
                break;
            }
            case ADDRESS_CODE_DATE_DISPLAY_01: {
                format = "EEEE";
                break;
            }
            case ADDRESS_CODE_DATE_DISPLAY_02: {
                format = "MM/dd";
                break;
            }
            case ADDRESS_CODE_DATE_DISPLAY_03: {
                format = "dd/MM";
                break;
            }
            case ADDRESS_CODE_DATE_DISPLAY_04: {
                format = "MM/dd/yyyy";
                break;
            }
            case ADDRESS_CODE_DATE_DISPLAY_05: {
                format = "dd/MM/yyyy";
                break;
            }
            case ADDRESS_CODE_DATE_DISPLAY_06: {
                format = "MMMM dd, yyyy";
                break;
            }
            case ADDRESS_CODE_DATE_DISPLAY_07: {
                format = "d MMMM, yyyy";
                break;
            }
            case ADDRESS_CODE_DATE_DISPLAY_08: {
                format = "yyyy-MM-dd";
                break;
            }
        }
        return format;
    }

    /**
     * Formats the current time into the button's text inside a task posted to the application
     * handler, so the text change runs on that handler's thread and not on the caller's.
     */
    private void setTextForModel(final ButtonModel buttonModel) {
        Application.getHandler().post(new Runnable() {
            @Override
            public void run() {
                final String format = getFormatForAddress(buttonModel.getAddressCode());
                if (format != null) {
                    // The pattern uses the default locale, so day and month names follow the
                    // device language.
                    final String value = new SimpleDateFormat(format)
                            .format(new Date(time.toMillis(true)));
                    buttonModel.setText(value);
                }
            }
        });
    }

    /**
     * Writes the edit value for an address code into every button registered at port 0 with that
     * code. A code outside 131 to 136, including the 0 returned by a non-step channel, yields a
     * null value and nothing is written.
     */
    private void setTextSetForCode(short code) {
        final ArrayList<ButtonModel> buttons = tp4Player.tp4Project.buttonModels.get(ModelsHelper.createPortCode((short) 0, code));
        if (buttons != null) {
            final String s = getValueForCode(code);
            if (s != null) {
                for (ButtonModel buttonModel : buttons) {
                    buttonModel.setText(s);
                }
            }
        }
    }

    /**
     * A nonzero level code pushes that one level at once, which attach uses for a newly created
     * group. A zero code pushes only the levels whose fields timePrev flagged as changed in the
     * last update.
     */
    private void changeTimeLevel(short levelChange) {
        if (levelChange != 0) {
            final HashSet<ButtonModel> set = levels.get(levelChange);
            if (set != null) {
                byte level = timePrev.getLevelValue(levelChange);
                // Each group is driven through its first model only; the loop breaks after one
                // pass.
                for (ButtonModel buttonModel : set) {
                    tp4Player.levelManager.getLevelInfo(buttonModel.getLevelPortCode()).setValue(level);
                    break;
                }
            }
        } else {
            // The change bits come from the last timePrev.set. Example: at 23:59 going to 00:00
            // within the same month, the minute, hour and day bits are set (1 + 2 + 4 = 7), so the
            // minute, hour, day and week-day levels are pushed and the month level is not.
            final int changes = timePrev.hasChanges();
            if (changes != 0) {
                if ((changes & timePrev.BIT_MINUTE) != 0) {
                    final HashSet<ButtonModel> set = levels.get(LEVEL_CODE_TIME_LEVEL_MINUTE);
                    if (set != null) {
                        for (ButtonModel buttonModel : set) {
                            tp4Player.levelManager.getLevelInfo(buttonModel.getLevelPortCode()).setValue(timePrev.minute);
                            break;
                        }
                    }
                }
                if ((changes & timePrev.BIT_HOUR) != 0) {
                    final HashSet<ButtonModel> set = levels.get(LEVEL_CODE_TIME_LEVEL_HOUR);
                    if (set != null) {
                        for (ButtonModel buttonModel : set) {
                            tp4Player.levelManager.getLevelInfo(buttonModel.getLevelPortCode()).setValue(timePrev.hour);
                            break;
                        }
                    }
                }
                if ((changes & timePrev.BIT_DAY) != 0) {
                    final HashSet<ButtonModel> dayLevelSet = levels.get(LEVEL_CODE_TIME_LEVEL_DAY);
                    if (dayLevelSet != null) {
                        for (ButtonModel buttonModel : dayLevelSet) {
                            tp4Player.levelManager.getLevelInfo(buttonModel.getLevelPortCode()).setValue(timePrev.day);
                            break;
                        }
                    }
                    // The week-day level has no bit of its own and is refreshed together with the
                    // day, reading time.weekDay, where 0 is Sunday.
                    final HashSet<ButtonModel> weekLevelSet = levels.get(LEVEL_CODE_TIME_LEVEL_WEEK_DAY);
                    if (weekLevelSet != null) {
                        for (ButtonModel buttonModel : weekLevelSet) {
                            tp4Player.levelManager.getLevelInfo(buttonModel.getLevelPortCode()).setValue(time.weekDay);
                            break;
                        }
                    }
                }
                if ((changes & timePrev.BIT_MONTH) != 0) {
                    final HashSet<ButtonModel> set = levels.get(LEVEL_CODE_TIME_LEVEL_MONTH);
                    if (set != null) {
                        for (ButtonModel buttonModel : set) {
                            tp4Player.levelManager.getLevelInfo(buttonModel.getLevelPortCode()).setValue(timePrev.month);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps an edit address code to the text of the matching timeSet field. Months are 1-based and
     * no zero padding is added, so minute 5 shows as "5". Any other code returns null.
     */
    private String getValueForCode(short code) {
        String s = null;
        switch (code) {
            case 131: {
                s = String.valueOf(timeSet.year);
                break;
            }
            case 132: {
                s = String.valueOf(timeSet.month);
                break;
            }
            case 133: {
                s = String.valueOf(timeSet.day);
                break;
            }
            case 134: {
                s = String.valueOf(timeSet.hour);
                break;
            }
            case 135: {
                s = String.valueOf(timeSet.minute);
                break;
            }
            case 136: {
                s = String.valueOf(timeSet.second);
                break;
            }
        }
        return s;
    }

    /**
     * Sets the edit-field text of a single button when it is attached, leaving the text of other
     * codes untouched.
     */
    private void setTextSetForModel(ButtonModel buttonModel) {
        final String value = getValueForCode(buttonModel.getAddressCode());
        if (value != null) {
            buttonModel.setText(value);
        }
    }

    /**
     * Aligns the first tick with the next minute boundary, and the timer then repeats every 60 s.
     * Example: with the time at 12:00:45 the first tick runs after (60 - 45) * 1000 = 15000 ms.
     */
    private void startTimer() {
        // Removing any pending tick first keeps repeated starts from stacking timers.
        stopTimer();
        updateTime();
        int timeout = (60 - time.second);
        if (timeout < 0) {
            timeout = 0;
        }
        // The first tick comes only at the next minute boundary, so displays attached before start
        // wait until then to be refreshed.
        tp4Player.uiHandler.postDelayed(timer, timeout * 1000);
    }

    private void stopTimer() {
        tp4Player.uiHandler.removeCallbacks(timer);
    }

    /**
     * Also computes the change bits in timePrev, so it must run before onTimeChanged reads them.
     */
    private void updateTime() {
        time.set(System.currentTimeMillis() - timeDiff);
        timePrev.set(time);
    }

    /**
     * Refreshes the clock, then the displays and levels that depend on it.
     */
    private void onMinuteChanged() {
        updateTime();
        onTimeChanged();
    }

    /**
     * Rewrites the text of every edit-field button after the master sets the time, using the
     * shared port-0 button lookup for each code.
     */
    private void onTimeChangedFromMaster() {
        managedButtonsCopy.clear();
        managedButtonsCopy.addAll(managedButtonsSet);
        for (ButtonModel model : managedButtonsCopy) {
            setTextSetForCode(model.getAddressCode());
        }
    }

    /**
     * Refreshes all clock displays, each through its own posted task, then pushes only the levels
     * that changed.
     */
    private void onTimeChanged() {
        managedButtonsCopy.clear();
        managedButtonsCopy.addAll(managedButtonsClock);
        for (ButtonModel model : managedButtonsCopy) {
            setTextForModel(model);
        }
        changeTimeLevel((short) 0);
    }

    /**
     * A button may be registered both by address and by level, because the address port and the
     * level port are checked separately. Addresses 131 to 136 go to the edit set and clock display
     * codes go to the clock set; each gets its text at once.
     */
    public void attach(ButtonModel buttonModel) {
        short port = buttonModel.getAddressPort();
        if (port == 0) {
            switch (buttonModel.getAddressCode()) {
                case ADDRESS_CODE_TIME_DISPLAY_STANDARD:
                case ADDRESS_CODE_TIME_DISPLAY_STANDARD_AM_PM:
                case ADDRESS_CODE_TIME_DISPLAY_24_HOUR:
                case ADDRESS_CODE_DATE_DISPLAY_01:
                case ADDRESS_CODE_DATE_DISPLAY_02:
                case ADDRESS_CODE_DATE_DISPLAY_03:
                case ADDRESS_CODE_DATE_DISPLAY_04:
                case ADDRESS_CODE_DATE_DISPLAY_05:
                case ADDRESS_CODE_DATE_DISPLAY_06:
                case ADDRESS_CODE_DATE_DISPLAY_07:
                case ADDRESS_CODE_DATE_DISPLAY_08: {
                    managedButtonsClock.add(buttonModel);
                    setTextForModel(buttonModel);
                    break;
                }
                case 131:
                case 132:
                case 133:
                case 134:
                case 135:
                case 136:
                    managedButtonsSet.add(buttonModel);
                    setTextSetForModel(buttonModel);
                    break;
            }
        }
        // Levels are grouped per level code in the TreeMap.
        port = buttonModel.getLevelPort();
        if (port == 0) {
            switch (buttonModel.getLevelCode()) {
                case LEVEL_CODE_TIME_LEVEL_MINUTE:
                case LEVEL_CODE_TIME_LEVEL_HOUR:
                case LEVEL_CODE_TIME_LEVEL_DAY:
                case LEVEL_CODE_TIME_LEVEL_MONTH:
                case LEVEL_CODE_TIME_LEVEL_WEEK_DAY: {
                    HashSet<ButtonModel> set = levels.get(buttonModel.getLevelCode());
                    if (set == null) {
                        set = new HashSet<>();
                        levels.put(buttonModel.getLevelCode(), set);
                    }
                    // Only the first button of a group triggers an immediate level push; later
                    // buttons rely on the value already sent to that level.
                    final boolean updateLevel = set.isEmpty();
                    set.add(buttonModel);
                    if (updateLevel) {
                        changeTimeLevel(buttonModel.getLevelCode());
                    }
                    break;
                }
            }
        }
    }

    /**
     * True when the button's address port is 0 and its address code is one of the edit fields 131
     * to 136.
     */
    public boolean isSetTimeAddress(ButtonModel buttonModel) {
        boolean is = false;
        final short port = buttonModel.getAddressPort();
        if (port == 0) {
            switch (buttonModel.getAddressCode()) {
                case 131:
                case 132:
                case 133:
                case 134:
                case 135:
                case 136:
                    is = true;
                    break;
            }
        }
        return is;
    }

    /**
     * Removes the button from both text sets and from its level group. The groups themselves stay
     * in the map, even when they become empty.
     */
    public void detach(ButtonModel buttonModel) {
        managedButtonsClock.remove(buttonModel);
        managedButtonsSet.remove(buttonModel);
        final short port = buttonModel.getLevelPort();
        if (port == 0) {
            switch (buttonModel.getLevelCode()) {
                case LEVEL_CODE_TIME_LEVEL_MINUTE:
                case LEVEL_CODE_TIME_LEVEL_HOUR:
                case LEVEL_CODE_TIME_LEVEL_DAY:
                case LEVEL_CODE_TIME_LEVEL_MONTH:
                case LEVEL_CODE_TIME_LEVEL_WEEK_DAY: {
                    final HashSet<ButtonModel> uis = levels.get(buttonModel.getLevelCode());
                    uis.remove(buttonModel);
                    break;
                }
            }
        }
    }

    /**
     * Handles channel presses on port 0 and returns whether the press was consumed; presses on
     * other ports and unmatched codes return false.
     */
    public boolean channelPressed(ButtonModel buttonModel) {
        boolean isHandled = false;
        if (buttonModel.getChannelPort() == 0) {
            switch (buttonModel.getChannelCode()) {
                case CHANNEL_CODE_PanelSetup_Shutdown:
                    isHandled = true;
                    Application.quit();
                    break;
                // Asks the master for its date and time; the reply is expected to come back
                // through setTime.
                case CHANNEL_CODE_GET_TIME: {
                    isHandled = true;
                    tp4Player.netLinxManager.nlConnection.sendDateTimeRequest();
                    break;
                }
                case CHANNEL_CODE_SET_TIME: {
                    isHandled = true;
                    // Builds a Time from the edit values; Time counts months from 0, so the stored
                    // 1-based month is reduced by one.
                    Time time = new Time();
                    time.set(timeSet.second, timeSet.minute, timeSet.hour, timeSet.day, timeSet.month - 1, timeSet.year);
                    // Normalizing rolls out-of-range dates forward and computes the week day.
                    // Example: the edit values allow April 31, which becomes May 1.
                    time.normalize(true);
                    // Months are sent back as 1-based, and the week day comes from the normalized
                    // Time.
                    tp4Player.netLinxManager.nlConnection.setDateTime((short)(time.month +1), (short)time.monthDay, (short)time.year,
                            (short)time.hour, (short)time.minute, (short)time.second, (short)time.weekDay);
                    break;
                }
                case CHANNEL_CODE_PASSWORD1_SET:
                case CHANNEL_CODE_PASSWORD2_SET:
                case CHANNEL_CODE_PASSWORD3_SET:
                case CHANNEL_CODE_PASSWORD4_SET:
                case CHANNEL_CODE_PASSWORD5_SET:
                case CHANNEL_CODE_PageFlip_Setup:
                case CHANNEL_CODE_PageFlip_ProtectedSetup: {
                    isHandled = true;
                    tp4Player.popupManager.showPopupForProtectedSetup(buttonModel.getChannelCode());
                    break;
                }
                case CHANNEL_CODE_PanelSetup_Reboot: {
                    isHandled = true;
                    Application.getTasksFragment().forceLoadActualTp4();
                    break;
                }
                default: {
                    if (isTimeSetChannel(buttonModel)) {
                        isHandled = true;
                        // The held button must be recorded before getCurrentChannel runs, because
                        // that method reads it. The press applies one step at once; the animator
                        // then repeats it after 500 ms and every 200 ms after that, so a 1.1 s
                        // hold gives steps at 0, 500, 700, 900 and 1100 ms.
                        buttonModelPressed = buttonModel;
                        setTextSetForCode(timeSet.nextValueForChannel(getCurrentChannel()));
                        startAnimation();
                    }
                    break;
                }
            }
        }
        return isHandled;
    }

    /**
     * Returns true for any of the twelve step channels on port 0. In that case it clears the held
     * button and stops the repeat.
     */
    public boolean channelReleased(BaseModel buttonModel) {
        short code = 0;
        if (buttonModel.getChannelPort() == 0) {
            switch (buttonModel.getChannelCode()) {
                case CHANNEL_CODE_TIME_YEAR_SET_UP:
                case CHANNEL_CODE_TIME_YEAR_SET_DOWN:
                case CHANNEL_CODE_TIME_MONTH_SET_UP:
                case CHANNEL_CODE_TIME_MONTH_SET_DOWN:
                case CHANNEL_CODE_TIME_DAY_SET_UP:
                case CHANNEL_CODE_TIME_DAY_SET_DOWN:
                case CHANNEL_CODE_TIME_HOUR_SET_UP:
                case CHANNEL_CODE_TIME_HOUR_SET_DOWN:
                case CHANNEL_CODE_TIME_MINUTE_SET_UP:
                case CHANNEL_CODE_TIME_MINUTE_SET_DOWN:
                case CHANNEL_CODE_TIME_SECOND_SET_UP:
                case CHANNEL_CODE_TIME_SECOND_SET_DOWN: {
                    // 136 serves only as a nonzero marker that a step channel matched.
                    code = 136;
                    break;
                }
            }
        }
        if (code != 0) {
            buttonModelPressed = null;
            stopAnimation();
        }
        return code != 0;
    }

    /**
     * Repeats are posted to the player's UI handler, the same handler that stopAnimation cancels.
     */
    private void startAnimation() {
        tp4Player.uiHandler.postDelayed(animator, 500);
    }

    private void stopAnimation() {
        tp4Player.uiHandler.removeCallbacks(animator);
    }

    /**
     * Runs only for edit-field buttons whose popup name is one of the time-editor names. Showing
     * such a popup makes the button the selected field, moves the date/time marker to it and
     * clears the marker from the previous one. Hiding a popup or a group clears the selection.
     */
    public void popupForModel(ButtonModel buttonModel, PageFlip pageFlip) {
        if (isSetTimeAddress(buttonModel)) {
            if (pageFlip.value.equalsIgnoreCase(POPUP_TIME_GROUP1)
                    || pageFlip.value.equalsIgnoreCase(POPUP_TIME_GROUP2)
                    || pageFlip.value.equalsIgnoreCase(POPUP_TIME_ADJUST_YEAR)
                    || pageFlip.value.equalsIgnoreCase(POPUP_TIME_ADJUST_MONTH)
                    || pageFlip.value.equalsIgnoreCase(POPUP_TIME_ADJUST_DAY)
                    || pageFlip.value.equalsIgnoreCase(POPUP_TIME_ADJUST_HOUR)
                    || pageFlip.value.equalsIgnoreCase(POPUP_TIME_ADJUST_MINUTE)
                    || pageFlip.value.equalsIgnoreCase(POPUP_TIME_ADJUST_SECOND)
                    || pageFlip.value.equalsIgnoreCase(POPUP_TIME_YEAR)
                    || pageFlip.value.equalsIgnoreCase(POPUP_TIME_MONTH)
                    || pageFlip.value.equalsIgnoreCase(POPUP_TIME_DAY)
                    || pageFlip.value.equalsIgnoreCase(POPUP_TIME_HOUR)
                    || pageFlip.value.equalsIgnoreCase(POPUP_TIME_MINUTE)
                    || pageFlip.value.equalsIgnoreCase(POPUP_TIME_SECOND)) {
                switch (pageFlip.type) {
                    case SHOW_POPUP:
                        if (buttonModelCurrent != buttonModel) {
                            if (buttonModelCurrent != null) {
                                buttonModelCurrent.setDateTimeMarker(false);
                            }
                            buttonModelCurrent = buttonModel;
                            buttonModel.setDateTimeMarker(true);
                        }
                        break;
                    case HIDE_POPUP:
                        if (buttonModelCurrent != null) {
                            buttonModelCurrent.setDateTimeMarker(false);
                            buttonModelCurrent = null;
                        }
                        break;
                    case HIDE_GROUP:
                        if (buttonModelCurrent != null) {
                            buttonModelCurrent.setDateTimeMarker(false);
                            buttonModelCurrent = null;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Receives the master's date and time with a 1-based month.
     */
    public void setTime(int month, int day, int year, int hour, int minute, int second, int dow) {
        Time time = new Time();
        // Time counts months from 0.
        time.set(second, minute, hour, day, month -1, year);
        // Stores the offset so that updateTime reproduces the master clock. Example: with the
        // local clock at 12:00:10 and the master at 12:00:00, timeDiff is 10000 ms.
        timeDiff = System.currentTimeMillis() - time.toMillis(true);
        // The edit values keep the 1-based month.
        timeSet.set(second, minute, hour, day, month, year);
        // onMinuteChanged runs first so the clock displays and levels use the new offset; then the
        // edit fields show the master's values.
        onMinuteChanged();
        onTimeChangedFromMaster();
        Application.getHandler().removeCallbacks(timer);
        // Realigns the minute tick with the master's seconds. Example: with second 20, the next
        // tick runs after 40000 ms.
        Application.getHandler().postDelayed(timer, (60 - second) * 1000);
    }

    @Override
    public void start(Context context) {
        startTimer();
    }

    @Override
    public void stop() {
        stopTimer();
        stopAnimation();
        managedButtonsClock.clear();
        managedButtonsSet.clear();
        managedButtonsCopy.clear();
        levels.clear();
    }

    /**
     * Each tick refreshes the time and displays, then posts itself 60 s later.
     */
    private Runnable timer = new Runnable() {
        @Override
        public void run() {
            onMinuteChanged();
            tp4Player.uiHandler.postDelayed(this, 60 * 1000);
        }
    };

    /**
     * While a step channel is held, applies one step every 200 ms and shows the new value;
     * channelReleased and stop cancel it.
     */
    private Runnable animator = new Runnable() {
        @Override
        public void run() {
            // animatorValue cycles from 0 to 200 and back to 0.
            if (animatorValue < 200) {
                animatorValue++;
            } else {
                animatorValue = 0;
            }
            setTextSetForCode(timeSet.nextValueForChannel(getCurrentChannel()));
            tp4Player.uiHandler.postDelayed(this, 200);
        }
    };

    /**
     * Holds a time as separate fields with a 1-based month. It serves both as the change tracker
     * timePrev and as the editor value timeSet.
     */
    private class TPCTime {

        /**
         * Stepping ranges. Each step wraps from max to min and from min to max. The day range is 1
         * to 31 in every month, with normalization left to the set-time press.
         */
        public final byte SECOND_MIN = 0;
        public final byte SECOND_MAX = 59;

        public final byte HOUR_MIN = 0;
        public final byte HOUR_MAX = 23;

        public final byte DAY_MIN = 1;
        public final byte DAY_MAX = 31;

        public final byte MONTH_MIN = 1;
        public final byte MONTH_MAX = 12;

        public final short YEAR_MIN = 2000;
        public final short YEAR_MAX = 2199;

        /**
         * Bits combined in changedFields by set(Time) and read through hasChanges.
         */
        public final byte BIT_MINUTE = 1;
        public final byte BIT_HOUR = 2;
        public final byte BIT_DAY = 4;
        public final byte BIT_MONTH = 8;

        public byte second = 0;
        public byte minute = 0;
        public byte hour = 0;
        public byte day = 1;
        public byte month = 1;
        public short year = 2000;

        /**
         * Rebuilt on each set(Time); set with six ints leaves it as it is.
         */
        private byte changedFields = 0;

        /**
         * Stores the values as given with no range check. Month is 1-based here, and values
         * outside the byte and short ranges are truncated by the casts.
         */
        public void set(int second, int minute, int hour, int day, int month, int year) {
            this.second = (byte) second;
            this.minute = (byte) minute;
            this.hour = (byte) hour;
            this.day = (byte) day;
            this.month = (byte) month;
            this.year = (short) year;
        }

        /**
         * Seconds and year are copied without a change bit, so a change in either alone drives no
         * level. Each field's bit is added at most once per call, so += acts as a bitwise OR. On
         * the first call, fields equal to the start values (hour 0, minute 0, day 1, month 1) are
         * not flagged.
         */
        public void set(Time time) {
            changedFields = 0;
            second = (byte) time.second;
            year = (short) time.year;
            if (this.minute != time.minute) {
                this.minute = (byte) time.minute;
                changedFields += BIT_MINUTE;
            }
            if (this.hour != time.hour) {
                this.hour = (byte) time.hour;
                changedFields += BIT_HOUR;
            }
            if (this.day != time.monthDay) {
                this.day = (byte) time.monthDay;
                changedFields += BIT_DAY;
            }
            // Time.month is 0-based, so 1 is added before the comparison.
            if (this.month != time.month + 1) {
                this.month = (byte) (time.month + 1);
                changedFields += BIT_MONTH;
            }
        }

        public byte hasChanges() {
            return changedFields;
        }

        /**
         * Example: stepping up from 59 gives 0, and stepping down from 0 gives 59.
         */
        public void nextSecond(boolean increment) {
            if (increment) {
                second = second < SECOND_MAX ? (byte) (second + 1) : SECOND_MIN;
            } else {
                second = second > SECOND_MIN ? (byte) (second - 1) : SECOND_MAX;
            }
        }

        /**
         * Minutes use the same 0 to 59 bounds as seconds.
         */
        public void nextMinute(boolean increment) {
            if (increment) {
                minute = minute < SECOND_MAX ? (byte) (minute + 1) : SECOND_MIN;
            } else {
                minute = minute > SECOND_MIN ? (byte) (minute - 1) : SECOND_MAX;
            }
        }

        public void nextHour(boolean increment) {
            if (increment) {
                hour = hour < HOUR_MAX ? (byte) (hour + 1) : HOUR_MIN;
            } else {
                hour = hour > HOUR_MIN ? (byte) (hour - 1) : HOUR_MAX;
            }
        }

        public void nextDay(boolean increment) {
            if (increment) {
                day = day < DAY_MAX ? (byte) (day + 1) : DAY_MIN;
            } else {
                day = day > DAY_MIN ? (byte) (day - 1) : DAY_MAX;
            }
        }

        public void nextMonth(boolean increment) {
            if (increment) {
                month = month < MONTH_MAX ? (byte) (month + 1) : MONTH_MIN;
            } else {
                month = month > MONTH_MIN ? (byte) (month - 1) : MONTH_MAX;
            }
        }

        /**
         * Years wrap inside 2000 to 2199, so stepping up from 2199 gives 2000.
         */
        public void nextYear(boolean increment) {
            if (increment) {
                year = year < YEAR_MAX ? (short) (year + 1) : YEAR_MIN;
            } else {
                year = year > YEAR_MIN ? (short) (year - 1) : YEAR_MAX;
            }
        }

        /**
         * Returns the field named by an up or down channel, or -1 for any other channel.
         */
        public short getValue(short channel) {
            short value = -1;
            switch (channel) {
                case CHANNEL_CODE_TIME_YEAR_SET_UP:
                case CHANNEL_CODE_TIME_YEAR_SET_DOWN: {
                    value = year;
                    break;
                }
                case CHANNEL_CODE_TIME_MONTH_SET_UP:
                case CHANNEL_CODE_TIME_MONTH_SET_DOWN: {
                    value = month;
                    break;
                }
                case CHANNEL_CODE_TIME_DAY_SET_UP:
                case CHANNEL_CODE_TIME_DAY_SET_DOWN: {
                    value = day;
                    break;
                }
                case CHANNEL_CODE_TIME_HOUR_SET_UP:
                case CHANNEL_CODE_TIME_HOUR_SET_DOWN: {
                    value = hour;
                    break;
                }
                case CHANNEL_CODE_TIME_MINUTE_SET_UP:
                case CHANNEL_CODE_TIME_MINUTE_SET_DOWN: {
                    value = minute;
                    break;
                }
                case CHANNEL_CODE_TIME_SECOND_SET_UP:
                case CHANNEL_CODE_TIME_SECOND_SET_DOWN: {
                    value = second;
                    break;
                }
            }
            return value;
        }

        /**
         * Returns the field for a time level code, or -1 for any other code. The week day is read
         * from the outer current time, not from this object.
         */
        public byte getLevelValue(short levelChange) {
            byte levelValue = -1;
            switch (levelChange) {
                case LEVEL_CODE_TIME_LEVEL_MINUTE: {
                    levelValue = minute;
                    break;
                }
                case LEVEL_CODE_TIME_LEVEL_HOUR: {
                    levelValue = hour;
                    break;
                }
                case LEVEL_CODE_TIME_LEVEL_DAY: {
                    levelValue = day;
                    break;
                }
                case LEVEL_CODE_TIME_LEVEL_MONTH: {
                    levelValue = month;
                    break;
                }
                case LEVEL_CODE_TIME_LEVEL_WEEK_DAY: {
                    // Time.weekDay counts from 0 for Sunday.
                    levelValue = (byte)time.weekDay;
                    break;
                }
            }
            return levelValue;
        }

        /**
         * Steps the field named by the channel and returns the address code of its display (131 to
         * 136), so the caller can refresh that text. Any other channel changes nothing and returns
         * 0.
         */
        public short nextValueForChannel(short currentChannel) {
            short code = 0;
            switch (currentChannel) {
                case CHANNEL_CODE_TIME_YEAR_SET_UP:
                case CHANNEL_CODE_TIME_YEAR_SET_DOWN: {
                    // Steps the outer timeSet, not this instance; callers always invoke the method
                    // on timeSet, so the two are the same. UP increments and DOWN decrements.
                    timeSet.nextYear(currentChannel == CHANNEL_CODE_TIME_YEAR_SET_UP);
                    code = 131;
                    break;
                }
                case CHANNEL_CODE_TIME_MONTH_SET_UP:
                case CHANNEL_CODE_TIME_MONTH_SET_DOWN: {
                    timeSet.nextMonth(currentChannel == CHANNEL_CODE_TIME_MONTH_SET_UP);
                    code = 132;
                    break;
                }
                case CHANNEL_CODE_TIME_DAY_SET_UP:
                case CHANNEL_CODE_TIME_DAY_SET_DOWN: {
                    timeSet.nextDay(currentChannel == CHANNEL_CODE_TIME_DAY_SET_UP);
                    code = 133;
                    break;
                }
                case CHANNEL_CODE_TIME_HOUR_SET_UP:
                case CHANNEL_CODE_TIME_HOUR_SET_DOWN: {
                    timeSet.nextHour(currentChannel == CHANNEL_CODE_TIME_HOUR_SET_UP);
                    code = 134;
                    break;
                }
                case CHANNEL_CODE_TIME_MINUTE_SET_UP:
                case CHANNEL_CODE_TIME_MINUTE_SET_DOWN: {
                    timeSet.nextMinute(currentChannel == CHANNEL_CODE_TIME_MINUTE_SET_UP);
                    code = 135;
                    break;
                }
                case CHANNEL_CODE_TIME_SECOND_SET_UP:
                case CHANNEL_CODE_TIME_SECOND_SET_DOWN: {
                    timeSet.nextSecond(currentChannel == CHANNEL_CODE_TIME_SECOND_SET_UP);
                    code = 136;
                    break;
                }
            }
            return code;
        }
    }
}
