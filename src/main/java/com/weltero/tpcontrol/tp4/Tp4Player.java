/*
 * Tp4Player builds and owns every manager and every per-control controller for one loaded project,
 * and drives their lifecycle. The constructor creates the managers, generates a controller for
 * each page, popup and subpage child, and records the managers' start order. powerUp starts every
 * manager in that order. attachUi binds a layout and activity to the UI-dependent subset, then
 * sizes and orients the layout. detachUi and shutDown undo this, while the inactivity timer and
 * the fire* methods run on the shared uiHandler and the attached activity callback.
 */
package com.weltero.tpcontrol.tp4;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.prefs.Scale;
import com.weltero.tpcontrol.tp4.action.InactivityAction;
import com.weltero.tpcontrol.tp4.command.CommandExecutor;
import com.weltero.tpcontrol.tp4.controller.AbstractButtonController;
import com.weltero.tpcontrol.tp4.controller.BargraphController;
import com.weltero.tpcontrol.tp4.controller.GeneralButtonController;
import com.weltero.tpcontrol.tp4.controller.JoystickController;
import com.weltero.tpcontrol.tp4.controller.MultistateButtonController;
import com.weltero.tpcontrol.tp4.controller.PageController;
import com.weltero.tpcontrol.tp4.controller.PopupController;
import com.weltero.tpcontrol.tp4.controller.SubPageViewController;
import com.weltero.tpcontrol.tp4.controller.TextInputController;
import com.weltero.tpcontrol.tp4.manager.BatteryInfoManager;
import com.weltero.tpcontrol.tp4.manager.BlinkManager;
import com.weltero.tpcontrol.tp4.manager.BrightnessManager;
import com.weltero.tpcontrol.tp4.manager.ChannelManager;
import com.weltero.tpcontrol.tp4.manager.ClockManager;
import com.weltero.tpcontrol.tp4.manager.ColorPickerManager;
import com.weltero.tpcontrol.tp4.manager.EnergyManager;
import com.weltero.tpcontrol.tp4.manager.FileManager;
import com.weltero.tpcontrol.tp4.manager.IntercomManager;
import com.weltero.tpcontrol.tp4.manager.InternalSoundManager;
import com.weltero.tpcontrol.tp4.manager.LevelManager;
import com.weltero.tpcontrol.tp4.manager.LicenceManager;
import com.weltero.tpcontrol.tp4.manager.Manager;
import com.weltero.tpcontrol.tp4.manager.NetLinxManager;
import com.weltero.tpcontrol.tp4.manager.PagingManager;
import com.weltero.tpcontrol.tp4.manager.PanelInfoManager;
import com.weltero.tpcontrol.tp4.manager.PopupManager;
import com.weltero.tpcontrol.tp4.manager.SipStatusManager;
import com.weltero.tpcontrol.tp4.manager.StateAnimationManager;
import com.weltero.tpcontrol.tp4.manager.TextInputManager;
import com.weltero.tpcontrol.tp4.manager.TouchProcessor;
import com.weltero.tpcontrol.tp4.manager.UIDependantManager;
import com.weltero.tpcontrol.tp4.manager.VideoFillManager;
import com.weltero.tpcontrol.tp4.manager.WifiInfoManager;
import com.weltero.tpcontrol.tp4.model.Tp4Project;
import com.weltero.tpcontrol.tp4.model.controls.ButtonModel;
import com.weltero.tpcontrol.tp4.model.controls.PageModel;
import com.weltero.tpcontrol.tp4.render.StateRenderer;
import com.weltero.tpcontrol.tp4.resource.DynamicBitmapManager;
import com.weltero.tpcontrol.tp4.resource.ResourceManager;
import com.weltero.tpcontrol.tp4.view.Tp4Layout;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.utils.MPlayer;
import com.weltero.tpcontrol.utils.TtsManager;
import com.weltero.tpcontrol.view.profiles.ProfilesFragment;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Tp4Player {

    /**
     * Implemented by the attached MainActivity, since attachUi stores that activity here; the STT
     * calls receive the NetLinx manager and the QRC calls receive this player.
     */
    public interface FunctionsCallback {
        void onStopStt(NetLinxManager manager);
        void onStartStt(NetLinxManager manager);
        void onCancelStt(NetLinxManager manager);
        void onStartQrc(Tp4Player player);
        void onToggleQrc(Tp4Player player);
        void onStopQrc(Tp4Player player);
    }

    /**
     * Application context, used to look up system services and passed to every manager's start
     * call.
     */
    private final Context context;
    /**
     * Shared main-thread handler; the inactivity timer is posted on it, and several managers
     * receive it in the constructor.
     */
    public final Handler uiHandler;

    /**
     * List of all managers for this player. Order of the managers points out the start order.
     */
    private final LinkedList<Manager> managers = new LinkedList<>();

    /**
     * List of UI dependant managers.
     */
    private final LinkedList<UIDependantManager> uiManagers = new LinkedList<>();

    /**
     * Map of all procedural controllers for buttons by id: {parentId, modelId}.
     */
    private final HashMap<Long, AbstractButtonController> buttonControllers = new HashMap<>();
    /**
     * Map of all procedural controllers for pages by name.
     */
    private final HashMap<String, PageController> namedPageControllers = new HashMap<>();

    /**
     * Map of all procedural controllers for pages by model id.
     */
    private final HashMap<Integer, PageController> indexedPageControllers = new HashMap<>();


    /**
     * Subpage model id to subpage name; together with subPageControllers it gives the two-step id
     * lookup used by getSubPageController(Integer).
     */
    private final TreeMap<Integer, String> idSubPageName = new TreeMap<>();

    /**
     * Subpage controllers keyed by name; subpages are kept only here, so getPageController(String)
     * never returns them.
     */
    private final TreeMap<String, PageController> subPageControllers = new TreeMap<>();

    /**
     * Current project
     */
    public final Tp4Project tp4Project;

    /**
     * Application preferences.
     */
    public final Preferences preferences;

    /**
     * The file manager.
     */
    public final FileManager fileManager;

    /**
     * The channel manager.
     */
    public final ChannelManager channelManager;

    /**
     * The resource manager.
     */
    public final ResourceManager resourceManager;

    /**
     * The state render.
     */
    public final StateRenderer stateRenderer;

    /**
     * The main MPlayer.
     */
    public final MPlayer mPlayer;

    /**
     * The state animation manager.
     */
    public final StateAnimationManager stateAnimationManager;

    /**
     * The video fill manager.
     */
    public final VideoFillManager videoFillManager;

    /**
     * The dynamic bitmaps manager.
     */
    public final DynamicBitmapManager dynamicBitmapManager;

    /**
     * The NetLinx manager.
     */
    public final NetLinxManager netLinxManager;

    /**
     * The level manager.
     */
    public final LevelManager levelManager;

    /**
     * The wifi info manager.
     */
    public final WifiInfoManager wifiInfoManager;

    /**
     * The brightness manager.
     */
    public final BrightnessManager brightnessManager;

    /**
     * The blinking manager.
     */
    public final BlinkManager blinkManager;

    /**
     * The clock manager.
     */
    public final ClockManager clockManager;

    /**
     * The intercom manager.
     */
    public final IntercomManager intercomManager;

    /**
     * The SIP manager.
     */
    public final SipStatusManager sipStatusManager;

    /**
     * The internal sound manager.
     */
    public final InternalSoundManager internalSoundManager;

    /**
     * The color picker manager.
     */
    public final ColorPickerManager colorPickerManager;

    /**
     * The battery info manager.
     */
    public final BatteryInfoManager batteryInfoManager;
    /**
     * The panel info manager.
     */
    public final PanelInfoManager panelInfoManager;


    /**
     * The text input manager.
     */
    public final TextInputManager textInputManager;
    /**
     * The paging manager.
     */
    public final PagingManager pagingManager;
    /**
     * The popup manager.
     */
    public final PopupManager popupManager;

    /**
     * The command executor.
     */
    public final CommandExecutor commandExecutor;
    /**
     * The TTS manager.
     */
    public final TtsManager ttsManager;
    /**
     * The energy manager.
     */
    public final EnergyManager energyManager;
    /**
     * The touch processor.
     */
    public final TouchProcessor touchProcessor;

    /**
     * The licence manager.
     */
    public final LicenceManager licenceManager;
    /**
     * Actions taken when user is inactive.
     */
    private final Runnable inactivityRun = new InactivityAction(this);

    /**
     * True if this instance of player is running, i.e. managers are active.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean();

    /**
     * True if this instance of player is attached to UI
     */
    private final AtomicBoolean isUiAttached = new AtomicBoolean();

    /**
     * Set by attachUi and cleared by detachUi; the fire* methods do nothing while it is null.
     */
    private FunctionsCallback functionsCallback;

    /**
     * Layout to which all activity is added.
     */
    private Tp4Layout layout;

    /**
     * Current activity.
     */
    private MainActivity activity;

    /**
     * May be null when the service is missing; then accelerometer is null too and activateUi skips
     * sensor registration.
     */
    private final SensorManager sensorManager;

    private final Sensor accelerometer;

    /**
     * Held in milliseconds once startInactivityTimer has run; 0 disables the timer, e.g. a
     * preference of 5 minutes becomes 300000.
     */
    private int inactivityPageFlipTime = 0;

    /**
     * Width of the screen in pixels.
     */
    private int displayWidth;

    /**
     * Height of the screen in pixels.
     */
    private int displayHeight;

    /**
     * True if the touch processor was registered as accelerometer listener.
     */
    private boolean isAccelRegistered = false;

    /**
     * Creation order matters: levelManager needs netLinxManager, and colorPickerManager needs
     * both. Constructors that receive this see null for every field assigned after them, such as
     * licenceManager.
     */
    public Tp4Player(final File projectDir, Tp4Project project) {
        this.tp4Project = project;

        uiHandler = Application.getHandler();
        context = Application.getContext();
        preferences = Application.getPreferences();

        fileManager = new FileManager(projectDir);
        channelManager = new ChannelManager();
        // The resource manager reads files through fileManager, and the renderer draws through the
        // resource manager, so the three are built in this order.
        resourceManager = new ResourceManager(tp4Project, fileManager);
        stateRenderer = new StateRenderer(tp4Project, resourceManager, this);

        mPlayer = new MPlayer(fileManager, uiHandler);

        stateAnimationManager = new StateAnimationManager();
        videoFillManager = new VideoFillManager(this);
        dynamicBitmapManager = new DynamicBitmapManager(resourceManager, tp4Project, fileManager);

        netLinxManager = new NetLinxManager(this);
        levelManager = new LevelManager(netLinxManager);
        wifiInfoManager = new WifiInfoManager(this.tp4Project, levelManager, uiHandler);
        brightnessManager = new BrightnessManager(this);
        blinkManager = new BlinkManager(this.tp4Project, uiHandler);
        clockManager = new ClockManager(this);
        intercomManager = new IntercomManager(this, uiHandler);
        sipStatusManager = new SipStatusManager(this);
        internalSoundManager = new InternalSoundManager(this);
        colorPickerManager = new ColorPickerManager(this.tp4Project, levelManager, netLinxManager);
        batteryInfoManager = new BatteryInfoManager(this);
        panelInfoManager = new PanelInfoManager(this);
        textInputManager = new TextInputManager(this);
        pagingManager = new PagingManager(this);
        popupManager = new PopupManager(this);
        commandExecutor = new CommandExecutor(this);
        ttsManager = new TtsManager(this);
        energyManager = new EnergyManager(this);
        touchProcessor = new TouchProcessor(context, this);


        // Runs before licenceManager exists and before the manager lists are filled, so controller
        // constructors see those as null or empty.
        generateControllers();

        // Position in managers is the order of both start and stop: licenceManager runs first,
        // then netLinxManager, then the rest.
        licenceManager = new LicenceManager(this);
        managers.add(licenceManager);

        managers.add(netLinxManager);

        managers.add(mPlayer);
        managers.add(stateAnimationManager);
        managers.add(videoFillManager);
        managers.add(resourceManager);
        managers.add(levelManager);
        managers.add(channelManager);
        managers.add(wifiInfoManager);
        managers.add(brightnessManager);
        managers.add(blinkManager);
        managers.add(clockManager);
        managers.add(colorPickerManager);
        managers.add(batteryInfoManager);
        managers.add(panelInfoManager);
        managers.add(textInputManager);
        managers.add(pagingManager);
        managers.add(popupManager);
        managers.add(commandExecutor);
        managers.add(ttsManager);
        managers.add(energyManager);
        managers.add(dynamicBitmapManager);
        managers.add(intercomManager);
        managers.add(internalSoundManager);
        managers.add(touchProcessor);
        managers.add(sipStatusManager);

        // Subset that also receives attachUi/detachUi; each of these is also in managers, so it is
        // started and stopped as well.
        uiManagers.add(licenceManager);
        uiManagers.add(videoFillManager);
        uiManagers.add(brightnessManager);
        uiManagers.add(pagingManager);
        uiManagers.add(popupManager);
        uiManagers.add(ttsManager);
        uiManagers.add(energyManager);
        uiManagers.add(intercomManager);
        uiManagers.add(touchProcessor);

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Null when there is no sensor service or no accelerometer; activateUi checks only
        // sensorManager.
        accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * Three passes fill the maps. Subpages get a PopupController stored by id and name in the
     * subpage maps. Popups get a PopupController in namedPageControllers. Pages get a
     * PageController in both the named and the indexed map. Pages run last, so a page sharing a
     * popup's name replaces it in namedPageControllers. Every child of each model gets a button
     * controller.
     */
    private void generateControllers() {
        for (PageModel subPageModel : tp4Project.subPageModelsMap.values()) {
            final PopupController popupController = new PopupController(subPageModel, this);
            idSubPageName.put(subPageModel.getId(), subPageModel.getName());
            subPageControllers.put(subPageModel.getName(), popupController);
            for(final ButtonModel childModel : subPageModel.getChildren()) {
                generateController(childModel, popupController);
            }
        }

        for (PageModel popupModel : tp4Project.popupModelsMap.values()) {
            final PopupController popupController = new PopupController(popupModel, this);
            namedPageControllers.put(popupModel.getName(), popupController);
            for(final ButtonModel childModel : popupModel.getChildren()) {
                generateController(childModel, popupController);
            }
        }

        for (PageModel pageModel : tp4Project.pageModelsMap.values()) {
            final PageController pageController = new PageController(pageModel, this);
            namedPageControllers.put(pageModel.getName(), pageController);
            indexedPageControllers.put(pageController.model.getId(), pageController);
            for(final ButtonModel childModel : pageModel.getChildren()) {
                generateController(childModel, pageController);
            }
        }
    }

    /**
     * Key packs the parent id into the high 32 bits and the button id into the low bits, e.g.
     * parent 3, id 7 gives 12884901895. getButtonController uses the same formula, so both must
     * change together; a duplicate key replaces the earlier controller.
     */
    private void generateController(ButtonModel childModel, PageController pageController) {
        final Long controllerId = ((long)childModel.getParent() << 32) | childModel.getId();
        switch (childModel.getButtonType()) {
            case GENERAL:
                buttonControllers.put(controllerId, new GeneralButtonController(childModel, this));
                break;
            case MULTISTATE_GENERAL:
                buttonControllers.put(controllerId, new MultistateButtonController(childModel, this));
                break;
            case BARGRAPH:
            case MULTISTATE_BARGRAPH:
                buttonControllers.put(controllerId, new BargraphController(childModel, this));
                break;
            case JOYSTICK:
                buttonControllers.put(controllerId, new JoystickController(childModel, this));
                break;
            // Only text inputs also get the owning page or popup controller.
            case TEXT_INPUT:
                buttonControllers.put(controllerId, new TextInputController(childModel, pageController, this));
                break;
            case SUBPAGEVIEW:
                buttonControllers.put(controllerId, new SubPageViewController(childModel, this));
                break;
            // Unlisted types fall back to a general controller, so every child gets some
            // controller.
            default:
                buttonControllers.put(controllerId, new GeneralButtonController(childModel, this));
        }
    }

    /**
     * Applies scale factor to the screen.
     * This should be called whenever layout is attached or new configuration is applied.
     */
    private void applyScaleFactor() {
        // Without an attached layout nothing is applied; the display size may still be updated by
        // applyNewConfiguration.
        if (layout == null) {
            return;
        }
        final int projectWidth = tp4Project.screenWidth;
        final int projectHeight = tp4Project.screenHeight;
        final Scale scaling = preferences.getScale();
        final int layoutGravity;
        // With no scaling and a project bigger than the display on either axis, the layout is
        // pinned top-left so its origin stays visible; otherwise it is centered.
        if (scaling == Scale.NONE && (projectHeight > displayHeight || projectWidth > displayWidth)) {
            layoutGravity = Gravity.LEFT | Gravity.TOP;
        } else {
            layoutGravity = Gravity.CENTER;
        }

        // Example: display 1920x1080 and project 1280x800 give scaleX 1.5, scaleY 1.35 and scale
        // 1.35. STRETCH_TO_FIT uses both factors, and any other non-NONE mode uses 1.35 on both
        // axes to keep the aspect ratio.
        final float scaleX = (float)displayWidth / projectWidth;
        final float scaleY = (float)displayHeight / projectHeight;
        final float scale = Math.min(scaleX, scaleY);

        final float layoutScaleX, layoutScaleY;

        switch (scaling) {
            case NONE:
                layoutScaleX = 1.0f;
                layoutScaleY = 1.0f;
                break;
            case STRETCH_TO_FIT:
                layoutScaleX = scaleX;
                layoutScaleY = scaleY;
                break;
            default:
                layoutScaleX = scale;
                layoutScaleY = scale;
                break;
        }
        layout.setScaleX(layoutScaleX);
        layout.setScaleY(layoutScaleY);

        // Layout keeps the project's unscaled pixel size; the visual scaling comes only from
        // setScaleX/Y, so intercom and video fill overlays are told the same factors to stay
        // aligned.
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(projectWidth, projectHeight, layoutGravity);
        layout.setLayoutParams(layoutParams);
        layout.invalidate();
        intercomManager.setScale(layoutParams, layoutScaleX, layoutScaleY);
        videoFillManager.applyScale();
    }

    /**
     * Load changed settings into application.
     */
    private void applySettings() {
        // Reapplies every preference-driven part: scale, the inactivity timer recomputed from
        // current preferences, and the NetLinx, TTS, internal sound and SIP settings.
        applyScaleFactor();
        startInactivityTimer();
        netLinxManager.applySettings();
        ttsManager.applySettings();
        internalSoundManager.start(null);
        sipStatusManager.updateSipSettings();

        // The profiles fragment is refreshed only while an activity is attached.
        if(activity != null) {
            final ProfilesFragment profilesFragment = (ProfilesFragment)activity.getFragmentManager().findFragmentById(R.id.profiles);
            if(profilesFragment != null) {
                profilesFragment.update();
            }
        }
    }

    private void startInactivityTimer() {
        // The timer is used only when the project defines an idle page; otherwise the time is
        // forced to 0.
        if (tp4Project.idlePage != null) {
            inactivityPageFlipTime = preferences.getInactivityPageFlipTime();
        } else {
            inactivityPageFlipTime = 0;
        }
        // minutes to milliseconds
        inactivityPageFlipTime *= 60 * 1000;

        // Any pending run is removed before posting, so at most one inactivity action is queued.
        stopInactivityTimer();
        if (inactivityPageFlipTime > 0) {
            uiHandler.postDelayed(inactivityRun, inactivityPageFlipTime);
        }
    }

    /**
     * Restarts the inactivity timer with the current flip time.
     */
    public void restartInactivityTimer() {
        // Restarts from now without rereading preferences, using the millisecond value stored by
        // the last startInactivityTimer.
        uiHandler.removeCallbacks(inactivityRun);
        // Reuses the last value computed by startInactivityTimer (at power-up and on new settings).
        if (inactivityPageFlipTime > 0) uiHandler.postDelayed(inactivityRun, inactivityPageFlipTime);
    }

    private void stopInactivityTimer() {
        uiHandler.removeCallbacks(inactivityRun);
    }

    /**
     * Passes the active flag to the application's tasks fragment; activateUi calls it with true.
     */
    public void startTPCService(boolean isActive) {
        Logger.i("startTPCService %s", isActive);
        Application.getTasksFragment().startTPCService(isActive);
    }

    /**
     * Launch player and start all managers.
     */
    public void powerUp() {
        // compareAndSet makes repeated powerUp calls no-ops until shutDown resets the flag;
        // managers start in list order before the timer is posted.
        if (isRunning.compareAndSet(false, true)) {
            for(Manager manager : managers) {
                manager.start(context);
            }
            startInactivityTimer();
        }
    }

    /**
     * Attach layout to started player and bind to activity.
     *
     * @param layout           layout to bind
     * @param mainActivity     activity to bind
     */
    public void attachUi(Tp4Layout layout, MainActivity mainActivity) {
        // Detaching first tears down any previous layout and activity, so calling this again
        // rebinds cleanly. The display size is read before applyScaleFactor and applyOrientation,
        // which both depend on it.
        detachUi();
        if (isUiAttached.compareAndSet(false, true)) {
            Logger.v("Attach UI to player");
            final Point screenSize = new Point();
            mainActivity.getWindowManager().getDefaultDisplay().getSize(screenSize);
            displayWidth = screenSize.x;
            displayHeight = screenSize.y;
            this.layout = layout;
            this.activity = mainActivity;
            this.functionsCallback = mainActivity;
            for (UIDependantManager manager : uiManagers) {
                manager.attachUi(layout, mainActivity);
            }

            applyScaleFactor();
            applyOrientation(mainActivity);
        }
    }

    /**
     * Detach layout from activity.
     */
    public void detachUi() {
        // Only the activity and callback are cleared; layout keeps its last value, so getLayout
        // and applyScaleFactor still see the old layout.
        if (isUiAttached.compareAndSet(true, false)) {
            Logger.v("Detach UI from player");
            for (UIDependantManager manager : uiManagers) {
                manager.detachUi();
            }
            this.activity = null;
            this.functionsCallback = null;
        }
    }

    /**
     * Shut down all the managers.
     */
    public void shutDown() {
        // set our state to NOT_RUNNING, if there was RUNNING
        if (isRunning.compareAndSet(true, false)) {
            // Runs only on the running-to-stopped transition: UI is detached, the SKT port reset
            // to 0, the timer cancelled and the intercom hidden before the managers stop.
            detachUi();
            touchProcessor.setSKTport(0);
            stopInactivityTimer();
            intercomManager.intercomSetWillShow(false, 0);

            // Managers stop in the same order they started, not in reverse.
            for(Manager manager : managers) {
                manager.stop();
            }
            // Controllers are disposed but stay in the map, and powerUp does not rebuild them.
            for(AbstractButtonController buttonController : buttonControllers.values()) {
                buttonController.dispose();
            }
        }
    }

    /**
     * Get controller for button.
     *
     * @param model model for which controller is required
     * @return procedural controller for button
     */
    public AbstractButtonController getButtonController(final ButtonModel model) {
        // Same key packing as generateController; returns null for a model with no generated
        // controller.
        final Long controllerId = ((long)model.getParent() << 32) | model.getId();
        return buttonControllers.get(controllerId);
    }

    /**
     * Get procedural page controller that has given name.
     *
     * @param name name of requested page
     * @return controller that has given name
     */
    public PageController getPageController(final String name) {
        // Null or empty names throw; only popups and pages are found here, and unknown names
        // return null.
        if (TextUtils.isEmpty(name)) throw new IllegalArgumentException("Page name can not be empty");

        return namedPageControllers.get(name);
    }

    /**
     * Each fire method forwards to the attached activity and is silently dropped while no UI is
     * attached.
     */
    public void fireStopStt() {
        if(functionsCallback != null) {
            functionsCallback.onStopStt(netLinxManager);
        }
    }

    public void fireStartStt() {
        if(functionsCallback != null) {
            functionsCallback.onStartStt(netLinxManager);
        }
    }

    public void fireCancelStt() {
        if(functionsCallback != null) {
            functionsCallback.onCancelStt(netLinxManager);
        }
    }

    public void fireStopQrc() {
        if(functionsCallback != null) {
            functionsCallback.onStopQrc(this);
        }
    }

    public void fireToggleQrc() {
        if(functionsCallback != null) {
            functionsCallback.onToggleQrc(this);
        }
    }

    public void fireStartQrc() {
        if(functionsCallback != null) {
            functionsCallback.onStartQrc(this);
        }
    }

    /**
     * Get procedural page controller that has given model id.
     *
     * @param modelId mode id of requested page
     */
    public PageController getPageController(int modelId) {
        // Only regular pages are indexed by id; popup and subpage ids return null.
        return indexedPageControllers.get(modelId);
    }

    /**
     * If the project is null, the free sensor orientation is requested. Otherwise the orientation
     * is chosen from the project's shape, and a square project counts as landscape.
     */
    private void applyOrientation(Activity activity) {
        int orientation;
        if (tp4Project == null) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        } else {
            final int projectWidth = tp4Project.screenWidth;
            final int projectHeight = tp4Project.screenHeight;
            final boolean isPortrait = projectWidth < projectHeight;
            // Locked rotation keeps the project's shape and picks a reverse variant only for
            // ROTATION_180 with a portrait project or ROTATION_270 with a landscape project.
            if (preferences.isLockRotation()) {
                final int rotation = getDisplayRotation();
                switch (rotation) {
                    case Surface.ROTATION_0:
                        orientation = isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case Surface.ROTATION_90:
                        orientation = isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case Surface.ROTATION_180:
                        orientation = isPortrait ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case Surface.ROTATION_270:
                        orientation = isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    default:
                        orientation = isPortrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
            } else {
                // Unlocked and unscaled, a project whose longest side fits the display's shortest
                // side (e.g. 800x600 on 1920x1080, 800 <= 1080) fits either way, so free rotation
                // is allowed; otherwise rotation is kept to the project's shape.
                final int projectMaxDim = Math.max(projectWidth, projectHeight);
                final int displayMinDim = Math.min(displayWidth, displayHeight);
                if (preferences.getScale() == Scale.NONE && projectMaxDim <= displayMinDim) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                } else {
                    orientation = isPortrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                }
            }
        }
        // The request is skipped without an activity, though the orientation is still computed.
        if (activity != null) {
            activity.setRequestedOrientation(orientation);
        }
    }

    /**
     * Current rotation of the default display, one of the Surface.ROTATION_ constants.
     */
    public int getDisplayRotation() {
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        return display.getRotation();
    }

    /**
     * Load new screen metrics for this device.
     */
    @SuppressWarnings("deprecation")
    private void getDisplayValues() {
        // Rereads the default display size after a configuration change; attachUi reads it from
        // the activity instead.
        final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        displayWidth = display.getWidth();
        displayHeight = display.getHeight();
    }

    /**
     * Rescales for the new display size but does not reapply the orientation.
     */
    public void applyNewConfiguration() {
        getDisplayValues();
        applyScaleFactor();
    }

    public void applyNewSettings() {
        // Orientation is reapplied only while an activity is attached, because lock-rotation and
        // scale preferences may have changed.
        applySettings();
        if(activity != null) {
            applyOrientation(activity);
        }
    }

    /**
     * Requires an attached UI, since activity is dereferenced without a null check.
     */
    public void activateUi() {
        startTPCService(true);

        final ProfilesFragment profilesFragment = (ProfilesFragment)activity.getFragmentManager().findFragmentById(R.id.profiles);
        // Multitasking timeout and accelerometer registration happen only when the profiles
        // fragment is found; isAccelRegistered records whether registration succeeded.
        if(profilesFragment != null) {
            profilesFragment.setTP4Player(this);
            netLinxManager.multitaskingTimeout(true);
            if(sensorManager != null) {
                isAccelRegistered = sensorManager.registerListener(touchProcessor, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            }
         }
    }

    public void deactivateUi() {

        // Cancels idle page flipping while the UI is inactive.
        stopInactivityTimer();

        netLinxManager.multitaskingTimeout(false);
        // stop the accelerometer

        if(sensorManager != null && isAccelRegistered) {
            sensorManager.unregisterListener(touchProcessor);
        }
    }

    // ***************************
    //      Getters/Setters
    // ***************************

    public Tp4Layout getLayout() {
        return layout;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getSubPageName(Integer pageId) {
        // Null ids throw; an unknown id returns null here, unlike getSubPageController(Integer).
        if (pageId == null) throw new IllegalArgumentException("Page id can not be null");
        return idSubPageName.get(pageId);
    }

    public PageController getSubPageController(Integer pageId) {
        if (pageId == null) throw new IllegalArgumentException("Page id can not be null");
        final String pageName = idSubPageName.get(pageId);
        // An unknown id throws rather than returning null.
        if (pageName == null) throw new IllegalArgumentException("Can not find page name by id " + pageId);
        return subPageControllers.get(pageName);
    }

    public PageController getSubPageController(String pageName) {
        // Unlike the id variant, an unknown name returns null.
        if (pageName == null) throw new IllegalArgumentException("SubPage name can not be null");
        return subPageControllers.get(pageName);
    }

    public boolean isAlive() {
        // True between powerUp and shutDown.
        return isRunning.get();
    }
}
