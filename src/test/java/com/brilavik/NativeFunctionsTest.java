/*
 * Drives each NativeFunctions action through the Cordova bridge and compares the JavaScript
 * callback it would send, using Robolectric shadows for permissions, text to speech, started
 * activities and the package manager. Answers are callbackFromNative calls with the callback id
 * cb, a success flag, Cordova's status number and the message array. An empty string means the
 * action has answered nothing yet.
 */
package com.brilavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.util.Base64;

import com.brilavik.utils.AESCipher;

import java.security.Security;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

public class NativeFunctionsTest extends PluginTest {

    /**
     * Status 9 is Cordova's ERROR, with -1 as the message.
     */
    private static final String NOT_LOGGED_IN = "cordova.callbackFromNative('cb',false,9,[-1],false);";

    private static String success(String message) {
        // Status 1 is OK, and the final false means the callback is not kept.
        return "cordova.callbackFromNative('cb',true,1,[" + message + "],false);";
    }

    @Test
    public void appStartsAndCordovaLoadsThePluginFromConfigXml() {
        // Removing the provider first shows that SC is registered again once the plugin has been
        // fetched.
        Security.removeProvider("SC");
        assertTrue(pluginManager.getPlugin("NativeFunctions") instanceof NativeFunctions);
        assertNotNull(Security.getProvider("SC"));
    }

    @Test
    public void aesCipherAnswersBase64OfTheAesEncryptedText() throws Exception {
        String answer = message(exec("aesCipher", "[\"geheim\"]")).getString(0);
        // This key must match the one the plugin encrypts with.
        byte[] decrypted = new AESCipher("[PLACEHOLDER123]").decrypt(Base64.decode(answer, Base64.DEFAULT));
        assertEquals("geheim", new String(decrypted, "UTF-8"));
    }

    @Test
    public void requestPermissionsAsksANewUserAndAnswersTheRequestCode() {
        // A user without the permissions gets no answer until the system dialog reports back.
        assertEquals("", exec("requestPermissions", "[]"));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(6, request.requestedPermissions.length);
        // An all-zero result array means every permission was granted, since PERMISSION_GRANTED is
        // 0, and the pending callback then receives request code 100.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[6]);
        assertEquals(success("100"), answers());

        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // Once the permissions are granted, the call answers at once without asking.
        assertEquals(success("100"), exec("requestPermissions", "[]"));
    }

    @Test
    public void ttsSpeaksTheTextOnceTheEngineIsReadyAndStopsOnPause() {
        assertEquals("", exec("tts", "[\"Guten Tag\"]"));
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Nothing is spoken until onInit reports SUCCESS.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Guten Tag", shadowOf(engine).getLastSpokenText());
        controller.pause();
        assertTrue(shadowOf(engine).isStopped());

        // A second tts call shuts down the first engine, and destroying the activity shuts down
        // the newest one.
        exec("tts", "[\"Auf Wiedersehen\"]");
        assertTrue(shadowOf(engine).isShutdown());
        controller.stop().destroy();
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }

    @Test
    public void openMyTaxiOpensTheOrderLinkOrElseTheStorePage() {
        // With no app resolving the order URI, the store page opens instead.
        assertEquals("", exec("openMyTaxi", "[]"));
        assertEquals("market://details?id=taxi.android.client", shadowOf(activity).getNextStartedActivity().getDataString());

        String order = "de.intelligentapps.mytaxi://de.mytaxi.passenger/order";
        ResolveInfo taxiApp = new ResolveInfo();
        taxiApp.activityInfo = new ActivityInfo();
        taxiApp.activityInfo.packageName = "taxi.android.client";
        taxiApp.activityInfo.name = "OrderActivity";
        // Registering an activity for the order URI makes it resolvable, so the link itself is
        // opened.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(order)), taxiApp);
        exec("openMyTaxi", "[]");
        assertEquals(order, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void isNativeLoggedInAnswersTheStoredDeviceIdUntilLogout() {
        SharedPreferences store = activity.getSharedPreferences("MTC_SETTINGSSTORE", Context.MODE_PRIVATE);
        store.edit().putString("MTC_DEVICE_ID", "device-1").putString("TAN", "1234").commit();
        // Device id and TAN alone don't count as logged in; CLIENT_ID is needed as well.
        assertEquals(NOT_LOGGED_IN, exec("isNativeLoggedIn", "[]"));
        store.edit().putString("CLIENT_ID", "client-1").commit();
        assertEquals(success("\"device-1\""), exec("isNativeLoggedIn", "[]"));
        // With TAN gone, IS_LOGGED_IN set to true still yields the device id.
        store.edit().remove("TAN").putBoolean("IS_LOGGED_IN", true).commit();
        assertEquals(success("\"device-1\""), exec("isNativeLoggedIn", "[]"));

        // logout answers OK and clears the state, so the next check answers -1.
        assertEquals(success("\"OK\""), exec("logout", "[]"));
        assertEquals(NOT_LOGGED_IN, exec("isNativeLoggedIn", "[]"));
    }

    @Test
    public void otherActionsAnswerAsHandledAndUnknownOnesAsInvalid() {
        assertEquals(success("\"true\""), exec("isSameVersion", "[]"));
        assertEquals("", exec("notifyAppReady", "[]"));
        assertEquals("", exec("syncSettings", "[{\"sync\":true}]"));
        // Status 7 is Cordova's INVALID_ACTION.
        assertEquals("cordova.callbackFromNative('cb',false,7,[\"Invalid action\"],false);", exec("noSuchAction", "[]"));
    }
}
