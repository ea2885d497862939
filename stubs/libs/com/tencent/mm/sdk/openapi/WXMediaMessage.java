package com.tencent.mm.sdk.openapi;

/**
 * Stand-in (see WXAPIFactory): a message's content.
 */
public class WXMediaMessage {

    /**
     * Empty here, while the WeChat SDK's interface declares serialize, unserialize, type and
     * checkArgs.
     */
    public interface IMediaObject {
    }

    public IMediaObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}
