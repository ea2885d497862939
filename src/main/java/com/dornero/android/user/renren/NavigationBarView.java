/*
 * Builds a title bar in code on a solid background: a left button labelled chat_back, a centred
 * white 18sp title, and a right button labelled chat_close, each sized to its content. Callers set
 * the title, show or hide either button and set the left button's click handler. TitleBarView in
 * the QQ package wraps these calls under sign-in names.
 */
package com.dornero.android.user.renren;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.s1.lib.plugin.leisure.interfaces.UserInterface;

/**
 * A sign-in dialog's title bar: a back button on the left, the title, and a close button on the
 * right.
 */
public class NavigationBarView extends RelativeLayout {

	private final TextView title;
	private final Button left;
	private final Button right;

	public NavigationBarView(Context context, UserInterface userInterface) {
		super(context);
		setBackgroundColor(Color.parseColor("#339A07"));

		left = new Button(context);
		left.setText(userInterface.getString("chat_back"));
		LayoutParams leftParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The layout rules pin the buttons to the left and right edges and the title to the
		// centre, so the order they are added in only sets which one draws on top.
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		addView(left, leftParams);

		title = new TextView(context);
		title.setTextColor(Color.WHITE);
		title.setTextSize(18);
		title.setGravity(Gravity.CENTER);
		LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(title, titleParams);

		right = new Button(context);
		right.setText(userInterface.getString("chat_close"));
		LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(right, rightParams);
	}

	public void setTitleText(String text) {
		title.setText(text);
	}

	public void setLeftButtonVisible(boolean visible) {
		// GONE rather than INVISIBLE, so a hidden button takes no space in the bar.
		left.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setRightButtonVisible(boolean visible) {
		right.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setOnLeftButtonClickListener(View.OnClickListener listener) {
		left.setOnClickListener(listener);
	}
}
