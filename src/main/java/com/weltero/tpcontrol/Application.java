/*
 * Starts the app process and then acts as a static registry. onCreate builds the directories,
 * handler, preferences, request helper, tasks fragment and device info, and the static getters
 * hand them out, so callers rely on onCreate having run. Apart from that it derives a cached
 * device identifier through a chain of fallbacks, builds an XML device profile that embeds a plist
 * of hardware identifiers passed through Bar.encodeDes, and gathers logcat output to share by
 * email.
 */
package com.weltero.tpcontrol;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.Toast;

import com.weltero.tpcontrol.fragments.TasksFragment;
import com.weltero.tpcontrol.net.Bar;
import com.weltero.tpcontrol.net.TPCNetworkInfo;
import com.weltero.tpcontrol.prefs.Preferences;
import com.weltero.tpcontrol.receivers.ConnectivityReceiver;
import com.weltero.tpcontrol.receivers.pushnotification.C2DMReceiver;
import com.weltero.tpcontrol.receivers.pushnotification.GCMHandler;
import com.weltero.tpcontrol.sip.LinphoneManager;
import com.weltero.tpcontrol.tp4.script.RenderScripts;
import com.weltero.tpcontrol.utils.Logger;
import com.weltero.tpcontrol.utils.StringUtils;
import com.weltero.tpcontrol.view.ToastMaker;
import com.weltero.tpcontrol.web.RequestHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Process-wide holder for the app's shared objects, read through static getters. Every field
 * except maxMemory is assigned in onCreate, so the getters return null before it runs. It is also
 * the default handler for uncaught throwables on every thread.
 */
public final class Application extends android.app.Application implements Thread.UncaughtExceptionHandler {

	/**
	 * Subdirectory names passed to getExternalFilesDir in onCreate.
	 */
	private final static String TP4_FILES_DIR = "tp4";
	private final static String TTS_FILES_DIR = "tts";
  /**
   * Sysfs file holding the eth0 MAC address; getMacAddress reads it whole, so the text may end
   * with a newline that callers trim.
   */
  private final static String ETHERNET_MAC = "/sys/class/net/eth0/address";

  private static Context context;
  private static int maxMemory = (int)Runtime.getRuntime().maxMemory();
  private static File tp4FilesDir;
  private static File cacheFilesDir;
  private static File ttsFilesDir;
  private static WifiManager wifiManager;
  private static BluetoothAdapter bluetoothAdapter;
  /**
   * Cache for getUdid, filled on the first call and never reset afterwards.
   */
  private static String udid;
  private static DeviceInfo deviceInfo;
  private static Handler handler;
  private static RenderScripts renderScripts;
  private static Preferences preferences;
  /**
   * One TasksFragment, created in onCreate and kept for the process; getLinphoneManager delegates
   * to it.
   */
  private static TasksFragment tasksFragment;
  private static RequestHelper requestHelper;

  static {
    // Loaded during class initialisation, before onCreate. The libraries are not part of the
    // tree: the app starts without them, and the native decoders then refuse.
    try {
      // Bar is loaded first; if it fails, iconv is not attempted because the error leaves the try
      // block.
      System.loadLibrary("Bar");
      System.loadLibrary("iconv");
    } catch (UnsatisfiedLinkError e) {
      Logger.w(e);
    }
  }

  public static RequestHelper getRequestHelper() {
    return requestHelper;
  }

  /**
   * Reads the field directly, so onCreate must have assigned it, and unlike getTp4FilesDir it does
   * not recreate a missing directory.
   */
  public static long getFreeDiskSpace() {
    return tp4FilesDir.getFreeSpace();
  }

  public static LinphoneManager getLinphoneManager() {
    return tasksFragment.getLinphoneManager();
  }

  public static Context getContext() {
    return context;
  }

  public static RenderScripts getScripts() {
    return renderScripts;
  }

  /**
   * Looked up lazily and cached; onCreate never sets this field, so the first call only needs
   * context to be set.
   */
  public static WifiManager getWifiManager() {
    if (wifiManager == null) {
      wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    }
    return wifiManager;
  }

  public static DeviceInfo getDeviceInfo() {
    return deviceInfo;
  }

  public static Handler getHandler() {
    return handler;
  }

  public static BluetoothAdapter getBluetoothAdapter() {
    return bluetoothAdapter;
  }

  public static int getMaxMemory() {
    return maxMemory;
  }

  public static void quit() {
    System.exit(0);
  }

