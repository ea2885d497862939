/*
 * Provides Tencent QQ login and sharing. Login first gets a Tencent session, either from a cached
 * JSON copy whose expires_in window has not passed or through tencent.login. QQLoginResultHandler
 * then trades the static session's open id for app-server tokens via loginByTencent. Sharing reads
 * a message map, writes raw image bytes to a temporary file when no image URL is given, builds the
 * SDK bundle and runs the share on a thread pool, after which QQShareListener deletes the file.
 * onInitialize creates the SDK instance and the temp path, so it must run before login or share.
 */
package com.dornero.android.user.tencent;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.s1.json.core.JsonParser;
import com.s1.lib.config.ServerConfig;
import com.s1.lib.util.Logger;
import com.s1.lib.internal.ApiRequest;
import com.s1.lib.internal.ConfigManager;
import com.s1.lib.internal.RequestManager;
import com.s1.lib.internal.ThreadPool;
import com.s1.lib.plugin.PluginResult;
import com.s1.lib.plugin.PluginResultHandler;
import com.s1.lib.plugin.leisure.interfaces.LoginAbstract;
import com.s1.lib.plugin.leisure.interfaces.ShareInterface;
import com.s1.lib.util.DeviceUtils;
import com.dornero.android.user.tencent.bean.QQShareMsg;
import com.dornero.android.user.tencent.bean.TencentSession;
import com.tencent.tauth.Tencent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TencentUserPlugin extends LoginAbstract implements ShareInterface {

    private static final String TAG = "QQSharePlugin";
    /**
     * 128 KB; compressImageQuality keeps re-encoding until the JPEG output drops below this size
     * or quality runs out.
     */
    private static final int MAX_IMAGE_BYTES = 131072;
    /**
     * Created lazily in getInstance with a second null check inside the lock; the public
     * constructor still allows other instances.
     */
    private static TencentUserPlugin instance = null;
    private static final byte[]  LOCK = new byte[0];
    /**
     * Static, so it is shared by all instances. getSnsToken fills it from the cache, and
     * QQLoginResultHandler proceeds only when it is non-null.
     */
    static TencentSession   session;
    /**
     * A single fixed path, so each share overwrites the previous temp image and every share
     * listener deletes the same file.
     */
    static String                   tempImagePath;
    /**
     * Static guard, so Tencent.createInstance runs only on the first onInitialize in the process,
     * while tempImagePath and appId are set on every call.
     */
    private static boolean initialized = false;
    String                          appId;
    Tencent                  tencent;
    /**
     * Sent as cflag in every share bundle; nothing here changes it, so it is always 0.
     */
    private int       shareFlag = 0;
    /**
     * LocalCache key of the JSON-serialized session that getSnsToken reads.
     */
    private final String            cacheKey;

    public TencentUserPlugin() {
        cacheKey = "KEY_TENCENT_CACHE";
    }
    
    public static TencentUserPlugin getInstance() {
        if(instance == null){
            synchronized (LOCK) {
                if(instance == null){
                    instance = new TencentUserPlugin();
                }
            }
        }
        return instance;
    }
    
    private void loginByTencentQQ(final Activity activity, String extraInfo,
            final PluginResultHandler handler) {
        tencent.login(activity, "all", new TencentLoginListener(this, handler,
                extraInfo));
    }

    // message: qq share message
    private void doShareToQQ(final Activity activity, final Bundle bundle) {
        // The SDK share call, and the listener that removes the temp image, run on the pool
        // executor rather than on the caller's thread.
        ThreadPool.getExecutor().execute(new QQShareTask(this, activity, bundle));
    }

    /**
     * Deletes any old file at path first, so a null bytes array still clears the previous image.
     * Returns path only when write and flush finished, or null on IOException. The stream is closed
     * in every case.
     */
    private String createTempImageFile(String path, byte[] bytes) {
        boolean createSuccess = false;
        deleteImageFile(path);
        if (bytes == null) {
            return null;
        }
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(path);
            fileOutputStream.write(bytes);
            fileOutputStream.flush();
            createSuccess = true;
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return createSuccess ? path : null;
    }

    @Override
    public void login(Activity activity, String extraInfo, final PluginResultHandler handler) {
        // Wraps the caller's handler so that a successful session lookup continues to the server
        // login instead of returning the session itself.
        this.getSnsToken(activity, extraInfo, new QQLoginResultHandler(this,
                handler));
    }


    @Override
    protected void onInitialize(Context context) {
        String path = ServerConfig.DATA_DIR;
        // DATA_DIR may or may not end with '/', so the separator is added only when missing. For
        // example, "/data/x" becomes "/data/x/temp_qq_share_image.jpeg".
        if (path.endsWith("/")) {
            tempImagePath = (path + "temp_qq_share_image.jpeg");
        } else {
            tempImagePath = (path + "/temp_qq_share_image.jpeg");
        }

        appId = ConfigManager.getInstance().getString("qq_app_id");
        if (!initialized) {
            tencent = Tencent.createInstance(appId, context);
            initialized = true;
        }
    }

    final void deleteImageFile(String path) {
        // Null or empty paths are ignored, and a failed delete is only logged.
        if (path != null && path.length() != 0) {
            File f = new File(path);
            if (f.exists()) {
                boolean successful = f.delete();
                if (!successful) {
                    Log.e("QQSharePlugin", path + " delete failed.");
                }
            }
        }
    }

    final void loginByTencent(TencentSession tencentSession, PluginResultHandler handler) {
        ApiRequest request = RequestManager.createRequest(
                getApplicationContext(), ApiRequest.TYPE_OPEN_ID_LOGIN);
        // QQTokenCallback turns the request's outcome into the handler's result.
        request.setCallback(new QQTokenCallback(this, handler));
        request.addParam("open_id", tencentSession.openid);
        request.execute();
    }

    @Override
    public void sendQQShareMessage(final Activity activity,
            HashMap<String, Object> messageMap) {

        // check whether the network is available.
        if (!DeviceUtils.isNetworkAvailable(ConfigManager.getInstance()
                .getContext())) {
            // With no network, the share stops after a toast, before the map is read.
            super.makeToast("网络不给力呀！请检查网络后重试！");
            return;
        }

        QQShareMsg msg = new QQShareMsg();
        // msg_type must be stored as an Integer, and title, summary, targetUrl, imgUrl and appName
        // as Strings, or the casts throw ClassCastException.
        msg.msgType = ((Integer) messageMap.get("msg_type"));
        msg.msgTitle = ((String) messageMap.get("title"));
        msg.msgSummary = ((String) messageMap.get("summary"));
        msg.msgTargetUrl = ((String) messageMap.get("targetUrl"));
        String imageUrl = (String) messageMap.get("imgUrl");
        byte[] imageBytes = (byte[]) messageMap.get("image");

        // An image URL takes precedence over raw bytes. Bytes are written to tempImagePath, and
        // that local path is used instead.
        if (imageUrl != null && imageUrl.length() != 0) {
            msg.msgImgUrl = imageUrl;
        } else if (imageBytes != null) {
            Logger.debug("QQSharePlugin",
                    "image.length:" + imageBytes.length);
            String localURL = createTempImageFile(tempImagePath, imageBytes);
            // A failed write shows a toast but the share still goes on, with msgImgUrl null.
            if (TextUtils.isEmpty(localURL) || !new File(localURL).exists()) {
                super.makeToast("SD卡 异常，分享的图片上传失败");
            }
            msg.msgImgUrl = localURL;
        } else if (msg.msgType == 5) {
            throw new RuntimeException(
                    "you need at least set msgImgUrl or msgImage");
        }

        msg.msgAppName = (String) messageMap.get("appName");

        // -1 marks an unset type. This check runs after the image step, so a temp file may already
        // have been written when it throws.
        if (msg.msgType == -1) {
            throw new RuntimeException("please set msgType!");
        }

        Bundle bundle = new Bundle();
        // type 5 is an image-only message without text fields
        if (msg.msgType != 5) {
            bundle.putString("title", msg.msgTitle);
            bundle.putString("targetUrl", msg.msgTargetUrl);
            bundle.putString("summary", msg.msgSummary);
        }
        if (msg.msgType == 5) {
            bundle.putString("imageLocalUrl", msg.msgImgUrl);
        } else {
            bundle.putString("imageUrl", msg.msgImgUrl);
        }
        bundle.putString(msg.msgType == 5 ? "imageLocalUrl" : "imageUrl",
                msg.msgImgUrl);
        bundle.putString("appName", msg.msgAppName);

        // req_type passes the numeric message type to the SDK.
        bundle.putInt("req_type", msg.msgType);
        bundle.putInt("cflag", shareFlag);

        Log.i("QQSharePlugin", "doShareToQQ end");
        doShareToQQ(activity, bundle);
    }

    @Override
    public void getSnsToken(Activity paramActivity, String extra_info, PluginResultHandler handler) {
        Object needLogin = ConfigManager.getInstance().get("tencentNeedLogin");
        // When the config value "tencentNeedLogin" reads "true", the cache is skipped and the SDK
        // login always runs.
        if (needLogin != null && String.valueOf(needLogin).equals("true")) {
            tencent.login(paramActivity, "all", new TencentLoginListener(this,
                    handler, extra_info));
            return;
        }
        String cacheSession = com.s1.lib.util.LocalCache.get(cacheKey);
        if (!TextUtils.isEmpty(cacheSession)) {
            try {
                session = new JsonParser().fromJson(cacheSession,
                        TencentSession.class);
                long now = System.currentTimeMillis();
                // Elapsed milliseconds are compared directly with expires_in parsed as a long. For
                // example, gotTime 1000 and now 5000 give 4000, and the session is reused while
                // expires_in is above 4000.
                long elapsedTime = now - session.gotTime;
                long expiresIn = Long.parseLong(session.expires_in);
                if (elapsedTime < expiresIn) {
                    // A session still in its window is returned at once with its token, its string
                    // form and extra_info, and no login takes place.
                    Map data = new HashMap();
                    data.put("access_token", session.access_token);
                    data.put("TencentSession", session.toString());
                    data.put("extra_info", extra_info);
                    if (handler != null) {
                        handler.onHandlePluginResult(new PluginResult(
                                PluginResult.Status.OK, data));
                    }
                    return;
                }
            } catch (Exception ex) {
                // A malformed cache entry or an unparsable expires_in falls through to a fresh
                // login, as an expired session does.
                ex.printStackTrace();
            }
        }

        loginByTencentQQ(paramActivity, extra_info, handler);
    }

    /**
     * Downsamples the longer side toward 480 px, re-encodes the image as JPEG at quality 100, then
     * hands the bytes to compressImageQuality; null input gives null.
     */
    public byte[] compressImage(byte[] imageByte) {
        if (imageByte == null)
            return null;
        final float width = 480f;
        final float height = 480f;
        int widthratio = 1;
        int heightratio = 1;
        int finalratio = 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass decodes only the bounds; outWidth and outHeight stay -1 when the bytes
        // are not a decodable image, which returns null.
        BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length, options);
        options.inJustDecodeBounds = false;
        int w = options.outWidth;
        int h = options.outHeight;
        if (w == -1 || h == -1) {
            return null;
        }

        // Only a longer side above 480 is scaled, and a square image (w == h) matches neither
        // branch. For example, 1920x1080 gives ratio (int)(1920/480) = 4 and decodes at 480x270,
        // while 2000x2000 stays at full size.
        if (w > h && w > width) {
            widthratio = (int) (options.outWidth / width);
            finalratio = widthratio;
        } else if (w < h && h > height) {
            heightratio = (int) (options.outHeight / height);
            finalratio = heightratio;
        }

        if (finalratio <= 0) {
            finalratio = 1;
        }

        // The decoder treats inSampleSize as a power of 2, so a ratio of 3 decodes like 2.
        options.inSampleSize = finalratio;

        Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0,
                imageByte.length, options);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        bitmap.recycle();
        return compressImageQuality(baos.toByteArray());
    }

    private byte[] compressImageQuality(byte[] bytes) {
        if (bytes.length < MAX_IMAGE_BYTES) {
            // 小于128KB，不需要压缩
            return bytes;
        }

        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        Bitmap bitmap = BitmapFactory.decodeStream(bais, null, null);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // The first pass repeats quality 100 before lowering it, then tries 90, 80 and so on down
        // to 0. The loop stops once the output is under 128 KB or after quality 0, so the result
        // can still exceed the limit.
        while (baos.toByteArray().length >= MAX_IMAGE_BYTES) {
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            quality -= 10;
            if (quality < 0) {
                break;
            }
        }
        byte[] data = baos.toByteArray();
        try {
            // The bitmap is recycled only after its bytes have been copied out of the stream.
            bitmap.recycle();
            baos.close();
            bais.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return data;
    }
}
