/*
 * Looks up the running process's Application through reflection on the hidden
 * android.app.ActivityThread class, so code without a Context can still reach the application
 * context; any reflection failure is swallowed and yields null.
 */
package com.ralnevio.common.utils;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ApplicationUtil {

    public static Context getApplicationContext() {
        Application application = null;
        try {
            @SuppressLint("PrivateApi")
            Class<?> activityThread = Class.forName("android.app.ActivityThread");

            Method currentActivityThreadMeth = activityThread.getMethod("currentActivityThread");
            // currentActivityThread is a static method, so it is invoked with a null receiver.
            Object currentActivityThread = currentActivityThreadMeth.invoke(null);

            Method getApplicationMeth = activityThread.getMethod("getApplication");
            application = (Application) getApplicationMeth.invoke(currentActivityThread);

        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
        }

        // Null comes back when reflection failed or getApplication returned null, so callers must
        // check the result.
        return application != null ? application.getApplicationContext() : null;
    }

}
