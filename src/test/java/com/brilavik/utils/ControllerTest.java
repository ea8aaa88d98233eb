/*
 * Checks that the Controller singleton keeps the first-start, debug and stored-command settings in
 * the MTC_SETTINGSSTORE shared preferences, writes them to disk, and restores the defaults on
 * reset.
 */
package com.brilavik.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

    @Test
    public void keepsItsSettingsUntilResetAndTellsTheVersion() throws Exception {
        Controller controller = Controller.getInstance(RuntimeEnvironment.getApplication());
        // The version is 5.1.0, an underscore and the default locale's language code, for example
        // 5.1.0_en.
        assertEquals("5.1.0_" + Locale.getDefault().getLanguage(), controller.getVersion());
        assertTrue(controller.isFirstStart());

        controller.setFirstStart(false);
        controller.toggleDebugmode();
        controller.addStoredCommand("sync");
        assertFalse(controller.isFirstStart());
        assertTrue(controller.isDebugMode());
        // Stored commands form a set, compared here to a singleton set.
        assertEquals(Collections.singleton("sync"), controller.getStoredCommands());
        controller.addStoredCommand("login");
        // The second command must already be in the file on disk right after addStoredCommand.
        assertTrue(readSettingsFile().contains("login"));
        controller.toggleDebugmode();
        assertFalse(controller.isDebugMode());

        // reset brings back first start and empties the stored commands.
        controller.reset();
        assertTrue(controller.isFirstStart());
        assertTrue(controller.getStoredCommands().isEmpty());
    }

    /** The settings as written to disk, which outlive the app's process. */
    private static String readSettingsFile() throws Exception {
        // Android keeps each SharedPreferences store as shared_prefs/<name>.xml under the app's
        // data directory.
        File file = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs/MTC_SETTINGSSTORE.xml");
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
