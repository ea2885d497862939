package com.dornero.android.payment.frame.bean;

/**
 * One method of payment_config.xml: the plug-in that pays, and the rules for offering it.
 */
public class PaymentMethod {

    public Integer methodId;
    public String pluginName;
    public String description;
    public String methodLabelStringId;
    /** The key of the product's payConfig entry for this method. */
    public String payConfigKey;

    public boolean needUserLogin;
    public boolean needGenerateOrder;
    public boolean needCreateOrderFromServer;
    public boolean needCreateOrderAfterPaid;
    public boolean needRelatedApk;
    public String relatedApkPackage;

    public boolean needSimFilter;
    /** The SIM carriers it serves, e.g. "ct" or "cm,cu". */
    public String supportedSimType;
    public boolean needNetworkFilter;
    public boolean needInitedFilter;
    public boolean needSmsFilter;
    /** Offered when every method is filtered out. */
    public boolean addIfNoMethods;

    /** The method with the highest priority is taken. */
    public int priority;
    /** The method's bit in the lists of methods. */
    public int flag;

    /** The most paid through it in a day and in a month; 0 for no limit. */
    public float limitDay;
    public float limitMonth;
    /** The same, on the test servers. */
    public float testLimitDay;
    public float testLimitMonth;

    public String iconNormal;
    public String iconOnClick;
}
