package com.dornero.android.user.qq;

import android.content.Context;
import android.view.View;

import com.dornero.android.user.renren.NavigationBarView;
import com.s1.lib.plugin.leisure.interfaces.UserInterface;

/**
 * The web dialog's title bar: the sign-in dialogs' NavigationBarView, its back button on the left
 * and its close button on the right.
 */
final class TitleBarView extends NavigationBarView {

    TitleBarView(Context context, UserInterface userInterface) {
        super(context, userInterface);
    }

    void setTitle(String text) {
        setTitleText(text);
    }

    void setBackButtonVisible(boolean visible) {
        setLeftButtonVisible(visible);
    }

    void setCloseButtonVisible(boolean visible) {
        setRightButtonVisible(visible);
    }

    void setOnBackListener(View.OnClickListener listener) {
        setOnLeftButtonClickListener(listener);
    }
}
