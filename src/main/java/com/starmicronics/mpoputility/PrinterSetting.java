/*
 * Builds a printer port name from the default shared preferences by joining the saved interface
 * prefix with a MAC address or a device name.
 */
package com.starmicronics.mpoputility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrinterSetting {
    private Context context;

    PrinterSetting(Context context) {
        this.context = context;
    }

    String getPortName() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String portName;
        // Only an interface of exactly "BT:" takes the MAC address; any other value, including a
        // missing (empty) one, takes the device name, so nothing saved gives an empty result.
        if (sp.getString("pref_key_if_type", "").compareTo("BT:") == 0) {
            portName = sp.getString("pref_key_if_type", "") +
                    sp.getString("pref_key_mac_address", "");
        } else {
            portName = sp.getString("pref_key_if_type", "") +
                    sp.getString("pref_key_device_name", "");
        }
        return portName;
    }
}
