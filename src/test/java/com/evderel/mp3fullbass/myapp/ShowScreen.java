package com.evderel.mp3fullbass.myapp;

import static com.evderel.mp3fullbass.myapp.PlayerScreens.choose;
import static com.evderel.mp3fullbass.myapp.PlayerScreens.text;

import android.app.Activity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the player screen named by -Dscreen under Robolectric, with the stubs/ track server
 * running, and prints what it shows: its title and each row's texts, before and after the first
 * track is downloaded from its row's menu. Left out of the test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {
  @Rule
  public final PlayerScreens screens = new PlayerScreens(false);

  @Test
  public void show() throws Exception {
    final String name = System.getProperty("screen", "Audioplayer_1597340299_2da04aeb92");
    final ActivityController<? extends Activity> screen =
      screens.start(Class.forName(ShowScreen.class.getPackage().getName() + "." + name).asSubclass(Activity.class));
    print(screen);
    choose(screen, R.id.download);
    screens.runUntil(() -> !"Downloading".equals(text(screen, 0, R.id.track_state)) && !"".equals(text(screen, 0, R.id.track_state)));
    print(screen);
  }

  private static void print(final ActivityController<? extends Activity> screen) {
    System.out.println("== " + screen.get().getTitle());
    for (int i = 0; i < 3; i++) {
      System.out.println("   " + text(screen, i, R.id.track_title) + " | " + text(screen, i, R.id.track_description)
        + " | " + text(screen, i, R.id.track_state));
    }
  }
}
