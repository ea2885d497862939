package com.dornero.android.user.renren;

import com.s1.lib.internal.BaseBean;

/**
 * Extends BaseBean with the three SNS verification results below.
 */
public class SocialLoginInfo extends BaseBean {
	/** SNS校验返回的Token */
	public String token_key;

	/** SNS校验返回的密钥 */
	public String token_secret;

	/** SNS校验返回的跳转地址 */
	public String redirect;
}
