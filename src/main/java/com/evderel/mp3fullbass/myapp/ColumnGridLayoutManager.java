package com.evderel.mp3fullbass.myapp;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager which chooses the span count whose column width comes closest to the
 * desired column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
  protected int spanCount;
  protected WeakReference<RecyclerView> recyclerViewRef;

  public ColumnGridLayoutManager(Context context, int spanCount) {
    super(context, spanCount);
    recyclerViewRef = new WeakReference<>(null);
  }

  /**
   * Tries counts from wantedSpanCount to wantedSpanCount + 8 on wide layouts. Example: layout
   * width 1200 and wanted 3 give a target of 400. A 1600 px view gives widths 533, 400, 320, so 4
   * is chosen and 5 ends the search. Narrow layouts keep the wanted count.
   */
  protected final int calculateSpanCount(final int wantedSpanCount) {
    RecyclerView recyclerView = recyclerViewRef.get();

    // With no attached view the wanted count is returned unchanged.
    if (recyclerView == null) {
      return wantedSpanCount;
    }

    if (recyclerView.getWidth() == 0) {
      // If the width of the RecyclerView is 0 at this point, it means it hasn't been laid out
      // yet, and thus we can't accurately calculate the expected number of columns; however
      // we register to do so after it is laid out.
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));

      return wantedSpanCount;
    }

    int currentSpanCount = wantedSpanCount;
    Context context = recyclerView.getContext();
    if (ScreenUtils.isWideLayout(context)) {
      int recyclerViewWidth = recyclerView.getWidth();
      int desiredWidth = ScreenUtils.getLayoutWidth(context) / currentSpanCount;
      int smallestDiff = Integer.MAX_VALUE;
      int bestSpanCount = currentSpanCount;
      int previousDiff = Integer.MAX_VALUE;
      // the maximum span count simply limits the number of loops
      for (int i = 0; i < 9; i++) {
        currentSpanCount = wantedSpanCount + i;
        int childWidth = recyclerViewWidth / currentSpanCount;
        int expectedDiff = Math.abs(childWidth - desiredWidth);
        if (expectedDiff < smallestDiff) {
          smallestDiff = expectedDiff;
          bestSpanCount = currentSpanCount;
          previousDiff = expectedDiff;
        }
        else if (expectedDiff > previousDiff) {
          // once the diff starts increasing there's no need to continue
          return bestSpanCount;
        }
        previousDiff = expectedDiff;
      }
      return bestSpanCount;
    }

    return currentSpanCount;
  }

  @Override
  public void onAttachedToWindow(RecyclerView view) {
    super.onAttachedToWindow(view);
    // Held weakly, and cleared on detach, so the layout manager does not keep the view alive.
    recyclerViewRef = new WeakReference<>(view);
    // The chosen count bypasses setSpanCount, so spanCount keeps the wanted count for a later attach.
    super.setSpanCount(calculateSpanCount(spanCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
    super.onDetachedFromWindow(view, recycler);
    recyclerViewRef = new WeakReference<>(null);
  }

  @Override
  public void setSpanCount(int spanCount) {
    super.setSpanCount(spanCount);
    this.spanCount = spanCount;
  }

  protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private RecyclerView recyclerView;

    public SpanUpdateListener(RecyclerView recyclerView) {
      this.recyclerView = recyclerView;
    }

    @Override
    public final void onGlobalLayout() {
      @SuppressWarnings("deprecation")
      View view = this.recyclerView;
      // Before Jelly Bean only the deprecated removeGlobalOnLayoutListener exists.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      } else {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      ColumnGridLayoutManager.super.setSpanCount(
          calculateSpanCount(spanCount));
    }
  }
}
