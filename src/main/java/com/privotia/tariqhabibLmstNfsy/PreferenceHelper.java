package com.privotia.tariqhabibLmstNfsy;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;

public final class PreferenceHelper {

    private PreferenceHelper() {
    }

    /**
     * Gives every list preference of the fragment's screen a value (its first entry when nothing
     * is stored and no default applies) and shows the chosen entry as its summary.
     */
    public static void setup(PreferenceFragmentCompat fragment) {
        PreferenceGroup screen = fragment.getPreferenceScreen();
        if (screen != null) setup(screen);
    }

    private static void setup(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                setup((PreferenceGroup) preference);
            } else if (preference instanceof ListPreference) {
                ListPreference list = (ListPreference) preference;
                CharSequence[] values = list.getEntryValues();
                if (list.getEntry() == null && values != null && values.length > 0) {
                    list.setValue(values[0].toString());
                }
                list.setSummary(list.getEntry());
            }
        }
    }
}
