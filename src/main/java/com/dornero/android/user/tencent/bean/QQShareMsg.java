/*
 * Plain data holder for a QQ share message; msgType defaults to -1 and the string fields to null.
 */
package com.dornero.android.user.tencent.bean;

import com.s1.lib.internal.BaseBean;

/**
 * QQ 分享使用的消息实体
 */
public class QQShareMsg extends BaseBean {

	public int msgType = -1;
	public String msgAppName;
	public String msgTitle;
	public String msgSummary;
	public String msgImgUrl;
	public String msgTargetUrl;
}
