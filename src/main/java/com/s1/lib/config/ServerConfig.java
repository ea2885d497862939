/*
 * Holds the SDK's process-wide server endpoints and switches them between release, development and
 * test sets. init reads a JSON config file from app storage and calls applyPlatform, which chooses
 * the api, stat, cf and p8 URLs. reload reads the same file but goes through setupConfig, which
 * fixes gameType from the "game_type" setting and calls applyPlatformWithSns to choose the
 * service, feed, secure, pay and sns URLs. Both paths record the resolved pf in platform and end
 * in applyServerUrl. Every value lives in public static fields that other classes read directly,
 * so the last init or reload call wins.
 */
package com.s1.lib.config;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.s1.json.core.JsonParser;
import com.s1.lib.request.DebugFlags;
import com.s1.lib.util.FileUtils;
import com.s1.lib.internal.SdkInitializer;
import com.s1.lib.internal.ConfigManager;

import java.io.File;

public final class ServerConfig {

    /**
     * Set before the load is attempted, so a failed load is never tried again in this process.
     */
    private static boolean nativeLoaded = false;

    private static final String IN1_SERVICE_URL = "https://in1.service.sdkhost.example:443/";
    private static final String IN1_FEED_URL = "https://in1.feed.sdkhost.example:443/";
    private static final String IN1_SECURE_URL = "https://in1.secure.sdkhost.example:443/";
    private static final String OL_SERVICE_URL = "https://ol.service.sdkhost.example:443/";
    private static final String OL_FEED_HTTP_URL = "http://ol.feed.sdkhost.example:80/";
    private static final String OL_FEED_URL = "https://ol.feed.sdkhost.example:443/";
    private static final String ONLINE_DOMAIN_FILE_URL = "http://dl.sdkhost.example/sdk/sdk-online-domain.dat";
    private static final String LEISURE_DOMAIN_FILE_URL = "http://dl.sdkhost.example/sdk/sdk-leisure-domain.dat";
    private static final String SNS_DOMAIN_FILE_URL = "http://dl.sdkhost.example/sdk/sdk-sns-domain.dat";
    private static final String OL_SECURE_URL = "https://ol.secure.sdkhost.example:443/";
    private static final String V1_FEED_URL = "http://v1-feed.feedmirror.example/";
    private static final String SDK_PAY_URL = "https://sdkpay.sdkhost.example/";
    private static final String SNS_GS_URL = "http://sns.gs.sdkhost.example/";

    /**
     * The two accepted gameType values; setupConfig ignores a "game_type" setting that parses to
     * any other number.
     */
    private static final int TYPE_ONLINE = 1;
    private static final int TYPE_LEISURE = 2;

    /**
     * 返回游戏类型
     */
    private static int getLeisureType() {
        return TYPE_LEISURE;
    }

    /**
     * pf codes that pick a URL set in applyPlatform and applyPlatformWithSns; callers pass -1
     * instead to mean "read pf from the config".
     */
    public static final int PF_DEFAULT = 1;
    private static final int PF_LEISURE = 2;
    private static final int PF_TEST = 3;
    private static final int PF_TEST_ALT = 4;

    public static int getPfDefault() {
        return PF_DEFAULT;
    }

    public static boolean isOnline() {
        // Reports TYPE_ONLINE only after setupConfig has stored it; until then gameType holds its
        // TYPE_LEISURE start value.
        return gameType == TYPE_ONLINE;
    }

    public static String buildDomainFileUrl(Context context) {
        // The file name carries the package name and a type number: gameType (1 or 2), or 3 when
        // "sns_domain" is "true" in any letter case. Example: package com.example.game with
        // gameType 1 gives "sdk-com.example.game-1-domain.dat"; with sns_domain "TRUE" the middle
        // number becomes 3.
        int domainType = gameType;

        String snsFlag = ConfigManager.getInstance(context).getString("sns_domain");
        if ("true".equalsIgnoreCase(snsFlag)) {
            domainType = 3;
        }

        return "http://dl.sdkhost.example/sdk/sdk-" + context.getPackageName() + "-" + domainType + "-domain.dat";
    }

