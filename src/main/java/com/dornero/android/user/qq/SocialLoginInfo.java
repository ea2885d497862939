/*
 * Carries a social login reply: redirect, token_key and token_secret fields.
 */
package com.dornero.android.user.qq;

import com.s1.lib.internal.BaseBean;

public class SocialLoginInfo extends BaseBean {
	public String redirect;
	public String token_key;
	public String token_secret;
}
