/*
 * Bridges calls from the web layer to native Android features through Cordova: execute dispatches
 * on the action string to permission requests, launching an external app, text-to-speech, login
 * state and encryption helpers. Permission requests are answered later: execute saves the callback
 * in permissionContext, and onRequestPermissionResult replies on it. One TextToSpeech engine is
 * kept in ttobj; it is replaced on each tts action, stopped on pause and released on destroy.
 * Logout and login checks go through the Controller singleton, while encrypt passes Encryption the
 * device id read from the user JSON that storeUser keeps in the default shared preferences.
 */
package com.brilavik;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.brilavik.utils.AESCipher;
import com.brilavik.utils.Controller;
import com.brilavik.utils.Encryption;

import java.security.Security;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class NativeFunctions extends CordovaPlugin {

    /**
     * Set to true by the logout action; volatile makes a write on one thread visible to reads on
     * other threads.
     */
    private volatile boolean logout;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        try {
            // Position 1 makes this provider the first choice for any JCA lookup that names no
            // provider. A failure is only printed, so plugin start-up carries on with the existing
            // providers.
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);

        // Only stops current speech and keeps the engine; it is released in onDestroy. ttobj stays
        // null until the first tts action.
        if(null != ttobj) {
            ttobj.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // stop comes before shutdown so speech in progress ends before the engine's resources are
        // released.
        if(null != ttobj) {
            ttobj.stop();
            ttobj.shutdown();
        }
    }

    /**
     * Engine created by the latest tts action; each new tts call shuts down the previous one
     * first.
     */
    private TextToSpeech ttobj = null;

    /**
     * Callback of the latest requestPermissions action; onRequestPermissionResult replies on it,
     * so it must be set before the system dialog is shown.
     */
    public CallbackContext permissionContext;

    /**
     * Sent back to the web layer as the success value on both paths, whether the dialog was shown
     * or not.
     */
    public static final int REQUEST_PERMISSIONS = 100;

    public void requestPermissions(CallbackContext callbackContext) {
        String[] permissions = new String[]{
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_CALENDAR,
                Manifest.permission.WRITE_CALENDAR,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        // If any one of the six permissions is missing, all six are requested together and the
        // reply comes from onRequestPermissionResult; only when all are already granted does the
        // callback get 100 at once.
        if(!cordova.hasPermission(Manifest.permission.READ_CONTACTS) ||
        !cordova.hasPermission(Manifest.permission.WRITE_CONTACTS) ||
        !cordova.hasPermission(Manifest.permission.READ_CALENDAR) ||
        !cordova.hasPermission(Manifest.permission.WRITE_CALENDAR) ||
        !cordova.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ||
        !cordova.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            cordova.requestPermissions(this, REQUEST_PERMISSIONS, permissions);
        } else {
            callbackContext.success(REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        try {
            // The reply carries the request code only; grantResults are not read, so the caller
            // learns that the dialog finished, not which permissions were granted.
            permissionContext.success(requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true for every handled action except a failed decrypt or encrypt, which return false
     * after calling error. The external-app, tts, notifyAppReady and syncSettings actions send
     * nothing to the callback.
     */
    @Override
    public boolean execute(String action, final CordovaArgs args, final CallbackContext callbackContext) throws JSONException {

        if (action.equals("requestPermissions")) {
            // Saved before the request because the result arrives later, through
            // onRequestPermissionResult.
            permissionContext = callbackContext;
            requestPermissions(callbackContext);
        } else if (action.equals("isSameVersion")) {

            // Answers the string "true" without comparing anything.
            callbackContext.success("true");
        } else if (action.equals("openMyTaxi")) {
            Uri uri = Uri.parse("de.intelligentapps.mytaxi://de.mytaxi.passenger/order");

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


            // resolveActivity returns null when no installed app handles the URI; in that case a
            // market details page is opened instead.
            if (intent.resolveActivity(cordova.getContext().getPackageManager()) != null) {
                cordova.getContext().startActivity(intent);
            } else {
                cordova.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=taxi.android.client")));
            }

        } else if (action.equals("tts")) {
            // The cast throws ClassCastException if the first argument is not a string.
            final String text = (String) args.get(0);
            // Shuts down the old engine before replacing it, so a new tts call cuts off earlier
            // speech and only one engine is held.
            if (null != ttobj) {
                ttobj.shutdown();
            }
            ttobj = new TextToSpeech(webView.getContext(), new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    // onInit runs after construction, once ttobj has been assigned. Speech is
                    // skipped when initialisation failed or something is already being spoken;
                    // QUEUE_FLUSH drops anything still queued.
                    if (status != TextToSpeech.ERROR && null != ttobj && !ttobj.isSpeaking()) {
                        ttobj.setLanguage(Locale.getDefault());
                        ttobj.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                    }
                }
            });
        } else if (action.equals("notifyAppReady")) {
            // nothing to do

        } else if (action.equals("syncSettings")) {

            syncSettings(args);
        } else if (action.equals("logout")) {
            logout = true;
            // Clears Controller's whole settings store; the user JSON in the default preferences,
            // which getDeviceId reads, is left untouched.
            Controller.getInstance(cordova.getActivity()).nukeIt();
            callbackContext.success();
        } else if (action.equals("isNativeLoggedIn")) {

            isNativeLoggedIn(callbackContext);
        } else if (action.equals("decrypt")) {
            JSONArray decrypted = null;
            try {
                // Takes three string arguments; any exception is reported with its message and
                // makes execute return false.
                decrypted = Encryption.decrypt(this.webView.getContext(), args.getString(0), args.getString(1), args.getString(2));
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
                return false;
            }
            callbackContext.success(decrypted);
        } else if (action.equals("encrypt")) {
            String data = null;
            try {
                // A missing first argument or "data" field leaves data null; the exception is only
                // printed.
                data = args.getJSONObject(0).getString("data");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // null, "null" and "[null]" all become "", so Encryption.encrypt always receives a
            // string.
            if (data == null || data.equals("[null]") || data.equals("null")) {
                data = "";
            }
            boolean success = false;
            try {

                // success stays false if encrypt throws, and that flag becomes execute's return
                // value.
                callbackContext.success(Encryption.encrypt(webView.getContext(), getDeviceId(), data));
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }
            return success;
        } else if (action.equals("aesCipher")) {
            String data = args.getString(0);
            try {
                String aesKey = "[PLACEHOLDER123]";
                AESCipher aesCipher = new AESCipher(aesKey);
                // The first argument is encoded as UTF-8 bytes before AESCipher encrypts it with
                // the fixed key.
                byte[] encryptedData = aesCipher.encrypt(data.getBytes("UTF-8"));
                // Base64.DEFAULT wraps long output into lines and ends it with a newline, so the
                // receiver must accept that whitespace.
                String encryptedDataBase64String = Base64.encodeToString(encryptedData, Base64.DEFAULT);
                callbackContext.success(encryptedDataBase64String);
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }
        } else {
            return super.execute(action, args, callbackContext);
        }

        return true;
    }

    /**
     * Writes under "userJSON" in the default shared preferences; loadUser and getDeviceId read the
     * same key back.
     */
    public void storeUser(String user) {
        PreferenceManager.getDefaultSharedPreferences(this.webView.getContext()).edit().putString("userJSON", user).apply();
    }

    /**
     * Reads mtcDeviceId from the stored user JSON. If the JSON is empty, the field is missing or
     * not a string, the exception is caught and the fixed id is returned. An empty stored value
     * parses to null, so json.get throws and the fallback is used.
     */
    public String getDeviceId() {
        String userJSON = this.loadUser();
        Gson gson = new Gson();
        JsonObject json = gson.fromJson(userJSON, JsonObject.class);
        String deviceId = "64ad30cf-3af0-4c47-93a2-918dea012a49";
        try {
            deviceId = json.get("mtcDeviceId").getAsString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceId;
    }

    public String loadUser() {
        return PreferenceManager.getDefaultSharedPreferences(this.webView.getContext()).getString("userJSON", "");
    }

    /**
     * Replies with the device id from Controller, not the one from the user JSON. It succeeds only
     * when that id is non-empty and isLoggedIn is true; otherwise it returns error code -1.
     */
    private void isNativeLoggedIn(CallbackContext callbackContext) {
        Controller c = Controller.getInstance(cordova.getContext().getApplicationContext());

        String mtcDeviceId = c.getMTCDeviceID();

        boolean isLoggedIn = c.isLoggedIn();

        Log.d(this.getClass().getCanonicalName(), mtcDeviceId + " + " + isLoggedIn);

        if (null != mtcDeviceId && mtcDeviceId.length() > 0 && isLoggedIn) {
            callbackContext.success(mtcDeviceId);
        } else {
            callbackContext.error(-1);
        }
    }

    /**
     * Only logs the arguments; nothing is stored.
     */
    private void syncSettings(final CordovaArgs args) {
        Log.d("", args.toString());
    }
}
