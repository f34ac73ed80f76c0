/*
 * Activity that hosts a PreferenceFragmentCompat built from R.xml.settings as its whole content.
 */
package com.evderel.mp3fullbass.myapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The settings screen, opened from a player screen's menu.
 */
public class SettingsActivity extends AppCompatActivity {

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The fragment is added only on a fresh start. After a recreation the fragment manager
    // restores the old one, and adding it again would stack a second copy.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
        .replace(android.R.id.content, new SettingsFragment())
        .commit();
    }
  }

  public static class SettingsFragment extends PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
      setPreferencesFromResource(R.xml.settings, rootKey);
    }
  }
}
