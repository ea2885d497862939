package com.s1.lib.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.lang.reflect.Method;

/**
 * The base of every plug-in. PluginManager creates each plug-in once and hands it the application
 * context through onInitialize.
 */
public abstract class Plugin {

    private Context applicationContext;

    final void initialize(Context applicationContext) {
        this.applicationContext = applicationContext;
        onInitialize(applicationContext);
    }

    protected abstract void onInitialize(Context applicationContext);

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Runs the task on the main thread.
     */
    public void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public void makeToast(final String text) {
        post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Calls this plug-in's public method by name, for callers that are built without its class.
     */
    public Object invoke(String methodName, Class<?>[] types, Object[] args) {
        try {
            Method method = getClass().getMethod(methodName, types);
            return method.invoke(this, args);
        } catch (Exception e) {
            throw new RuntimeException("invoke " + methodName + " failed", e);
        }
    }
}
