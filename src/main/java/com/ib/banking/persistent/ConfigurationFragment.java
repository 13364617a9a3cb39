package com.ib.banking.persistent;

import android.os.Bundle;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;

import ig.betting.R;

/**
 * Settings screen; shows either the normal configuration or, when launched with BACK_DOOR_CONFIG,
 * the login options.
 */
public class ConfigurationFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        Bundle bundle = this.getArguments();
        BankingPreferences preferences = BankingPreferences.getInstance();
        // Writes each getter's value back under its key before the XML is inflated, so keys that
        // were unset now hold the getter's default. isPublicNetwork reads PUBLIC_NETWORK with
        // default true.
        preferences.setPublicNetwork(preferences.isPublicNetwork());
        preferences.setQaMode(preferences.isQaMode());
        preferences.setIbKeyEnabled(preferences.isIbKeyEnabled());

        if(bundle != null && bundle.containsKey("BACK_DOOR_CONFIG")){
            addPreferencesFromResource(R.xml.login_options);
        }else{
            addPreferencesFromResource(R.xml.configuration);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so read-only summaries show values changed while the screen was
        // away.
        summarizeEditTextPreferences(getPreferenceScreen());
    }

    /**
     * Go over preference hierarchy and for each read-only EditTextPreference
     * sets selectability to false and summary to its current text.
     *
     * @param group Preference group to traverse hierarchy from.
     */
    protected static void summarizeEditTextPreferences(PreferenceGroup group) {

        for (int i = 0; i < group.getPreferenceCount(); ++i) {
            Preference preference = group.getPreference(i);
            if (preference instanceof EditTextPreference) {
                if (!preference.isEnabled()) {
                    preference.setSummary(((EditTextPreference)preference).getText());
                    // Keeps the disabled item drawn as enabled for readability, while
                    // setSelectable(false) still blocks editing.
                    preference.setShouldDisableView(false);
                    preference.setSelectable(false);
                }
            }

            // Recurses into nested groups so items under categories and sub-screens are handled
            // too.
            if (preference instanceof PreferenceGroup) {
                summarizeEditTextPreferences((PreferenceGroup) preference);
            }
        }
    }
}
