/*
 * Stand-in for the QuickAction popup (net.londatiga.android.QuickAction, not served): a popup
 * anchored to a view, one row per added item with its icon and title. Tapping a row calls
 * onItemClick(source, position, actionId) and closes the popup.
 */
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

public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context context;
	private final List<ActionItem> items = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;
	private int animStyle;

	public QuickAction(Context context) {
		this.context = context;
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void addActionItem(ActionItem item) {
		items.add(item);
	}

	/**
	 * The style is stored, but show never applies it; the real popup animates with it.
	 */
	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	public void show(View anchor) {
		LinearLayout rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		rows.setBackgroundColor(Color.DKGRAY);
		final PopupWindow popup = new PopupWindow(rows, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		popup.setOutsideTouchable(true);
		for (int i = 0; i < items.size(); i++) {
			final ActionItem item = items.get(i);
			final int pos = i;
			TextView row = new TextView(context);
			row.setText(item.titleRes);
			row.setTextColor(Color.WHITE);
			row.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, 0, 0);
			row.setCompoundDrawablePadding(8);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(16, 12, 16, 12);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popup.dismiss();
					if (listener != null) {
						listener.onItemClick(QuickAction.this, pos, item.actionId);
					}
				}
			});
			rows.addView(row);
		}
		popup.showAsDropDown(anchor);
	}
}
