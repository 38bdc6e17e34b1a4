/*
 * Headless, retained fragment that loads the current tp4 project and switches the main container
 * between the progress, panel and error screens. Loading follows a chain of background tasks:
 * unpack, then process, then serialize, or deserialize a cached project, before a Tp4Player is
 * built. The same fragment runs the web-service flows (device verification, registration, PIN and
 * cloud update) and keeps one remembered dialog that it shows only while resumed and in the panel
 * state. It also binds TpcontrolService and reacts to EventBus events by showing or hiding the SIP
 * and top-notification fragments. Only one ProgressiveTask is tracked at a time, and every new
 * action cancels the previous one.
 */
package com.weltero.tpcontrol.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.DeviceInfo;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.activities.MainActivity;
import com.weltero.tpcontrol.bus.NotifEvent;
import com.weltero.tpcontrol.bus.NotifFeedEvent;
import com.weltero.tpcontrol.net.Bar;
import com.weltero.tpcontrol.preference.TPCloudXMLHandler;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.prefs.Profile;
import com.weltero.tpcontrol.prefs.Scale;
import com.weltero.tpcontrol.prefs.TP4FileOptions;
import com.weltero.tpcontrol.services.TpcontrolService;
import com.weltero.tpcontrol.services.TpcontrolServiceBinder;
import com.weltero.tpcontrol.sip.LinphoneManager;
import com.weltero.tpcontrol.sip.bus.AcceptCallEvent;
import com.weltero.tpcontrol.sip.bus.CallStateEvent;
import com.weltero.tpcontrol.sip.bus.DeclineCallEvent;
import com.weltero.tpcontrol.sip.bus.SipRegState;
import com.weltero.tpcontrol.tasks.CloudGetTask;
import com.weltero.tpcontrol.tasks.CloudHelloTask;
import com.weltero.tpcontrol.tasks.ConfirmTask;
import com.weltero.tpcontrol.tasks.DeleteDirTask;
import com.weltero.tpcontrol.tasks.DeserializeTp4task;
import com.weltero.tpcontrol.tasks.DeviceRequestTask;
import com.weltero.tpcontrol.tasks.MoveDirTask;
import com.weltero.tpcontrol.tasks.ProcessTp4Task;
import com.weltero.tpcontrol.tasks.ProgressiveTask;
import com.weltero.tpcontrol.tasks.RegisterTask;
import com.weltero.tpcontrol.tasks.SerializeTp4Task;
import com.weltero.tpcontrol.tasks.UnpackTp4Task;
import com.weltero.tpcontrol.tasks.VerifyTask;
import com.weltero.tpcontrol.tp4.Tp4Player;
import com.weltero.tpcontrol.tp4.manager.Lic;
import com.weltero.tpcontrol.tp4.manager.PortCodeConstants;
import com.weltero.tpcontrol.tp4.model.Tp4Project;
import com.weltero.tpcontrol.tp4.model.utils.ModelsHelper;
import com.weltero.tpcontrol.utils.IOUtils;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.view.ToastMaker;
import com.weltero.tpcontrol.view.dialogs.CloudDialog;
import com.weltero.tpcontrol.view.dialogs.HelpDialog;
import com.weltero.tpcontrol.view.dialogs.InfoDialog;
import com.weltero.tpcontrol.view.dialogs.PinDialog;
import com.weltero.tpcontrol.view.dialogs.RegisterDialog;
import com.weltero.tpcontrol.view.dialogs.UpdateDialog;
import com.weltero.tpcontrol.view.profiles.ProfilesFragment;
import com.weltero.tpcontrol.web.CloudResponse;
import com.weltero.tpcontrol.web.CommonResponse;
import com.weltero.tpcontrol.web.ConfirmResponse;
import com.weltero.tpcontrol.web.DeviceResponse;
import com.weltero.tpcontrol.web.RegisterResponse;
import com.weltero.tpcontrol.web.VerifyResponse;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * Implements PortCodeConstants so the SIP-enabled port code can be built in applySettings;
 * ServiceConnection receives the TpcontrolService binding.
 */
public final class TasksFragment extends Fragment implements ServiceConnection, PortCodeConstants
{
	/**
	 * The one visible dialog is added under this tag, so showDialog can find it and dismiss it
	 * before showing another.
	 */
	private static final String DIALOG_TAG = "DIALOG_TAG";
	public static final String TAG = "TASKS_FRAGMENT_TAG";

	/**
	 * Progress listeners kept here rather than on a task, so each new task can be handed the whole
	 * set when it starts.
	 */
	private final HashSet<ProgressiveTask.UpdateCallBack> updateCallBacks = new HashSet<>();

	/**
	 * Files from the last cloud hello response; it is cleared and refilled on each successful
	 * hello, then read by the settings and download steps.
	 */
	private final ArrayList<TPCloudXMLHandler.TPCloudFile> cloudFiles = new ArrayList<>();
	/**
	 * The dialogs are created once and reused, so whatever state they hold carries over between
	 * shows.
	 */
	private final PinDialog pinDialog = new PinDialog();
	private final CloudDialog cloudDialog = new CloudDialog();
	private final InfoDialog infoDialog = new InfoDialog();
	private final RegisterDialog registerDialog = new RegisterDialog();
	private final HelpDialog helpDialog = new HelpDialog();
	private final Preferences preferences = Application.getPreferences();
	private final Context context = Application.getContext();

	private final EventBus eventBus = EventBus.getDefault();

	/**
	 * Directory of the project now held by tp4Player, or null when there is no player;
	 * loadActualTp4 compares against it to avoid reloading the same project.
	 */
	private File projectDir;
	/**
	 * Dialog that should be on screen, remembered even while paused or not in PANEL_UI so that
	 * onResume and changeViewState can show it later.
	 */
	private DialogFragment currentDialog;
	private boolean isTaskCancellable;
	/**
	 * At most one device request is in flight: every new request cancels the old one, and
	 * callbacks clear the field when they finish.
	 */
	private DeviceRequestTask deviceRequestTask;
	private String cloudTransactionId;
	/**
	 * Receives the stages of a running cloud update; it is set to cloudDialog or pinDialog and
	 * cleared when the update finishes.
	 */
	private UpdateDialog updateDialog;

	/**
	 * Set while a cloud or PIN update runs; device requests, registration and further updates
	 * return early while it is true.
	 */
	private boolean isRunningCloudUpdate;

	private Tp4Player tp4Player;

	private MainActivity activity;
	private ViewState viewState = ViewState.PROGRESS;
	private String status;
	/**
	 * Label for what currentTask is doing; cancelTask resets it to NONE only when a task was
	 * actually running.
	 */
	private Task task = Task.NONE;
	private String errorMessage;
	private ProgressiveTask currentTask;

	private CancelCallback cancelCallback;
	private LinphoneManager linphoneManager = new LinphoneManager();

