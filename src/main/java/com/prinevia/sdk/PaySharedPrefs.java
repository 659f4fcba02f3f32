/*
 * Keeps the SDK's user and channel settings in one private SharedPreferences file behind a single
 * process-wide instance. getInstance builds that instance on its first call from whatever context
 * it gets, and later calls return the same object whatever context they pass. Each setter writes
 * one key and commits at once; the getters fall back to "" for strings and to true for the
 * temporary-user flag, so a device with nothing stored counts as a temporary user with an empty
 * id.
 */
package com.prinevia.sdk;

import android.content.Context;
import android.content.SharedPreferences;

public class PaySharedPrefs {
    private static final String TAG = PaySharedPrefs.class.getName();
    private SharedPreferences preferences;
    /**
     * Created lazily in getInstance and never replaced afterwards.
     */
    private static PaySharedPrefs instance;
    
    public void setChannelType (String channelType) {
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putString("prinevia_channel_type", channelType);
    	// commit writes synchronously on the calling thread, so a getter called right after sees
    	// the new value.
    	editor.commit();
    }
    
    public void setChannelId (String channelId) {
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putString("prinevia_channel_id", channelId);
    	editor.commit();
    }
    
    public String getChannelId () {
    	return preferences.getString("prinevia_channel_id", "");
    }
    
    public String getChannelType () {
    	return preferences.getString("prinevia_channel_type", "");
    }
    
    /** The same value as getChannelId(). */
    public String getLastChannelId () {
    	return getChannelId();
    }
    
    /** The same value as getChannelType(). */
    public String getLastChannelType () {
    	return getChannelType();
    }
    
    /** A temporary user may log in to an account. */
    public boolean canLogin () {
    	// Because isTempUser defaults to true, this stays true until setTempUser(false) has been
    	// stored.
    	return isTempUser();
    }
    
    public void setUserName (String userName) {
    	SharedPreferences.Editor editor = preferences.edit();
    	editor.putString("prinevia_user_name", userName);
    	editor.commit();
    }
    
    public String getUserName () {
    	return preferences.getString("prinevia_user_name", "");
    }
    
    public void setUserId (String userId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("prinevia_user_id", userId);
        editor.commit();
    }
    
    public void setTempUser (boolean isTempUser) {
    	SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("prinevia_is_temp_user", isTempUser);
        editor.commit();
    }
    
    public boolean isTempUser() {
    	return preferences.getBoolean("prinevia_is_temp_user", true);
    }
    
    public String getUserId() {
        return preferences.getString("prinevia_user_id", "");
    }
    
    
    public int getVersionCode() {
        // A fixed value, not read from preferences.
        return 2;
    }

    public void setLogLevel(int logLevel) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("prinevia_log_level", logLevel);
        editor.commit();
    }
    
    /**
     * synchronized so that two threads calling at once cannot both build an instance.
     */
    public static synchronized PaySharedPrefs getInstance(Context context) {
        if(instance == null) {
            PayLogger.log(context, "MoboPaySDKPreference getIns Context");
            instance = new PaySharedPrefs(context);
        }
        
        return instance;
    }
    
    private PaySharedPrefs(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = context.getSharedPreferences("com.mobogenie.paysdk.preference", Context.MODE_PRIVATE);
    }
    
    /** The same value as getUserId(): the id of the account stored on this device. */
    public String getAccountId() {
        return getUserId();
    }
    
    /** The token of the user the SDK acts for: the pre-order's, then a logged-in member's. */
    public void setToken(String token) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("prinevia_token", token);
        editor.commit();
    }
    
    /** The user's token for the card requests; "" before a pre-order or login stored one. */
    public String getToken() {
        return preferences.getString("prinevia_token", "");
    }
}
