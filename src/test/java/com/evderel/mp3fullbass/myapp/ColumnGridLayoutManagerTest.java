/*
 * Tests how ColumnGridLayoutManager picks its span count from the RecyclerView's real width under
 * fixed Robolectric screen qualifiers. Each test lays out a full-screen RecyclerView in a plain
 * Activity. It then checks a manager set after layout, a manager set before layout that is
 * detached and attached again, and a narrower configuration where the requested count of 3 is
 * kept.
 */
package com.evderel.mp3fullbass.myapp;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

  /**
   * Builds an Activity whose only content is a match-parent RecyclerView. It then runs the
   * Activity to visible and idles the main looper, so the view has been measured and laid out when
   * returned (1600 px wide at mdpi here).
   */
  private static RecyclerView showGrid(final ColumnGridLayoutManager managerBeforeLayout) {
    final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
    final RecyclerView recyclerView = new RecyclerView(controller.get());
    // A null manager leaves the RecyclerView without one, so the test can attach it after layout.
    if (managerBeforeLayout != null) {
      recyclerView.setLayoutManager(managerBeforeLayout);
    }
    controller.get().setContentView(recyclerView,
      new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Layout happens only once the Activity is resumed and visible and the looper is idled.
    controller.start().resume().visible();
    ShadowLooper.idleMainLooper();
    return recyclerView;
  }

  @Test
  @Config(qualifiers = "sw600dp-w1600dp-h1200dp-mdpi")
  public void wideLayoutWithWiderViewGetsMoreColumns() {
    final RecyclerView recyclerView = showGrid(null);
    assertEquals(1600, recyclerView.getWidth());
    // Attached to a view that is already laid out, and the count is checked with no further
    // idling.
    final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(recyclerView.getContext(), 3);
    recyclerView.setLayoutManager(manager);
    // Layout width 1200 over 3 columns wants 400 px each: a 1600 px view fits 4 of them.
    assertEquals(4, manager.getSpanCount());
  }

  @Test
  @Config(qualifiers = "sw600dp-w1600dp-h1200dp-mdpi")
  public void viewNotLaidOutGetsItsCountOnceLaidOutAndKeepsItWhenAttachedAgain() {
    // The manager is built from an Activity that was never started, before any view exists, so its
    // width is known only after showGrid lays out the view.
    final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(
      Robolectric.buildActivity(Activity.class).get(), 3);
    final RecyclerView recyclerView = showGrid(manager);
    assertEquals(1600, recyclerView.getWidth());
    assertEquals(4, manager.getSpanCount());
    // Each attach starts again from the wanted 3, not from the count chosen last time.
    final ViewGroup parent = (ViewGroup) recyclerView.getParent();
    // Two detach and attach rounds, each idled, must both still give 4.
    for (int i = 0; i < 2; i++) {
      parent.removeView(recyclerView);
      parent.addView(recyclerView);
      ShadowLooper.idleMainLooper();
      assertEquals(4, manager.getSpanCount());
    }
  }

  @Test
  @Config(qualifiers = "sw400dp-w1600dp-h400dp-mdpi")
  public void narrowLayoutKeepsTheCount() {
    final RecyclerView recyclerView = showGrid(null);
    final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(recyclerView.getContext(), 3);
    recyclerView.setLayoutManager(manager);
    assertEquals(3, manager.getSpanCount());
  }
}
