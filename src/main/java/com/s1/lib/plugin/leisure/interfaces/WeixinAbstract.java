/*
 * Base for the WeChat share plug-in: one overload reports its outcome to a callback, the other
 * sends a prepared data map with no result.
 */
package com.s1.lib.plugin.leisure.interfaces;

import com.s1.lib.plugin.Plugin;
import com.s1.lib.plugin.PluginResultHandler;

import java.util.HashMap;

/**
 * The WeChat share plug-in ("weixin").
 */
public abstract class WeixinAbstract extends Plugin {

    public abstract void sendWeixinMessage(PluginResultHandler callback);

    public abstract void sendWeixinMessage(HashMap<String, Object> data);

    public abstract boolean isWeixinTimelineSupported();
}