    public static String getDomainFileUrl(Context context) {
        // The sns setting is checked first, so it beats gameType; any gameType other than
        // TYPE_LEISURE gets the online file.
        String snsFlag = ConfigManager.getInstance(context).getString("sns_domain");
        if ("true".equalsIgnoreCase(snsFlag)) {
            return SNS_DOMAIN_FILE_URL;
        }
        if (gameType == TYPE_LEISURE) {
            return LEISURE_DOMAIN_FILE_URL;
        }
        return ONLINE_DOMAIN_FILE_URL;
    }

    /**
     * Sets only the api, stat, cf and p8 URLs plus platform; the service, feed, secure, pay and
     * sns URLs keep whatever values they had.
     */
    private static void applyPlatform(Context context, int pf) {
        // -1 means the caller had no pf, so the "pf" setting is tried; an empty or unparsable
        // value ends as PF_DEFAULT. Example: "3" selects the dev set, "x" logs an error and
        // selects the release set.
        if (pf == -1) {
            // try reading the configured pf.
            String cfgPf = ConfigManager.getInstance(context).getString("pf");
            if (!TextUtils.isEmpty(cfgPf)) {
                try {
                    pf = Integer.parseInt(cfgPf);
                } catch (Exception e) {
                    Log.e("Skynet", "unexpected config pf=" + cfgPf);
                    pf = -1;
                }
            } else {
                pf = -1;
            }

            if (pf == -1) {
                pf = PF_DEFAULT;
            }
        }

        // PF_LEISURE and unknown numbers reach default: the four URLs stay unchanged, yet platform
        // still records that number.
        switch (pf) {
            case PF_TEST:
                apiUrl = apiDevUrl;
                statUrl = statDevUrl;
                cfUrl = cfDevUrl;
                p8Url = p8DevUrl;
                break;

            case PF_TEST_ALT:
                apiUrl = apiTestUrl;
                statUrl = statTestUrl;
                cfUrl = cfTestUrl;
                p8Url = p8TestUrl;
                break;

            case PF_DEFAULT:
                apiUrl = apiReleaseUrl;
                statUrl = statReleaseUrl;
                cfUrl = cfReleaseUrl;
                p8Url = p8ReleaseUrl;
                break;

            default:
                break;
        }

        platform = pf;
        // Runs after the switch so that a "server_url" setting overrides whatever the switch
        // chose.
        applyServerUrl(context);
    }

