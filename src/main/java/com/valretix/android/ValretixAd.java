/*
 * Static facade that forwards ad and analysis calls to plugins held by PluginManager, looked up by
 * the names "ad" and "analysis" and invoked by method name with parallel parameter-type and
 * argument arrays. initialize starts one background looper thread and posts the setup work to it.
 * Most later calls are posted to the same handler, so they run in order after setup, while a few
 * call the plugin at once on the caller's thread. Plugin callbacks are wrapped so each listener
 * method is reposted to mainHandler and runs on the main thread. Two flags gate calls:
 * initRequested for queued work and initFinished for immediate calls.
 */
package com.valretix.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.internal.Primitives;
import com.s1.lib.internal.ConfigStore;
import com.s1.lib.plugin.PluginCallback;
import com.s1.lib.plugin.PluginManager;
import com.s1.lib.plugin.interfaces.AdAnalysisPluginInterface;
import com.s1.lib.plugin.interfaces.AdPluginInterface;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * 广告接口
 */
public class ValretixAd {
    public static final int TYPE_BANNER_DEFAULT = 0;
    public static final int TYPE_BANNER_DETAIL = 1;
    public static final int TYPE_BANNER_INSERT = 2;
    public static final int TYPE_BANNER_FLOATING = 3;

    // Preemptive of not full screen
    public static final int TYPE_PROMOTION_NOT_FULL_SCREEN = 0;

    // Preemptive of full screen
    public static final int TYPE_PROMOTION_FULL_SCREEN = 1;

    /**
     * Looper of the single "interface_handler" thread created in startInitialize, and null until
     * initialize runs. Posts to it run one at a time in posting order, so any call queued after
     * initialize returns runs after the setup runnable has loaded the plugins.
     */
    static Handler handler = null;

    /**
     * Bound to the main looper when the class loads; every listener callback in this class is
     * delivered through it, so listeners run on the main thread.
     */
    static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set by startInitialize and never cleared, so a second initialize call does nothing, even
     * with a different app key or listener.
     */
    private static boolean initStarted = false;

    /**
     * Set as soon as initialize is called, before the plugins are loaded. checkInitRequested lets
     * queued calls through from then on, because those calls run behind the setup work on handler.
     */
    static boolean initRequested = false;

    /**
     * Set after the ad plugin's initialize returns, or fails while errors are ignored.
     * checkInitFinished requires it for calls that reach the plugin directly on the caller's
     * thread.
     */
    static boolean initFinished = false;

    public interface InitializeListener {
        void onInitializeFinish();
    }

    public interface PromotionAdEventListener {
        void onAdReady();

        void onAdFailed();

        void onAdPresent();

        void onAdDismiss();

        void onAdActionCallback(String action);
    }

    public interface AdListEventListener {
        void onAdDismiss();
    }

    public interface BannerAdEventListener {
        void onAdReady();

        void onAdFailed();

        void onAdActionCallback(String action);
    }

    public interface LoadAdListCallback {
        void onAdListLoadSuccess(ArrayList<ValretixAdInfo> ads);

        void onAdListLoadFailed();
    }

    public static interface LoadAdCallback {
        void onAdLoadSuccess(ValretixAdInfo ad);

        void onAdLoadFailed();
    }

    public static interface RetrieveConfigListener {

        void onConfigRetrieve(String json);

        void onConfigRetrieveFailed();
    }

    /**
     * Returns at once, and the listener is called on the main thread when setup ends. ignoreErrors
     * is false here, so an exception from the ad plugin's initialize escapes the setup runnable
     * and initFinished stays false.
     */
    public static void initialize(final Activity activity, final String appKey,
            final InitializeListener listener) {
        if (initStarted == false) {
            startInitialize(activity, appKey, false, listener);
        }
    }

