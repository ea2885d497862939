package com.dornero.android.user.tencent.bean;

import com.s1.lib.internal.BaseBean;

/**
 * A QQ sign-in's session, as the QQ SDK gives it, with the app id and the time it was got.
 */
public class TencentSession extends BaseBean {

    public String openid;
    public String access_token;
    /** How long the session lasts. */
    public String expires_in;
    public String app_id;
    public long gotTime;
}