    /**
     * Resolves pf exactly as applyPlatform does, but sets the service, feed, secure, pay and sns
     * URLs instead; api, stat, cf and p8 are untouched. The branches read gameType, so setupConfig
     * stores it before calling here.
     */
    private static void applyPlatformWithSns(Context context, int pf, boolean snsFlag) {
        if (pf == -1) {
            // try reading the configured pf.
            String cfgPf = ConfigManager.getInstance(context).getString("pf");
            if (!TextUtils.isEmpty(cfgPf)) {
                try {
                    pf = Integer.parseInt(cfgPf);
                } catch (Exception e) {
                    Log.e("Skynet", "unexpected config pf=" + cfgPf);
                    pf = -1;
                }
            } else {
                pf = -1;
            }

            if (pf == -1) {
                pf = PF_DEFAULT;
            }
        }

        switch (pf) {
            case PF_TEST:
                // With snsFlag the sns secure host is used whatever gameType is; otherwise
                // gameType picks the online or the generic feed and secure hosts.
                if (snsFlag) {
                    serviceUrl = "http://test.service.devhost.example:81/";
                    feedUrl = "http://test.feed.online.devhost.example:81/";
                    secureUrl = "http://test.secure.sns.devhost.example:81/";
                } else {
                    serviceUrl = "http://test.service.devhost.example:81/";
                    if (gameType == TYPE_ONLINE) {
                        feedUrl = "http://test.feed.online.devhost.example:81/";
                        secureUrl = "http://test.secure.online.devhost.example:81/";
                    } else {
                        feedUrl = "http://test.feed.devhost.example:81/";
                        secureUrl = "http://test.secure.devhost.example:81/";
                    }
                }
                // Pay and sns URLs are the same for every PF_TEST variant.
                payUrl = "http://payv2.dev.devhost.example:81/";
                snsUrl = "http://dev.sns.sdk.devhost.example/";
                break;

            // PF_LEISURE has its own URL set here, unlike applyPlatform, where it changes nothing.
            case PF_LEISURE:
                serviceUrl = "http://sb1.service.sdkhost.example:80/";
                feedUrl = "http://sb1.feed.sdkhost.example/";
                secureUrl = "http://sb1.secure.sdkhost.example/";
                payUrl = "http://sb1.pay.sdkhost.example/";
                snsUrl = "http://dev.sns.sdk.devhost.example/";
                break;

            // Three release variants: sns, online, and leisure. feedFallbackUrl is assigned only
            // in this case, so other pfs keep its previous value.
            case PF_DEFAULT:
                if (snsFlag) {
                    feedUrl = "http://ol.sns.feed.sdkhost.example:80/";
                    secureUrl = "https://sns.secure.sdkhost.example:443/";
                    feedFallbackUrl = "http://ol.feed.sdkhost.example:80/";
                    serviceUrl = "https://ol.service.sdkhost.example:443/";
                } else if (gameType == TYPE_ONLINE) {
                    feedUrl = "https://ol.feed.sdkhost.example:443/";
                    secureUrl = "https://ol.secure.sdkhost.example:443/";
                    feedFallbackUrl = "https://ol.feed.sdkhost.example:443/";
                    serviceUrl = "https://ol.service.sdkhost.example:443/";
                } else {
                    feedUrl = "https://in1.feed.sdkhost.example:443/";
                    secureUrl = "https://in1.secure.sdkhost.example:443/";
                    feedFallbackUrl = "http://v1-feed.feedmirror.example/";
                    serviceUrl = "https://in1.service.sdkhost.example:443/";
                }
                payUrl = "https://sdkpay.sdkhost.example/";
                snsUrl = "http://sns.gs.sdkhost.example/";
                break;

            case PF_TEST_ALT:
                serviceUrl = "http://test.service.sdkhost.example/";
                feedUrl = "http://test.feed.sdkhost.example/";
                secureUrl = "http://test.secure.sdkhost.example/";
                payUrl = "http://test.pay.sdkhost.example/";
                snsUrl = "http://dev.sns.sdk.devhost.example/";
                break;

            // An unknown pf keeps the current URLs, which start as the in1 release set from the
            // field initializers.
            default:
                break;
        }

        platform = pf;
        applyServerUrl(context);
    }

    /**
     * The "server_url" setting, when set, points every URL at that one server, such as the SDK
     * server's stand-in on this machine.
     */
    private static void applyServerUrl(Context context) {
        String url = ConfigManager.getInstance(context).getString("server_url");
        // All ten URL fields are replaced, including ones the preceding switch did not choose; an
        // empty or missing setting leaves every field as it is.
        if (!TextUtils.isEmpty(url)) {
            apiUrl = statUrl = cfUrl = p8Url = url;
            serviceUrl = feedUrl = secureUrl = feedFallbackUrl = payUrl = snsUrl = url;
        }
    }

