package com.tencent.mm.sdk.openapi;

/**
 * Stand-in (see WXAPIFactory): text.
 */
public class WXTextObject implements WXMediaMessage.IMediaObject {

    public String text;
}