    private static void startInitialize(final Activity activity, final String appKey,
            final boolean ignoreErrors, final InitializeListener listener) {
        // Runs once: initStarted keeps initialize from starting a second looper thread and
        // replacing handler.
        HandlerThread thread = new HandlerThread("interface_handler");
        // The thread is started first because getLooper returns null for a thread that has not
        // started.
        thread.start();
        handler = new Handler(thread.getLooper());
        // Both flags are set before the setup runnable is posted, so calls made right after
        // initialize returns pass checkInitRequested and queue behind it.
        initRequested = true;
        initStarted = true;

        handler.post(new Runnable() {
            @Override
            public void run() {
                ConfigStore config = ConfigStore.getInstance(activity);
                config.put("consumer_key", appKey);
                config.commit();

                // This is the only PluginManager lookup in this class that passes a Context; every
                // other lookup here passes null.
                PluginManager.getInstance(activity).loadPlugins();

                // With ignoreErrors true, a failing plugin lookup or initialize is only printed
                // and setup still reports finished; the public initialize path passes false.
                if (ignoreErrors) {
                    try {
                        AdPluginInterface plugin = (AdPluginInterface)PluginManager.getInstance(null).getPlugin("ad");
                        plugin.invoke("initialize", new Class<?>[] {
                                Activity.class, String.class
                        }, new Object[] {
                                activity, appKey
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    AdPluginInterface plugin = (AdPluginInterface)PluginManager.getInstance(null).getPlugin("ad");
                    plugin.invoke("initialize", new Class<?>[] {
                            Activity.class, String.class
                    }, new Object[] {
                            activity, appKey
                    });
                }

                initFinished = true;

                // The listener runs on the main thread, and a null listener is skipped.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onInitializeFinish();
                        }
                    }
                });
            }
        });
    }

    /**
     * Looks up the "ad" plugin on each call and returns whatever its invoke returns; callers cast
     * the result to the type they expect.
     */
    private static Object invokeAdPlugin(String method,
            Class<?>[] parameterTypes, Object[] args) {
        AdPluginInterface plugin = (AdPluginInterface)PluginManager.getInstance(null).getPlugin("ad");
        return plugin.invoke(method, parameterTypes, args);
    }

    /**
     * Guards calls that invoke the plugin synchronously on the caller's thread. These need setup
     * to have completed, not just been queued, so they throw IllegalStateException until
     * initFinished is set.
     */
    private static void checkInitFinished() {
        if (initFinished == false) {
            throw new IllegalStateException(
                    "please invoke ValretixAd.initialize() first");
        }
    }

    /**
     * Guards calls that only post work to handler. Because handler is assigned before
     * initRequested is set, passing this check also means handler is no longer null.
     */
    private static void checkInitRequested() {
        if (initRequested == false) {
            throw new IllegalStateException(
                    "please invoke ValretixAd.initialize() first");
        }
    }

    public static void activatePromotionAd(final Activity activity,
            final String bid, final PromotionAdEventListener listener) {
        checkInitRequested();

        // Each PluginCallback event is reposted to mainHandler so the listener runs on the main
        // thread. The listener is dereferenced only when an event arrives, not here.
        final PluginCallback wrapper = new PluginCallback() {
            @Override
            public void onAdReady() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdReady();
                    }
                });
            }

            @Override
            public void onAdFailed() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdFailed();
                    }
                });
            }

            @Override
            public void onAdPresent() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdPresent();
                    }
                });
            }

            @Override
            public void onAdDismiss() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdDismiss();
                    }
                });
            }

            @Override
            public void onAdActionCallback(final String act) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdActionCallback(act);
                    }
                });
            }
        };

        // The plugin call itself runs on the handler thread, after any setup still queued ahead of
        // it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdPluginInterface plugin = (AdPluginInterface)PluginManager.getInstance(null).getPlugin("ad");

                plugin.invoke("activatePromotionAd",
                        new Class<?>[] {
                                Activity.class, String.class, PluginCallback.class
                        }, new Object[] {
                                activity, bid, wrapper
                        });
            }
        });
    }

    /**
     * Same as the three-argument overload, but also passes pType. The int.class entry in the type
     * array selects the plugin's four-parameter activatePromotionAd, while the int itself is boxed
     * in the argument array.
     */
    public static void activatePromotionAd(final Activity activity,
            final int pType, final String bid,
            final PromotionAdEventListener listener) {
        checkInitRequested();

        final PluginCallback wrapper = new PluginCallback() {
            @Override
            public void onAdReady() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdReady();
                    }
                });
            }

            @Override
            public void onAdFailed() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdFailed();
                    }
                });
            }

            @Override
            public void onAdPresent() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdPresent();
                    }
                });
            }

            @Override
            public void onAdDismiss() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdDismiss();
                    }
                });
            }

            @Override
            public void onAdActionCallback(final String act) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdActionCallback(act);
                    }
                });
            }
        };

        handler.post(new Runnable() {
            @Override
            public void run() {
                AdPluginInterface plugin = (AdPluginInterface)PluginManager.getInstance(null).getPlugin("ad");

                plugin.invoke("activatePromotionAd",
                        new Class<?>[] {
                                Activity.class, int.class, String.class,
                                PluginCallback.class
                        }, new Object[] {
                                activity, pType, bid, wrapper
                        });
            }
        });
    }

    /**
     * Synchronous: the plugin is invoked on the caller's thread and its returned object is cast to
     * View, so initFinished must already be set.
     */
    public static View generateBannerView(Activity cxt, int gravityPostion,
            final BannerAdEventListener listener) {
        checkInitFinished();

        // Extends PluginCallback.Adapter and overrides only ready, action and failed, forwarding
        // each of them to the main thread.
        final PluginCallback wrapper = new PluginCallback.Adapter() {

            @Override
            public void onAdReady() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdReady();
                    }
                });
            }

            @Override
            public void onAdActionCallback(final String act) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdActionCallback(act);
                    }
                });
            }

            @Override
            public void onAdFailed() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdFailed();
                    }
                });
            }

        };

        return (View)invokeAdPlugin("generateBannerView", new Class<?>[] {
                Activity.class, int.class, PluginCallback.class
        }, new Object[] {
                cxt, gravityPostion, wrapper
        });
    }

    /**
     * Overload that takes an explicit banner width and height; the two int.class entries select
     * the plugin's matching generateBannerView.
     */
    public static View generateBannerView(Activity cxt, int bannerWidth,
            int bannerHeight, final BannerAdEventListener listener) {
        checkInitFinished();

        final PluginCallback wrapper = new PluginCallback.Adapter() {

            @Override
            public void onAdReady() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdReady();
                    }
                });
            }

            @Override
            public void onAdActionCallback(final String act) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdActionCallback(act);
                    }
                });
            }

            @Override
            public void onAdFailed() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdFailed();
                    }
                });
            }

        };

        return (View)invokeAdPlugin("generateBannerView", new Class<?>[] {
                Activity.class, int.class, int.class, PluginCallback.class
        }, new Object[] {
                cxt, bannerWidth, bannerHeight, wrapper
        });
    }

    /**
     * Only dismissal is forwarded to the listener, on the main thread; the plugin's showListAdView
     * is invoked from the handler thread.
     */
    public static void showListAdView(final Activity activity,
            final AdListEventListener listener) {
        checkInitRequested();

        final PluginCallback wrapper = new PluginCallback.Adapter() {
            @Override
            public void onAdDismiss() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdDismiss();
                    }
                });
            }
        };

        handler.post(new Runnable() {
            @Override
            public void run() {
                AdPluginInterface plugin = (AdPluginInterface)PluginManager.getInstance(null).getPlugin("ad");
                plugin.invoke("showListAdView",
                        new Class<?>[] {
                                Activity.class, PluginCallback.class
                        }, new Object[] {
                                activity, wrapper
                        });
            }
        });
    }

    /**
     * Queued rather than immediate, so the activity change reaches the plugin in order with the
     * other queued calls.
     */
    public static void setCurrentActivity(final Activity activity) {
        checkInitRequested();

        handler.post(new Runnable() {
            @Override
            public void run() {
                AdPluginInterface plugin = (AdPluginInterface)PluginManager.getInstance(null).getPlugin("ad");
                plugin.invoke("setCurrentActivity",
                        new Class<?>[] {
                            Activity.class
                        }, new Object[] {
                            activity
                        });
            }
        });
    }

    /**
     * Loads a promotion ad ahead of showing it. Success delivers the loaded ValretixAdInfo and any
     * failure calls onAdLoadFailed, both on the UI thread. The callback must be non-null.
     */
    public static void preloadPromotionAd(final Activity activity,
            final int promotionSubType, final String bid,
            final LoadAdCallback callback) {
        checkInitRequested();

        // Only failure and a ready ValretixAdInfo are forwarded; onAdProductReady maps to the
        // callback's onAdLoadSuccess.
        final PluginCallback wrapper = new PluginCallback() {
            @Override
            public void onAdFailed() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAdLoadFailed();
                    }
                });
            }

            @Override
            public void onAdProductReady(final ValretixAdInfo productInfo) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAdLoadSuccess(productInfo);
                    }
                });
            }
        };

        handler.post(new Runnable() {
            @Override
            public void run() {
                AdPluginInterface plugin = (AdPluginInterface)PluginManager.getInstance(null).getPlugin("ad");
                plugin.invoke("preloadPromotionAd",
                        new Class<?>[] {
                                Activity.class, int.class, String.class, PluginCallback.class
                        },
                        new Object[] {
                                activity, promotionSubType, bid, wrapper
                        });
            }
        });
    }

    /**
     * Same wrapping as preloadPromotionAd, but invokes the plugin's refreshPromotionAd with the
     * sub type and bid.
     */
    public static void refreshPromotionAd(final Activity activity,
            final int promotionSubType, final String bid,
            final LoadAdCallback callback) {
        checkInitRequested();

        final PluginCallback wrapper = new PluginCallback() {
            @Override
            public void onAdFailed() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAdLoadFailed();
                    }
                });
            }

            @Override
            public void onAdProductReady(final ValretixAdInfo productInfo) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAdLoadSuccess(productInfo);
                    }
                });
            }
        };

        handler.post(new Runnable() {
            @Override
            public void run() {
                AdPluginInterface plugin = (AdPluginInterface)PluginManager.getInstance(null).getPlugin("ad");
                plugin.invoke("refreshPromotionAd",
                        new Class<?>[] {
                                Activity.class, int.class, String.class, PluginCallback.class
                        },
                        new Object[] {
                                activity, promotionSubType, bid, wrapper
                        });
            }
        });
    }

    /**
     * Overload without a sub type; the three-entry type array selects the plugin's three-parameter
     * refreshPromotionAd.
     */
    public static void refreshPromotionAd(final Activity activity,
            final String bid, final LoadAdCallback callback) {
        checkInitRequested();

        final PluginCallback wrapper = new PluginCallback() {
            @Override
            public void onAdFailed() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAdLoadFailed();
                    }
                });
            }

            @Override
            public void onAdProductReady(final ValretixAdInfo productInfo) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAdLoadSuccess(productInfo);
                    }
                });
            }
        };

        handler.post(new Runnable() {
            @Override
            public void run() {
                AdPluginInterface plugin = (AdPluginInterface)PluginManager.getInstance(null).getPlugin("ad");
                plugin.invoke("refreshPromotionAd", new Class<?>[] {
                        Activity.class, String.class, PluginCallback.class
                }, new Object[] {
                        activity, bid, wrapper
                });
            }
        });
    }

    public static void preloadListAd(final Activity activity,
            final LoadAdListCallback listener) {
        checkInitRequested();

        // The list delivered by onAdListReady is handed to the listener unchanged, on the main
        // thread.
        final PluginCallback wrapper = new PluginCallback() {
            @Override
            public void onAdFailed() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdListLoadFailed();
                    }
                });
            }

            @Override
            public void onAdListReady(final ArrayList<ValretixAdInfo> list) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAdListLoadSuccess(list);
                    }
                });
            }
        };

        handler.post(new Runnable() {
            @Override
            public void run() {
                AdPluginInterface plugin = (AdPluginInterface)PluginManager.getInstance(null).getPlugin("ad");
                plugin.invoke("preloadListAd", new Class<?>[] {
                        Activity.class, PluginCallback.class
                }, new Object[] {
                        activity, wrapper
                });
            }
        });
    }

    /**
     * Synchronous check against the plugin's isCachedProductReady. The returned Boolean is
     * unboxed, so the plugin has to return a non-null value.
     */
    public static boolean isCachedAdReady(int pSubType, String bid) {
        checkInitFinished();

        AdPluginInterface plugin = (AdPluginInterface)PluginManager.getInstance(null).getPlugin("ad");

        Class<?>[] parameterTypes = new Class<?>[] {
                int.class, String.class
        };
        Object[] args = new Object[] {
                pSubType, bid
        };

        return (Boolean)plugin.invoke("isCachedProductReady",
                parameterTypes, args);
    }

    /**
     * Returns null when the plugin has no cached ad. Otherwise the plugin's JSON string is parsed
     * into a ValretixAdInfo.
     */
    public static ValretixAdInfo getCachedAd(int pSubType, String bid) {
        checkInitFinished();

        AdPluginInterface plugin = (AdPluginInterface)PluginManager.getInstance(null).getPlugin("ad");

        Class<?>[] parameterTypes = new Class<?>[] {
                int.class, String.class
        };
        Object[] args = new Object[] {
                pSubType, bid
        };

        String json = (String)plugin.invoke("getCachedProduct",
                parameterTypes, args);
        if (json == null) {
            return null;
        }

        Gson gson = new Gson();
        Object o = gson.fromJson(json, (Type) ValretixAdInfo.class);
        // Primitives.wrap returns non-primitive classes unchanged, so this is a plain checked cast
        // of the Gson result to ValretixAdInfo.
        return Primitives.wrap(ValretixAdInfo.class).cast(o);
    }

    /**
     * Package-private and queued; the action string goes to the plugin's postAdAction on the
     * handler thread.
     */
    static void postAdAction(final String action) {
        checkInitRequested();

        handler.post(new Runnable() {
            @Override
            public void run() {
                invokeAdPlugin("postAdAction", new Class<?>[] {
                        String.class
                }, new Object[] {
                        action
                });
            }
        });
    }

    /**
     * Synchronous: returns the plugin's getIconBitmap result for the link, computed on the
     * caller's thread.
     */
    static Bitmap loadIconBitmap(String link) {
        checkInitFinished();

        return (Bitmap)invokeAdPlugin("getIconBitmap",
                new Class<?>[] {
                    String.class
                }, new Object[] {
                    link
                });
    }

    /**
     * Synchronous; the amount is boxed into the argument array and matched against float.class to
     * select the plugin's trackPayment.
     */
    public static void trackPayment(float amount) {
        checkInitFinished();

        invokeAdPlugin("trackPayment",
                new Class<?>[] {
                    float.class
                }, new Object[] {
                    amount
                });
    }

    /**
     * Calls the plugin's getAddupAmount with null type and argument arrays as a no-argument call,
     * then unboxes the returned Float.
     */
    public static float getRecord() {
        checkInitFinished();

        return (Float)invokeAdPlugin("getAddupAmount", null, null);
    }

    public static void analysisAdImpression(String bid) {
        checkInitFinished();

        invokeAdPlugin("analysisAdImpression",
                new Class<?>[] {
                    String.class
                }, new Object[] {
                    bid
                });
    }

    /**
     * No-argument plugin call made at once on the caller's thread.
     */
    public static void analysisListAdImpression() {
        checkInitFinished();

        invokeAdPlugin("analysisListAdImpression", null, null);
    }

    /**
     * Looks up the "analysis" plugin rather than "ad" and throws RuntimeException when it is
     * missing. The initRequested check is skipped only for a method named "initialize".
     */
    private static Object invokeAnalysisPlugin(String method,
            Class<?>[] parameterTypes, Object[] args) {
        if (method.equals("initialize") == false) {
            checkInitRequested();
        }

        AdAnalysisPluginInterface plugin = (AdAnalysisPluginInterface)PluginManager.getInstance(null).getPlugin("analysis");
        if (plugin == null) {
            throw new RuntimeException("[ad] plugin not found");
        }

        return plugin.invoke(method, parameterTypes, args);
    }

    /**
     * Queued on handler, so the analysis plugin call, and any RuntimeException for a missing
     * plugin, happen on the handler thread, not the caller's.
     */
    public static void analysisStartApp(final Context context, final String activityName) {
        checkInitRequested();

        handler.post(new Runnable() {
            @Override
            public void run() {
                invokeAnalysisPlugin("analysisStartApp",
                        new Class<?>[] {
                                Context.class, String.class
                        },
                        new Object[] {
                                context, activityName
                        });
            }
        });
    }

    /**
     * Follows the same path as analysisStartApp, passing the user id to the analysis plugin's
     * analysisRegist.
     */
    public static void analysisRegist(final Context context, final String userId) {
        checkInitRequested();

        handler.post(new Runnable() {
            @Override
            public void run() {
                invokeAnalysisPlugin("analysisRegist",
                        new Class<?>[] {
                                Context.class, String.class
                        },
                        new Object[] {
                                context, userId
                        });
            }
        });

    }

    /**
     * The timeout is boxed and matched by long.class; no unit conversion happens here.
     */
    public static void setShowAdTimeout(final long timeout) {
        checkInitRequested();

        handler.post(new Runnable() {
            @Override
            public void run() {
                invokeAdPlugin("setShowAdTimeout",
                        new Class<?>[] {
                            long.class
                        }, new Object[] {
                            timeout
                        });
            }
        });
    }

    /**
     * No-argument call, made with null parameter types and an empty argument array.
     */
    public static void cancelAllPreemptive() {
        checkInitRequested();

        handler.post(new Runnable() {
            @Override
            public void run() {
                invokeAdPlugin("cancelAllPreemptive", null,
                        new Object[0]);
            }
        });
    }

    public static void cancelTopPreemptive() {
        checkInitRequested();

        handler.post(new Runnable() {
            @Override
            public void run() {
                invokeAdPlugin("cancelTopPreemptive", null,
                        new Object[0]);
            }
        });
    }

    /**
     * Asks PluginManager itself, not a plugin, for the config. On success the JSON string is
     * passed through unchanged, and both outcomes reach the listener on the main thread.
     */
    public static void retrieveConfig(final RetrieveConfigListener listener) {
        checkInitRequested();

        final PluginManager.ConfigRetrieveCb cb = new PluginManager.ConfigRetrieveCb() {

            @Override
            public void onConfigRetrieveSuccess(final String json) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConfigRetrieve(json);
                    }
                });
            }

            @Override
            public void onConfigRetrieveFailed() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConfigRetrieveFailed();
                    }
                });
            }
        };

        handler.post(new Runnable() {
            @Override
            public void run() {
                PluginManager.getInstance(null).retrieveConfig(cb);
            }
        });
    }

    /**
     * Queued; passes bid to the ad plugin's pushAd on the handler thread.
     */
    public static void pushAd(final String bid) {
        checkInitRequested();

        handler.post(new Runnable() {
            @Override
            public void run() {
                invokeAdPlugin("pushAd", new Class<?>[] {
                        String.class
                }, new Object[] {
                        bid
                });
            }
        });
    }

}
