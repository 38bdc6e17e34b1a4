/*
 * Keeps the panel's SIP setup controls in step with the stored SIP preferences and the current
 * registration state. start registers on the default EventBus, applies the last sticky
 * SipRegState, sets the enabled channel and disables the save and cancel buttons; stop
 * unregisters. attach and detach keep the set of setup-port buttons whose text updateSipSettings
 * fills from the preferences. Each value is also copied into an editable address-code preference,
 * and saveSipSettings writes those copies back before calling
 * Application.getLinphoneManager().restart().
 */
package com.weltero.tpcontrol.tp4.manager;

import android.content.Context;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.sip.bus.SipRegState;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.model.controls.BaseModel;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.linphone.core.LinphoneCore;

public class SipStatusManager implements Manager, PortCodeConstants
{

    private final EventBus eventBus = EventBus.getDefault();
    private final Preferences preferences;
    /**
     * Buttons collected by attach; the synchronized wrapper locks each single add, remove and
     * isEmpty call, and as a Set it keeps one entry however often an equal button is attached.
     */
    private final Set<ButtonModel> managedButtons;
    private final Tp4Player tp4Player;

    public SipStatusManager(Tp4Player tp4Player)
    {
        this.preferences = Application.getPreferences();
        managedButtons = Collections.synchronizedSet(new HashSet<ButtonModel>());
        this.tp4Player = tp4Player;
    }

    @Override
    public void start(Context context)
    {
        // After registering, the last sticky SipRegState is applied directly; getStickyEvent
        // returns null when none has been posted, in which case onEventMainThread leaves the
        // status channel alone but still runs updateSipSettings.
        eventBus.register(this);

        // Apply the last known registration state
        onEventMainThread(eventBus.getStickyEvent(SipRegState.class));

        Integer sipEnabledPortCode = ModelsHelper.createPortCode(SETUP_PORT, CHANNEL_CODE_SIP_ENABLED);
        tp4Player.channelManager.setChannel(sipEnabledPortCode, preferences.isSipEnabled());

        tp4Player.sipStatusManager.enableSaveButton(false);

    }

    @Override
    public void stop()
    {
        eventBus.unregister(this);
    }

    /**
     * Because of its onEventMainThread name, EventBus delivers SipRegState events to this method
     * on the main thread; start also calls it directly, possibly with null.
     */
    public void onEventMainThread(SipRegState stickyEvent)
    {
        // The status channel is on only while SIP is enabled and registered; settings refresh either
        // way.
        if (stickyEvent != null)
        {
            Integer statusPortCode = ModelsHelper.createPortCode(SETUP_PORT, CHANNEL_CODE_SIP_STATUS);
            // Every state other than RegistrationOk, and any state while SIP is disabled, clears the
            // status channel.
            if (preferences.isSipEnabled() && stickyEvent.state == LinphoneCore.RegistrationState.RegistrationOk)
            {
                tp4Player.channelManager.setChannel(statusPortCode, true);
            } else
            {
                tp4Player.channelManager.setChannel(statusPortCode, false);
            }
        }

        updateSipSettings();
    }

