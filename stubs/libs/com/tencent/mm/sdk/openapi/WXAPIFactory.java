package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the WeChat share SDK, which this machine can not have: the API it makes sends
 * nothing. It records the requests, and reports an installed WeChat app and its API level from
 * the values here, which a test may set.
 */
public final class WXAPIFactory {

    public static boolean installed = true;

    public static int supportApi = 0x21020001;

    /** The requests sent, in order. */
    public static final List<SendMessageToWX.Req> sent = new CopyOnWriteArrayList<SendMessageToWX.Req>();

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return installed;
            }

            @Override
            public int getWXAppSupportAPI() {
                return supportApi;
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                sent.add(req);
                return true;
            }
        };
    }
}