	/**
	 * True only between onResume and onPause; showDialog commits dialog transactions only while it
	 * holds.
	 */
	private boolean canCommitFragments;
	/**
	 * bindingTPCService means a bind was requested, and bindedTPCService means the connection
	 * arrived.
	 */
	private boolean bindingTPCService, bindedTPCService;
	private TpcontrolService tptService;


	/**
	 * Only a MainActivity host is accepted; any other activity throws AssertionError. The
	 * screen-on flag is applied as soon as the window exists.
	 */
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		if(activity instanceof MainActivity) this.activity = (MainActivity)activity;
		else throw new AssertionError();
		adjustScreenMode();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The view is built here, once the activity exists, because initView replaces fragments in
		// the activity's containers.
		initView();
		eventBus.register(this);
	}

	/**
	 * With setRetainInstance(true) this runs only when the fragment is really destroyed, not on a
	 * configuration change, so SIP and the running task stop only then.
	 */
	@Override
	public void onDestroy()
	{
		linphoneManager.stop();
		cancelTask();
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		canCommitFragments = true;
		// Re-shows the dialog remembered while paused; showHelp then adds help only if no dialog
		// is pending.
		showDialog(currentDialog);
		showHelp();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		canCommitFragments = false;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Unregistering here pairs with the registration in onActivityCreated. A null activity
		// makes initView and adjustScreenMode do nothing until the next attach.
		eventBus.unregister(this);
		activity = null;
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		Logger.i("Service disconnected");
		// Only the binding flag is cleared; bindedTPCService keeps its value, so
		// startTPCService(false) still unbinds.
		bindingTPCService = false;
		tptService = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		Logger.i("Service connected");
		// The cast assumes the service returns a TpcontrolServiceBinder; the transfer is started
		// with this fragment as its owner.
		TpcontrolServiceBinder binder = (TpcontrolServiceBinder)service;
		tptService = binder.getService();
		tptService.startTpTransfer(this);
		bindedTPCService = true;
	}

	/**
	 * start=true binds only if no bind is pending. bindingTPCService stays true after connecting,
	 * so a second start(true) does nothing. start=false unbinds when bound or binding and clears
	 * both flags. For example, start(true), start(true), start(false) gives one bind and one
	 * unbind.
	 */
	public void startTPCService(boolean start)
	{
		Logger.i("startTPCService %s %s/%s", start, bindingTPCService, bindedTPCService);
		if(start)
		{
			if(!bindingTPCService)
			{
				bindingTPCService = true;
				bindedTPCService = false;
				context.bindService(new Intent(context, TpcontrolService.class), this, Context.BIND_AUTO_CREATE);
			}
		}
		else
		{
			if(bindedTPCService || bindingTPCService)
			{
				bindedTPCService = false;
				bindingTPCService = false;
				context.unbindService(this);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps this instance, with its player and tasks, across configuration changes; onCreate
		// therefore picks migration or loading only once per real creation.
		setRetainInstance(true);

		if(v2_detecting()) migrateFromOldVersion();
		else loadActualTp4();

		// Resets the SIP-shown flag so a fresh fragment starts without the SIP panel; onCreateView
		// restores it only if something sets the flag again.
		preferences.setSipShown(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Returns no view because the fragment is headless. The sticky notification is replayed so
		// a banner posted before the view existed still appears.
		onEventMainThread(eventBus.getStickyEvent(NotifEvent.class));
		if(preferences.isSipShown()) showSip();
		return null;
	}

	/**
	 * Acts only when the SIP UI is enabled. A null event hides the banner. Otherwise any existing
	 * banner's hide timer is stopped, and a new banner replaces it only in PANEL_UI while not
	 * configuring; in any other state the existing banner stays.
	 */
	public void onEventMainThread(NotifEvent event)
	{
		if(!preferences.useSipUi()) return;

		FragmentManager fm = getFragmentManager();
		if(event == null) hideNotif();
		else {
			TopNotificationFragment notifFrag = (TopNotificationFragment)fm.findFragmentById(R.id.notif_top_container);
			if(notifFrag != null) notifFrag.stopHideTimeout();
			if(getViewState() == ViewState.PANEL_UI && !preferences.isConfiguring()) fm.beginTransaction().setCustomAnimations(R.animator.top_slide_in, R.animator.top_slide_out).replace(R.id.notif_top_container, new TopNotificationFragment()).commitAllowingStateLoss();
		}
	}

	public void hideNotif() {
		FragmentManager fm = getFragmentManager();
		// The fragment manager is null while detached, so this returns early then.
		if(fm == null) return;
		TopNotificationFragment notifFrag = (TopNotificationFragment)fm.findFragmentById(R.id.notif_top_container);
		if(notifFrag != null) {
			notifFrag.stopHideTimeout();
			fm.beginTransaction().setCustomAnimations(R.animator.top_slide_in, R.animator.top_slide_out).remove(notifFrag).commitAllowingStateLoss();
		}
	}

	/**
	 * Three cases: already shown with a fragment present refreshes the address and maximizes it;
	 * not shown sets the flag and adds a new SipFragment; flagged as shown with no fragment does
	 * nothing.
	 */
	public void showSip()
	{
		FragmentManager fm = getFragmentManager();
		if(fm == null) return;

		SipFragment sipFrag = (SipFragment)fm.findFragmentById(R.id.sip_container);
		if(preferences.isSipShown() && sipFrag != null) {
			sipFrag.updateSipAddressEditView();
			sipFrag.maximize();
		} else if(!preferences.isSipShown()) {
			preferences.setSipShown(true);
			fm.beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).replace(R.id.sip_container, new SipFragment()).commitAllowingStateLoss();
		}
	}

	public void hideSip()
	{
		FragmentManager fm = getFragmentManager();
		if(fm == null) return;

		CallStateEvent event = eventBus.getStickyEvent(CallStateEvent.class);
		// A missing sticky call state is treated as CallEnd, so the panel can be removed.
		LinphoneCall.State state = (event == null) ? LinphoneCall.State.CallEnd : event.getState();
		SipFragment sipFrag = (SipFragment)fm.findFragmentById(R.id.sip_container);

		if(sipFrag != null) {
			// During a connected or streaming call the panel is only minimized, so the call UI is
			// not torn down.
			if(state == LinphoneCall.State.Connected || state == LinphoneCall.State.StreamsRunning)
				sipFrag.minimize();
			else if(preferences.isSipShown()) {
				preferences.setSipShown(false);
				fm.beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).remove(sipFrag).commitAllowingStateLoss();
			}
		}
	}

	public void onEventMainThread(NotifFeedEvent event)
	{
		if(event != null) {
			// ONE and TWO both accept the call, differing only in the flag given to
			// AcceptCallEvent, and bring up the SIP panel; THREE declines without showing it.
			switch(event.getButton())
			{
				case ONE:
					eventBus.post(new AcceptCallEvent(false));
					showSip();
					break;
				case TWO:
					eventBus.post(new AcceptCallEvent(true));
					showSip();
					break;
				case THREE: // Decline
					eventBus.post(new DeclineCallEvent());
					break;
			}
		}
	}

	public void showHelp()
	{
		// Help is queued only when no other dialog is pending and helpDialog.prepare() agrees.
		if(currentDialog == null && helpDialog.prepare()) showDialog(helpDialog);
	}

	private void applyLicenceSettings()
	{
		// The stored flags are read into locals before the clearing call below, so the choice uses
		// the values as they were.
		boolean isCloudUpdate = preferences.getTPCloudUpdate();
		boolean isVerifyDevice = preferences.getVerifyDevice();
		boolean isShowPinDialog = preferences.getPin();
		boolean isRegisterDeviceSelected = preferences.getRegisterDeviceFlag();
		preferences.clearPinVerifyAndCloudUpdate();

		// Only the first true flag acts, in the order PIN, register, cloud update, verify. For
		// example, with both PIN and cloud update set, only the PIN dialog opens.
		if(isShowPinDialog)
		{
			showPinDialog();
		}
		else if(isRegisterDeviceSelected)
		{
			showRegisterDialog();
		}
		else if(isCloudUpdate)
		{
			runCloudUpdate();
		}
		else if(isVerifyDevice)
		{
			makeDeviceRequest();
		}
	}

	private void applyTP4Settings()
	{
		TP4FileOptions tp4FileOptions = preferences.getTP4FileOptions();
		// The option is reset to NONE before acting, so the chosen action runs once even if
		// applySettings is called again.
		preferences.setTP4FileOptions(TP4FileOptions.NONE);

		// Profiles are restored or filled before the switch, so a reprocess or workspace clear
		// sees the updated profiles.
		if (preferences.getRestoreAllSettings())
		    preferences.restoreAllSettings();
		else
            preferences.fillProfiles();
		switch(tp4FileOptions)
		{
			case NONE:
			break;

			case CLEAR_USER_PAGES:
				clearWorkspace();
			break;

			case REPROCESS_TP4:
				processTp4(getActualTp4Dir(), false);
			break;
		}
	}

	private void adjustScreenMode()
	{
		if(activity == null) return;
		Window window = activity.getWindow();
		if(window != null)
			if(preferences.isAutoLock())
				window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			else
				window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Applies licence actions first, then tp4 options, then screen mode. After that it
	 * re-registers SIP if the panel is shown, and pushes the settings to the service and the
	 * player.
	 */
	public void applySettings()
	{
		applyLicenceSettings();
		applyTP4Settings();
		adjustScreenMode();

		//re-registered at SIP server with new settings (if any)
		if(getViewState() == ViewState.PANEL_UI)
		{
			// A cleared registration is posted as sticky before the restart, so SIP views show
			// unregistered until the restart reports a new state.
			eventBus.postSticky(new SipRegState(LinphoneCore.RegistrationState.RegistrationCleared, ""));
			linphoneManager.restart(); // for new settings
		}
		if (tptService != null) tptService.applySettings();

		if(tp4Player != null)
		{
			tp4Player.applyNewSettings();

			// SIP status channel reflects whether SIP is enabled
			Integer channel = ModelsHelper.createPortCode(PortCodeConstants.SETUP_PORT, PortCodeConstants.CHANNEL_CODE_SIP_ENABLED);
			tp4Player.channelManager.setChannel(channel, preferences.isSipEnabled());
		}
	}

	public String getStatus()
	{
		return status;
	}

	/**
	 * The listener goes into the shared set for future tasks and is also attached to the running
	 * task, so it receives the current progress. Because the set is a HashSet, adding the same
	 * listener twice has no effect.
	 */
	public void addProgressCallback(ProgressiveTask.UpdateCallBack updateCallBack)
	{
		updateCallBacks.add(updateCallBack);
		if(currentTask != null) currentTask.addUpdateCallback(updateCallBack);

	}

	public boolean isTaskCancellable()
	{
		return isTaskCancellable;
	}

	public void loadActualTp4()
	{
		final File actualPrjDir = getActualTp4Dir(); //if need player with another project -> dispose
		// A different directory triggers a load; the same directory only makes sure the panel is
		// shown.
		if(!ModelsHelper.areEqual(projectDir, actualPrjDir))
		{
			String currentVersion = context.getString(R.string.current_version);
			String serializeVersion = preferences.getTp4SerializeVersion(actualPrjDir);
			hideSip();
			// A cached project is used only when its stored serialize version equals the app's
			// current version. Otherwise the tp4 is processed, labelled as upgrading when prj.ser
			// exists, for example after an app update left an older cache.
			if(ModelsHelper.areEqual(currentVersion, serializeVersion)) deserializeProject(actualPrjDir);
			else processTp4(actualPrjDir, hasSerializeFile(actualPrjDir));
		}
		else {
			if(viewState != ViewState.PANEL_UI) changeViewState(ViewState.PANEL_UI);
		}
	}

	/**
	 * Presence of prj.ser only chooses the status text for processing; its contents are not
	 * checked here.
	 */
	private boolean hasSerializeFile(File actualPrjDir)
	{
		File serializeFile = new File(actualPrjDir, "prj.ser");
		return serializeFile.exists();
	}

	/**
	 * Rebuilds the project from its serialized form on a background task. On failure it falls back
	 * to reprocessing, to the retail project, or to the demo, depending on what the directory
	 * holds.
	 */
	private void deserializeProject(final File actualPrjDir)
	{
		cancelTask();
		task = Task.LOADING;

		status = context.getString(R.string.tp4_loading);
		disposeTp4Player();
		changeViewState(ViewState.PROGRESS);

		// This local shadows the field; it is stored in the field only after its callbacks are
		// attached.
		DeserializeTp4task currentTask = new DeserializeTp4task(actualPrjDir);
		currentTask.addUpdateCallbacks(updateCallBacks);
		currentTask.addCallback(new ProgressiveTask.Callback<Tp4Project>()
		{
			@Override public void onFinish(Tp4Project tp4Project)
			{
				Logger.i("DeserializeTp4task finished");
				// cancelTask clears currentTask and the task label before the player is built, so
				// the panel state does not report a running task.
				cancelTask();
				setupTp4Player(actualPrjDir, tp4Project);
				changeViewState(ViewState.PANEL_UI);
			}

			@Override public void onFailed(Exception reason, String description)
			{
				Logger.i("DeserializeTp4task failed: %s", description);
				// Clearing the stored version makes the next load of this directory process the
				// tp4 instead of retrying the failed deserialization.
				preferences.setTp4SerializeVersion(actualPrjDir, null);
				File tp4File = getTp4InDir(actualPrjDir);
				if(tp4File == null)
				{
					// With no .tp4 present, a retail directory falls back to the demo. Any other
					// directory turns off the system tp4 file for the profile and reloads, which
					// then picks the current retail directory.
					if(actualPrjDir.getName().startsWith("retail"))
					{
						Logger.i("Failed to locate tp4 file, unpacking demo");
						unpackDemo();
					}
					else
					{
						Logger.i("Failed to locate sl tp4 file, try to load retail");
						preferences.setUseSysTp4File(preferences.getCurrentProfile().id, false);
						loadActualTp4();
					}
				}
				else
				{
					Logger.i("Reprocessing tp4");
					processTp4(actualPrjDir, false);
				}
			}
		});
		this.currentTask = currentTask;
		this.currentTask.start();
	}

	/**
	 * Matches the extension case-insensitively and returns the first name in the order list()
	 * gives. It returns null when nothing matches or the directory cannot be listed.
	 */
	private File getTp4InDir(File prjDir)
	{
		FilenameFilter tpk4FilenameFilter = new FilenameFilter()
		{
			@Override public boolean accept(File dir, String filename)
			{
				return filename.toLowerCase().endsWith(".tp4");
			}
		};
		String[] files = prjDir.list(tpk4FilenameFilter);
		return (files != null && files.length > 0) ? new File(prjDir, files[0]) : null;
	}

	/**
	 * The system-licence directory is used only when the profile enables it, its name is
	 * non-empty, and it holds exactly one .tp4 file. For example, a directory holding two .tp4
	 * files falls back to the current tp4 directory.
	 */
	private File getActualTp4Dir()
	{
		Profile profile = preferences.getCurrentProfile();
		String currentTp4Dir = preferences.getCurrentTp4Dir();
		String sysLicTp4Dir = profile.sysLicDir;
		boolean useSysLic = profile.useSysLicTp4;
		File tp4FilesDir = Application.getTp4FilesDir();

		if (useSysLic && !TextUtils.isEmpty(sysLicTp4Dir)) {
			File sysLicTp4 = new File(tp4FilesDir, sysLicTp4Dir);
			FilenameFilter tpk4FilenameFilter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.toLowerCase().endsWith(".tp4");
				}
			};
			String[] files = sysLicTp4.list(tpk4FilenameFilter);
			if (files != null && files.length == 1)
				return new File(tp4FilesDir, sysLicTp4Dir);
		}
		return new File(tp4FilesDir, currentTp4Dir);
	}

	private void setupTp4Player(File projectDir, Tp4Project tp4Project)
	{
		// projectDir is set together with the player so that loadActualTp4 treats this project as
		// already loaded.
		this.projectDir = projectDir;
		tp4Player = new Tp4Player(projectDir, tp4Project);
		tp4Player.powerUp();
	}

	private void disposeTp4Player()
	{
		Logger.v("Disposing Tp4Player");
		if(tp4Player != null)
		{
			tp4Player.shutDown();
			tp4Player = null;
			// projectDir is cleared with the player, so the next loadActualTp4 reloads even the
			// same directory.
			projectDir = null;
		}
	}

	//
	//	UI
	//

	private void initView()
	{
		// Does nothing while detached; onActivityCreated rebuilds the view after the next attach.
		if(activity == null) return;
		Fragment fragment;
		switch(viewState)
		{
			// Entering progress hides the top banner and force-closes the profiles panel.
			case PROGRESS:
				// hide the top notification
				onEventMainThread((NotifEvent)null);
				Logger.i("Showing progress UI");
				fragment = new ProgressFragment();
				ProfilesFragment profiles = (ProfilesFragment)getFragmentManager().findFragmentById(R.id.profiles);
				if (profiles != null)
					profiles.forceClose();
				break;
			case PANEL_UI:
				onEventMainThread(eventBus.getStickyEvent(NotifEvent.class));
				Logger.i("Showing tp4 UI");
				fragment = new Tp4Fragment();
				break;
			default:
				// hide the top notification
				onEventMainThread((NotifEvent)null);
				Logger.i("Showing error UI");
				fragment = new ErrorFragment().setMessage(errorMessage);
				break;
		}
		// commitAllowingStateLoss is used because task callbacks may change the state while the
		// activity is paused.
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.main_container, fragment, null)
				.commitAllowingStateLoss();
	}

	private void changeViewState(ViewState viewState)
	{
		// SIP restarts on entering the panel or error state unless configuring, and stops on
		// entering progress; this happens only when the state actually changes.
		if(this.viewState != viewState && linphoneManager != null) {
			switch(viewState)
			{
				case ERROR:
				case PANEL_UI:
					if(!preferences.isConfiguring()) linphoneManager.restart();
					break;
				case PROGRESS:
					linphoneManager.stop();
					break;
			}
		}
		this.viewState = viewState;
		// The view and dialog are rebuilt even when the state is unchanged, which refreshes the
		// screen.
		initView();
		showDialog(currentDialog);
	}

	public void removeProgressCallback(ProgressiveTask.UpdateCallBack updateCallBack)
	{
		// Removes the listener from the shared set and from the running task, so it gets no
		// further updates.
		updateCallBacks.remove(updateCallBack);
		if(currentTask != null) currentTask.removeUpdateCallback(updateCallBack);
	}

	/**
	 * Asks the running task to resend its status, so a newly shown progress screen can catch up;
	 * it does nothing when idle.
	 */
	public void requestProgress() {
		if(currentTask == null) return;
		currentTask.requestProgressStatus();
	}

	//
	// Actions
	//
	public void unpackDemo()
	{
		// Each action starts the same way: cancel the previous task, set the label and status,
		// dispose the player and show progress. The demo is unpacked from a raw resource into the
		// demo directory, and the system tp4 file is turned off for the profile.
		cancelTask();
		task = Task.UNPACKING;
		status = context.getString(R.string.tp4_unpacking_demo);
		disposeTp4Player();
		changeViewState(ViewState.PROGRESS);
		preferences.setUseSysTp4File(preferences.getCurrentProfile().id, false);
		File dstDir = new File(Application.getTp4FilesDir(), preferences.getDemoFileDir());
		UnpackTp4Task task = new UnpackTp4Task("demo.tp4", R.raw.demo, dstDir);
		startUnpack(task, dstDir);
	}

	public void unpackFrom(String transactionId, TPCloudXMLHandler.TPCloudFile tp4File)
	{
		cancelTask();
		task = Task.DOWNLOADING;
		// Cloud downloads are the only unpack marked cancellable; the result goes into a freshly
		// generated directory.
		isTaskCancellable = true;
		status = context.getString(R.string.tp4_receiving);
		disposeTp4Player();
		changeViewState(ViewState.PROGRESS);
		preferences.setUseSysTp4File(preferences.getCurrentProfile().id, false);
		File dstDir = new File(Application.getTp4FilesDir(), Preferences.generateTp4DirName());
		UnpackTp4Task task = new UnpackTp4Task(transactionId, tp4File, dstDir);
		startUnpack(task, dstDir);
	}

	/**
	 * Unpacks from a stream of the given size into a new generated directory; unlike the cloud
	 * variant, it is not marked cancellable.
	 */
	public void unpackFrom(String fileName, InputStream is, int size)
	{
		cancelTask();
		task = Task.DOWNLOADING;
		status = context.getString(R.string.tp4_receiving);
		disposeTp4Player();
		changeViewState(ViewState.PROGRESS);
		preferences.setUseSysTp4File(preferences.getCurrentProfile().id, false);
		File dstDir = new File(Application.getTp4FilesDir(), Preferences.generateTp4DirName());
		UnpackTp4Task task = new UnpackTp4Task(fileName, size, is, dstDir);
		startUnpack(task, dstDir);
	}

	/**
	 * Unlike the other unpack actions, this one leaves the profile's system-tp4 setting untouched
	 * and writes into the named directory.
	 */
	public void unpackTp4(File tp4File, String dstDirName)
	{
		cancelTask();
		task = Task.DOWNLOADING;
		status = context.getString(R.string.tp4_unpacking);
		disposeTp4Player();
		changeViewState(ViewState.PROGRESS);
		File dstDir = new File(Application.getTp4FilesDir(), dstDirName);
		UnpackTp4Task task = new UnpackTp4Task(tp4File, dstDir);
		startUnpack(task, dstDir);
	}

	private void startUnpack(UnpackTp4Task task, final File dstDir)
	{
		task.addUpdateCallbacks(updateCallBacks);
		task.addCallback(new ProgressiveTask.Callback<Void>()
		{
			@Override public void onFinish(Void aVoid)
			{
				Logger.i("UnpackTp4Task finished");
				cancelTask();
				String dstDirName = dstDir.getName();
				// Only retail directories become current, and the old current one is remembered so
				// deleteRollbackDir can remove it after processing succeeds.
				if(dstDirName.startsWith("retail"))
				{
					preferences.setPreviousTp4Dir(preferences.getCurrentTp4Dir());
					preferences.setCurrentTp4Dir(dstDirName);
				}
				processTp4(dstDir, false);
			}

			@Override public void onFailed(Exception reason, String description)
			{
				Logger.i("UnpackTp4Task failed: %s", description);
				cancelTask();
				//noinspection CodeBlock2Expr
				new Thread(new Runnable() {
					@Override public void run() {
						IOUtils.deleteRecursive(dstDir, false, ".tp4");
					}
				}).start();

				String dstDirName = dstDir.getName();
				// A demo failure ends on the error screen with no further fallback, so the chain
				// cannot loop. Any other failure keeps the current retail directory (it changes only
				// after an unpack succeeds), or turns off the system tp4 file, and then reloads.
				if(dstDirName.equals(preferences.getDemoFileDir()))
				{
					// Stored before changing state, because initView reads errorMessage when
					// building the error screen.
					errorMessage = description;
					changeViewState(ViewState.ERROR);
					// Qualified because the method parameter named task hides the field.
					TasksFragment.this.task = Task.NONE;
				}
				else
				{
					if(dstDirName.startsWith("retail"))
					{
						Logger.i("Failed to unpack retail tp4 file, load the current one again");
					}
					else
					{
						Logger.i("Failed to unpack sl tp4 file, try to load retail");
						preferences.setUseSysTp4File(preferences.getCurrentProfile().id, false);
					}
					loadActualTp4();
				}
			}
		});
		currentTask = task;
		currentTask.start();
	}

	public void processTp4(final File tp4Dir, boolean upgrading)
	{
		cancelTask();
		task = Task.PROCESSING;
		// The upgrading flag only selects the status text.
		status = context.getString(upgrading ? R.string.tp4_upgrading : R.string.tp4_preparing);
		disposeTp4Player();
		changeViewState(ViewState.PROGRESS);

		ProcessTp4Task currentTask = new ProcessTp4Task(tp4Dir);
		currentTask.addUpdateCallbacks(updateCallBacks);
		currentTask.addCallback(new ProgressiveTask.Callback<Tp4Project>()
		{
			@Override public void onFinish(Tp4Project tp4Project)
			{
				Logger.i("ProcessTp4Task finished");
				// A null project is sent to onFailed, so it takes the same fallback as a
				// processing error.
				if(tp4Project != null)
				{
					// On success the previous retail directory is deleted and the project is
					// cached for faster loads next time.
					cancelTask();
					deleteRollbackDir(tp4Dir);
					serializeProject(tp4Project, tp4Dir);
				}
				else onFailed(new Exception(), "Failed to process tp4");
			}

			@Override public void onFailed(Exception reason, String description)
			{
				Logger.d(reason);
				Logger.i("ProcessTp4Task failed: %s", description);
				// A failing retail directory falls back to the demo. Any other directory turns off
				// the system tp4 file and reloads the retail project.
				if(tp4Dir.getName().startsWith("retail"))
				{
					Logger.i("Failed to locate tp4 file, unpacking demo");
					unpackDemo();
				}
				else
				{
					Logger.i("Failed to locate sl tp4 file, try to load retail");
					preferences.setUseSysTp4File(preferences.getCurrentProfile().id, false);
					loadActualTp4();
				}
			}
		});
		this.currentTask = currentTask;
		this.currentTask.start();
	}

	/**
	 * Deletes the previous directory only when the processed one is current and differs from it.
	 * For example, with current "retailB" and previous "retailA", processing "retailB" deletes
	 * "retailA", while processing a system-licence directory deletes nothing.
	 */
	private void deleteRollbackDir(File tp4Dir)
	{
		String currTp4Dir = preferences.getCurrentTp4Dir();
		String prevTp4Dir = preferences.getPreviousTp4Dir();
		if(tp4Dir.getName().equals(currTp4Dir) && !currTp4Dir.equals(prevTp4Dir))
		{
			File previousTp4Dir = new File(Application.getTp4FilesDir(), prevTp4Dir);
			new DeleteDirTask(previousTp4Dir).start();
		}
	}

	private void serializeProject(final Tp4Project tp4Project, final File tp4Dir)
	{
		// Not stored as currentTask, so cancelTask does not stop it and the progress listeners
		// receive no updates from it.
		SerializeTp4Task task = new SerializeTp4Task(tp4Project, tp4Dir);
		task.addCallback(new ProgressiveTask.Callback<Void>()
		{
			@Override public void onFinish(Void aVoid)
			{
				preferences.setTp4SerializeVersion(tp4Dir, context.getString(R.string.current_version));
				setupTp4Player(tp4Dir, tp4Project);
				changeViewState(ViewState.PANEL_UI);
			}

			// A failed cache still shows the panel; the cleared version makes the next load
			// process the tp4 again.
			@Override public void onFailed(Exception reason, String description)
			{
				preferences.setTp4SerializeVersion(tp4Dir, null);
				setupTp4Player(tp4Dir, tp4Project);
				changeViewState(ViewState.PANEL_UI);
			}
		});
		task.start();
	}

	public void cancelTask()
	{
		// The cancellable flag is always reset. The label is reset only when a task existed, so a
		// label set without a task, as downloadLicenceFile does, survives this call.
		isTaskCancellable = false;
		if(currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
			task = Task.NONE;
		}
	}

	public void showPinDialog()
	{
		// Opens the PIN dialog with an empty pin.
		showPinDialog("");
	}

	public void showPinDialog(String pin)
	{
		pinDialog.setPin(pin);
		showDialog(pinDialog);
	}

	public void showRegisterDialog()
	{
		registerDialog.start();
		showDialog(registerDialog);
	}

	private void showDialog(DialogFragment dialog)
	{
		// The request is always recorded, but it is shown only in PANEL_UI while resumed;
		// otherwise onResume or changeViewState shows it later.
		currentDialog = dialog;
		if(dialog == helpDialog) Logger.d("systemLicenseChecked | Showing help, token set = " + !TextUtils.isEmpty(preferences.getToken()));
		if(viewState != ViewState.PANEL_UI || !canCommitFragments) return;
		FragmentManager fm = getFragmentManager();
		DialogFragment prevDialog = (DialogFragment)fm.findFragmentByTag(DIALOG_TAG);
		// If the same dialog is already added, nothing changes. Passing null only dismisses the
		// previous dialog.
		if(currentDialog == prevDialog) return;
		if(prevDialog != null) prevDialog.dismiss();
		if(currentDialog == null) return;
		// Without a token, help appears as a toast instead of a dialog.
		if(currentDialog == helpDialog && TextUtils.isEmpty(preferences.getToken())) helpDialog.toast();
		else {
			currentDialog.show(fm, DIALOG_TAG);
			// Executes the transaction at once, so the next findFragmentByTag sees this dialog.
			fm.executePendingTransactions();
		}
	}

	public void showHelpToast()
	{

	}

	public ViewState getViewState()
	{
		return viewState;
	}

	//
	//  Web services
	//
	public void makeDeviceRequest()
	{
		// Skipped during a cloud update because that flow owns deviceRequestTask.
		if(isRunningCloudUpdate) return;
		if(deviceRequestTask != null) deviceRequestTask.cancel(true);
		deviceRequestTask = new DeviceRequestTask();
		deviceRequestTask.addCallback(new DeviceRequestTask.Callback()
		{

			@Override public void onResponse(DeviceResponse response)
			{
				processDeviceType(response.devType);
				processWipe(response.wipe);
				// A valid response shows a toast with the device UDID and closes help; otherwise
				// the server's error is shown in the info dialog.
				if(isRightDeviceResponse(response))
				{
					final String udid = Application.getUdid();
					final String msg = getString(R.string.verify_success, udid);
					ToastMaker.construct(msg, ToastMaker.ToastType.INFORMATION, 0).show();
					hideHelp();
				}
				else
				{
					infoDialog.display(R.drawable.icon_warn_message, getString(R.string.app_name), response.errorMessage);
					showDialog(infoDialog);
				}
				deviceRequestTask = null;
			}
		});
		deviceRequestTask.execute();
	}

	public void processDeviceType(int devType)
	{
		// Stores the device type only when DeviceInfo.isValid accepts it, so an unknown type keeps
		// the stored one.
		if(DeviceInfo.isValid(devType)) preferences.setDeviceType(devType);
	}

	public void hideHelp()
	{
		// Clears the slot only when help is the current dialog, so other dialogs are untouched.
		if(currentDialog == helpDialog)
		{
			if(helpDialog.isVisible()) helpDialog.dismiss();
			currentDialog = null;
		}
	}

	/**
	 * Same request as makeDeviceRequest but without a toast or error dialog; it only hides or
	 * shows help.
	 */
	public void makeSilentDeviceRequest()
	{
		if(isRunningCloudUpdate) return;
		if(deviceRequestTask != null) deviceRequestTask.cancel(true);
		deviceRequestTask = new DeviceRequestTask();
		deviceRequestTask.addCallback(new DeviceRequestTask.Callback()
		{
			@Override public void onResponse(DeviceResponse response)
			{
				processDeviceType(response.devType);
				processWipe(response.wipe);
				if(isRightDeviceResponse(response)) hideHelp();
				else showHelp();
				deviceRequestTask = null;
			}
		});
		deviceRequestTask.execute();
	}

	public void processWipe(int option)
	{
		// The device ids are read before clearing and written back afterwards, so they survive a
		// wipe.
		String deviceId = preferences.getDeviceId();
		String hrDeviceId = preferences.getHrDeviceId();
		switch(option)
		{
			// Option 1 also flags a full settings restore and a workspace clear, then runs on into
			// option 2's steps because there is no break; other values do nothing.
			case 1:
				preferences.setRestoreAllSettings(true);
				preferences.setTP4FileOptions(TP4FileOptions.CLEAR_USER_PAGES);
				preferences.setToken("");
			case 2:
				byte[] temp;
				temp = "".getBytes(); Bar.set(temp);
				Bar.setScname(temp);
				preferences.setConnectionTable("");
				preferences.setDeviceId(deviceId);
                preferences.setHrDeviceId(hrDeviceId);
				Application.getDeviceInfo().update();
				// applySettings acts on the options set above, for example CLEAR_USER_PAGES leads
				// to clearWorkspace.
				applySettings();
				showHelp();
			break;
		}
	}

	@SuppressWarnings("unchecked")
	public void register(final String token, final String email)
	{
		// Ignored while a cloud update runs; the register dialog is locked until a response
		// arrives.
		if(isRunningCloudUpdate) return;
		registerDialog.lock();

		final RegisterTask registerTask = new RegisterTask(token, email);
		registerTask.addCallback(new RegisterTask.Callback()
		{
			@Override public void onResponse(RegisterResponse response)
			{
				processDeviceType(response.devType);
				preferences.setResponseCode(response.code);
				processWipe(response.wipe);
				if(response.code == 200)
				{
					// Credentials are saved only on code 200 with both token and email present. A
					// confirmed registration shows the confirm view; otherwise success is shown
					// and a ConfirmTask runs without a callback.
					if(!TextUtils.isEmpty(response.token) && !TextUtils.isEmpty(response.email))
					{
						preferences.setToken(response.token);
						preferences.setEmail(response.email);
						preferences.setSg(response.sg);
						preferences.setRequestId(response.requestId);
						preferences.setConnectionTable(response.data);
						if(response.isConfirmed)
							registerDialog.showConfirm();
						else {
							registerDialog.showSuccess();
							new ConfirmTask().execute();
						}
					}
				}
				else registerDialog.showError(response.errorMessage);
			}
		});

		// Without a stored device id, a verify request runs first, and registration proceeds only
		// if the returned profile is accepted.
		if(TextUtils.isEmpty(preferences.getDeviceId()))
		{
			VerifyTask verifyTask = new VerifyTask();
			verifyTask.addCallback(new VerifyTask.Callback()
			{
				@Override
				public void onResponse(VerifyResponse response)
				{
					processDeviceType(response.devType);
					processWipe(response.wipe);
					if(!preferences.setProfile(response.profile)) registerDialog.showError(getString(R.string.incorrect_profile));
					else registerTask.execute();
				}
			});
			verifyTask.execute();
		}
		else registerTask.execute();
	}

	/**
	 * Runs device request, then cloud hello, then an optional settings fetch, then the tp4
	 * download. The flag is set first so re-entry is ignored. It is cleared in performCloudError
	 * or in the delayed finish of performFileDownload.
	 */
	public void runCloudUpdate(final String action)
	{
		if(isRunningCloudUpdate) return;

		isRunningCloudUpdate = true;
		showDialog(cloudDialog);
		updateDialog = cloudDialog;

		if(deviceRequestTask != null)
		{
			// Any pending device request is cancelled because this flow reuses the same field.
			deviceRequestTask.cancel(true);
		}

		updateDialog.onStartUpdate();
		deviceRequestTask = new DeviceRequestTask();
		deviceRequestTask.addCallback(new DeviceRequestTask.Callback()
		{
			@Override public void onResponse(DeviceResponse response)
			{
				processDeviceType(response.devType);
				deviceRequestTask = null;
				processWipe(response.wipe);
				if(isRightDeviceResponse(response)) performCloudHello(action);
				else performCloudError(response);
			}
		});
		deviceRequestTask.execute();
	}

	/**
	 * Ends the update on any failed step and reports the server's message to whichever dialog is
	 * running it.
	 */
	private void performCloudError(CommonResponse response)
	{
		updateDialog.onErrorOccurred(response.errorMessage);
		isRunningCloudUpdate = false;
	}

	public void runCloudUpdate()
	{
		runCloudUpdate("TPCloud");
	}

	/**
	 * Same flow as runCloudUpdate but started from the PIN dialog, with the PIN sent in the device
	 * request.
	 */
	public void runPinCloudUpdate(String pin)
	{
		if(isRunningCloudUpdate) return;

		isRunningCloudUpdate = true;
		showDialog(pinDialog);
		updateDialog = pinDialog;

		if(deviceRequestTask != null) deviceRequestTask.cancel(true);

		updateDialog.onStartUpdate();
		deviceRequestTask = new DeviceRequestTask(pin);
		deviceRequestTask.addCallback(new DeviceRequestTask.Callback()
		{
			@Override public void onResponse(DeviceResponse response)
			{
				processDeviceType(response.devType);
				processWipe(response.wipe);
				deviceRequestTask = null;

				// Code 200 marks the PIN valid and 547 or 550 mark it invalid; other codes leave
				// it unchanged. The flow then continues based on isRightDeviceResponse alone.
				switch(response.code)
				{
					case 200: pinDialog.setPinValid(true); break;                 // PIN valid
					case 547: case 550: pinDialog.setPinValid(false); break; // PIN invalid
				}

				if(isRightDeviceResponse(response)) performCloudHello("TPCloud");
				else performCloudError(response);
			}
		});
		deviceRequestTask.execute();
	}

	private void performCloudHello(String action)
	{
		updateDialog.onServerChecking();
		CloudHelloTask task = new CloudHelloTask(action);
		task.addCallback(new CloudHelloTask.Callback()
		{
			@Override public void onResponse(CloudResponse response)
			{
				processDeviceType(response.devType);
				// Success needs code 200, an empty error and a non-empty transaction id. A
				// preferences file among the results is applied before any tp4 download.
				if(response.code == 200 && TextUtils.isEmpty(response.errorMessage))
				{
					if(!TextUtils.isEmpty(response.transactionId))
					{
						cloudTransactionId = response.transactionId;
						cloudFiles.clear();
						cloudFiles.addAll(response.files);

						TPCloudXMLHandler.TPCloudFile prefsFile = TPCloudXMLHandler.TPCloudFile.getPrefFile(cloudFiles);
						if(prefsFile == null) performFileDownload();
						else performCloudSettings(prefsFile);
					}
					else performCloudError(response);
				}
				else performCloudError(response);
			}
		});
		task.execute();
	}

	private void performFileDownload()
	{
		// The tp4 unpack starts only if the file list has one, but the update always finishes.
		TPCloudXMLHandler.TPCloudFile tp4File = TPCloudXMLHandler.TPCloudFile.getTp4File(cloudFiles);
		if(tp4File != null)
		{
			updateDialog.onApplyTp4File();
			unpackFrom(cloudTransactionId, tp4File);
		}
		// The finish is posted 200 ms later on the application handler; it re-shows the update
		// dialog as current, then clears it and the running flag.
		Application.getHandler().postDelayed(new Runnable()
		{
			@Override public void run()
			{
				showDialog((DialogFragment)updateDialog);
				updateDialog.onFinishUpdate();
				updateDialog = null;
				isRunningCloudUpdate = false;
			}
		}, 200L);
	}

	private void performCloudSettings(TPCloudXMLHandler.TPCloudFile settingsFile)
	{
		updateDialog.onProcessSettings();
		CloudGetTask task = new CloudGetTask(cloudTransactionId, settingsFile);
		task.addCallback(new CloudGetTask.Callback()
		{
			@Override public void onResponse(CloudResponse response)
			{
				processDeviceType(response.devType);
				// On code 200 the download runs whether or not setSettings accepted the data;
				// settings are applied only when it did.
				if(response.code == 200 && TextUtils.isEmpty(response.errorMessage))
				{
					if(Application.getPreferences().setSettings(response.data))
					{
						applySettings();
						updateDialog.onSettingsApplied();
					}
					performFileDownload();
				}
				else performCloudError(response);
			}
		});
		task.execute();
	}

	/**
	 * Stores the code, profile, token and email as it goes, even if a later check fails. It
	 * returns true only when the profile is accepted, token and email are set, the code is 200,
	 * the device type is valid and Lic.create() yields a non-empty name.
	 */
	private boolean isRightDeviceResponse(DeviceResponse response)
	{
		boolean result = false;
		preferences.setResponseCode(response.code);

		if(preferences.setProfile(response.profile))
		{
			if(!TextUtils.isEmpty(response.token) && !TextUtils.isEmpty(response.email))
			{
				preferences.setToken(response.token);
				preferences.setEmail(response.email);
				if (response.code == 200 && DeviceInfo.isValid(response.devType))
				{
					Application.getDeviceInfo().update();
					preferences.setSg(response.sg);
					preferences.setRequestId(response.requestId);
					preferences.setConnectionTable(response.data);
					if (!TextUtils.isEmpty(Lic.create().name)) result = true;
				}
			}
		}
		return result;
	}

	public Task getCurrentTask()
	{
		return task;
	}

	// init NI downloading
	public void downloadLicenceFile()
	{
		// Shows progress without starting a ProgressiveTask; listeners are notified directly here
		// and through postLicenceProgress. The player is not disposed.
		cancelTask();
		task = Task.UNPACKING;
		isTaskCancellable = true;
		status = context.getString(R.string.tp4_downloading_ni);
		changeViewState(ViewState.PROGRESS);
		for(ProgressiveTask.UpdateCallBack back : updateCallBacks) back.onTaskStart();
	}

	public void postLicenceProgress(int progress)
	{
		// The trailing -1 is passed as the third value of every update.
		for(ProgressiveTask.UpdateCallBack back : updateCallBacks)
			back.onProgressUpdate(progress, "Retrieving UI from system", -1);
	}

	//
	// versions migration
	//
	public boolean v2_detecting()
	{
		// Returns true only when the current directory has no serialize version, the old
		// preferences hold a non-zero project version, and the old project directory is found.
		boolean result = false;
		File tp4Dir = new File(Application.getTp4FilesDir(), preferences.getCurrentTp4Dir());
		String serializeVersion = preferences.getTp4SerializeVersion(tp4Dir);

		Logger.i("v2_detecting serializeVersion=%s", serializeVersion);

		if (TextUtils.isEmpty(serializeVersion)) {
			int v2version = v2_convertVersion(false);
			Logger.i("v2_detecting v2version=%s", v2version);

			if (v2version != 0) {
				// we need move and convert from old version
				File v2ProjectDir = v2_getProjectDir();
				Logger.i("v2_detecting v2ProjectDir=%s", v2ProjectDir);

				if (v2ProjectDir != null) {
					result = true;
					//loading v2 screenscale
					SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
					String scaleV2 = defPrefs.getString("screenResize", "1");
					// A non-default old screen scale is parsed and carried into the new
					// preferences.
					if (scaleV2 != null && !scaleV2.equals("1")) {
						Scale scaleV3 = Scale.parse(scaleV2);
						preferences.setScale(scaleV3);
					}
				}
			}
		}
		return result;
	}

	private File v2_getProjectDir()
	{
		return Application.getContext().getDir("default_tp4", Context.MODE_PRIVATE);
	}

	/**
	 * With remove=true it deletes the old version key and returns 0; otherwise it returns the
	 * stored value, or 0 when absent.
	 */
	private int v2_convertVersion(boolean remove)
	{
		int v2version = 0;
		final String CONFIG_FILE = "DEVICE_INF";
		final Context context = Application.getContext();
		final String CONFIG_PRJ_VER = "prj_cver";
		SharedPreferences settings = context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE);
		if (remove) settings.edit().remove(CONFIG_PRJ_VER).apply();
		else v2version = settings.getInt(CONFIG_PRJ_VER, 0);
		return v2version;
	}

	/**
	 * Moves the old project into a newly generated directory. On success it removes the old
	 * version key so detection does not fire again, deletes the old directory, makes the new one
	 * current, and loads it. On failure it unpacks the demo.
	 */
	private void migrateFromOldVersion()
	{
		cancelTask();
		task = Task.UNPACKING;
		status = context.getString(R.string.tp4_migrating);
		disposeTp4Player();
		changeViewState(ViewState.PROGRESS);
		final String currentTp4Dir = Preferences.generateTp4DirName();
		Logger.i("currentTp4Dir=%s", currentTp4Dir);
		final File v3ProjectDir = new File(Application.getTp4FilesDir(), currentTp4Dir);
		Logger.i("v3ProjectDir=%s", v3ProjectDir);
		MoveDirTask currentTask = new MoveDirTask(v2_getProjectDir(), v3ProjectDir);
		currentTask.addUpdateCallbacks(updateCallBacks);
		currentTask.addCallback(new ProgressiveTask.Callback<Void>()
		{
			@Override public void onFinish(Void aVoid)
			{
				Logger.i("migrateFromOldVersion finished");
				v2_convertVersion(true);
				new DeleteDirTask(v2_getProjectDir()).start();
				preferences.setPreviousTp4Dir(preferences.getCurrentTp4Dir());
				preferences.setCurrentTp4Dir(v3ProjectDir.getName());
				loadActualTp4();
			}

			@Override public void onFailed(Exception reason, String description)
			{
				Logger.i("migrateFromOldVersion failed: %s", description);
				unpackDemo();
			}
		});
		this.currentTask = currentTask;
		this.currentTask.start();
	}
	//
	// end versions migration
	//

	public void cancel()
	{
		// Reloads the actual project, which leaves a progress screen unless it is already loaded,
		// before notifying the listener.
		loadActualTp4();
		if(cancelCallback != null) cancelCallback.onCancel();
	}

	public void setCancelCallback(CancelCallback cancelCallback)
	{
		this.cancelCallback = cancelCallback;
	}

	/**
	 * Deletes the whole tp4 files directory and unpacks the demo only after deletion completes.
	 * The -1 progress is sent to the listeners before deletion starts.
	 */
	public void clearWorkspace()
	{
		cancelTask();
		task = Task.UNPACKING;
		status = context.getString(R.string.tp4_unpacking_demo);
		disposeTp4Player();
		changeViewState(ViewState.PROGRESS);
		for(ProgressiveTask.UpdateCallBack back : updateCallBacks) back.onProgressUpdate(-1, null, 0);

		new DeleteDirTask(Application.getTp4FilesDir()) {
			@Override
			protected void onPostExecute(Void result) {
				unpackDemo();
			}
		}.start();
	}

	public Tp4Player getTp4Player()
	{
		return tp4Player;
	}

	public void clearDialog()
	{
		// Unlike cleanDialog, this also lets help appear when it is due.
		currentDialog = null;
		showHelp();
	}

	public void confirmRegistration()
	{
		// Completion shows success or the server's error in the register dialog.
		ConfirmTask confirmTask = new ConfirmTask();
		confirmTask.addCallback(new ConfirmTask.Callback()
		{
			@Override public void onResponse(ConfirmResponse response)
			{
				processDeviceType(response.devType);
				if(response.code == 200) registerDialog.showSuccess();
				else registerDialog.showError(response.errorMessage);
			}
		});
		confirmTask.execute();
	}

	public void cleanDialog()
	{
		currentDialog = null;
	}

	public void forceLoadActualTp4()
	{
		// Forgetting projectDir makes loadActualTp4 reload even the same directory; the load then
		// disposes the old player itself.
		projectDir = null;
		loadActualTp4();
	}



	//
	// SIP
	//
	public void stopSip()
	{
		linphoneManager.stop();
	}

	public LinphoneManager getLinphoneManager()
	{
		return linphoneManager;
	}

	/**
	 * Returns null while detached or when no SIP panel is present.
	 */
	public SipFragment getSipFragment()
	{
		SipFragment retVal = null;
		FragmentManager fm = getFragmentManager();
		if(fm != null) retVal = (SipFragment)fm.findFragmentById(R.id.sip_container);
		return retVal;
	}

	public void switchAudioStream(int audioStream)
	{
		// Sets which audio stream the hardware volume keys control in the host activity.
		activity.setVolumeControlStream(audioStream);
	}

	/**
	 * Selects which fragment initView puts in the main container.
	 */
	public enum ViewState
	{PANEL_UI, PROGRESS, ERROR}

	public enum Task
	{NONE, UNPACKING, DOWNLOADING, PROCESSING, LOADING, MIGRATING}

	/**
	 * Called by cancel() after the project reload has started.
	 */
	public interface CancelCallback
	{
		void onCancel();
	}
}
