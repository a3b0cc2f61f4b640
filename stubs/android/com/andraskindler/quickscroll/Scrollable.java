package com.andraskindler.quickscroll;

/**
 * Replacement for the QuickScroll library's Scrollable, written from its callers: what a list
 * adapter tells its QuickScroll, the indicator text and the list position for a scroll position.
 */
public interface Scrollable {

	String getIndicatorForPosition(int childposition, int groupposition);

	int getScrollPosition(int childposition, int groupposition);
}
