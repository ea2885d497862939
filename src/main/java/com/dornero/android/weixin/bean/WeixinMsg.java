package com.dornero.android.weixin.bean;

import com.s1.lib.internal.BaseBean;

/**
 * A message to share on WeChat: its type (WeixinMessage.TYPE_TEXT, TYPE_IMAGE, 3 for a web page)
 * and where it goes (SCENE_SESSION, a chat, or SCENE_TIMELINE).
 */
public class WeixinMsg extends BaseBean {

    public int msgType = -1;
    public int shareType = -1;
    public String title;
    public String description;
    public String text;
    /** Not written in the message's text form. */
    public transient byte[] imageBytes;
    public String webUrl;
}
