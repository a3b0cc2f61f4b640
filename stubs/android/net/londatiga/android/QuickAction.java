package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Replacement for the NewQuickAction library's QuickAction, written from its callers: a popup of
 * action items shown at an anchor view, laid out vertically (VERTICAL) or in a row. A click on an
 * item dismisses the popup and calls the OnActionItemClickListener with (this, position, action
 * id); any dismissal calls the OnDismissListener.
 */
public class QuickAction {

	public static final int VERTICAL = 1;

	private final Context context;
	private final LinearLayout items;
	private final PopupWindow window;
	private final List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener itemClickListener;
	private OnDismissListener dismissListener;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	public QuickAction(Context context, int orientation) {
		this.context = context;
		items = new LinearLayout(context);
		items.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		window = new PopupWindow(items, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.setOutsideTouchable(true);
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (dismissListener != null) {
					dismissListener.onDismiss();
				}
			}
		});
	}

	public void addActionItem(final ActionItem action) {
		final int pos = actionItems.size();
		actionItems.add(action);
		int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
		TextView item = new TextView(context);
		item.setText(action.getTitle());
		item.setTextColor(Color.BLACK);
		item.setGravity(Gravity.CENTER_VERTICAL);
		item.setPadding(padding, padding, padding, padding);
		item.setCompoundDrawablePadding(padding);
		item.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses before the click listener runs, so the OnDismissListener fires first;
				// the library calls the click listener first and skips the OnDismissListener when
				// an item was picked.
				dismiss();
				if (itemClickListener != null) {
					itemClickListener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
			}
		});
		items.addView(item);
	}

	public ActionItem getActionItem(int index) {
		return actionItems.get(index);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		dismissListener = listener;
	}

	public void show(View anchor) {
		// Always drops below the anchor without an arrow; the library places it above or below by
		// the room available.
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
