/*
 * Keeps upgrade and opt-in state in the private "PREF_UPGRADE" preferences file and runs one-time
 * data migrations when the app version changes. onUpdate compares the installed version code with
 * the one saved on the previous call, runs each migration whose threshold the saved version falls
 * below, and then saves the current version. On a first run, when no version is saved, it records
 * the first-install version, marks the user as new and schedules an opt-in alarm one day ahead.
 * That alarm starts ValteRexService through a PendingIntent that scheduling and cancelling rebuild
 * identically. The remaining accessors read and write single keys, and isIncentivizedUser combines
 * the device check, the first-install version and the crowd-worker flag.
 */
package com.aldedor.valterex.setting;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.aldedor.valterex.ValteRexService;
import com.aldedor.valterex.common.AccountUtils;
import com.aldedor.valterex.common.Devices;
import com.aldedor.valterex.common.Utils.GaUtils;
import com.aldedor.valterex.triprecorder.TripRecorderSettings;

import java.io.File;

public class UpdateSettings {
	private SharedPreferences mPrefs;
	private static final String VERSION_CODE = "VERSION_CODE";
	private static final String SHOW_OPT_IN = "SHOW_OPT_IN";
	private static final String SHOW_OPT_IN_TIME = "SHOW_OPT_IN_TIME";
	private static final String FIRST_INSTALL_VERSION = "FIRST_INSTALL_VERSION";
	private static final String NEW_USER = "NEW_USER";
	private static final String CROWD_WORKER = "CROWD_WORKER";
	private static final int DATABASE_REF_BUG_FIX_VERSION = 9;
	private static final int INCENTIVE_START_VERSION = 22;
	private Context mContext;
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int before it is
	 * widened to long.
	 */
	private static final long SHOW_OPT_IN_DELAY_MILLIS =  24 * 60 * 60 * 1000;
	

	public UpdateSettings(Context context) {
		mContext = context;
		mPrefs = mContext.getSharedPreferences("PREF_UPGRADE", Context.MODE_PRIVATE);
	}

