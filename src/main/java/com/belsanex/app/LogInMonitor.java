/*
 * Restarts at a fresh login screen by launching LogInActivity in a new, cleared task and then
 * ending the process with status 1.
 */
package com.belsanex.app;

import android.content.Context;
import android.content.Intent;

public class LogInMonitor
{
    public static boolean isEnterBackground;
    public static void Action(Context ctx)
    {
        Intent l = new Intent(ctx, LogInActivity.class);
        l.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ctx.startActivity(l);
        System.exit(1);
        LogInMonitor.isEnterBackground=false;
    }
}
