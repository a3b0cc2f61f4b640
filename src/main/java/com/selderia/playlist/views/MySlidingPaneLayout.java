/*
 * A SlidingPaneLayout subclass that adds no behavior; its three constructors only pass their
 * arguments to the matching constructors of the support library class.
 */
package com.selderia.playlist.views;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;

/**
 * The drawer of MainActivity's layout: the menu pane slides out from under the content pane.
 */
public class MySlidingPaneLayout extends SlidingPaneLayout {

	public MySlidingPaneLayout(Context context) {
		super(context);
	}

	/**
	 * Layout inflation calls this constructor for a view declared in XML.
	 */
	public MySlidingPaneLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MySlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
