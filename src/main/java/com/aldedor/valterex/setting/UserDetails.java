/*
 * Keeps the user's e-mail, name and postal address as strings in the private "PREF_USER_DETAIL"
 * preferences file. getInstance lazily creates one shared instance. The public constructor can
 * also create separate instances, and all of them read and write the same file. Callers read and
 * write single fields by the public key constants, or use saveAll to write every field at once.
 */
package com.aldedor.valterex.setting;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDetails {
	private SharedPreferences mPrefs;
	private static final String PREF_USER_DETAIL = "PREF_USER_DETAIL";
	/**
	 * These keys are public so callers can pass them to getString and setString.
	 */
	public static final String PREF_USER_DETAIL_E_MAIL = "PREF_USER_DETAIL_E_MAIL";
	public static final String PREF_USER_DETAIL_FIRST_NAME = "PREF_USER_DETAIL_FIRST_NAME";
	public static final String PREF_USER_DETAIL_LAST_NAME = "PREF_USER_DETAIL_LAST_NAME";
	public static final String PREF_USER_DETAIL_STREET_ADDRESS = "PREF_USER_DETAIL_STREET_ADDRESS";
	public static final String PREF_USER_DETAIL_ADDRESS_LINE_2 = "PREF_USER_DETAIL_ADDRESS_LINE_2";
	public static final String PREF_USER_DETAIL_CITY = "PREF_USER_DETAIL_CITY";
	public static final String PREF_USER_DETAIL_STATE = "PREF_USER_DETAIL_STATE";
	public static final String PREF_USER_DETAIL_COUNTRY = "PREF_USER_DETAIL_COUNTRY";
	public static final String PREF_USER_DETAIL_ZIP = "PREF_USER_DETAIL_ZIP";

	private static UserDetails mInstance = null;

	public static UserDetails getInstance(Context context) {
		// The Context given on the first call is the one kept; later calls ignore their argument.
		if (mInstance == null) {
			mInstance = new UserDetails(context);
		}

		return mInstance;
	}

	public UserDetails(Context context) {
		mPrefs = context.getSharedPreferences(PREF_USER_DETAIL, Context.MODE_PRIVATE);
	}
	
	public String getString(String key){
		// Absent keys read as an empty string, never null.
		return mPrefs.getString(key, "");
	}
	
	public void setString(String key , String value){
		mPrefs.edit().putString(key, value).apply();
	}
	
	public static void saveAll(Context context ,String email ,String firstName ,String lastName ,String streetAddress ,String addressLine2 ,
			String city ,String state ,String zip ,String country){
		// A static method may reach the private field of the shared instance.
		SharedPreferences prefs = UserDetails.getInstance(context).mPrefs;
		SharedPreferences.Editor editor = prefs.edit();
		// Per the SharedPreferences contract, putting a null value removes that key.
		editor.putString(PREF_USER_DETAIL_E_MAIL, email);
		editor.putString(PREF_USER_DETAIL_FIRST_NAME, firstName);
		editor.putString(PREF_USER_DETAIL_LAST_NAME, lastName);
		editor.putString(PREF_USER_DETAIL_STREET_ADDRESS, streetAddress);
		editor.putString(PREF_USER_DETAIL_ADDRESS_LINE_2, addressLine2);
		editor.putString(PREF_USER_DETAIL_CITY, city);
		editor.putString(PREF_USER_DETAIL_STATE, state);
		editor.putString(PREF_USER_DETAIL_COUNTRY, country);
		editor.putString(PREF_USER_DETAIL_ZIP, zip);
		// A single apply commits all nine fields together and writes them to disk asynchronously.
		editor.apply();
	}
}
