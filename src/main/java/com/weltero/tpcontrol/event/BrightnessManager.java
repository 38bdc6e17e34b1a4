/*
 * Ties the level at port 0, code 1 to screen brightness. The static currentLevel and wasActivate
 * flag are shared by all calls. onComponentActivate seeds a percentage from the stored level or
 * the device brightness and pushes it to a bargraph receiver and to text address 0/33. It then
 * marks activation, and only after that does levelChanged store incoming levels.
 */
package com.weltero.tpcontrol.event;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.activity.StartUPActivity;
import com.weltero.tpcontrol.command.InternalCommand;
import com.weltero.tpcontrol.view.AbstractBargraph;
import com.weltero.tpcontrol.view.AbstractComponent;
import com.weltero.tpcontrol.view.AbstractElement;

public class BrightnessManager implements Port0Manager {
    private static BrightnessManager instance = null;

    /**
     * -1 means no level stored yet; levelChanged applies brightness only once this is 0 or more.
     */
    private static int currentLevel = -1;
    private static boolean wasActivate = false;


    private BrightnessManager(){
    }

    /**
     * The single instance is created lazily, with a second null check under the class lock so
     * concurrent first calls build only one.
     */
    public static BrightnessManager getInstance(){
        if(BrightnessManager.instance == null){
            synchronized (BrightnessManager.class){
                if (BrightnessManager.instance == null){
                    BrightnessManager.instance = new BrightnessManager();
                }
            }
        }
        return BrightnessManager.instance;
    }

    public static boolean hasLevelPair(short port, short code)
    {
        return port == 0 && code == 1;
    }

    public void levelChanged(short code, int level)
    {
        if (code == 1)
        {
            if (currentLevel >= 0)
            {
                StartUPActivity activity = (StartUPActivity)AppContext.getsActivity();
                if (activity != null)
                {
                    // The level is a percentage turned into a 0 to 1 fraction, so 50 becomes 0.5f;
                    // the same number is written as text to address 0/33.
                    activity.setBrightnessInUIThread(level / 100f);
                    changeText((short) 33, level);
                }
            }
            // The level is stored after the check above, so that check uses the value stored by
            // the previous call.
            if (wasActivate)
                currentLevel = level;
        }
    }

    public static boolean isReceiver(AbstractElement element)
    {
        Short port = element.getXMLModel().getLevelPort();
        Short code = element.getXMLModel().getLevelCode();
        // Both values are checked for null before unboxing, which would otherwise throw.
        return port != null && port == 0 && code != null && code == 1;
    }

    public void onComponentActivate(AbstractComponent receiver)
    {
        Short port = receiver.getXMLModel().getLevelPort();
        Short code = receiver.getXMLModel().getLevelCode();
        if (port != null && port == 0 && code != null && code == 1 && AppContext.getInstance() != null)
        {
            // Device brightness on a 0 to 255 scale is turned into a percentage with integer
            // division, so 128 gives 128*100/255 = 50.
            int deviceBrightness = ((StartUPActivity)AppContext.getInstance().getActivity()).getSettingsSystemBrightness();
            int percentSentValue;
            if (currentLevel >= 0)
                percentSentValue = currentLevel;
            else
                percentSentValue = deviceBrightness * 100 / 255;
            levelChanged((short)1, percentSentValue);
            if (receiver instanceof AbstractBargraph)
            {
                ((AbstractBargraph)receiver).changeLevelValue(percentSentValue, false);
            }
            changeText((short) 33, percentSentValue);
            // Set only after levelChanged has run, so this activation's own call does not store
            // the level.
            wasActivate = true;
        }
    }

    private void changeText(short pageCode, int txtVal)
    {
        InternalCommand.changeAddressText((short) 0, pageCode, txtVal + "");
    }

    public static int getCurrentLevel() {
        return currentLevel;
    }

    public static boolean isWasActivate() {
        return wasActivate;
    }

    public void onComponentPassivate(AbstractComponent component) {

    }
}
