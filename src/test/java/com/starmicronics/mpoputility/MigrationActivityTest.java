/*
 * Robolectric tests drive MigrationActivity through the app's launcher intent. They check the
 * startup dialog, which buttons are enabled depending on whether the utility package is installed,
 * the intents the buttons start, and the App Center events the activity records. Every test calls
 * launch, which stores the controller that view, click and the pause/resume cycle read. Tests that
 * need the utility at startup call installUtility first. click returns the next intent recorded by
 * the shadow application, or null when the click started nothing.
 */
package com.starmicronics.mpoputility;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MigrationActivityTest {
    /**
     * Package of the utility app, used both as the registered component's package and in the
     * expected store and launch intents.
     */
    private static final String UTILITY = "com.starmicronics.starquicksetuputility";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only set by launch, so view and click fail with a null controller until launch has run.
     */
    private ActivityController<MigrationActivity> controller;

    private AlertDialog launch() {
        // Keeps App Center from making network requests during tests; queuesMigrationEvents then
        // reads the logs from local storage instead.
        AppCenter.setNetworkRequestsAllowed(false);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launcher);
        // setup runs create, start and resume, so the dialog opened at startup is the latest
        // dialog by the next line.
        controller = Robolectric.buildActivity(MigrationActivity.class, launcher).setup();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Registers a launcher activity for the utility package with the shadow package manager, so
     * the activity can detect it as installed and launchable.
     */
    private void installUtility() throws Exception {
        ComponentName main = new ComponentName(UTILITY, UTILITY + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private View view(int id) {
        return controller.get().findViewById(id);
    }

    private Intent click(int id) {
        view(id).performClick();
        // Returns null when nothing was started, as with the utility button before installUtility.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void opensMigrationPage() throws Exception {
        AlertDialog dialog = launch();
        assertEquals(app.getText(R.string.Migration_Dialog_Message), ((TextView) dialog.findViewById(android.R.id.message)).getText());
        assertTrue(dialog.isShowing() && Crashes.isEnabled().get());
    }

    @Test
    public void onlyOkClosesDialog() {
        AlertDialog dialog = launch();
        // The dialog must stay open after back; only the positive button dismisses it, and the
        // looper must idle before the dismissal takes effect.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void buttonsFollowInstallState() throws Exception {
        launch();
        // The first pass checks the not-installed state; the pause/resume cycle makes the activity
        // see the newly installed utility, which the second pass expects.
        for (boolean installed : new boolean[]{false, true}) {
            assertEquals(installed, view(R.id.statusTextView1).isShown());
            assertEquals(!installed, view(R.id.launchStoreButton).isEnabled());
            assertEquals(installed, view(R.id.launchSqsuButton).isEnabled());
            installUtility();
            controller.pause().resume();
        }
    }

    @Test
    public void opensStorePage() throws Exception {
        launch();
        assertEquals("market://details?id=" + UTILITY, click(R.id.launchStoreButton).getDataString());
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=" + UTILITY);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), new ResolveInfo());
        // With activity checking on, nothing resolves the market URI, so the second click must
        // yield the web store page registered above.
        shadowOf(app).checkActivities(true);
        assertEquals(web, click(R.id.launchStoreButton).getData());
    }

    @Test
    public void launchesUtilityWithSavedPort() throws Exception {
        installUtility();
        launch();
        assertEquals(UTILITY, click(R.id.launchSqsuButton).getPackage());
        // The port name is built from the interface type plus either the MAC address for "BT:" or
        // the device name for "TCP:", e.g. "TCP:" + "Printer1".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_if_type", "BT:")
                .putString("pref_key_mac_address", "00:11:62:0A:0B:0C").putString("pref_key_device_name", "Printer1").commit();
        String link = "starquicksetuputility://setting?stario_portname=";
        assertEquals(link + "BT:00:11:62:0A:0B:0C", click(R.id.launchSqsuButton).getDataString());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_key_if_type", "TCP:").commit();
        assertEquals(link + "TCP:Printer1", click(R.id.launchSqsuButton).getDataString());
    }

    @Test
    public void queuesMigrationEvents() throws Exception {
        launch();
        click(R.id.launchStoreButton);
        assertNull(click(R.id.launchSqsuButton));
        AppCenter.isEnabled().get(); // waits for the events
        // The store lies in the data folder of the test that first started App Center
        Application first = ReflectionHelpers.callInstanceMethod(AppCenter.getInstance(), "getApplication");
        SQLiteDatabase store = first.openOrCreateDatabase("com.microsoft.appcenter.persistence", 0, null);
        for (String action : new String[]{"Open migration page", "Tap Launch Google Play Store", "Tap Launch Star Quick Setup Utility"}) {
            // COUNT(*) > 0 gives 1 whenever at least one stored log matches, so repeated events
            // for the same action still pass.
            assertEquals(1, DatabaseUtils.longForQuery(store, "SELECT COUNT(*) > 0 FROM logs WHERE log LIKE ?", new String[]{
                    "%\"name\":\"Migration\",%[{\"type\":\"string\",\"name\":\"Action\",\"value\":\"" + action + "\"}]}"}));
        }
    }
}
