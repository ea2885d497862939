/*
 * Holds the form's spacing and text constants in dip and builds its input rows. dipToPx turns dip
 * into whole pixels for the screen's density. createInputRow lays a label beside a text field that
 * takes the rest of the row's width.
 */
package com.dornero.android.user.renren;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.s1.lib.plugin.leisure.interfaces.UserInterface;

/**
 * Sizes and colours of the Renren sign-in form, and its input rows.
 */
final class UiStyleHelper {

	static final float PAGE_PADDING = 15f;
	static final float FORM_TOP_MARGIN = 20f;
	static final float BUTTON_PADDING = 8.5f;
	static final float BUTTON_TEXT_SIZE = 18f;
	static final String BUTTON_TEXT_COLOR = "#FFFFFF";

	private final Context context;

	UiStyleHelper(Context context, UserInterface userInterface) {
		this.context = context;
	}

	int dipToPx(float dip) {
		// Adding 0.5 before the cast rounds to the nearest pixel: 8.5 dip at density 1.5 is 12.75,
		// which gives 13 px, and at density 2.0 it is 17.0, which gives 17 px.
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * A label and a text field; the field has the id.
	 */
	View createInputRow(String label, int id, String hint, boolean password) {
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setPadding(dipToPx(10), 0, dipToPx(10), 0);

		TextView labelView = new TextView(context);
		labelView.setText(label);
		labelView.setTextColor(Color.parseColor("#333333"));
		labelView.setTextSize(17);
		row.addView(labelView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		EditText input = new EditText(context);
		input.setId(id);
		input.setHint(hint);
		input.setSingleLine(true);
		input.setBackgroundColor(Color.TRANSPARENT);
		if (password) {
			// The password variation masks the typed text; other rows keep EditText's default
			// input type.
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		// Width 0 with weight 1 makes the field fill whatever width the label leaves.
		row.addView(input, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
		return row;
	}
}
