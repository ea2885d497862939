/*
 * Forwards game events to Umeng's MobclickAgent using the context stored by InitCtx; every call
 * silently does nothing until that context is set.
 */
package com.weltatro.ttppt;

import android.annotation.SuppressLint;
import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class UmengStatistics {
    private static Context ctxMainContext;

    public static void InitCtx(Context ctx) {
        ctxMainContext = ctx;
    }
    
    public static void NewEvent(String strId) {
    	if(ctxMainContext != null)
    		MobclickAgent.onEvent(ctxMainContext, strId);
    }
    
    public static void NewEventWithLabel(String strId, String strLab) {
    	if(ctxMainContext != null)
    		MobclickAgent.onEvent(ctxMainContext, strId, strLab);
    }

    public static void BeginEvent(String strId) {
        if(ctxMainContext != null)
            MobclickAgent.onEventBegin(ctxMainContext, strId);
    }

    public static void EndEvent(String strId) {
        if(ctxMainContext != null)
            MobclickAgent.onEventEnd(ctxMainContext, strId);
    }

    public static void ModeTimeReport(String id, int nMode, int nTime) {
        if(ctxMainContext != null)
        {
        	// The mode number becomes the event label in decimal, so 3 becomes "3", and nTime is
        	// sent as the duration.
        	@SuppressLint("DefaultLocale") String strMode = String.format("%d", nMode);
            MobclickAgent.onEventDuration(ctxMainContext, id, strMode, nTime);
        }
    }
    
    public static void InPurchaseReport(String id, String strMode, int price) {
        if(ctxMainContext != null)
        {
        	// The price is sent in the duration slot scaled by 1000, so a price of 6 is reported
        	// as 6000.
        	MobclickAgent.onEventDuration(ctxMainContext, id, strMode, price * 1000);
        }
    }

}
