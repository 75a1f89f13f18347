// Stand-in for cn.sharesdk.onekeyshare.OnekeyShare (ShareSDK, not served by any registry): instead
// of ShareSDK's platform grid, show() offers the image to the system share sheet (ACTION_SEND).
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import cn.sharesdk.framework.Platform;

public class OnekeyShare {
    private final Platform.ShareParams params = new Platform.ShareParams();
    private ShareContentCustomizeCallback callback;

    public void disableSSOWhenAuthorize() {
    }

    public void setSilent(boolean silent) {
    }

    public void setImagePath(String imagePath) {
        params.setImagePath(imagePath);
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        this.callback = callback;
    }

    public void show(Context context) {
        if (callback != null) {
            callback.onShare(new Platform("System"), params);
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/*");
        if (params.getImagePath() != null) {
            send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(params.getImagePath())));
        }
        Intent chooser = Intent.createChooser(send, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