  public static String getToken() {
    return getPreferences().getToken();
  }

  /**
   * Builds the identifier once. Each source is tried only when the previous ones gave null:
   * telephony device id, then ro.serialno, then the Wi-Fi MAC prefixed with macwf, then the eth0
   * MAC prefixed with macen0, else the literal undefudid. Blank values count as null. For example
   * a Wi-Fi MAC of 00:11:22:33:44:55 gives macwf001122334455.
   */
  public static String getUdid() {
    if (udid == null) {
      TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      String result = manager.getDeviceId();
      if (result != null) {
        result = result.trim();
        if (result.length() < 1) {
          result = null;
        }
      }
  
      if (result == null) {
        Logger.d("TelephonyManager.getDeviceId() don't work");
        result = getSerialNo();
      }
      
      // Reached with either the telephony id or the serial; a value equal to this literal,
      // ignoring case, is dropped in favour of the Wi-Fi MAC.
      if (result == null ||  result.equalsIgnoreCase("003456789012456")) {
        Logger.d("serialno don't work id=" + result);
        
        try {
          WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
          result = wm.getConnectionInfo().getMacAddress();
          if (result != null) {
            result = result.trim();
            if (result.length() < 1) {
              result = null;
            } else {
              // Only colons are stripped; the case stays as the platform returned it, unlike the
              // eth0 branch.
              result = "macwf" + result.replaceAll(":", "");
            }
          }
        } catch (Exception e) {
          // Exceptions from the Wi-Fi lookup are logged and swallowed rather than propagated.
          Logger.d(e.toString());
        }
      }
  
      if (result == null) {
        Logger.d("wifi don't work");
        String macAddress = getMacAddress();
        Logger.d("Ethernet MAC[%s]", macAddress == null ? null : macAddress.trim());
        if (macAddress != null) {
          macAddress = macAddress.trim();
        }

        if (macAddress != null && !TextUtils.isEmpty(macAddress)) {
          // Lower-cased and colon-free, e.g. AA:BB:CC:DD:EE:FF gives macen0aabbccddeeff.
          result = "macen0" + macAddress.toLowerCase().replace(":", "");
        }
      }
  
      if (result == null) {
        Logger.d("macen don't work");
        result = "undefudid";
      } else {
        // Underscores are removed from any found value but never from the undefudid fallback.
        result = result.replace("_", "");
      }
      udid = result;
    }

    return udid;
  }

  /**
   * Reads the ro.serialno system property by reflection on the hidden android.os.SystemProperties
   * class. Any reflection failure is logged and yields null, as does a blank value.
   */
  public static String getSerialNo() {
    String result = null;

    Class<?> c;
    try {
      c = Class.forName("android.os.SystemProperties");

      Method get = c.getMethod("get", String.class);

      // get is static, so Method.invoke ignores the receiver argument passed here.
      result = (String) get.invoke(c, "ro.serialno");

      if (result != null) {
        result = result.trim();
        if (result.length() < 1) {
          result = null;
        }
      }
    } catch (Exception e) {
      Logger.d(e.toString());
    }

    return result;
  }

  public static Preferences getPreferences() {
    return preferences;
  }

  /**
   * Returns a fresh TPCNetworkInfo. Netmask and gateway are filled only when the active network is
   * Wi-Fi and Wi-Fi is enabled; otherwise they keep their defaults. The host name is looked up in
   * every case.
   */
  public static TPCNetworkInfo getNetworkInfo() {
    TPCNetworkInfo net = new TPCNetworkInfo();
    Context context = getContext();
    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ninfo = manager.getActiveNetworkInfo();
    Logger.v("TPCNetworkInfo manager%s ninfo%s", manager, ninfo);
    if (ninfo != null) {
      Logger.v("TPCNetworkInfo type%s", ninfo.getType());
    }
    if (ninfo != null && ninfo.getType() == ConnectivityManager.TYPE_WIFI) {
      WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
      if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
        ContentResolver cr = context.getContentResolver();
        // Stays 0, which selects the DHCP branch, when the static-IP setting was never written.
        int mode = 0;
        try {
          mode = Settings.System.getInt(cr, Settings.System.WIFI_USE_STATIC_IP);
        } catch (Settings.SettingNotFoundException e) {
          Logger.w(e.toString());
        }
        if (mode == 1) {
          net.netMask = Settings.System.getString(cr, Settings.System.WIFI_STATIC_NETMASK);
          net.gateway = Settings.System.getString(cr, Settings.System.WIFI_STATIC_GATEWAY);
        } else {
          DhcpInfo di = wm.getDhcpInfo();
          net.isDhcp = true;
          // DhcpInfo holds addresses as little-endian ints; formatIpAddress turns them into dotted
          // text, e.g. 0x0001A8C0 becomes 192.168.1.0.
          net.netMask = String.valueOf(Formatter.formatIpAddress(di.netmask));
          net.gateway = String.valueOf(Formatter.formatIpAddress(di.gateway));
        }
      }
    }
    try {
      InetAddress localMachine = InetAddress.getLocalHost();
      net.netHost = localMachine.getHostName();
    } catch (UnknownHostException e) {
      Logger.w(e);
    }

