package com.weltero.tpcontrol.intercom;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.weltero.tpcontrol.AppContext;
import com.weltero.tpcontrol.utils.Logger;

import java.util.Set;

/**
 * Static helpers for the default Bluetooth adapter and Bluetooth SCO audio routing.
 */
public class Bluetooth {
	
	static BluetoothAdapter ba = null;
	static AudioManager am;
	
	public static void init() {
		// Runs only while no adapter is held. Exceptions are logged, and a null adapter lets a
		// later call retry.
		if(ba == null) {
			try {
				ba = BluetoothAdapter.getDefaultAdapter();
				am = (AudioManager)AppContext.getInstance().getContext().
						getSystemService(Context.AUDIO_SERVICE);
			} catch (Exception e) {
				Logger.d(e.toString());
				}
			}
		}
	
	/**
	 * init() must have set am first, since this calls it without a null check.
	 */
	@SuppressLint("NewApi")
	public static void enable(boolean mode) {
		if(mode)
			am.startBluetoothSco();
		else
			am.stopBluetoothSco();
		}
	
	/**
	 * True on the first bonded device that renders audio or is a hands-free, car audio or wearable
	 * headset device. False when the adapter is missing or disabled.
	 */
	public static boolean isAvailable() {
		// Поиск аудиоустройства среди устройств, сопряжённых с телефоном
		// Проверка наличия Bluetooth-адаптера и того, что он активирован
		if (ba != null && ba.isEnabled()) {
			// Получение списка привязанных к телефону устройств
			Set <BluetoothDevice> devs = ba.getBondedDevices();
			// Перебор в цикле
			for(BluetoothDevice dev : devs) {
				// Получение свойств очередного сопряжённого устройства
				BluetoothClass cl = dev.getBluetoothClass();
				// Сверка полученных свойств с целевыми (аудиоустройствами)
				if (cl != null && (cl.hasService(BluetoothClass.Service.RENDER)||
						cl.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE ||
						cl.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO ||
						cl.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)) 
				{
					return true;
					}
				}
			}
		return false;
		}
	
	public static boolean isSupported() {
		init();
		
		// Проверка систмного сервиса AudioManager
		return am.isBluetoothScoAvailableOffCall();
		}
	
	public static boolean isBluetoothSupported() {
		// API levels below 8 always report no support.
		if(Build.VERSION.SDK_INT < 8) 
			return false;
		else
			return isSupported();
		}
}
