package com.dornero.android.user.ledou.ui;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.dornero.android.user.ledou.LedouPlugin;

/**
 * The Ledou sign-in dialog. Its holder gives it the plug-in's login view.
 */
public class LoginDialog extends Dialog {

    private final Activity activity;

    private final String extraInfo;

    private final String holderTag;

    public LoginDialog(Activity activity, LedouPlugin plugin, String extraInfo, String holderTag) {
        super(activity);
        this.activity = activity;
        this.extraInfo = extraInfo;
        this.holderTag = holderTag;
        setTitle(plugin.getString("chat_title_ledou_login"));
    }

    public Activity getActivity() {
        return activity;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    /**
     * The view is tagged with its holder's tag.
     */
    @Override
    public void setContentView(View view) {
        view.setTag(holderTag);
        super.setContentView(view);
    }
}
