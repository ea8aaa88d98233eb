package com.brilavik;

import com.brilavik.fbtclient.MainActivity;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app as Robolectric launches it and calls the plugin as a web page's cordova.exec arrives. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTest {

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected PluginManager pluginManager;
    private NativeToJsMessageQueue queue;

    @Before
    public void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        CordovaWebView appView = ReflectionHelpers.getField(activity, "appView");
        pluginManager = appView.getPluginManager();
        queue = ReflectionHelpers.getField(appView, "nativeToJsMessageQueue");
        queue.setBridgeMode(0); // keep the answers for the page, with no page loaded
    }

    /** Calls the action as cordova.exec does and returns what the page would be sent, as JavaScript. */
    protected String exec(String action, String rawArgs) {
        pluginManager.exec("NativeFunctions", action, "cb", rawArgs);
        return answers();
    }

    protected String answers() {
        String js = queue.popAndEncodeAsJs();
        return js == null ? "" : js;
    }

    /** The message of the one answer in js. */
    protected static JSONArray message(String js) throws JSONException {
        return new JSONArray(js.substring(js.indexOf('['), js.lastIndexOf(']') + 1));
    }
}
