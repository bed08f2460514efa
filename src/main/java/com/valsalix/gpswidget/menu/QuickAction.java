package com.valsalix.gpswidget.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Popup menu of ActionItems shown below an anchor view, one entry per item with its icon above its
 * title. A tap reports the item's position and action id; an item that is not sticky also closes
 * the popup.
 */
public class QuickAction implements PopupWindow.OnDismissListener {
	private final Context context;
	private final LinearLayout track;
	private final PopupWindow window;
	private OnActionItemClickListener itemClickListener;
	private OnDismissListener dismissListener;

	/**
	 * @param orientation
	 *            LinearLayout.HORIZONTAL (0) or LinearLayout.VERTICAL (1)
	 */
	public QuickAction(Context context, int orientation) {
		this.context = context;
		track = new LinearLayout(context);
		track.setOrientation(orientation);
		window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.setOutsideTouchable(true);
		window.setOnDismissListener(this);
	}

	public void addActionItem(final ActionItem action) {
		final int pos = track.getChildCount();
		TextView item = new TextView(context);
		item.setText(action.getTitle());
		item.setTextColor(Color.BLACK);
		item.setGravity(Gravity.CENTER);
		item.setPadding(24, 16, 24, 16);
		Drawable icon = action.getIcon();
		if (icon != null) {
			icon.setBounds(0, 0, 64, 64);
			item.setCompoundDrawables(null, icon, null, null);
		}
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
				if (!action.isSticky()) {
					dismiss();
				}
			}
		});
		track.addView(item);
	}

	public void show(View anchor) {
		window.showAsDropDown(anchor);
	}

	/**
	 * Does nothing when the popup is not showing, so calling it from onDismiss does not loop.
	 */
	public void dismiss() {
		if (window.isShowing()) {
			window.dismiss();
		}
	}

	@Override
	public void onDismiss() {
		if (dismissListener != null) {
			dismissListener.onDismiss();
		}
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		itemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		dismissListener = listener;
	}

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}
}
