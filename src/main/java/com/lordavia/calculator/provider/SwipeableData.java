/*
 * Base row data for swipeable lists: an id and a pinned flag, which start at 0 and false.
 */
package com.lordavia.calculator.provider;

public class SwipeableData {
  private long swipeDataId;

  private boolean isPinned = false;

  public long getSwipeDataId() {
    return swipeDataId;
  }

  public boolean isPinned() {
    return isPinned;
  }

  public void setPinned(boolean pinned) {
    isPinned = pinned;
  }

  public void setSwipeDataId(long swipeDataId) {
    this.swipeDataId = swipeDataId;
  }
}