    return net;
  }

  /**
   * Runs on a new thread because getLogs waits on a logcat process. Toasts are posted through the
   * handler created in onCreate so they are shown on that thread.
   */
  public static void sendLogsByEmail() {
    new Thread(new Runnable() {
      @Override
      public void run() {
        String token = preferences.getToken();
        String devId = preferences.getDeviceId();
        String[] emails = new String[] {context.getString(R.string.logs_mail_address)};
        String subject = String.format("Logs from TPControl v%s (%s|%s/%s) %s/%s",
                context.getString(R.string.current_version), Build.BRAND,
                Build.MODEL, Build.VERSION.RELEASE, token, devId);

        String data = getLogs();

        // getLogs returns null when logcat cannot start and an empty string when nothing was
        // printed; both lead to the empty-logs toast.
        if (!TextUtils.isEmpty(data)) {
          Intent intent = new Intent(Intent.ACTION_SEND)
                  .putExtra(Intent.EXTRA_EMAIL, emails)
                  .putExtra(Intent.EXTRA_SUBJECT, subject)
                  .setType("text/plain")
                  .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

          // Each call writes a new time-named file to the cache directory; a null result sends the
          // text inline instead of as an attachment.
          File file = saveLog(data);
          if (file == null) {
            intent.putExtra(Intent.EXTRA_TEXT, data);
          } else {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
          }
          // Starting an activity from the application context is what needs the NEW_TASK flag set
          // above.
          context.startActivity(intent);
        } else {
          getHandler().post(new Runnable() {
            @Override
            public void run() {
              ToastMaker.construct("Logs are empty", ToastMaker.ToastType.WARNING, Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }).start();
  }

  /**
   * Returns the whole eth0 address file as text, trailing newline included, reading in 128-char
   * chunks until end of stream. Returns null if the file is missing or a read fails.
   */
  public static String getMacAddress() {
    String result = null;
    StringBuilder out = new StringBuilder(128);
    BufferedReader reader = null;
    
    try {
      reader = new BufferedReader(new FileReader(ETHERNET_MAC));
    } catch (FileNotFoundException e) {
      return result;
    }

    char[] buffer = new char[128];
    
    try {
      while(true) {
        int read = reader.read(buffer);
        if (read == -1) {
          break;
        } else {
          String chunk = String.valueOf(buffer, 0, read);
          out.append(chunk);
        }
      }
    } catch (IOException e) {
      Logger.w(e);
      return result;
    } finally {
      // Close runs on both success and failure; a close error is only logged and does not change
      // the result.
      try {
        reader.close();
      } catch (IOException e) {
        Logger.w(e);
      }      
    }
    return out.toString();
  }

  public static TasksFragment getTasksFragment() {
    return tasksFragment;
  }


  /**
   * Order matters: context is set before any object that receives it is built, and preferences and
   * tasksFragment exist before the device request and preference write at the end.
   */
  @Override
  public void onCreate() {
    super.onCreate();

    // Caps the number of kept-alive connections per destination for the platform HTTP stack at 5.
    System.setProperty("http.maxConnections", "5");
    Thread.setDefaultUncaughtExceptionHandler(this);

    context = this;
    // getExternalFilesDir and getExternalCacheDir return null when external storage is
    // unavailable; the directory getters below guard for that.
    tp4FilesDir = context.getExternalFilesDir(TP4_FILES_DIR);
    ttsFilesDir = context.getExternalFilesDir(TTS_FILES_DIR);
    cacheFilesDir = context.getExternalCacheDir();
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    handler = new Handler();
    renderScripts = new RenderScripts(context);
    preferences = new Preferences(context);
    tasksFragment = new TasksFragment();
    requestHelper = new RequestHelper(context.getResources(), preferences);
    deviceInfo = new DeviceInfo(context);

    C2DMReceiver.registerInC2dm();

    // false keeps values the user already has; only missing keys get defaults from settings_main.
    PreferenceManager.setDefaultValues(context, R.xml.settings_main, false);

    // list() returns null for a non-directory or on an I/O error, so both count as empty here.
    if (!tp4FilesDir.exists() || !tp4FilesDir.isDirectory() || (tp4FilesDir.list() == null) || (tp4FilesDir.list().length == 0)) {
      // tp4 dir is missing or empty: move the cache dir into its place
      boolean complete = cacheFilesDir.renameTo(tp4FilesDir);
      // renameTo reports failure by returning false and does not throw; after a success the cache
      // directory is gone until getCacheFilesDir recreates it.
      Logger.v("Merge to files succeeded %s", complete);
    }

    String version = context.getString(R.string.current_version);
    String memory = StringUtils.getHumanReadableSize(maxMemory);
    Logger.i("TPC[%s] application created. Memory: %s", version, memory);
    // With no stored device id yet, the tasks fragment is asked to make its device request.
    if (TextUtils.isEmpty(preferences.getDeviceId())) {
      tasksFragment.makeSilentDeviceRequest();
    }
    ConnectivityReceiver.postConnectivityEvent(this);
    // Sets the SIP debug flag from the build flag on every start, overwriting any stored value.
    preferences.setSipDebugEnabled(BuildConfig.DEBUG);
  }

  @Override
  public void uncaughtException(Thread thread, Throwable throwable) {
    throwable.printStackTrace(System.err);
    preferences.setDeliveryLogs(true);
    System.exit(2);
  }


  /**
   * Recreates the directory if it was removed after startup; a failed mkdirs is only logged and
   * the File is returned anyway. Returns null when external storage was unavailable in onCreate.
   */
  public static File getTp4FilesDir() {
    if ((tp4FilesDir != null) && !tp4FilesDir.exists()) {
      boolean result = tp4FilesDir.mkdirs();
      Logger.v("Dir %s created %s", tp4FilesDir.getAbsolutePath(), result);
    }
    return tp4FilesDir;
  }

  /**
   * Same rule as getTp4FilesDir; this also rebuilds the cache directory after onCreate moved it
   * into the tp4 location.
   */
  public static File getCacheFilesDir() {
    if ((cacheFilesDir != null) && !cacheFilesDir.exists()) {
      boolean result = cacheFilesDir.mkdirs();
      Logger.v("Dir %s created %s", cacheFilesDir.getAbsolutePath(), result);
    }
    return cacheFilesDir;
  }

  /**
   * Same rule as getTp4FilesDir, for the tts directory.
   */
  public static File getTtsFilesDir() {
    if ((ttsFilesDir != null) && !ttsFilesDir.exists()) {
      boolean result = ttsFilesDir.mkdirs();
      Logger.v("Dir %s created %s", ttsFilesDir.getAbsolutePath(), result);
    }
    return ttsFilesDir;
  }

  /**
   * Writes data to a file in the cache directory named by the current time in milliseconds plus
   * .log. Returns null when there is no cache directory or when opening, writing or closing fails,
   * so the caller sends the text inline.
   */
  private static File saveLog(String data) {
    File logFile = null;
    File cacheFilesDir = getCacheFilesDir();
    if (cacheFilesDir != null) {
      logFile = new File(cacheFilesDir, System.currentTimeMillis() + ".log");
  
      BufferedWriter writer = null;
      try {
        writer = new BufferedWriter(new FileWriter(logFile));
      } catch (IOException e) {
        return null;
      }
      try {
        writer.write(data);
      } catch (IOException e) {
        logFile = null;
      } finally {
        try {
          writer.close();
        } catch (IOException e) {
          logFile = null;
        }
      }
    }
    return logFile;
  }

  /**
   * Runs logcat -d, which dumps the buffer and exits, limited by -t to the last logs_max_size
   * lines. Each line passes through Bar.encodeDes separately and lines are joined with newlines.
   * Returns null if the process cannot start; after a read failure it shows a toast and returns
   * what was read so far.
   */
  private static String getLogs() {
    StringBuilder result = new StringBuilder();
    Process process = null;
    try {
      int limitSize = context.getResources().getInteger(R.integer.logs_max_size);
      process = Runtime.getRuntime().exec("logcat -d -t " + limitSize);
    } catch (IOException e) {
      Logger.w(e);
      return null;
    }
    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

    String line;
    try {
      while ((line = bufferedReader.readLine()) != null) {
        result.append(Bar.encodeDes(line));
        result.append("\n");
      }
    } catch (IOException e) {
      Logger.w(e);
      getHandler().post(new Runnable() {
        @Override
        public void run() {
          ToastMaker.construct("Failed to collect logs", ToastMaker.ToastType.WARNING, Toast.LENGTH_LONG).show();
        }
      });
    } finally {
      try {
        bufferedReader.close();
      } catch (IOException e) {
        Logger.w(e);
      }
      // The unused stderr and stdin pipes are closed and the process destroyed so no descriptors
      // or child process are left behind.
      try {
        process.getErrorStream().close();
        process.getOutputStream().close();
      } catch (IOException e) {
        Logger.w(e);
      }
      process.destroy();
    }
    return result.toString();
  }

  /**
   * Fills a fixed template with build properties, the stored device type (written twice, as TYPE
   * and ST.TYPE), the DeviceInfo screen values and the encoded plist from getProfile. The
   * arguments must stay in template order and match its %d and %f conversions, or String.format
   * throws. %f prints six decimals in the default locale, e.g. 4.7 becomes 4.700000, with a comma
   * separator in some locales.
   */
  public static String getProfileXml() {
    int type = preferences.getDeviceType();
    String xml = "<device>" +
        "   <prop name=\"MANUFACTURER\">%s</prop>" +
        "   <prop name=\"BRAND\">%s</prop>" +
        "   <prop name=\"MODEL\">%s</prop>" +
        "   <prop name=\"VERSION.CODENAME\">%s</prop>" +
        "   <prop name=\"VERSION.RELEASE\">%s</prop>" +
        "   <prop name=\"ID\">%s</prop>" +
        "   <prop name=\"VERSION.SDK_INT\">%d</prop>" +
        "   <prop name=\"PRODUCT\">%s</prop>" +
        "   <prop name=\"TYPE\">%d</prop>" +
        "   <prop name=\"ST.TYPE\">%d</prop>" +
        "   <prop name=\"ST.SIZE\">%f</prop>" +
        "   <prop name=\"ST.WIDTH\">%d</prop>" +
        "   <prop name=\"ST.HEIGHT\">%d</prop>" +
        "   <prop name=\"ST.XDPI\">%f</prop>" +
        "   <prop name=\"ST.YDPI\">%f</prop>" +
        "   <prop name=\"ST.SCREENWIDTH\">%f</prop>" +
        "   <prop name=\"ST.SCREENHEIGHT\">%f</prop>" +
        "   <prop name=\"PROFILE\">%s</prop>" +
        "</device>";
    
    xml = String.format(xml,
        Build.MANUFACTURER, Build.BRAND, Build.MODEL,
        Build.VERSION.CODENAME, Build.VERSION.RELEASE,
        Build.ID, Build.VERSION.SDK_INT, Build.PRODUCT,
        type, type,
        deviceInfo.size, deviceInfo.width, deviceInfo.height,
        deviceInfo.xdpi, deviceInfo.ydpi,
        deviceInfo.screenWidth, deviceInfo.screenHeight,
        getProfile());
    
    return xml;
  }

  /**
   * Gathers hardware identifiers, keeps only well-formed ones, writes them into a plist
   * dictionary, stores the same values in preferences as verify data, and returns the plist passed
   * through Bar.encodeDes. Absent or rejected values are left out.
   */
  private static String getProfile() {
    TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    String imei = mTelephonyMgr.getDeviceId();
    String serial = getSerialNo();
    String regId = GCMHandler.getPushRegistrationId();
    String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo mWifiInfo = wifi.getConnectionInfo();
    String wifiMac = mWifiInfo == null ? null : mWifiInfo.getMacAddress();
    if (wifiMac != null) {
      // Upper-cased and colon-free so the value can pass getFilteredMac, e.g. aa:bb:cc:dd:ee:ff
      // becomes AABBCCDDEEFF.
      wifiMac = wifiMac.toUpperCase().replace(":", "");
    }

    BluetoothAdapter btAdapter = Application.getBluetoothAdapter();
    String btMac = null;
    if (btAdapter != null) {
      btMac = btAdapter.getAddress();
      if (btMac != null) {
        btMac = btMac.toUpperCase().replace(":", "");
      }
    }

    String ethMac = getMacAddress();
    if (ethMac != null) {
      // trim removes the sysfs trailing newline, which would otherwise make the full-string match
      // fail.
      ethMac = ethMac.trim().toUpperCase().replace(":", "");
    }
    
    wifiMac = getFilteredMac(wifiMac);
    ethMac = getFilteredMac(ethMac);
    btMac = getFilteredMac(btMac);
    imei = getFilteredImei(imei);
    
    // When Wi-Fi and eth0 report the same address, only the ethernet entry is kept.
    if (wifiMac != null && wifiMac.equals(ethMac)) {
      wifiMac = null;
    }

    String siteRaw = preferences.getLicenseRawResponse();
    // Each entry carries its source, e.g. AABBCCDDEEFF|wifi or udid| followed by the identifier.
    HashSet<String> verifyData = new HashSet<String>(5);
    String udid = getUdid();

    StringBuilder sb = new StringBuilder();
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
    sb.append("<!DOCTYPE plist PUBLIC \"-//Apple Computer//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
    sb.append("<plist>\n");
    sb.append("<dict>\n");

    // The stored license response is inserted as raw markup inside a dict, without escaping.
    if (!TextUtils.isEmpty(siteRaw)) {
      sb.append("<key>site</key>\n");
      sb.append("<dict>").append(siteRaw).append("</dict>\n");
    }

    if (!TextUtils.isEmpty(wifiMac)) {
      verifyData.add(wifiMac + "|wifi");
      sb.append("<key>macen0</key>\n");
      sb.append("<dict>\n");
      sb.append("<key>").append(wifiMac).append("</key>\n");
      sb.append("<string>wifi</string>\n");
      sb.append("</dict>\n");
    }
    
    if (!TextUtils.isEmpty(btMac)) {
      verifyData.add(btMac + "|bluetooth");
      sb.append("<key>macen1</key>\n");
      sb.append("<dict>\n");
      sb.append("<key>").append(btMac).append("</key>\n");
      sb.append("<string>bluetooth</string>\n");
      sb.append("</dict>\n");
    }
    
    if (!TextUtils.isEmpty(ethMac)) {
      verifyData.add(ethMac + "|ethernet");
      sb.append("<key>macen2</key>\n");
      sb.append("<dict>\n");
      sb.append("<key>").append(ethMac).append("</key>\n");
      sb.append("<string>ethernet</string>\n");
      sb.append("</dict>\n");
    }
    
    if (!TextUtils.isEmpty(udid)) {
      verifyData.add("udid|" + udid);
      sb.append("<key>udid</key>\n");
      sb.append("<string>").append(udid).append("</string>\n");
    }

    if (!TextUtils.isEmpty(imei)) {
      verifyData.add("imei|" + imei);
      sb.append("<key>imei</key>\n");
      sb.append("<string>").append(imei).append("</string>\n");
    }
    
    if (!TextUtils.isEmpty(android_id)) {
      verifyData.add("android_id|" + android_id);
      sb.append("<key>android_id</key>\n");
      sb.append("<string>").append(android_id).append("</string>\n");
    }
    
    if (!TextUtils.isEmpty(serial)) {
      verifyData.add("serial|" + serial);
      sb.append("<key>serial</key>\n");
      sb.append("<string>").append(serial).append("</string>\n");
    }
    
    // The push token goes into the plist but is not added to verifyData.
    if (!TextUtils.isEmpty(regId)) {
      sb.append("<key>push_token</key>\n");
      sb.append("<string>").append(regId).append("</string>\n");
    }

    sb.append("</dict>\n");
    sb.append("</plist>");

    // Each call replaces the stored set with this run's identifiers, before the plist is encoded.
    preferences.setLicenseVerifyData(verifyData);
    Logger.v("Profile decoded data: %s", sb);

    return Bar.encodeDes(sb.toString());
  }

  /**
   * Accepts exactly twelve upper-case hex digits and nothing else, so lower-case, colon-separated
   * or padded input gives null. The pattern is compiled on every call.
   */
  private static String getFilteredMac(String mac) {
    String result = null;
    if (mac != null) {
      Pattern pattern = Pattern.compile("[\\dA-F]{12}");
      Matcher matcher = pattern.matcher(mac);
      result = !matcher.matches() ? null : mac;
    }
    return result;
  }

  /**
   * Rejects null, empty and anything shorter than ten characters; no other format check is made.
   */
  private static String getFilteredImei(String imei) {
    return (TextUtils.isEmpty(imei) || imei.length() < 10) ? null : imei;
  }
}