    public void attach(ButtonModel buttonModel)
    {
        // Only buttons on SETUP_PORT with one of the twelve SIP address codes 418 to 429 are kept;
        // after the add, control falls through to the default break, and any other port or code is
        // ignored.
        short port = buttonModel.getAddressPort();
        switch (port)
        {
        case SETUP_PORT:
            switch (buttonModel.getAddressCode())
            {
            case ADDRESS_CODE_SIP_LOCAL_DOMAIN:
            case ADDRESS_CODE_SIP_USER_NAME:
            case ADDRESS_CODE_SIP_PASSWORD:
            case ADDRESS_CODE_SIP_PORT_NUMBER:
            case ADDRESS_CODE_SIP_PROXY_ADDRESS:
            case ADDRESS_CODE_SIP_STUN_ADDRESS:
            case ADDRESS_CODE_SIP_SAVE:
            case ADDRESS_CODE_SIP_CANCEL:
            case ADDRESS_CODE_SIP_SELECT:
            case ADDRESS_CODE_SIP_BACK:
            case ADDRESS_CODE_SIP_ENTER:
            case ADDRESS_CODE_SIP_FEEDBACK:
                managedButtons.add(buttonModel);
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    public void detach(ButtonModel buttonModel)
    {
        // Removes any setup-port button whatever its address code; removing a button that was
        // never attached does nothing.
        if (buttonModel.getAddressPort() == SETUP_PORT)
        {
            managedButtons.remove(buttonModel);
        }
    }

    /**
     * Copies the stored SIP settings into the managed buttons and the editable address-code values,
     * then refreshes the SIP enabled channel.
     */
    public void updateSipSettings()
    {

        if (!managedButtons.isEmpty())
        {
            for (BaseModel button : managedButtons)
            {
                String addressCodeText = null;
                // Only the six text fields get a value: for a button with code 422, the text
                // becomes getSipUserName() and that same value is stored as the user-name address
                // code, the working copy that saveSipSettings reads back. Save, cancel, select,
                // back, enter and feedback buttons leave addressCodeText null and keep their text.
                switch (button.getAddressCode())
                {
                case ADDRESS_CODE_SIP_LOCAL_DOMAIN:
                    addressCodeText = preferences.getSipDomain();
                    preferences.setSipDomainAddressCode(addressCodeText);
                    break;
                case ADDRESS_CODE_SIP_USER_NAME:
                    addressCodeText = preferences.getSipUserName();
                    preferences.setSipUserNameAddressCode(addressCodeText);
                    break;
                case ADDRESS_CODE_SIP_PASSWORD:
                    addressCodeText = preferences.getSipPassword();
                    preferences.setSipPasswordAddressCode(addressCodeText);
                    break;
                case ADDRESS_CODE_SIP_PORT_NUMBER:
                    addressCodeText = preferences.getSipPortString();
                    preferences.setSipPortAddressCode(addressCodeText);
                    break;
                case ADDRESS_CODE_SIP_PROXY_ADDRESS:
                    addressCodeText = preferences.getSipProxy();
                    preferences.setSipProxyAddressCode(addressCodeText);
                    break;
                case ADDRESS_CODE_SIP_STUN_ADDRESS:
                    addressCodeText = preferences.getSipStunServer();
                    preferences.setSipStunServerAddressCode(addressCodeText);
                    break;
                default:
                    break;
                }

                // A null preference value still overwrites the address-code copy set above, but it
                // leaves the button's current text unchanged.
                if (null != addressCodeText)
                {
                    button.setText(addressCodeText);
                }
            }
        }

        // This runs even when no buttons are managed, so the enabled channel matches the
        // preference after every registration event.
        Integer enabledPortCode = ModelsHelper.createPortCode(SETUP_PORT, CHANNEL_CODE_SIP_ENABLED);
        tp4Player.channelManager.setChannel(enabledPortCode, preferences.isSipEnabled());

    }

    public void saveSipSettings()
    {
        // Each address-code working copy, as filled by updateSipSettings or edited since, becomes
        // the live setting; the enabled flag is then read from the enabled channel's current state
        // rather than from a stored value.
        Application.getPreferences()
                .setSipUserName(Application.getPreferences().getSipUserNameAddressCode());
        Application.getPreferences().setSipPassword(Application.getPreferences().getSipPasswordAddressCode());
        Application.getPreferences().setSipProxy(Application.getPreferences().getSipProxyAddressCode());
        Application.getPreferences().setSipStunServer(Application.getPreferences().getSipStunServerAddressCode());
        Application.getPreferences().setSipPort(Application.getPreferences().getSipPortAddressCode());
        Application.getPreferences().setSipDomain(Application.getPreferences().getSipDomainAddressCode());

        Integer sipEnabledCode = ModelsHelper.createPortCode(SETUP_PORT, CHANNEL_CODE_SIP_ENABLED);

        boolean sipEnabled = tp4Player.channelManager.getChannel(sipEnabledCode);
        Application.getPreferences().setSipEnabled(sipEnabled);

        // The status channel is cleared before the restart and goes on again only when
        // onEventMainThread receives RegistrationOk while SIP is enabled.
        Integer sipStatus = ModelsHelper.createPortCode(SETUP_PORT, CHANNEL_CODE_SIP_STATUS);
        tp4Player.channelManager.setChannel(sipStatus, false);

        Application.getLinphoneManager().restart();

    }

    public void enableSaveButton(boolean enabled)
    {
        // Enable or disable the SIP save and cancel buttons
        String activation = (enabled) ? "1" : "0";
        // With enabled true this sends "^ENA-424,1" and then "^ENA-425,1" through the command
        // executor on SETUP_PORT; false sends the same two commands ending in 0.
        String saveButtonPortCode = Short.valueOf(ADDRESS_CODE_SIP_SAVE).toString();
        String commandText = "^ENA-" + saveButtonPortCode + ","
                + activation;
        tp4Player.commandExecutor.processCommand(commandText, SETUP_PORT);

        String cancelButtonPortCode = Short.valueOf(ADDRESS_CODE_SIP_CANCEL).toString();
        commandText = "^ENA-" + cancelButtonPortCode + ","
                + activation;
        tp4Player.commandExecutor.processCommand(commandText, SETUP_PORT);

    }
}
