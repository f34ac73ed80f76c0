/*
 * Opens settings from the 0299 screen's menu and checks that the first preference's title can wrap
 * over several lines. It then clicks that preference and checks that a download started afterwards
 * asks FileDownloader to autoplay. The PlayerScreens rule supplies screen startup, menu choices
 * and the record of started intents.
 */
package com.evderel.mp3fullbass.myapp;

import static com.evderel.mp3fullbass.myapp.PlayerScreens.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.widget.TextView;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
  @Rule
  public final PlayerScreens screens = new PlayerScreens(true);

  @Test
  public void settingsFromTheMenuWrapTheAutoplayTitleAndTurnAutoplayOnForTheNextDownload() throws Exception {
    final ActivityController<Audioplayer_1597340299_2da04aeb92> screen = screens.start(Audioplayer_1597340299_2da04aeb92.class);
    // clickMenuItem returns true only when the screen handled the settings item.
    assertTrue(shadowOf(screen.get()).clickMenuItem(R.id.settings));
    final Intent opened = shadowOf(screens.app).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
    // Builds SettingsActivity from the very intent the menu started, so it sees the same extras;
    // idling afterwards lets the preference fragment attach and lay out its list.
    final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
    ShadowLooper.idleMainLooper();

    final PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
    // The first row of the preference list is taken to be the autoplay preference; its title text
    // is checked against autoplay_title.
    final View preference = fragment.getListView().getChildAt(0);
    final TextView title = preference.findViewById(android.R.id.title);
    assertEquals(settings.getString(R.string.autoplay_title), title.getText().toString());
    assertFalse(title.isSingleLine());
    assertTrue(title.getMaxLines() > 1);

    // Clicking the preference turns autoplay on before any download is chosen on the screen.
    preference.performClick();
    choose(screen, R.id.download);
    // Waits until at least one FileDownloader start is recorded, so the loop below cannot pass
    // with nothing to check.
    screens.runUntil(() -> screens.started.stream().anyMatch(i -> i.getComponent().getClassName().equals(FileDownloader.class.getName())));
    for (final Intent intent : screens.started) {
      // Every FileDownloader start must carry AUTOPLAY set to true; it defaults to false when the
      // extra is absent.
      if (intent.getComponent().getClassName().equals(FileDownloader.class.getName())) {
        assertTrue(intent.getBooleanExtra("com.evderel.mp3fullbass.myapp.extra.AUTOPLAY", false));
      }
    }
  }
}
