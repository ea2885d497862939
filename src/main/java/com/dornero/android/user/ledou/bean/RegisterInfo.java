/*
 * Holds a token key and secret pair as a BaseBean.
 */
package com.dornero.android.user.ledou.bean;

import com.s1.lib.internal.BaseBean;

public class RegisterInfo extends BaseBean {

    public String token_key;
    
    public String token_secret;
    
}