	/**
	 * Migrates stored data from older app versions and, on first install,
	 * schedules the opt-in alert.
	 */
	public void onUpdate() {
		PackageInfo packageInfo;

		try {
			packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			if (mPrefs.contains(VERSION_CODE)) {
				// The default is never used here, because contains has already confirmed that the
				// key exists.
				int savedVersionCode = mPrefs.getInt(VERSION_CODE, packageInfo.versionCode);
				// Thresholds compare against the last saved version, so each migration runs once:
				// after the current version is stored below, later launches skip it.
				if (savedVersionCode < DATABASE_REF_BUG_FIX_VERSION) {
					validateUserInfo();
					removeNotificationSettings();
				}
				
				if(savedVersionCode < INCENTIVE_START_VERSION){
					TripRecorderSettings.getInstance(mContext).clearOptOutSuggestionData();
				}
				
				// Example: saved 21, installed 23. The 9 check is false and the 22 check is true,
				// so only the opt-out data is cleared, and this branch clears the new-user flag.
				if (savedVersionCode < packageInfo.versionCode) {
					setNewUser(false);
					GaUtils.sendEvent(mContext, "Generic", "App", "Updated"); // analytics
				}
			} else {
				// The first-install version is written only in this branch, so it keeps the
				// version of the first run across later updates.
				mPrefs.edit().putInt(FIRST_INSTALL_VERSION, packageInfo.versionCode).apply();
				// An explicit false is needed because showOptInAlert returns true when the key is
				// absent.
				setShowOptInAlert(false);
				long timeTo = System.currentTimeMillis()+ SHOW_OPT_IN_DELAY_MILLIS;
				setNewUser(true);
				setOptInAlertTime(timeTo);
				scheduleOptInOutAlarm(timeTo);
			}
			// This runs last, so an exception in any migration skips it and the migrations are
			// tried again on the next call.
			mPrefs.edit().putInt(VERSION_CODE, packageInfo.versionCode).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void scheduleOptInOutAlarm(long millis){
		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP takes wall-clock milliseconds, matching the currentTimeMillis-based time
		// passed in by onUpdate.
		am.set(AlarmManager.RTC_WAKEUP, millis, getOptInOutPendingIntent());
	}
	
	public void cancelOptInOutAlarm(){
		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		am.cancel(getOptInOutPendingIntent());
		setShowOptInAlert(false);
		// -1 is the same default that getOptInAlertTime returns, so a cancelled alert reads the
		// same as one that was never set.
		setOptInAlertTime(-1);
	}

	private PendingIntent getOptInOutPendingIntent(){
		Intent intent = new Intent(mContext, ValteRexService.class);
		intent.setAction("com.aldedor.valterex.ACTION_OPT_IN_OUT");
		// Request code 0 and the same component and action give an equal PendingIntent on every
		// call, which lets cancel find the one set by scheduleOptInOutAlarm.
		PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return pendingIntent;
	}

	private void removeNotificationSettings() {
		SharedPreferences prefs ;
		
		prefs = mContext.getSharedPreferences("com.allianz.parking.SETTINGS", Context.MODE_PRIVATE);
		prefs.edit().clear().apply();
		prefs = mContext.getSharedPreferences(mContext.getPackageName() + ".SETTINGS", Context.MODE_PRIVATE);
		prefs.edit().clear().apply();
	}

	private void validateUserInfo() {
		// This call is outside the try, so its exceptions reach onUpdate's catch and the version
		// is not saved.
		AccountUtils.deleteLoginData(mContext);
		File files_dir;
		try {
			// getExternalFilesDir returns null when external storage is unavailable, and the
			// exception that follows is caught below. Only top-level entries are deleted;
			// File.delete fails on a non-empty subdirectory.
			files_dir = mContext.getExternalFilesDir(null);
			if (files_dir.isDirectory()) {
				for (String file_name : files_dir.list()) {
					new File(files_dir, file_name).delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setShowOptInAlert(boolean value) {
		mPrefs.edit().putBoolean(SHOW_OPT_IN, value).apply();
	}

	public boolean showOptInAlert() {
		boolean value = mPrefs.getBoolean(SHOW_OPT_IN, true);
		return value;
	}

	public void setOptInAlertTime(long time) {
		mPrefs.edit().putLong(SHOW_OPT_IN_TIME, time).apply();
	}

	public long getOptInAlertTime() {
		long time = mPrefs.getLong(SHOW_OPT_IN_TIME, -1);
		return time;
	}

	public void setNewUser(boolean value) {
		mPrefs.edit().putBoolean(NEW_USER, value).apply();
	}

	public boolean isNewUser() {
		boolean value = mPrefs.getBoolean(NEW_USER, false);
		return value;
	}

	public boolean isCrowdWorker() {
		boolean value = mPrefs.getBoolean(CROWD_WORKER, false);
		return value;
	}

	public void setCrowdWorker(boolean value) {
		mPrefs.edit().putBoolean(CROWD_WORKER, value).apply();
	}

	public boolean isCrowdWorkerEvaluated() {
		// True once setCrowdWorker has been called with either value, which tells apart "not
		// evaluated" from "evaluated as false".
		boolean value = mPrefs.contains(CROWD_WORKER);
		return value;
	}

	public int getFirstInstallVersion() {
		int version = mPrefs.getInt(FIRST_INSTALL_VERSION, 0);
		return version;
	}
	
	public boolean isIncentivizedUser(){
		String deviceName = Build.DEVICE;
		if(Devices.isIncentivizedDevice(deviceName) && installedAfterIncentivizedVersion() && !isCrowdWorker())
			return true;
		return false;
	}
	
	public boolean installedAfterIncentivizedVersion(){
		int version = getFirstInstallVersion();
		// 0 means no first-install version was recorded. Example: first install 22 gives true, 21
		// gives false.
		if(version != 0 && version >= INCENTIVE_START_VERSION)
			return true;
		return false;
	}
}
