package gui;

import java.util.Vector;

/**
 * The views shown so far, with a current place that Back and Forward move.
 */
class ViewHistory {
  private Vector views = new Vector();
  private int current = -1;

  /** Drops the views after the current one and appends v as the current one. */
  void addView(View v) {
    views.setSize(current + 1);
    views.addElement(v);
    current++;
  }

  /** The view before the current one, or null at the start. */
  View back() {
    if (current <= 0) {
      return null;
    }
    return (View) views.elementAt(--current);
  }

  /** The view after the current one, or null at the end. */
  View forward() {
    if (current >= views.size() - 1) {
      return null;
    }
    return (View) views.elementAt(++current);
  }
}
