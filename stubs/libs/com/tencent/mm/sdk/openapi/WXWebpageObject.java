package com.tencent.mm.sdk.openapi;

/**
 * Stand-in (see WXAPIFactory): a web page.
 */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {

    public String webpageUrl;
}
