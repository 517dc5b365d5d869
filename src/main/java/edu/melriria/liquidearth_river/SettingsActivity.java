/*
 * Shows the preference screen built from R.xml.preferences, using the deprecated
 * PreferenceActivity API.
 */
package edu.melriria.liquidearth_river;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Edits the server_url preference that LiquidEarthUtils.getApiUrl reads.
 */
public class SettingsActivity extends PreferenceActivity {

  @SuppressWarnings("deprecation")
  @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preferences);
    }

}
