/*
 * Lets a plug-in send a share message built from a key-value map.
 */
package com.s1.lib.plugin.leisure.interfaces;

import android.app.Activity;

import java.util.HashMap;

public interface ShareInterface {

    void sendQQShareMessage(Activity activity, HashMap<String, Object> messageMap);
}
