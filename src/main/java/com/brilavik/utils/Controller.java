/*
 * Persists app settings and login data in the private SharedPreferences file named by
 * SETTINGSSTORE, behind a singleton. Every method reopens that file through the static cxt, which
 * getInstance replaces on each call, so getInstance must run before any other method and the
 * latest context is shared by all callers. Most writes use commit, which saves synchronously;
 * nukeIt uses apply instead. Login state counts as true when the IS_LOGGED_IN flag is set, or else
 * when both the TAN and client id are non-empty. Display size, the version string and
 * resource-based boolean flags are also served from the same context.
 */
package com.brilavik.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.WindowManager;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Verwaltet Einstellungen und Programmdaten, die in den SharedPreferences gespeichert werden.
 */
public class Controller {

    public static final boolean FREEVERSION = false;
    public static final int FREE_VERSION = 1;
    public static final int REGISTERED_VERSION = 2;
    public static final int PREMIUM_VERSION = 3;

    //Strings zum Auslesen von Besucher spezifischen Einstellungen
    private static final String E_MAIL = "E_MAIL";
    /**
     * Each constant is a key inside the SETTINGSSTORE file; changing a value orphans the data
     * already stored under the old key.
     */
    private static final String TAN = "TAN";
    private static final String COMMAND_LIST = "COMMAND_LIST";
    private static final String N_PUSHNUMBER = "N_PUSHNUMBER";
    private static final String N_ISPUSHON = "N_ISPUSHON";
    private static final String MTC_DEVICE_ID = "MTC_DEVICE_ID";
    private static final String IS_SYNC_ON = "IS_SYNC_ON";
    private static final String IS_LOGGED_IN = "IS_LOGGED_IN";
    private static final String IS_REGISTERED = "IS_REGISTERED";
    private static final String P_SABRE = "P_SABRE";
    private static final String TERMS_ACCEPTED = "TERMS_ACCEPTED";
    private static final String PRIVACY_ACCEPTED = "PRIVACY_ACCEPTED";
    private static final String E_CALENDAR = "E_CALENDAR";
    private static final String E_OFFICE = "E_OFFICE";
    private static final String PHONE_NUMBER = "PHONE_NUMBER";

    private static final String T_ALL = "T_ALL";
    private static final String T_LAST_SYNCH = "T_LAST_SYNCH";
    private static final String T_ADVERT = "T_ADVERT";
    private static final String T_LAST_NAME = "T_LAST_NAME";
    private static final String T_SITES = "T_SITES";
    private static final String T_TIPPS = "T_TIPPS";
    private static final String T_LOCATION = "T_LOCATION";
    private static final String T_WEATHER = "T_WEATHER";
    private static final String T_CURRENCIES = "T_CURRENCIES";
    private static final String T_HISTORY = "T_HISTORY";
    private static final String T_COMPANY_DATA = "T_COMPANY_DATA";
    /**
     * The stored key string is "T_CHECKIN", not the constant's name.
     */
    private static final String T_CHECKIN_LINKS = "T_CHECKIN";
    //Variablen zum Speichern und auslesen der lokalen Einstellungen
    private static final String STORED_APP_VERSION = "STORED_APP_VERSION";
    //Persistente Speicherung der Einstellungen
    private static final String SETTINGSSTORE = "MTC_SETTINGSSTORE";
    private static final String FIRST_START = "FIRST_START";
    // Speichert die UserID
    private static final String CLIENT_ID = "CLIENT_ID";
    private static final String CLIENT_VERSION = "CLIENT_VERSION";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static Controller INSTANCE;
    /**
     * Null until getInstance has run; every later getInstance call overwrites it, even when the
     * instance already exists.
     */
    private static Context cxt;
    /**
     * Unlike the preference entries, these public fields live only in memory on the singleton and
     * are lost when the process ends.
     */
    public boolean showPWChangeDialog = false;
    public String password = null;
    private Object storedCommands;
    private static final String SESSION_ID = "SESSION_ID";

    //################ Singleton START ##############################
    private Controller() {
    }

    /*
     * Liefert die aktuelle Instanz zurück - Singleton
     */
    public static Controller getInstance(Context context) {
        //Liefere letzten context
        cxt = context;
        // cxt has already been replaced at this point, so a caller passing a different context
        // changes the context used by every holder of the instance.
        if (INSTANCE != null) {
            return INSTANCE;
        }

        INSTANCE = new Controller();

        return INSTANCE;
    }

