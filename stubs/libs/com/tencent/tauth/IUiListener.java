package com.tencent.tauth;

/**
 * Stand-in (see Tencent): the answer to a login or a share.
 */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
