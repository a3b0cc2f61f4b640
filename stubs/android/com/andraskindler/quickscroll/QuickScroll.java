package com.andraskindler.quickscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

/**
 * Replacement for the QuickScroll library's QuickScroll, written from its callers: a fast-scroll
 * strip laid over the right edge of a ListView. It draws a handle where the list is; dragging the
 * handle scrolls the list to the same share of its rows (Scrollable.getScrollPosition) and shows
 * an indicator bubble beside the finger with Scrollable.getIndicatorForPosition. Touches away from
 * the right edge go through to the views below.
 */
public class QuickScroll extends View {

	private static final int HOLO_BLUE = 0xFF33B5E5;

	private final float density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView list;
	private Scrollable scrollable;
	private int fixedSize = 1;
	private boolean dragging;
	private float touchY;
	private String indicator = "";

	public QuickScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		paint.setTextSize(32 * density);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Binds the strip to a list and its adapter. The callers pass type 3 (an indicator beside a
	 * handle) and style 1 (holo colours), the only kind drawn here.
	 */
	public void init(int type, ListView list, Scrollable scrollable, int style) {
		this.list = list;
		this.scrollable = scrollable;
		list.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				invalidate();
			}
		});
		invalidate();
	}

	/** The indicator bubble keeps the width of this many characters. */
	public void setFixedSize(int characters) {
		fixedSize = characters;
		invalidate();
	}

	public void setTextSize(int unit, int size) {
		paint.setTextSize(TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics()));
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (list == null || list.getCount() == 0) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (event.getX() < getWidth() - 32 * density) {
				return false;
			}
			dragging = true;
			getParent().requestDisallowInterceptTouchEvent(true);
			scrollTo(event.getY());
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				scrollTo(event.getY());
			}
			return dragging;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			invalidate();
			return true;
		}
		return false;
	}

	private void scrollTo(float y) {
		int count = list.getCount();
		int position = Math.max(0, Math.min(count - 1, (int) (y / getHeight() * count)));
		touchY = y;
		// The group position is always 0 here; the library passes the real group for an
		// ExpandableListView.
		indicator = scrollable.getIndicatorForPosition(position, 0);
		list.setSelection(scrollable.getScrollPosition(position, 0));
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (list == null || list.getCount() == 0) {
			return;
		}
		float width = getWidth();
		float height = getHeight();
		float handleWidth = 6 * density;
		float handleHeight = 48 * density;
		float handleTop = dragging ? touchY - handleHeight / 2 : height * list.getFirstVisiblePosition() / list.getCount();
		handleTop = Math.max(0, Math.min(height - handleHeight, handleTop));
		paint.setColor(HOLO_BLUE);
		canvas.drawRect(width - handleWidth, handleTop, width, handleTop + handleHeight, paint);
		if (!dragging || indicator == null || indicator.isEmpty()) {
			return;
		}
		float padding = 8 * density;
		float boxWidth = Math.max(paint.measureText("W") * fixedSize, paint.measureText(indicator)) + 2 * padding;
		float boxHeight = paint.getTextSize() + 2 * padding;
		float right = width - handleWidth - padding;
		float top = Math.max(0, Math.min(height - boxHeight, touchY - boxHeight / 2));
		canvas.drawRoundRect(new RectF(right - boxWidth, top, right, top + boxHeight), padding, padding, paint);
		paint.setColor(Color.WHITE);
		canvas.drawText(indicator, right - boxWidth / 2, top + boxHeight / 2 - (paint.descent() + paint.ascent()) / 2, paint);
	}
}