    public void nukeIt() {
        SharedPreferences.Editor spe = cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).edit();
        // The two removes are followed by clear on the same editor, so the whole file is wiped.
        // apply updates the in-memory values at once and writes to disk in the background. The log
        // then shows an empty id and false, because TAN and CLIENT_ID are gone as well.
        spe.remove(MTC_DEVICE_ID).apply();
        spe.remove(IS_LOGGED_IN).apply();
        spe.clear().apply();
        Log.d("NativeFunctions+Con", this.getMTCDeviceID() + " + " + this.isLoggedIn());
    }

    public String getLocale() {
        // Language code only, for example "en", without a country part.
        return Locale.getDefault().getLanguage();
    }


    public boolean isLoggedIn() {

        // Either condition is enough. For example: flag absent, TAN "x", CLIENT_ID absent gives
        // getUserID "" and so false; with CLIENT_ID "7" as well, it gives true.
        if (cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).getBoolean(IS_LOGGED_IN, false)) {
            return true;
        }

        String tan = this.getTan();
        String user = this.getUserID();

        if (null != tan && tan.length() > 0 && null != user && user.length() > 0) {
            return true;
        }

        return false;
    }

    public boolean getBooleanSetting(int booleanID) {
        boolean result = false;
        try {
            // Reads a string resource, not a preference entry. "1" or "true" in any case gives
            // true; any other text, or a missing resource (logged), gives false.
            String value = cxt.getResources().getString(booleanID);

            if (value.equalsIgnoreCase("1") || value.equalsIgnoreCase("true")) {
                result = true;
            }
        } catch (Exception e) {
            Log.e(this.getClass().getName(), e.getMessage(), e);
        }
        return result;
    }

    public boolean isRegistered() {
        return cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).getBoolean(IS_REGISTERED, false);
    }

    public boolean areTermsAccepted() {
        return cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).getBoolean(TERMS_ACCEPTED, false);
    }

    public boolean isPrivacyPolicyAccepted() {
        return cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).getBoolean(PRIVACY_ACCEPTED, false);
    }


    public String getStoredAppVersion() {
        // Returns null when nothing has been stored, unlike getUserID and getTan, which give "".
        return cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).getString(STORED_APP_VERSION, null);
    }

    public void setStoredAppVersion(String version) {
        SharedPreferences.Editor IDStore = cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).edit();
        IDStore.putString(STORED_APP_VERSION, version);
        IDStore.commit();
    }


    public String getVersion() {
        // The ComponentName is used only to get the package name of cxt. With versionName "2.0"
        // and language "en" the result is "2.0_en"; if the package lookup fails it is "_en".
        ComponentName comp = new ComponentName(cxt, this.getClass());
        PackageInfo pinfo = null;
        String version = "";
        try {
            pinfo = cxt.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(this.getClass().getName(), e.getMessage(), e);
        }

        return version + "_" + getLocale();
    }

    /**
     * Toggelt Debugmode
     */
    public void toggleDebugmode() {
        SharedPreferences.Editor IDStore = cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).edit();
        // Reads the current value first; because the default is false, the first toggle stores
        // true.
        IDStore.putBoolean("DEBUG_MODE", !isDebugMode());
        IDStore.commit();
    }

    /**
     * Gibt an ob der User sich im Debugmode befindet
     */
    public boolean isDebugMode() {
        return cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).getBoolean("DEBUG_MODE", false);
    }


    public boolean isFirstStart() {
        // Defaults to true until setFirstStart(false) is stored, and becomes true again after
        // reset or nukeIt.
        return cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).getBoolean(FIRST_START, true);

    }

    /**
     * Löscht alle gespeicherten Einstellungen
     */
    public void reset() {
        SharedPreferences.Editor IDStore = cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).edit();
        // Wipes every key, including login state and accepted terms, and writes synchronously,
        // unlike nukeIt, which uses apply.
        IDStore.clear();
        IDStore.commit();
    }

    public void setFirstStart(boolean firstrun) {
        SharedPreferences.Editor IDStore = cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).edit();
        IDStore.putBoolean(FIRST_START, firstrun);
        IDStore.commit();
    }

    /**
     * Liefert die Client Identifikation, oder einen leeren String
     */
    public String getUserID() {
        // An absent id becomes "", which isLoggedIn relies on through its length check.
        String UserID = cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).getString(CLIENT_ID, null);
        if (UserID != null) {
            return UserID;
        }

        return "";
    }

    /**
     * Setzt die Client-Version
     */
    public void setClientVersion(int version) {
        SharedPreferences.Editor IDStore = cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).edit();
        IDStore.putInt(CLIENT_VERSION, version);
        IDStore.commit();
    }

    /**
     * Speichert die aktuelle Session ID im Controller
     */
    public void setSessionID(String sessionID) {
        SharedPreferences.Editor spe = cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).edit();
        spe.putString(SESSION_ID, sessionID);
        spe.commit();
    }

    /**
     * Liefert die aktuelle Session ID
     */
    public String getSessionID() {
        // null when no session has been stored.
        return cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).getString(SESSION_ID, null);
    }

    public String getTan() {
        // An absent TAN becomes "", matching getUserID.
        String tan = cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).getString(TAN, null);

        if (null != tan) {
            return tan;
        }

        return "";
    }

    /**
     * Liefert die Breite des Displays in Pixel
     */
    public int getWidth() {

        // Queried again on each call, so the value follows the current display orientation.
        WindowManager wm = (WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE);

        return wm.getDefaultDisplay().getWidth();

    }

    /**
     * Liefert die Höhe des Displays in Pixel
     */
    public int getHeight() {
        WindowManager wm = (WindowManager) cxt.getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getHeight();
    }

    /**
     * Speichert den Nachnamen des Users persistent in den App Settings.
     */
    public void setLastName(String last_name) {
        SharedPreferences.Editor IDStore = cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).edit();
        IDStore.putString(T_LAST_NAME, last_name);
        IDStore.commit();
    }

    /**
     * Liefert den gespeicherten LastName zurück
     */
    public String getLastName() {
        // null when no last name has been stored.
        return cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).getString(T_LAST_NAME, null);
    }

    public Set<String> getStoredCommands() {
        SharedPreferences spf = cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE);
        // The set comes straight from SharedPreferences and must not be changed by callers;
        // addStoredCommand copies it before changing it.
        return spf.getStringSet(COMMAND_LIST, new HashSet<String>());
    }

    public void addStoredCommand(String command) {
        SharedPreferences spf = cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE);
        // Works on a copy; being a set, it ignores duplicates and keeps no order. Stored {"a"},
        // adding "a" leaves {"a"}, and adding "b" gives {"a","b"}.
        Set<String> set = new HashSet<String>(spf.getStringSet(COMMAND_LIST, new HashSet<String>()));
        set.add(command);
        SharedPreferences.Editor spe = spf.edit();
        spe.putStringSet(COMMAND_LIST, set);
        spe.commit();
    }

    public void clearStoredCommands() {
        SharedPreferences spf = cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = spf.edit();
        // Stores an empty set instead of removing the key; getStoredCommands returns an empty set
        // in both cases.
        spe.putStringSet(COMMAND_LIST, new HashSet<String>());
        spe.commit();
    }

    /**
     * Liefert die letzte Synchronisationszeit zurück, oder -1
     */
    public long getLastSynchTime() {
        // -1 means no sync time has been stored yet.
        return cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).getLong(T_LAST_SYNCH, -1);
    }

    /**
     * Setzt die letzte Synchronisationszeit
     *
     * @param updateTime darf nicht null sein
     */
    public void setLastSynch(Long updateTime) {
        SharedPreferences.Editor updatestamp = cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).edit();
        updatestamp.putLong(T_LAST_SYNCH, updateTime);
        updatestamp.commit();
    }

    /**
     * Speichert die Zustimmung bzgl. der Terms
     */
    public void acceptTerms() {
        SharedPreferences.Editor updatestamp = cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).edit();
        // No method here sets these flags back to false; only reset or nukeIt removes them.
        updatestamp.putBoolean(TERMS_ACCEPTED, true);
        updatestamp.commit();
    }

    public void acceptPrivacyPolicy() {
        SharedPreferences.Editor updatestamp = cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).edit();
        updatestamp.putBoolean(PRIVACY_ACCEPTED, true);
        updatestamp.commit();
    }

    public String getEmail() {
        return cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).getString(E_MAIL, "");
    }

    public String getMTCDeviceID() {
        // Defaults to "", which isNativeLoggedIn treats as not logged in.
        return cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).getString(MTC_DEVICE_ID, "");
    }

    public boolean isSyncOn() {
        // Sync counts as on until setSyncOn(false) is stored.
        return cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).getBoolean(IS_SYNC_ON, true);
    }

    public String getPlatform() {
        return "android";
    }

    /**
     * Setzt den Sync auf An bzw. Aus
     *
     * @param isSyncOn An oder Aus
     */
    public void setSyncOn(boolean isSyncOn) {
        SharedPreferences.Editor IDStore = cxt.getSharedPreferences(SETTINGSSTORE, Context.MODE_PRIVATE).edit();
        IDStore.putBoolean(IS_SYNC_ON, isSyncOn);
        IDStore.commit();
    }

    /**
     * Because the class is inner and not static, an instance can only be created through a
     * Controller instance.
     */
    public class NoUserIDException extends Exception {
        /**
         * ID für die Serialisierung
         */
        private static final long serialVersionUID = 1L;
    }
}
