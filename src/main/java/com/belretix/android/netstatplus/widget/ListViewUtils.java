/*
 * Computes the adapter positions a ListView currently shows, as a half-open range [first, end).
 */
package com.belretix.android.netstatplus.widget;

import android.widget.ListAdapter;
import android.widget.ListView;

public class ListViewUtils {
  public static final class PositionRange {
    private int firstPosition;
    private int endPosition;


    public PositionRange(final int firstPosition, final int endPosition) {
      this.firstPosition = firstPosition;
      this.endPosition = endPosition;
    }


    public int size() {
      return endPosition - firstPosition;
    }

    public int getFirstPosition() {
      return firstPosition;
    }

    public int getEndPosition() {
      return endPosition;
    }
  }


  /**
   * Returns null when there is no list, no child views or no adapter.
   */
  public static PositionRange getVisiblePositionRange(final ListView listView) {
    if (listView == null) {
      return null;
    }

    int firstPosition = listView.getFirstVisiblePosition();
    int childCount = listView.getChildCount();
    if (childCount <= 0) {
      return null;
    }

    ListAdapter listAdapter = listView.getAdapter();
    if (listAdapter == null) {
      return null;
    }

    // Clamped to the adapter size: first 10, 8 children and 15 items give end 15, size 5.
    int endPosition = Math.min(firstPosition + childCount, listAdapter.getCount());

    // An empty range, e.g. first 15 with 15 items, is reported as null rather than size 0.
    if (firstPosition >= endPosition) {
      return null;
    }
    return new PositionRange(firstPosition, endPosition);
  }
}
