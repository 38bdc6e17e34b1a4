/*
 * Runs the touch-panel main screen. On creation it hands this activity's handler and context to
 * the app-wide singletons, loads a stored project (custom first, then default, else builds the
 * default) and starts the sound player and a five-second idle-page timer. In developer mode it
 * also starts TCP and UDP servers that receive new projects. Each project load reports through
 * DefaultTP4CallBackImpl: it shows a progress screen on start, and on finish it restores the page
 * view and calls showTP4 to open the power-up page and popups and reset levels and channels.
 * Broadcast receivers apply changed settings, hide or show the pages, show dialogs driven by
 * Bar.getDays, open keyboards, pass battery levels and choose between Wi-Fi and mobile data.
 * onDestroy clears isEnable first so late callbacks do nothing, then stops the servers and timer,
 * saves the project's orientation for the next start and tears down the singletons.
 */
package com.weltero.tpcontrol.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.Application;
import com.weltero.tpcontrol.R;
import com.weltero.tpcontrol.command.Command;
import com.weltero.tpcontrol.command.NetLinksConnectionError;
import com.weltero.tpcontrol.event.BatteryManager;
import com.weltero.tpcontrol.event.ClockManager;
import com.weltero.tpcontrol.event.ColorPickerManager;
import com.weltero.tpcontrol.event.ConnectManager;
import com.weltero.tpcontrol.event.Event;
import com.weltero.tpcontrol.event.EventDispatcher;
import com.weltero.tpcontrol.event.EventFactory;
import com.weltero.tpcontrol.file.ResourceManager;
import com.weltero.tpcontrol.level.LevelManager;
import com.weltero.tpcontrol.net.Bar;
import com.weltero.tpcontrol.net.DynamicImagesManager;
import com.weltero.tpcontrol.net.NetLinxNetworkListener;
import com.weltero.tpcontrol.net.NetLinxNetworkManager;
import com.weltero.tpcontrol.parser.CallBack;
import com.weltero.tpcontrol.parser.StreamFactory;
import com.weltero.tpcontrol.parser.impl.StreamFactoryImpl;
import com.weltero.tpcontrol.preference.CurrentPreferences;
import com.weltero.tpcontrol.preference.Preferences;
import com.weltero.tpcontrol.tptransfer.answers.AnswerSearchV1;
import com.weltero.tpcontrol.tptransfer.socket.TCPSocketServer;
import com.weltero.tpcontrol.tptransfer.socket.UDPSocketServer;
import com.weltero.tpcontrol.tp4.manager.FileManager;
import com.weltero.tpcontrol.utils.MPlayer;
import com.weltero.tpcontrol.view.KeyboardDialog;
import com.weltero.tpcontrol.view.PageLayoutFactory;
import com.weltero.tpcontrol.view.VolumeManager;
import com.weltero.tpcontrol.view.WaitAlert;
import com.weltero.tpcontrol.xml.TP4Data;
import com.weltero.tpcontrol.xml.draw.Draw;
import com.weltero.tpcontrol.xml.draw.DrawHandler;
import com.weltero.tpcontrol.xml.map.MapElement;
import com.weltero.tpcontrol.xml.prj.Project;
import com.weltero.tpcontrol.xml.texteffect.XMLParserEffect;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class StartUPActivity extends Activity implements ActivityConst, NetLinxNetworkListener{

	private static final String TAG = StartUPActivity.class.getSimpleName();

	/**
	 * Created on the thread that runs onCreate, so it posts to the UI thread; AppContext, the
	 * player and the project callback use it for every view update.
	 */
	Handler handler = new Handler();

	/**
	 * Set when a project load's start callback runs and cleared by finish or rollback; static so
	 * other classes can read it.
	 */
	public static boolean startTransfer = false;

	public static boolean showCLA = true;

	private SharedPreferences preferences;

	private FrameLayout contentView;

	private File dir;

	/**
	 * Idle time in milliseconds before FlipTimerTask shows the idle page, kept as minutes times
	 * 60000, so 5 becomes 300000; 0 turns flipping off.
	 */
	private long inactiveFlipPage;

	/**
	 * Shared with AppContext; runs the periodic flip check and the delayed AlertLicenseTask, and
	 * is cancelled and nulled in onDestroy.
	 */
	private Timer timerFlip;

	/**
	 * Non-null only while developer mode has them running; stopSocketServer nulls them once their
	 * threads have ended.
	 */
	private TCPSocketServer tcpSocketServer = null;
	private UDPSocketServer udpSocketServer = null;

	private TPControlListener listener = null;

	/**
	 * The running player and the directory it was started for; startPlayer compares against
	 * playerDir to keep a player that is already playing that project.
	 */
	private MPlayer player = null;

	private File playerDir = null;

	/**
	 * Time of the last touch; static so setLastTouchTime can restart the idle count from
	 * elsewhere, and 0 or less stops flipping.
	 */
	private static long lastTouchTime;

	/**
	 * Addresses of the four text areas the keyboard receiver fills with ^TXT events before opening
	 * a page keyboard popup: the two text areas get the current text, the two prompt areas the
	 * prompt.
	 */
	public static final int AP_KeyboardTextAreaMultiLine = 5;
	public static final int AP_KeyboardTextAreaSingleLine = 4;
	public static final int AP_KeyboardTextAreaPromptSingleLine = 6;
	public static final int AP_KeyboardTextAreaPromptMultiLine = 7;
	/**
	 * Action of the settings broadcast; onActivityResult sends it, and receiverChangeSettings and
	 * the network manager receive it.
	 */
	public static final String chSettings = "com.weltero.tpcontrol.action.CHANGE_SETTINGS";
	// held by this app alone (signature level), so no other app can send chSettings to its receivers
	public static final String chSettingsPermission = "com.weltero.tpcontrol.permission.CHANGE_SETTINGS";
	/**
	 * Action that runs receiverAlertLicense; AlertLicenseTask sends it again after a delay.
	 */
	public static final String ALLERT_LICENSE = "com.weltero.tpcontrol.ALLERT_LICENSE";
	/**
	 * Action whose boolean extra wake shows or hides the whole page view.
	 */
	public static final String wakeAndSleep = "com.weltero.tpcontrol.action.WAKE_SLEEP";

	/**
	 * One reusable dialog with the alertdialog layout; receiverAlertLicense fills its title,
	 * message and button.
	 */
	private Dialog dialog;

	/**
	 * True while a sleep broadcast keeps the page view hidden; the next touch shows it again.
	 */
	private boolean isSleep;

	private BroadcastReceiver receiverChangeSettings;
	private BroadcastReceiver receiverWakeAndSleep;
	private BroadcastReceiver receiverAlertLicense;
	private BroadcastReceiver receiverKeyboard;

	private BroadcastReceiver mBatInfoReceiver;

	private BroadcastReceiver networkReceiver;

	/**
	 * Wi-Fi address in WifiInfo's integer form, read each time the servers start.
	 */
	public static int ipAddress = 0;

	/**
	 * 0 while the 3G question is unanswered, 1 after yes and 2 after no. A Wi-Fi connection or
	 * onDestroy resets it to 0, so the question can be asked again.
	 */
	public static int mobileConnectionAnswer = 0;
	/**
	 * Stack trace of the last caught lifecycle error; the feedback dialog puts it into the email
	 * body.
	 */
	private static String emailMessage = null;

	private KeyboardDialog keyboardDialog;

	/**
	 * Cleared first in onDestroy, so battery, network and connection callbacks that arrive during
	 * teardown do nothing.
	 */
	private boolean isEnable;

	/**
	 * Port for both servers; startSocketServer starts nothing while it is 0 or less.
	 */
	private int serverPort;

	private boolean enableDeveloperMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The whole setup sits in one try: any exception logs its trace, keeps it for the feedback
		// email and shows dialog 1.
		try {
			super.onCreate(savedInstanceState);
			Log.w(TAG, "protected void onCreate(...)");

			isEnable = true;

			isSleep = false;

			// The dialog's layout is set here, before receiverAlertLicense is created, because
			// that receiver looks up its views in its field initializers.
			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setContentView(R.layout.alertdialog);

			// The handler goes to AppContext before any singleton that may post UI work through it
			// is created.
			AppContext.getInstance().setHandler(handler);

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

			requestWindowFeature(Window.FEATURE_NO_TITLE);

			// Parse text effects from the default draw resource
			XMLParserEffect.parse(getApplicationContext().getResources().openRawResource(R.raw.draw));

			preferences = PreferenceManager.getDefaultSharedPreferences(this);

			// Restore device orientation from preferences
			int orientation = preferences.getInt(getResources().getString(R.string.orientation), getRequestedOrientation());
			// The saved orientation is the one onDestroy derived from the last project's screen
			// size; the default is the current request, so a first start leaves it unchanged.
			if (getRequestedOrientation() != orientation) {
				setRequestedOrientation(orientation);
			}

			// Whenever the stored version differs from the resource default, it is overwritten
			// with that default, so device names and feedback mails carry the default.
			String version = preferences.getString(getResources().getString(R.string.key_version), getResources().getString(R.string.pref_version_default));
			if (!version.equalsIgnoreCase(getResources().getString(R.string.pref_version_default))) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(getResources().getString(R.string.key_version), getResources().getString(R.string.pref_version_default));
				editor.commit();
			}

			// Check preferences to default enable/disbale auto lock screen
			if (preferences.getBoolean(getResources().getString(R.string.key_enable_auto_lock), false)) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			// Check preferences -END-
			AppContext.getInstance().setHandler(handler);
			EventDispatcher.getInstance();
			// The network manager is enabled, bound to this activity as its listener and
			// registered for chSettings, so it sees the same settings broadcasts as
			// receiverChangeSettings.
			NetLinxNetworkManager.setEnable(true);
			NetLinxNetworkManager.getInstance().init(this);
			NetLinxNetworkManager.getInstance().setListener(this);
			registerReceiver(NetLinxNetworkManager.getInstance(), new IntentFilter(chSettings), chSettingsPermission, null);

			// Holds the project pages and sits behind TPControlListener; the progress screen
			// replaces it during a load, and finish or rollback puts it back.
			contentView = new FrameLayout(this);
			ViewGroup.LayoutParams layoutParams = getWindow().getAttributes();
			contentView.setLayoutParams(layoutParams);

			AppContext.getInstance().setContext(this);
			keyboardDialog = KeyboardDialog.getInstance();
			ResourceManager.getInstance().init(contentView.getContext());
			PageLayoutFactory.getInstanse().setContext(contentView.getContext());

			// Add the watch for clock events
			AppContext.getInstance().getClockTimer().addListener(ClockManager.getInstance());
			WaitAlert.getInstance();

			// Built on contentView and published in AppContext, so the event dispatcher can reach
			// the pages.
			listener = new TPControlListener(contentView);
			AppContext.getInstance().setControlListener(listener);

			IntentFilter intentFilter = new IntentFilter();
			IntentFilter intentWakeAndSleep = new IntentFilter();
			intentFilter.addAction(chSettings);
			intentWakeAndSleep.addAction(wakeAndSleep);
			IntentFilter intentAlertLicense = new IntentFilter();
			intentAlertLicense.addAction(ALLERT_LICENSE);

			// Register receiver for the Settings Activity to notify the
			// changing of preferences
			receiverChangeSettings = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Log.i("StartUPActivity", "Change Settings OnReceive().........");
					boolean restoreSettings = intent.getBooleanExtra("restoreSettings", false);
					// reset preferences to defaults
					if (restoreSettings) {
						// Clearing all preferences makes every later preferences read in this
						// receiver return its default.
						preferences.edit().clear().commit();
					}
					// set new Inactive page flip time
					try {
						// A pageFlipTime extra of 3 gives 180000 ms after the multiplication
						// below; a missing or undecodable value gives 0, which turns flipping off.
						if (restoreSettings) {
							inactiveFlipPage = Long.decode(preferences.getString(getResources().getString(R.string.key_inactivity_page_flip_time), "0"));
						} else {
							inactiveFlipPage = intent.getIntExtra("pageFlipTime", 0);
						}
					} catch (Exception e) {
						inactiveFlipPage = 0;
					}
					inactiveFlipPage *= 60 * 1000;
					// install prevent screen sleep flag
					boolean autoLock;
					if (restoreSettings) {
						autoLock = preferences.getBoolean(getResources().getString(R.string.key_enable_auto_lock), false);
					} else {
						autoLock = intent.getBooleanExtra("enableAutoLock", false);
					}
					if (autoLock) {
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					} else {
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
					// set device ID Name Version

					if (restoreSettings) {
						AnswerSearchV1.makeDeviceName(
								preferences.getString(getResources().getString(R.string.key_device_name),
										getResources().getString(R.string.pref_device_name_default)),
								preferences.getString(getResources().getString(R.string.key_device_id),
										getResources().getString(R.string.pref_device_id_default)),
								preferences.getString(getResources().getString(R.string.key_version),
										getResources().getString(R.string.pref_version_default)));
					} else {
						AnswerSearchV1.makeDeviceName(intent.getStringExtra("deviceName"), intent.getStringExtra("deviceID"), intent.getStringExtra("version"));
					}
					// configure enabling of the developer mode

					boolean devMode;
					if (restoreSettings) {
						devMode = preferences.getBoolean(getResources().getString(R.string.key_developer_mode), true);
					} else {
						devMode = intent.getBooleanExtra("developerMode", true);
					}
					// 10700 applies only when the extra is missing; on restore, the stored port
					// replaces it, and a value that does not decode keeps the extra.
					int tp = intent.getIntExtra("transferPort", 10700);
					if (restoreSettings) {
						try {
							String transferPort = preferences.getString(getResources().getString(R.string.key_transfer_port),
									getResources().getString(R.string.pref_transfer_port_default));
							tp = Integer.decode(transferPort);
						} catch (Exception ex) {
						}
					}

					// The servers restart only if none is running or the UDP port differs from tp,
					// so an unchanged port keeps open sessions; turning developer mode off always
					// stops them.
					if (devMode) {
						enableDeveloperMode = devMode;
						boolean needRestart = false;
						if (udpSocketServer == null) {
							needRestart = true;
						} else {
							if (udpSocketServer.getPort() != tp) {
								needRestart = true;
							}
						}
						if (needRestart) {
							// serverPort changes only on a restart, before startSocketServer reads
							// it.
							serverPort = tp;
							stopSocketServer();
							startSocketServer();
						}
					} else {
						enableDeveloperMode = devMode;
						stopSocketServer();
					}
					boolean clearUserPages;
					if (restoreSettings) {
						clearUserPages = preferences.getBoolean(getResources().getString(R.string.key_clear_user_pages), false);
					} else {
						clearUserPages = intent.getBooleanExtra("clearUserPages", false);
					}
					// The flag is a one-shot: it is stored back as false, then the current project
					// directory is deleted and the default project is rebuilt into it.
					if (clearUserPages) {
						// clear file
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean(getResources().getString(R.string.key_clear_user_pages), false);
						editor.commit();
						clearCustomTP4Dir();
						PrepareDefaultTP4Task task = new PrepareDefaultTP4Task();
						task.execute(contentView.getContext(), new DefaultTP4CallBackImpl(dir), new StreamFactoryImpl(StartUPActivity.this, dir));
					}

					boolean enable3G;
					if (restoreSettings) {
						enable3G = preferences.getBoolean(getResources().getString(R.string.key_enable_3g), false);
					} else {
						enable3G = intent.getBooleanExtra("enable3G", false);
					}
					// The 3G setting matters only without Wi-Fi: yes may ask the user, and no
					// disconnects the NetLinx link.
					if (!NetLinxNetworkManager.getInstance().isWifiConnection()) {
						if (enable3G) {
							mobileConnectionOn();
						} else {
							NetLinxNetworkManager.getInstance().getConfig().setDisconnect(true);
						}
					}
				}
			};

			// Register receiver that notifies that wake and sleep the
			// screen
			receiverWakeAndSleep = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Log.i("StartUPActivity", "Wake and Sleep OnReceive().........");
					boolean wake = intent.getBooleanExtra("wake", false);
					isSleep = !wake;
					if (wake) {
						Log.i(TAG, "Screen hight bright");
						contentView.setVisibility(View.VISIBLE);
					} else {
						contentView.setVisibility(View.INVISIBLE);
					}
				}
			};

			// Reacts to the values Bar reports. When Bar.getForce is true, the project directory
			// is wiped and the default project rebuilt first; then Bar.getDays picks the dialog to
			// show, or cancels a showing dialog when it is not negative.
			receiverAlertLicense = new BroadcastReceiver() {

				// Looked up once, when the receiver is created, from the dialog built at the start
				// of onCreate.
				TextView text = (TextView) dialog.findViewById(R.id.AlertMessage);
				TextView title = (TextView) dialog.findViewById(R.id.AlertTitle);
				Button button = (Button) dialog.findViewById(R.id.AlertButton);

				@Override
				public void onReceive(Context context, Intent intent) {
					if (Bar.getForce()) {
						clearCustomTP4Dir();
						WaitAlert.getInstance().destroy();
						PrepareDefaultTP4Task task = new PrepareDefaultTP4Task();
						task.execute(contentView.getContext(), new DefaultTP4CallBackImpl(dir), new StreamFactoryImpl(StartUPActivity.this, dir));
					}

					int i = Bar.getDays();
					Log.i("StartUPActivity", "i=" + i);
					if (i < 0) {
						// Values below -1000 are shifted by 1000 before the switch; for example
						// -1512 becomes -512, which selects case 512.
						if (i < -1000) {
							i = i + 1000;
							switch (i * (-1)) {
							case 512:
								title.setText(R.string.s1);
								text.setText(R.string.s10);
								button.setVisibility(View.INVISIBLE);
								// Back and Menu cancel the dialog and finish the activity; every
								// key returns true, so no key reaches anything else while the
								// dialog shows.
								dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
										if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
											dialog.cancel();
											finish();
										}
										return true;
									}
								});
								dialog.show();
								break;
							// The only case that keeps its button: a press schedules
							// AlertLicenseTask for 30000 ms later, which sends ALLERT_LICENSE and
							// runs this receiver again.
							case 511:
								title.setText(R.string.s3);
								text.setText(R.string.s2);
								button.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										AlertLicenseTask my = new AlertLicenseTask();
										timerFlip.schedule(my, 30000);
										dialog.cancel();
									}
								});
								dialog.show();
								break;
							case 529:
								title.setText(R.string.s1);
								text.setText(R.string.s12);
								button.setVisibility(View.INVISIBLE);
								dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
										if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
											dialog.cancel();
											finish();
										}
										return true;
									}
								});
								dialog.show();
								break;
							default:
								title.setText(R.string.s1);
								text.setText(R.string.s8);
								button.setVisibility(View.INVISIBLE);
								dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
										if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
											dialog.cancel();
											finish();
										}
										return true;
									}
								});
								dialog.show();
								break;
							}
						} else {
							title.setText(R.string.s1);
							text.setText(R.string.s2);
							button.setVisibility(View.INVISIBLE);
							dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
								public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
										dialog.cancel();
										finish();
									}
									return true;
								}
							});
							dialog.show();
						}
					} else {
						if (dialog != null && dialog.isShowing()) {
							dialog.cancel();
						}
					}
				}
			};

			IntentFilter intentFilterKeyboard = new IntentFilter();
			intentFilterKeyboard.addAction("com.weltero.BRADCAST_KEYBOARDDIALOG");
			// Opens or closes a keyboard for the command in the extras: a page popup when the
			// project defines one for it, and KeyboardDialog otherwise.
			receiverKeyboard = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String sCmd = intent.getStringExtra("cmd");
					String sPrompt = intent.getStringExtra("prompt");
					String sText = intent.getStringExtra("text");
					// These commands first close the _keypad and _keyboard popups on port 1.
					if (sCmd.equalsIgnoreCase("@AKR") || sCmd.equalsIgnoreCase("AKEYR")) {
						Event e = EventFactory.createEvent("@PPF-_keypad");
						if (e != null) {
							e.setAddressPort((short) 1);
							EventDispatcher.getInstance().dispatchEvent(e);
						}
						e = EventFactory.createEvent("@PPF-_keyboard");
						if (e != null) {
							e.setAddressPort((short) 1);
							EventDispatcher.getInstance().dispatchEvent(e);
						}
					}
					String popupKeyboard = KeyboardDialog.existPopupForCommand(sCmd);
					Log.i("onReceive", "popupKeyboard=" + popupKeyboard);
					if (popupKeyboard != null) {
						// We show the keyboard in page
						if (KeyboardDialog.isCloseDialogCommand(sCmd)) {
							Event e = EventFactory.createEvent("@PPF-" + popupKeyboard);
							if (e != null) {
								e.setAddressPort((short) 1);
								EventDispatcher.getInstance().dispatchEvent(e);
							}
						} else {
							// The popup is opened only after the four text areas are filled on
							// port 0, so it appears with the text and prompt already set; null
							// extras become empty strings.
							Event event = EventFactory.createEvent("@PPN-" + popupKeyboard);
							if (event != null) {
								event.setAddressPort((short) 1);
								Event e = EventFactory.createEvent("^TXT-" + AP_KeyboardTextAreaMultiLine + ",0," + (sText != null ? sText : ""));
								if (e != null) {
									e.setAddressPort((short) 0);
									EventDispatcher.getInstance().dispatchEvent(e);
								}
								e = EventFactory.createEvent("^TXT-" + AP_KeyboardTextAreaSingleLine + ",0," + (sText != null ? sText : ""));
								if (e != null) {
									e.setAddressPort((short) 0);
									EventDispatcher.getInstance().dispatchEvent(e);
								}
								e = EventFactory.createEvent("^TXT-" + AP_KeyboardTextAreaPromptMultiLine + ",0," + (sPrompt != null ? sPrompt : ""));
								if (e != null) {
									e.setAddressPort((short) 0);
									EventDispatcher.getInstance().dispatchEvent(e);
								}
								e = EventFactory.createEvent("^TXT-" + AP_KeyboardTextAreaPromptSingleLine + ",0," + (sPrompt != null ? sPrompt : ""));
								if (e != null) {
									e.setAddressPort((short) 0);
									EventDispatcher.getInstance().dispatchEvent(e);
								}
								EventDispatcher.getInstance().dispatchEvent(event);
							}
						}
					} else {
						// Without a page popup, the native KeyboardDialog is reused when one
						// exists, so only one is ever created here.
						if (KeyboardDialog.isCloseDialogCommand(sCmd)) {
							if (keyboardDialog != null) {
								keyboardDialog.close();
							}
						} else {
							if (keyboardDialog == null) {
								keyboardDialog = new KeyboardDialog(StartUPActivity.this, sCmd, sText, sPrompt);
							} else {
								keyboardDialog.init(sCmd, sText, sPrompt);
							}
						}
					}

				}
			};
			// Only the settings receiver requires senders to hold chSettingsPermission; the
			// keyboard, wake and license receivers accept broadcasts from any sender.
			registerReceiver(receiverKeyboard, intentFilterKeyboard);

			registerReceiver(receiverChangeSettings, intentFilter, chSettingsPermission, null);
			registerReceiver(receiverWakeAndSleep, intentWakeAndSleep);
			registerReceiver(receiverAlertLicense, intentAlertLicense);

			// Forwards the battery level extra (0 if missing) to BatteryManager while the activity
			// is enabled.
			mBatInfoReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (isEnable) {
						int level = intent.getIntExtra("level", 0);
						BatteryManager.getInstance().onLevelChanged(level);
					}
				}
			};

			registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

			// Network Manager bloc

			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetLinxNetworkManager.getInstance().setConnectivityManager(cm);

			// A connected Wi-Fi network resets the 3G answer and stops mobile use. Another network
			// that connects while no answer is stored asks the user, but only if the remote host
			// check passes; exceptions are logged.
			networkReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if (isEnable) {
						try {
							NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
							Log.d(TAG, "type=" + info.getType() + ", state=" + info.getState());
							if (info.getType() == ConnectivityManager.TYPE_WIFI && info.getState() == State.CONNECTED) {
								mobileConnectionAnswer = 0;
								NetLinxNetworkManager.getInstance().setUse3G(false);
							} else if (mobileConnectionAnswer == 0 && info.getState() == State.CONNECTED) {
								if (NetLinxNetworkManager.getInstance().checkRemoteHost()) {
									mobileConnectionOn();
								}
							}
						} catch (Exception e) {
							Log.d(TAG, Log.getStackTraceString(e));
						}
					}
				}
			};
			IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(networkReceiver, networkFilter);

			// The telephony device id, when present, supplies the identifier bytes that
			// AnswerSearchV1 uses.
			final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			final String id = tm.getDeviceId();
			if (null != id) {
				AnswerSearchV1.setUdid(id.getBytes());
			}
			try {
				// A failure in Bar.barStart is only logged, so startup goes on.
				Bar.barStart();
			} catch (Exception el) {
				el.printStackTrace();
			}
			// Load default drawXma object for image requesting verifications
			prepareDrawXMA();
			// Tries the custom project, then the default one, and builds the default from scratch
			// only when neither loads; loadDump leaves dir on the last directory it tried.
			if (!loadDump("custom_tp4")) {
				if (!loadDump("default_tp4")) {
					PrepareDefaultTP4Task task = new PrepareDefaultTP4Task();
					task.execute(contentView.getContext(), new DefaultTP4CallBackImpl(dir), new StreamFactoryImpl(StartUPActivity.this, dir));
					Log.i(TAG, "created default");
				} else {
					Log.i(TAG, "loaded default");
				}
			} else {
				Log.i(TAG, "loaded custom");
			}
			// Start the media player for the project directory chosen above
			startPlayer(dir);

			String transferPort = preferences.getString(getResources().getString(R.string.key_transfer_port),
					getResources().getString(R.string.pref_transfer_port_default));
			String time = preferences.getString(getResources().getString(R.string.key_inactivity_page_flip_time), "0");

			enableDeveloperMode = preferences.getBoolean(getResources().getString(R.string.key_developer_mode), true);

			// Restore volume level for sound button
			VolumeManager vm = VolumeManager.getInstance();
			vm.setCurrentVolume(vm.loadVolume());

			// Stays 0 when the stored port does not decode, which keeps the servers off.
			serverPort = 0;
			try {
				// A stored value of 2 gives 120000 ms; text that does not decode gives 0, so
				// flipping stays off.
				inactiveFlipPage = Long.decode(time) * 60 * 1000;
			} catch (NumberFormatException ex) {
				inactiveFlipPage = 0;
				Log.w(TAG, ex.getMessage());
			}
			if (null != transferPort) {
				try {
					serverPort = Integer.decode(transferPort);
				} catch (NumberFormatException ex) {
					Log.e(TAG, Log.getStackTraceString(ex));
				}
			}
			timerFlip = new Timer();
			FlipTimerTask timerFlipTask = new FlipTimerTask();
			// Checks for idleness every 5 seconds, starting 5 seconds after creation, so a flip
			// can come up to 5 seconds after the limit passes.
			timerFlip.scheduleAtFixedRate(timerFlipTask, 5000, 5000);

			AppContext.getInstance().setTimer(timerFlip);
			// The idle count starts at creation, not at the first touch.
			lastTouchTime = System.currentTimeMillis();

			// Runs last, because it needs serverPort and enableDeveloperMode to be read first.
			startSocketServer();
		} catch (Exception eGlobal) {
			Log.d(TAG, Log.getStackTraceString(eGlobal));
			emailMessage = Log.getStackTraceString(eGlobal);
			showDialog(1);
		}
	}

	/**
	 * Opens the system chooser for a plain-text email to the address in R.string.EmailTo.
	 */
	protected void sendEmail(String subj, String body) {
		Log.d(TAG, "sendEmail = " + getResources().getString(R.string.EmailTo));
		String[] mailto = { getResources().getString(R.string.EmailTo) };
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_EMAIL, mailto);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subj);
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, "SendMail"));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(getResources().getString(R.string.EmailTitle));

		LayoutInflater factory = LayoutInflater.from(this);
		final View textEntryView = factory.inflate(R.layout.alert_dialog, null);
		alert.setView(textEntryView);
		TextView tv = (TextView) textEntryView.findViewById(R.id.feedbackTV);
		// A touch on the feedback text sends the stored stack trace, headed by the stored version,
		// by email.
		tv.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				String version = "";
				try {
					version = preferences.getString(getResources().getString(R.string.key_version), getResources().getString(R.string.pref_version_default));
				} catch (Exception e) {
					Log.d(TAG, Log.getStackTraceString(e));
				}
				String body = "TPControl v" + version + "\n" + emailMessage;
				sendEmail("TPC Feedback", body);
				return false;
			}
		});
		alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			/**
			 * What to do when the Ok button is clicked
			 */
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		return alert.create();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		final int action = event.getAction();
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_VOLUME_UP:
			if (action == KeyEvent.ACTION_UP) {
				VolumeManager.getInstance().increaseVolume();
			}
			break;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			if (action == KeyEvent.ACTION_UP) {
				VolumeManager.getInstance().decreaseVolume();
			}
			break;
		default:
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	/**
	 * Reads enable3G from the saved preferences, not from a broadcast extra, and asks only while
	 * no answer is stored; yes enables 3G, and no disconnects.
	 */
	private void mobileConnectionOn() {
		Log.i(TAG, "mobileConnectionOn");
		boolean enable3G = preferences.getBoolean(getResources().getString(R.string.key_enable_3g), false);
		if (mobileConnectionAnswer == 0 && enable3G) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage("Do you want to use 3G to connect for this session?").setCancelable(false)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							mobileConnectionAnswer = 1;
							NetLinxNetworkManager.getInstance().setUse3G(true);
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							mobileConnectionAnswer = 2;
							NetLinxNetworkManager.getInstance().getConfig().setDisconnect(true);
							dialog.cancel();
						}
					});
			dialog.create();
			dialog.show();
		}
	}

	/**
	 * Sets the field dir to projectDir as a side effect, and returns true when a load task was
	 * started for an existing directory.
	 */
	private boolean loadDump(String projectDir) {
		boolean isSuccess = false;
		dir = StartUPActivity.this.getDir(projectDir, Context.MODE_PRIVATE);
		if (!dir.exists()) {
			boolean rc = dir.mkdir();
			Log.i(TAG, "Create dir " + dir.getName() + ": " + rc);
			isSuccess = true;
		} else {
			StreamFactory streamFactory = new StreamFactoryImpl(StartUPActivity.this, dir);
			int convertVersion = streamFactory.getConvertVersion();
			int loadState = -1;
			// The stored conversion version is compared with the hash of the default version
			// string; on a mismatch, state 2 forces a reload from prj.xma.
			if (convertVersion != StartUPActivity.this.getResources().getString(R.string.pref_version_default).hashCode()) {
				// project was converted by another version, reload it from XML
				loadState = 2;
			} else {
				loadState = streamFactory.getLoadState();
			}
			// State 2 needs prj.xma and state 3 needs prj.xma.ser; any other state, or a missing
			// matching file, returns false, so the caller moves to the next directory.
			if ((((new File(dir, "prj.xma")).exists()) && (loadState == 2))
					|| (((new File(dir, "prj.xma.ser")).exists()) && loadState == 3)) {
				// Load dump from diretory projectDir
				CallBack callBack = new DefaultTP4CallBackImpl(dir);
				LoadDumpTask task = new LoadDumpTask();
				task.execute(callBack, streamFactory, loadState);
				isSuccess = true;
			}
		}
		return isSuccess;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		// Request code 0; onActivityResult handles the isChange result.
		case R.id.itemPreferences:
			Intent intent = new Intent();
			intent.setClass(this, Preferences.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.itemPreferencesQuit:
			finish();
			break;
		// Downloads the demo project into custom_tp4. The local dir hides the field, so the field
		// keeps its directory.
		case R.id.itemPreferencesDownloadDefaultTP4:
			final DownloadDemoTP4Task task = new DownloadDemoTP4Task();
			// Need create the directory
			File dir = StartUPActivity.this.getDir("custom_tp4", Context.MODE_PRIVATE);
			if (!dir.exists()) {
				dir.mkdir();
			}
			final StreamFactory streamFactory = new StreamFactoryImpl(StartUPActivity.this, dir);
			final CallBack callBack = new DefaultTP4CallBackImpl(dir);
			task.execute(this, callBack, streamFactory);
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	protected void onStart() {
		Log.i(TAG, "protected void onStart()");
		super.onStart();
		// AppContext is given this activity's handler again on each start.
		AppContext.getInstance().setHandler(handler);
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "protected void onResume()");
		try {
			super.onResume();
			// The active flag decides whether makeNotification posts anything.
			AppContext.getInstance().setActivityActive(true);
		} catch (Exception eGlobal) {
			Log.d(TAG, Log.getStackTraceString(eGlobal));
			emailMessage = Log.getStackTraceString(eGlobal);
			showDialog(1);
		}
	}

	@Override
	protected void onPause() {
		Log.i(TAG, "protected void onPause()");
		try {
			super.onPause();
			AppContext.getInstance().setActivityActive(false);
		} catch (Exception eGlobal) {
			Log.d(TAG, Log.getStackTraceString(eGlobal));
			emailMessage = Log.getStackTraceString(eGlobal);
			showDialog(1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "protected void onActivityResult(...)");
		// Changed settings are applied only if the user agrees.
		if (data != null && data.getBooleanExtra("isChange", false)) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage("Settings were changed.\nDo you want to apply changed settings?").setCancelable(false)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						// Yes packs the current preferences into a chSettings broadcast, which
						// runs receiverChangeSettings and the network manager.
						public void onClick(DialogInterface dialog, int id) {
							CurrentPreferences cpr = new CurrentPreferences(preferences, getResources());
							Intent intent = new Intent();
							intent.setAction(chSettings);
							intent.putExtras(cpr.getIngent());
							sendBroadcast(intent);
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						// No resets the two one-shot flags, so they do not act on a later
						// broadcast.
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							SharedPreferences.Editor editor = preferences.edit();
							editor.putBoolean(getResources().getString(R.string.key_clear_user_pages), false);
							editor.putBoolean(getResources().getString(R.string.key_restore_all_settings), false);
							editor.commit();
						}
					});
			dialog.create();
			dialog.show();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStop() {
		Log.i(TAG, "protected void onStop()");
		try {
			super.onStop();
		} catch (Exception eGlobal) {
			Log.d(TAG, Log.getStackTraceString(eGlobal));
			emailMessage = Log.getStackTraceString(eGlobal);
			showDialog(1);
		}
	}

	/**
	 * Runs on the Timer thread. Once the idle time passes, it asks the listener to show the
	 * project's idle page unless that page is already current.
	 */
	class FlipTimerTask extends TimerTask {
		@Override
		public void run() {
			// With lastTouchTime 100000 and inactiveFlipPage 60000, a check at 165000 sees 65000
			// ms of idleness and flips.
			if (lastTouchTime > 0 && inactiveFlipPage > 0) {
				long currentTime = System.currentTimeMillis();
				if ((currentTime - lastTouchTime) > inactiveFlipPage) {
					final String idlePage = AppContext.getInstance().getTp4Data().getProject().getIdlePage();
					if ((idlePage != null) && (!idlePage.equals(listener.getCurrentPageName()))) {
						Log.i(TAG, "Show flip page.. ");
						// on this timer thread: on the UI thread, showNextPage would block a pending switch
						listener.showNextPage(idlePage);
					}
				}
			}
		}
	}

	/**
	 * Sends ALLERT_LICENSE again, so receiverAlertLicense re-checks Bar.
	 */
	class AlertLicenseTask extends TimerTask {
		@Override
		public void run() {
			Intent i = new Intent();
			i.setAction(ALLERT_LICENSE);
			sendBroadcast(i);
		}
	}

	/**
	 * Every touch restarts the idle count, and the first touch after a sleep broadcast shows the
	 * pages again before it is passed on.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (isSleep) {
			contentView.setVisibility(View.VISIBLE);
			isSleep = false;
		}
		lastTouchTime = System.currentTimeMillis();
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onDestroy() {
		try {
			Log.i(TAG, "protected void onDestroy()");

			// Cleared before anything else, so receivers and network callbacks that arrive during
			// teardown return at once.
			isEnable = false;

			// The network manager is torn down in its own try, so a failure there does not stop
			// the rest of onDestroy.
			try {
				unregisterReceiver(NetLinxNetworkManager.getInstance());
				mobileConnectionAnswer = 0;
				NetLinxNetworkManager.setEnable(false);
				NetLinxNetworkManager.getInstance().destroy();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			stopSocketServer();
			timerFlip.cancel();
			timerFlip.purge();
			timerFlip = null;
			TP4Data tp4Data = AppContext.getInstance().getTp4Data();
			// The receivers are unregistered, and the orientation saved, only when project data
			// exists.
			if (tp4Data != null) {
				unregisterReceiver(networkReceiver);
				unregisterReceiver(receiverChangeSettings);
				unregisterReceiver(receiverWakeAndSleep);
				unregisterReceiver(receiverAlertLicense);
				unregisterReceiver(receiverKeyboard);
				unregisterReceiver(mBatInfoReceiver);
				Project prj = tp4Data.getProject();
				if (prj != null) {
					int orientation;
					// A project wider than it is tall is saved as landscape and anything else as
					// portrait; onCreate restores the saved value on the next start.
					if (prj.getScreenWidth() > prj.getScreenHeight()) {
						orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					} else {
						orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					}
					SharedPreferences.Editor editor = preferences.edit();
					editor.putInt(getResources().getString(R.string.orientation), orientation);
					editor.commit();
				}
			}
			listener.passivateView();
			DynamicImagesManager.getInstance().destroy();
			// Remove watch from clock events
			AppContext.getInstance().getClockTimer().removeListener(ClockManager.getInstance());
			// clearProject runs before EventDispatcher and AppContext are destroyed, because it
			// still uses them.
			clearProject();
			EventDispatcher.getInstance().destroy();
			AppContext.getInstance().destroy();
			KeyboardDialog.getInstance().destroy();
			WaitAlert.getInstance().destroy();
			if (player != null) {
				player.stop();
			}
			super.onDestroy();
		} catch (Exception eGlobal) {
			Log.d(TAG, Log.getStackTraceString(eGlobal));
			emailMessage = Log.getStackTraceString(eGlobal);
			showDialog(1);
		}
	}

	@Override
	public void onLowMemory() {
		try {
			// Drops cached layouts and resources; they are rebuilt when they are next needed.
			PageLayoutFactory.getInstanse().clear();
			ResourceManager.getInstance().clear();
			super.onLowMemory();
		} catch (Exception eGlobal) {
			Log.d(TAG, Log.getStackTraceString(eGlobal));
			emailMessage = Log.getStackTraceString(eGlobal);
			showDialog(1);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG, "public void onConfigurationChanged(" + newConfig + ")");
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The disconnect has its own try, so a network error still lets the pages, resources, events
	 * and levels be cleared.
	 */
	private void clearProject() {
		try {
			NetLinxNetworkManager.getInstance().getConfig().setDisconnect(true);
		} catch (Exception eNetwork) {
			Log.d(TAG, Log.getStackTraceString(eNetwork));
		}
		try {
			listener.clearPages();
			ResourceManager.getInstance().clear();
			EventDispatcher.getInstance().clear();
			LevelManager.getInstance().destroy();
			WaitAlert.getInstance().close();
			KeyboardDialog.getInstance().close();
		} catch (Exception eGlobal) {
			Log.d(TAG, Log.getStackTraceString(eGlobal));
			emailMessage = Log.getStackTraceString(eGlobal);
			showDialog(1);
		}
	}

	/**
	 * Deletes only the entries directly inside dir, then dir itself; File.delete does not remove a
	 * directory that still has contents.
	 */
	private void clearCustomTP4Dir() {
		if (dir.exists()) {
			File[] del = dir.listFiles();
			if (del != null) {
				for (File f : del) {
					f.delete();
				}
			}
			dir.delete();
		}
	}

	/**
	 * Starts the sound player for the project in projectDir (its sound files are found there),
	 * stopping the player started for another directory before.
	 */
	private synchronized void startPlayer(File projectDir) {
		// A request for the directory that is already playing keeps the current player; any other
		// directory stops it first.
		if (player != null) {
			if (projectDir.equals(playerDir)) {
				return;
			}
			player.stop();
		}
		player = new MPlayer(new FileManager(projectDir), handler);
		playerDir = projectDir;
		player.start(this);
		AppContext.getInstance().setPlayer(player);
	}

	/**
	 * Needs loaded project data: it recreates the dispatcher, shows the power-up page, then opens
	 * each power-up popup on that page; errors are logged.
	 */
	private void showTP4() {
		Log.i(TAG, "showTP4()");
		long time = System.currentTimeMillis();
		try {
			TP4Data tp4Data = AppContext.getInstance().getTp4Data();
			final String pageName = tp4Data.getProject().getPowerUpPage();
			EventDispatcher.getInstance().create();
			// A new MapElement is the key under which the listener receives the dispatched events.
			EventDispatcher.getInstance().setListener(new MapElement(), listener);
			String cmd = Command.SHOW_NEXT_PAGE.getCmd() + pageName;
			Event e = EventFactory.createEvent(cmd);
			EventDispatcher.getInstance().dispatchEvent(e);
			List<String> powerUpPopups = tp4Data.getProject().getPowerUpPopup();
			if (!powerUpPopups.isEmpty()) {
				for (String popupName : powerUpPopups) {
					// Each popup command carries the popup name and the page, separated by ';'.
					Event e1 = EventFactory.createEvent(Command.PPON.getCmd() + popupName + ";" + pageName);
					EventDispatcher.getInstance().dispatchEvent(e1);
				}
			}
		} catch (Exception eP) {
			Log.d(TAG, Log.getStackTraceString(eP));
		}
		// Called directly, so the connection-error event and the reset of levels and channels run
		// even before any network callback.
		onDisconnect();
		try {
			// The NetLinx connection is requested only after the pages exist.
			NetLinxNetworkManager.getInstance().getConfig().setConnect(true);
		} catch (Exception eNetwork) {
			Log.d(TAG, Log.getStackTraceString(eNetwork));
		}
		if (BatteryManager.exist()) {
			BatteryManager.getInstance().sendCurrentLevel();
		}
		Log.i(TAG, "Time: " + (System.currentTimeMillis() - time));
	}

	/**
	 * The callback for a project load, which reports on start, progress, status, finish and
	 * rollback. Methods that touch views post their work to the handler, and since the handler
	 * runs posts in order, views set in start are ready for later progress and status posts.
	 */
	public class DefaultTP4CallBackImpl implements CallBack {

		private final File projectDir;

		private ProgressBar bar;
		/**
		 * Volatile because the loader writes these values on its own thread and posted runnables
		 * read them on the UI thread; a runnable shows the newest value, not the one from the
		 * moment it was posted.
		 */
		volatile int percent;
		volatile String status;
		private TextView statusText;

		public DefaultTP4CallBackImpl(File projectDir) {
			this.projectDir = projectDir;
		}

		@Override
		public void start() {
			handler.post(new Runnable() {
				public void run() {
					clearProject();
					startTransfer = true;
					DynamicImagesManager.getInstance().restartTimer();
					KeyboardDialog.getInstance().close();
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					// Full brightness while the progress screen shows.
					lp.screenBrightness = 1.0f;
					getWindow().setAttributes(lp);
					setContentView(R.layout.tp4progressbar);
					bar = (ProgressBar) findViewById(R.id.ProgressBar01);
					statusText = (TextView) findViewById(R.id.CurrentState);
					bar.setMax(100);
					bar.setProgress(0);
					PageLayoutFactory.getInstanse().clear();
				}
			});
		}

		@Override
		public void progress(int percent) {
			this.percent = percent;
			handler.post(new Runnable() {

				public void run() {
					try {
						if (bar != null) {
							bar.setProgress(DefaultTP4CallBackImpl.this.percent);
						}
						// Progress also refreshes the name from Bar and, in one Bar state, the
						// days remaining; these views come from the tp4progressbar layout.
						TextView licenseName = (TextView) findViewById(R.id.LicenseName);
						TextView info = (TextView) findViewById(R.id.Info);
						TP4Data tp4Data = AppContext.getInstance().getTp4Data();
						if ((tp4Data != null) && (tp4Data.getProject() != null)) {

							licenseName.setText(Bar.getName());

							if (Bar.getState() == 6231512) {
								info.setText(Bar.getDayOff() + " Days remaining");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void status(String text) {
			this.status = text;
			handler.post(new Runnable() {

				public void run() {
					statusText.setText(status);
				}
			});
		}

		@Override
		public void finish() {
			// The project dir is published and the player switched to it before the page view is
			// restored on the UI thread.
			clearProject();
			startTransfer = false;
			AppContext.getInstance().setProjectDir(projectDir);
			startPlayer(projectDir);
			ColorPickerManager.getInstance().initLevels();
			handler.post(new Runnable() {
				public void run() {
					try {
						Project prj = AppContext.getInstance().getTp4Data().getProject();
						int orientation;
						// The orientation follows the new project's screen size and is changed
						// only when it differs, since each change may rebuild the screen.
						if (prj.getScreenWidth() > prj.getScreenHeight()) {
							orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						} else {
							orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						}
						if (getRequestedOrientation() != orientation) {
							setRequestedOrientation(orientation);
						}
						// contentView replaces the progress layout before showTP4 dispatches the
						// first page.
						setContentView(contentView);
						showTP4();
					} catch (Exception eTP4) {
						eTP4.printStackTrace();
					}
				}
			});
		}

		@Override
		public void rollback(int state) {
			startTransfer = false;
			switch (state) {
			case 4:
				// conversion failed, fall back to the default project
				handler.post(new Runnable() {
					public void run() {
						setContentView(contentView);
						try {
							showAlert("A problem occurred while converting the new project. Please use an alternate file.");
						} catch (Exception e1) {
						}
						loadDump("default_tp4");
					}
				});
				break;
			default:
				handler.post(new Runnable() {
					public void run() {
						setContentView(contentView);
						showTP4();
						try {
							showAlert("A problem occurred while loading the new project. Please try again, or use an alternate file.");
						} catch (Exception e) {
						}
					}
				});
				break;
			}
		}
	}

	/**
	 * A one-button alert that just closes itself.
	 */
	private void showAlert(String message) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}

	/**
	 * Keeps a serialized Draw in the app's private files. A read failure reparses the raw draw
	 * resource and rewrites the file, and any other error is only logged.
	 */
	private void prepareDrawXMA() {
		try {
			// loading serialized draw object
			InputStream in = StartUPActivity.this.openFileInput("draw.xma.ser");
			ObjectInputStream oin = new ObjectInputStream(in);
			Draw draw = (Draw) oin.readObject();
			AppContext.getInstance().setDrawXMA(draw);
			in.close();
			oin.close();
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			try {
				// No usable cache (missing, corrupt or of an older class version): create and save
				// the serialized object of Draw from the default file draw.xma
				InputStream in = StartUPActivity.this.getResources().openRawResource(R.raw.draw);
				// The SAX2 driver is named explicitly, so the xmlpull SAX adapter does the
				// parsing.
				XMLReader xmlReader = XMLReaderFactory.createXMLReader("org.xmlpull.v1.sax2.Driver");
				DrawHandler drawHandler = new DrawHandler();
				xmlReader.setContentHandler(drawHandler);
				xmlReader.parse(new InputSource(in));
				AppContext.getInstance().setDrawXMA(drawHandler.getDraw());
				// The parsed Draw is cached, so later starts take the faster deserialization path.
				OutputStream out = StartUPActivity.this.openFileOutput("draw.xma.ser", Context.MODE_PRIVATE);
				ObjectOutputStream oout = new ObjectOutputStream(out);
				oout.writeObject(drawHandler.getDraw());
				in.close();
				out.close();
				oout.close();

			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Lets other classes restart the idle count that FlipTimerTask checks.
	 */
	public static void setLastTouchTime(long time) {
		lastTouchTime = time;
	}

	/**
	 * The device's unique id (see Application.getUdid).
	 */
	public static String getUdid(Context context) {
		return Application.getUdid();
	}

	/**
	 * Sets the brightness of this activity's window on the UI thread, 0.01 (darkest) to 1; lower
	 * values give 0.01, higher ones 1.
	 */
	public void setBrightnessInUIThread(final float brightness) {
		runOnUiThread(new Runnable() {
			public void run() {
				Window window = getWindow();
				WindowManager.LayoutParams lp = window.getAttributes();
				// Clamped: 1.5 becomes 1 and 0 becomes 0.01.
				lp.screenBrightness = Math.min(1f, Math.max(0.01f, brightness));
				window.setAttributes(lp);
			}
		});
	}

	/**
	 * The system screen brightness, 0 to 255; 127 when the setting is missing.
	 */
	public int getSettingsSystemBrightness() {
		return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 127);
	}

	/**
	 * Shows a status bar notification that brings this activity back, only while it is not in the
	 * foreground. A null text shows the default title.
	 */
	public void makeNotification(final String text) {
		if (!AppContext.getInstance().isActivityActive()) {
			final String type = text == null ? getString(R.string.tpc_notify_title) : text;
			final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			final Notification notify = new Notification(R.drawable.icon, getString(R.string.app_name),
					System.currentTimeMillis());
			notify.defaults = Notification.DEFAULT_LIGHTS;
			final Context context = getApplicationContext();
			final Intent notifyIntent = new Intent(context, StartUPActivity.class);
			// A one-shot PendingIntent that reopens this activity; id 0 below makes each
			// notification replace the previous one.
			final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifyIntent,
					PendingIntent.FLAG_ONE_SHOT);
			notify.setLatestEventInfo(context, type, getResources().getString(R.string.tpc_notify_text), contentIntent);
			notificationManager.notify(0, notify);
		}
	}

	public void startSocketServer() {
		// Starts nothing unless a positive port is set and developer mode is on. Callers that may
		// already have servers running stop them first, as the settings receiver does.
		if ((serverPort > 0) && (enableDeveloperMode)) {
			try {
				// The device name comes from the stored preferences each time the servers start.
				AnswerSearchV1.makeDeviceName(
						preferences.getString(getResources().getString(R.string.key_device_name), getResources().getString(R.string.pref_device_name_default)),
						preferences.getString(getResources().getString(R.string.key_device_id), getResources().getString(R.string.pref_device_id_default)),
						preferences.getString(getResources().getString(R.string.key_version), getResources().getString(R.string.pref_version_default)));
				File dir = StartUPActivity.this.getDir("custom_tp4", Context.MODE_PRIVATE);
				if (!dir.exists()) {
					dir.mkdir();
				}
				try {
					WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					ipAddress = wifiInfo.getIpAddress();
				} catch (Exception ip) {
					ip.printStackTrace();
				}
				// Both servers share serverPort; projects that arrive over TCP are stored in
				// custom_tp4 and reported through a new callback.
				tcpSocketServer = new TCPSocketServer(serverPort, new StreamFactoryImpl(this, dir), new DefaultTP4CallBackImpl(dir));
				tcpSocketServer.start();
				udpSocketServer = new UDPSocketServer(serverPort);
				udpSocketServer.start();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Each server is destroyed, then joined, so its thread has ended before the reference is
	 * cleared and any restart follows.
	 */
	public void stopSocketServer() {
		try {
			if (tcpSocketServer != null) {
				tcpSocketServer.destroy();
				tcpSocketServer.join();
				tcpSocketServer = null;
			}
			if (udpSocketServer != null) {
				udpSocketServer.destroy();
				udpSocketServer.join();
				udpSocketServer = null;
			}
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onConnect() {
		try {
			Event event = EventFactory.createEvent(NetLinksConnectionError.COMMAND);
			event.getParams().put("result", false);
			EventDispatcher.getInstance().dispatchEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDisconnect() {
		// Sends the connection-error event with result true, then resets every mapped level and
		// channel; a failure in one step does not skip the other.
		if (!isEnable) {
			return;
		}
		try {
			Event event = EventFactory.createEvent(NetLinksConnectionError.COMMAND);
			event.getParams().put("result", true);
			EventDispatcher.getInstance().dispatchEvent(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			sendStartValueToTP4();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConnectionStatus(int level) {
		if (!isEnable) {
			return;
		}
		// Forwards the connection level to ConnectManager unless the activity is being destroyed.
		ConnectManager.getInstance().onConnectionStatusChanged(level);
	}

	/**
	 * Walks the level map, then the channel map, in order of port and code. It sets each level to
	 * 0 and sends CHANNEL_OFF with state 1 for each channel, but only for elements whose page
	 * exists and whose port and code are both at least 1.
	 */
	private void sendStartValueToTP4() {
		Log.i(TAG, "sendStartValueToTP4() ............");
		try {
			Comparator<MapElement> comparator = new Comparator<MapElement>() {

				@Override
				public int compare(MapElement object1, MapElement object2) {
					int thisResult = 0;
					int anotherResult = 0;
					if (object1.getPort() != null) {
						// Sort key (port << 16) + code: port 2, code 5 gives 131077; a null port
						// gives 0 and a null code adds nothing.
						thisResult = (object1.getPort() << 16);
						if (object1.getCode() != null) {
							thisResult += object1.getCode();
						}
					}
					if (object2.getPort() != null) {
						anotherResult = (object2.getPort() << 16);
						if (object2.getCode() != null) {
							anotherResult += object2.getCode();
						}
					}
					return thisResult - anotherResult;
				}
			};
			// Elements with the same port and code share a key, so the TreeSet keeps only one of
			// them and each address is sent once.
			Set<MapElement> meSet = new TreeSet<MapElement>(comparator);
			meSet.addAll(AppContext.getInstance().getTp4Data().getMap().getLevelMap().values());
			for (MapElement me : meSet) {
				if (AppContext.getInstance().getTp4Data().getPages().containsKey(me.getPageName())) {
					Short port = me.getPort();
					if ((port != null) && (port >= 1)) {
						Short code = me.getCode();
						if ((code != null) && (code >= 1)) {
							Event e = new Event();
							e.setCommand(Command.LEVEL_VALUE);
							e.setLevelPort(port);
							e.setLevelCodeRange(Collections.singletonList(code).iterator());
							e.getParams().put("level", 0);
							EventDispatcher.getInstance().dispatchEvent(e);
						}
					}
				}
			}
			meSet = new TreeSet<MapElement>(comparator);
			meSet.addAll(AppContext.getInstance().getTp4Data().getMap().getChannelMap().values());
			for (MapElement me : meSet) {
				if (AppContext.getInstance().getTp4Data().getPages().containsKey(me.getPageName())) {
					Short port = me.getPort();
					if ((port != null) && (port >= 1)) {
						Short code = me.getCode();
						if ((code != null) && (code >= 1)) {
							Event e = new Event();
							e.setCommand(Command.CHANNEL_OFF);
							e.setChannelPort(port);
							e.setChannelCodeRange(Collections.singletonList(code).iterator());
							e.getParams().put("state", 1);
							EventDispatcher.getInstance().dispatchEvent(e);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