    private static void setupConfig(Context context, int pf) {
        // Must come before DebugFlags.setDebug, because checkBackupDir is what can turn verbose
        // on.
        checkBackupDir();
        DebugFlags.setDebug(verbose);
        {
            // This local shadows the field. It starts at TYPE_LEISURE and takes "game_type" only
            // when that parses to 1 or 2: "1" gives online, while "7" or "abc" leave leisure.
            int gameType = TYPE_LEISURE;
            String gt = ConfigManager.getInstance(context).getString("game_type");
            String snsDomain = ConfigManager.getInstance(context).getString("sns_domain");
            if (!TextUtils.isEmpty(gt)) {
                try {
                    int parsedType = Integer.parseInt(gt);
                    if (parsedType == TYPE_LEISURE || parsedType == TYPE_ONLINE) {
                        gameType = parsedType;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Stored before applyPlatformWithSns, which branches on the field.
            ServerConfig.gameType = gameType;
            // use sns domain;
            applyPlatformWithSns(context, pf, "true".equalsIgnoreCase(snsDomain));

            Log.i("Skynet", "pf=" + ServerConfig.platform);
            Log.i("Skynet", "gt=" + ServerConfig.gameType);

            // SdkInitializer runs only for the release pf, after every URL, including any
            // server_url override, is in place.
            if (ServerConfig.platform == PF_DEFAULT) {
                SdkInitializer.initialize(context);
            }
        }
    }

    /**
     * synchronized so that concurrent callers make one attempt between them; any Throwable from
     * loading is logged, not thrown.
     */
    public static synchronized void loadNativeLibrary() {
        if (!nativeLoaded) {
            nativeLoaded = true;
            try {
                System.loadLibrary("megjb");
                Log.i("Skynet", "load megjb ok");
            } catch (Throwable e) {
                Log.w("SkynetConfig", "megjb.so not found!");
            }
        }
    }

    /**
     * These twelve URLs are filled by the static blocks below. Static initializers run in source
     * order, so the blocks must stay above the apiUrl, statUrl, cfUrl and p8Url declarations,
     * whose initializers copy these values.
     */
    private static final String apiReleaseUrl;
    private static final String apiDevUrl;
    private static final String apiTestUrl;

    private static final String statReleaseUrl;
    private static final String statDevUrl;
    private static final String statTestUrl;

    private static String cfReleaseUrl;
    private static String cfTestUrl;
    private static String cfDevUrl;

    private static String p8ReleaseUrl;
    private static String p8TestUrl;
    private static String p8DevUrl;

    private static final String LOG_TAG_SKYNET = "Skynet";

    static {
        {
            // Each block appends fragments to a builder, stores the result in one field and clears
            // the builder. This one holds the api URL for PF_DEFAULT.
            StringBuilder sb = new StringBuilder(32);
            sb.append('h');
            sb.append('t');
            sb.append('t');
            sb.append('p');
            sb.append(':');
            sb.append('/');
            sb.append('/');
            sb.append("ap");
            sb.append("i");
            sb.append(".ad");
            sb.append("host");
            sb.append(".exa");
            sb.append("mple/");
            apiReleaseUrl = sb.toString();
            sb.setLength(0);
        }
    }

    static {
        {
            StringBuilder sb = new StringBuilder(32);
            sb.append('h');
            sb.append('t');
            sb.append('t');
            sb.append('p');
            sb.append(':');
            sb.append('/');
            sb.append('/');
            sb.append("de");
            sb.append("v");
            sb.append(".api");
            sb.append(".ad");
            sb.append("host.");
            sb.append("exa");
            sb.append("mple/");
            // api URL for PF_TEST.
            apiDevUrl = sb.toString();
            sb.setLength(0);
        }
    }

    static {
        {
            StringBuilder sb = new StringBuilder(32);
            sb.append('h');
            sb.append('t');
            sb.append('t');
            sb.append('p');
            sb.append(':');
            sb.append('/');
            sb.append('/');
            sb.append("test");
            sb.append(".");
            sb.append("ap");
            sb.append("i.ad");
            sb.append("host");
            sb.append(".example/");
            // api URL for PF_TEST_ALT.
            apiTestUrl = sb.toString();
            sb.setLength(0);
        }
    }

    static {
        {
            StringBuilder sb = new StringBuilder(32);
            sb.append('h');
            sb.append('t');
            sb.append('t');
            sb.append('p');
            sb.append(':');
            sb.append('/');
            sb.append('/');
            sb.append("st");
            sb.append("at");
            sb.append(".ad");
            sb.append("host");
            sb.append(".exa");
            sb.append("mple/");
            // stat URL for PF_DEFAULT.
            statReleaseUrl = sb.toString();
            sb.setLength(0);
        }
    }

    static {
        {
            StringBuilder sb = new StringBuilder(32);
            sb.append('h');
            sb.append('t');
            sb.append('t');
            sb.append('p');
            sb.append(':');
            sb.append('/');
            sb.append('/');
            sb.append("te");
            sb.append("st");
            sb.append(".s");
            sb.append("tat.ad");
            sb.append("host");
            sb.append(".exa");
            sb.append("mple/");
            // stat URL for PF_TEST_ALT.
            statTestUrl = sb.toString();
            sb.setLength(0);
        }
    }

    static {
        {
            StringBuilder sb = new StringBuilder(32);
            sb.append('h');
            sb.append('t');
            sb.append('t');
            sb.append('p');
            sb.append(':');
            sb.append('/');
            sb.append('/');
            sb.append("de");
            sb.append("v");
            sb.append(".sta");
            sb.append("t.ad");
            sb.append("host.");
            sb.append("exa");
            sb.append("mple/");
            // stat URL for PF_TEST.
            statDevUrl = sb.toString();
            sb.setLength(0);
        }
    }

    static {
        {
            StringBuilder sb = new StringBuilder(32);
            sb.append('h');
            sb.append('t');
            sb.append('t');
            sb.append('p');
            sb.append(':');
            sb.append('/');
            sb.append('/');
            sb.append("cf");
            sb.append(".");
            sb.append("cf");
            sb.append("host.");
            sb.append("exa");
            sb.append("mple/");
            // cf URL for PF_DEFAULT.
            cfReleaseUrl = sb.toString();
            sb.setLength(0);
        }
    }

    static {
        {
            StringBuilder sb = new StringBuilder(32);
            sb.append('h');
            sb.append('t');
            sb.append('t');
            sb.append('p');
            sb.append(':');
            sb.append('/');
            sb.append('/');
            sb.append("tes");
            sb.append("t.");
            sb.append("p");
            sb.append("8.");
            sb.append("ad");
            sb.append("host");
            sb.append(".exa");
            sb.append("mple/");
            // cf URL for PF_TEST_ALT.
            cfTestUrl = sb.toString();
            sb.setLength(0);
        }
    }

    static {
        {
            StringBuilder sb = new StringBuilder(32);
            sb.append('h');
            sb.append('t');
            sb.append('t');
            sb.append('p');
            sb.append(':');
            sb.append('/');
            sb.append('/');
            sb.append("dev");
            sb.append(".");
            sb.append("p");
            sb.append("8.");
            sb.append("ad");
            sb.append("host");
            sb.append(".exa");
            sb.append("mple/");
            // cf URL for PF_TEST.
            cfDevUrl = sb.toString();
            sb.setLength(0);
        }
    }

    static {
        {
            StringBuilder sb = new StringBuilder(32);
            sb.append('h');
            sb.append('t');
            sb.append('t');
            sb.append('p');
            sb.append(':');
            sb.append('/');
            sb.append('/');
            sb.append("ap");
            sb.append("i.");
            sb.append("p");
            sb.append("8.");
            sb.append("ad");
            sb.append("host");
            sb.append(".exa");
            sb.append("mple/");
            // p8 URL for PF_DEFAULT.
            p8ReleaseUrl = sb.toString();
            sb.setLength(0);
        }
    }

    static {
        {
            StringBuilder sb = new StringBuilder(32);
            sb.append('h');
            sb.append('t');
            sb.append('t');
            sb.append('p');
            sb.append(':');
            sb.append('/');
            sb.append('/');
            sb.append("tes");
            sb.append("t.");
            sb.append("ap");
            sb.append("i.");
            sb.append("p");
            sb.append("8.ad");
            sb.append("host");
            sb.append(".exa");
            sb.append("mple/");
            // p8 URL for PF_TEST_ALT.
            p8TestUrl = sb.toString();
            sb.setLength(0);
        }
    }

    static {
        {
            StringBuilder sb = new StringBuilder(32);
            sb.append('h');
            sb.append('t');
            sb.append('t');
            sb.append('p');
            sb.append(':');
            sb.append('/');
            sb.append('/');
            sb.append("de");
            sb.append("v");
            sb.append(".");
            sb.append("ap");
            sb.append("i.ad");
            sb.append("host.exa");
            sb.append("mple/");
            // p8 URL for PF_TEST.
            p8DevUrl = sb.toString();
            sb.setLength(0);
        }
    }

    /**
     * Start with the release set, so code that reads these before init sees release URLs;
     * applyPlatform and applyServerUrl overwrite them later.
     */
    public static String apiUrl = apiReleaseUrl;
    public static String statUrl = statReleaseUrl;
    public static String cfUrl = cfReleaseUrl;
    public static String p8Url = p8ReleaseUrl;
    /**
     * Changed only by setupConfig.
     */
    private static int gameType = TYPE_LEISURE;

    public static String payUrl = SDK_PAY_URL;
    public static String snsUrl = SNS_GS_URL;

    public static final String DOWNLOAD_BASE_URL = "http://dl.sdkhost.example/sdk/";

    /**
     * Start with the in1 set, the same one that applyPlatformWithSns picks for a leisure game
     * under PF_DEFAULT.
     */
    public static String serviceUrl = IN1_SERVICE_URL;
    public static String feedUrl = IN1_FEED_URL;
    public static String secureUrl = IN1_SECURE_URL;

    public static String feedFallbackUrl = V1_FEED_URL;

    /**
     * Set to true only by checkBackupDir; setupConfig copies it into DebugFlags.
     */
    public static boolean verbose = false;
    public static boolean snsMode = false;

    /**
     * The pf last resolved by applyPlatform or applyPlatformWithSns.
     */
    public static int platform = PF_DEFAULT;

    private static final String CONFIG_FILE_NAME = "config.data";

    public static String baseDir;

    /**
     * Makes checkBackupDir scan at most once per process.
     */
    private static boolean dirChecked = false;

    /**
     * Computed once at class load from the external storage root; the static block below creates
     * the directory at that time if it is missing.
     */
    public static final String DATA_DIR = Environment.getExternalStorageDirectory().getPath() + "/.skynet/v2/";

    // create the data directory
    static {
        File f = new File(DATA_DIR);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    /**
     * Sums the entry names in DATA_DIR/back_d as integers, and a total of exactly 100 turns
     * verbose on. Example: entries "60" and "40" give 100. A name that does not parse stops the
     * sum at the entries parsed before it, and their order follows File.list, which is unsorted.
     */
    public static void checkBackupDir() {
        if (!dirChecked) {
            int count = 0;
            File file = new File(DATA_DIR, "back_d");
            // A missing directory or a null listing leaves verbose unchanged, but the check is
            // still marked done.
            if (file.exists()) {
                String[] fileList = file.list();
                if (fileList != null) {
                    try {
                        for (String s : fileList) {
                            count += Integer.parseInt(s);
                        }
                    } catch (NumberFormatException ignored) {
                    }

                    if (count == 100) {
                        Log.i(LOG_TAG_SKYNET, "found another way to go to happiness or hell");
                        verbose = true;
                    }
                }
            }
            dirChecked = true;
        }
    }

    public static void init(Context context) {
        // A missing file, or a RuntimeException while parsing it, passes -1, so applyPlatform
        // falls back to the "pf" setting and then to PF_DEFAULT. gameType and the service-side
        // URLs are not touched on this path.
        File cfgFile = new File(context.getFilesDir(), CONFIG_FILE_NAME);
        if (cfgFile.exists()) {
            String config = FileUtils.readString(cfgFile);
            InitConfig ic = null;
            try {
                ic = new JsonParser().fromJson(config, InitConfig.class);
            } catch (RuntimeException ignored) {
            }
            applyPlatform(context, ic != null ? ic.pf : -1);
        } else {
            applyPlatform(context, -1);
        }

        // Runs after applyPlatform here, and the resulting verbose value is not copied into
        // DebugFlags on this path.
        checkBackupDir();
    }

    public static void reload(Context context) {
        // Same file handling as init, but setupConfig chooses gameType and the service-side URLs,
        // and may run SdkInitializer.
        File cfgFile = new File(context.getFilesDir(), CONFIG_FILE_NAME);
        if (cfgFile.exists()) {
            String config = FileUtils.readString(cfgFile);
            InitConfig ic = null;
            try {
                ic = new JsonParser().fromJson(config, InitConfig.class);
            } catch (RuntimeException ignored) {
            }
            setupConfig(context, ic != null ? ic.pf : -1);
        } else {
            setupConfig(context, -1);
        }
    }

    private static void setSnsMode(boolean flag) {
        snsMode = flag;
    }

}
