// Stand-in for cn.sharesdk.framework.ShareSDK (ShareSDK, not served by any registry): there is
// no SDK to start.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    public static void initSDK(Context ctx) {
    }
}
