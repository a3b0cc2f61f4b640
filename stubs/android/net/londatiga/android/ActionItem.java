package net.londatiga.android;

import android.graphics.drawable.Drawable;

/**
 * Replacement for the NewQuickAction library's ActionItem, written from its callers: one entry of a
 * QuickAction popup (an id, a title and an icon).
 */
public class ActionItem {

	private final int actionId;
	private final String title;
	private final Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}
}
