package com.tencent.mm.sdk.openapi;

/**
 * Stand-in (see WXAPIFactory): an image.
 */
public class WXImageObject implements WXMediaMessage.IMediaObject {

    public byte[] imageData;

    public WXImageObject(byte[] imageData) {
        this.imageData = imageData;
    }
}
