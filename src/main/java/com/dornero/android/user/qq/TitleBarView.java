package com.dornero.android.user.qq;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.s1.lib.plugin.leisure.interfaces.UserInterface;

/**
 * The web dialog's title bar: a back button, the title, and a close button.
 */
final class TitleBarView extends RelativeLayout {

    private final TextView title;
    private final Button back;
    private final Button close;

    TitleBarView(Context context, UserInterface userInterface) {
        super(context);
        setBackgroundColor(Color.parseColor("#339A07"));

        back = new Button(context);
        back.setText(userInterface.getString("chat_back"));
        LayoutParams backParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        addView(back, backParams);

        title = new TextView(context);
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(title, titleParams);

        close = new Button(context);
        close.setText(userInterface.getString("chat_close"));
        LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(close, closeParams);
    }

    void setTitle(String text) {
        title.setText(text);
    }

    void setBackButtonVisible(boolean visible) {
        back.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void setCloseButtonVisible(boolean visible) {
        close.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void setOnBackListener(View.OnClickListener listener) {
        back.setOnClickListener(listener);
    }
}
