package com.dornero.android.user.ledou.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.dornero.android.user.ledou.LedouPlugin;

/**
 * Sizes for the login views: dp to pixels, and asset images drawn at the screen's density.
 */
public final class LedouUiTool {

    private final Context context;

    private final LedouPlugin plugin;

    public LedouUiTool(Context context, LedouPlugin plugin) {
        this.context = context;
        this.plugin = plugin;
    }

    public int dp(float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * An asset image is taken as drawn for the default density and scaled to the screen's.
     */
    public Drawable scaleDrawable(Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable)) {
            return drawable;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        bitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
