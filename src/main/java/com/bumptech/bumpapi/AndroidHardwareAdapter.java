/*
 * Reports device and platform facts (model, OS release, device ID, locale, time zone) and manages
 * a screen-dim wake lock, reaching system services through a weakly held Context. describeDevice
 * gathers these into newline-separated "key: value" text. The Context can be collected, in which
 * case curContext returns null.
 */
package com.bumptech.bumpapi;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

class AndroidHardwareAdapter {
	
    /**
     * Held weakly so this adapter does not keep the Context alive.
     */
    private WeakReference<Context> context;
	private PowerManager.WakeLock wakelock;
	private boolean holdingWakeLock;

    private Context curContext() {return context.get();}

	public AndroidHardwareAdapter(Context context) {this.context = new WeakReference<Context>(context); 
		holdingWakeLock = false;}
	
	public String getHardwareID() {return Build.MODEL;}
	public String getDeviceUID() {
		TelephonyManager mTelephonyMgr = (TelephonyManager) curContext().getSystemService(Context.TELEPHONY_SERVICE);
		String devId = mTelephonyMgr.getDeviceId();
		if("000000000000000".equals(devId)) {
			Random random = new Random();
			// Example: nextInt results 5 and 3 give 5 + 30000000 + 100000000000000, so
			// "EMU100000030000005"; a new value is drawn on every call.
			devId = "EMU" + (random.nextInt(10000000) + 10000000L*random.nextInt(10000000) 
							 + 100000000000000L);
		}
		return devId;
	}
	
	public String getOSName() {return "Android";}
	public String getOSVersion() {return Build.VERSION.RELEASE;}
	public boolean isRealDevice() {
		return !"sdk".equals( Build.MODEL ) &&
	           !"sdk".equals( Build.PRODUCT ) &&
	           !"generic".equals( Build.DEVICE );
	}

	/**
	 * The flag stops repeated calls from acquiring a second lock; letDeviceSleep clears it on
	 * release.
	 */
	public synchronized void keepDeviceAwake() {
		if(!holdingWakeLock) {
		    PowerManager pm = (PowerManager) curContext().getSystemService(Context.POWER_SERVICE);
	
		    wakelock = 
		        pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "my_power_lock_tag");
		    wakelock.acquire();
		    holdingWakeLock = true;
		}
	}
	public synchronized void letDeviceSleep() {
		if(holdingWakeLock && wakelock != null && wakelock.isHeld()) {
			wakelock.release();
			holdingWakeLock = false;
		}
	}
	@Override
	public void finalize() {
		this.letDeviceSleep();
	}
	public String getBuildVersion() {return "G_API0.4";}
	public String getLocale() {
		return Locale.getDefault().toString();
	}
	
	public int getTimeZone() {
		TimeZone tz = Calendar.getInstance().getTimeZone();
		// Integer division truncates toward zero and ignores daylight saving: an offset of +5:30
		// (19800000 ms) gives 5.
		return tz.getRawOffset()/3600000;
	}

	public String describeDevice() {
		String s = "";
		s+="osname: " + getOSName() + '\n';
		s+="osversion: " + getOSVersion() + '\n';
		s+="osbuild: " + getBuildVersion() + '\n';
		s+="hwid: " + getHardwareID() + '\n';
		// Calls getDeviceUID, so the description needs a live Context.
		s+="deviceuid: " + getDeviceUID() + '\n';
		s+="locale: " + getLocale() + '\n';
		s+="timezone: " + getTimeZone() + '\n';
		return s;
	}

}
