// Stand-in for cn.sharesdk.framework.ShareSDK (ShareSDK, not served by any registry): keeps the
// application context; there is no SDK to start.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    private static Context context;

    public static void initSDK(Context ctx) {
        context = ctx.getApplicationContext();
    }

    static Context context() {
        return context;
    }
}
