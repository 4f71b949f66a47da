/*
 * Shows a page that steers the user to a separate setup utility app, either opening its Play Store
 * listing or launching it with the saved printer port. onCreate wires the two buttons, shows a
 * notice dialog and starts analytics. onResume checks again on every return whether the utility is
 * installed and enables exactly one of the two buttons. Each button tap and the page opening are
 * sent as analytics events.
 */
package com.starmicronics.mpoputility;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

import java.util.HashMap;
import java.util.Map;

public final class MigrationActivity extends AppCompatActivity {
    private Button storeButton;
    private Button setupUtilityButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_migration);

        // Kept in fields because onResume, which runs after onCreate, switches their enabled
        // state.
        storeButton = findViewById(R.id.launchStoreButton);
        setupUtilityButton = findViewById(R.id.launchSqsuButton);

        storeButton.setOnClickListener(v -> {
            openPlayStore();
            trackEvent("Tap Launch Google Play Store");
        });

        setupUtilityButton.setOnClickListener(v -> {
            openSetupUtility();
            trackEvent("Tap Launch Star Quick Setup Utility");
        });

        // Not cancelable, so back or an outside tap cannot close it; only the OK button does.
        final Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.Migration_Dialog_Title)
                .setMessage(R.string.Migration_Dialog_Message)
                .setPositiveButton(R.string.Common_Ok, DismissClickListener.instance)
                .setCancelable(false)
                .create();
        dialog.show();

        // Analytics and crash reporting start here, before the page-opening event below is
        // tracked.
        AppCenter.start(getApplication()
                , "<APP_CENTER_APP_SECRET>"
                , Analytics.class
                , Crashes.class);

        trackEvent("Open migration page");
    }


    @Override
    protected void onResume() {
        super.onResume();

        TextView status1 = findViewById(R.id.statusTextView1);
        PackageManager pm = getPackageManager();
        // A non-null launch intent means the utility is installed; checking in onResume updates
        // the buttons when the user returns after installing or removing it.
        Intent launchIntent = pm.getLaunchIntentForPackage("com.starmicronics.starquicksetuputility");

        if (launchIntent != null) {
            status1.setVisibility(View.VISIBLE);
            storeButton.setEnabled(false);
            setupUtilityButton.setEnabled(true);
        } else {
            status1.setVisibility(View.GONE);
            storeButton.setEnabled(true);
            setupUtilityButton.setEnabled(false);
        }
    }

    private void openPlayStore() {
        try {
            // The store app's market scheme is tried first; if no activity handles it, the web
            // listing opens instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.starmicronics.starquicksetuputility"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.starmicronics.starquicksetuputility"));
            startActivity(intent);
        }
    }

    private void openSetupUtility() {
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.starmicronics.starquicksetuputility");
        // The utility may have been removed since onResume enabled this button, so nothing is
        // launched then.
        if (launchIntent == null)
            return;
        PrinterSetting printerSetting = new PrinterSetting(this);
        // With a saved port name, hand it over through the deep link; otherwise just launch the app
        Intent intent = printerSetting.getPortName().length() == 0
                ? launchIntent
                : new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("starquicksetuputility://setting?stario_portname=" + printerSetting.getPortName())
        );
        // With a saved port of BT:00:11:22:33:44:55 this opens the deep link ending in
        // stario_portname=BT:00:11:22:33:44:55; with an empty port it is the plain launch intent.
        startActivity(intent);
    }

    /**
     * All events share one event name, with the action text as their single property.
     */
    private void trackEvent(String value) {
        Map<String, String> properties = new HashMap<>();
        properties.put("Action", value);
        Analytics.trackEvent("Migration", properties);
    }
}
