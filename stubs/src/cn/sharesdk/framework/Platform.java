// Stand-in for cn.sharesdk.framework.Platform (ShareSDK, not served by any registry): a named share
// target and the parameters handed to it.
package cn.sharesdk.framework;

import android.graphics.Bitmap;

public class Platform {
    private final String name;

    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static class ShareParams {
        private String imagePath;
        private Bitmap imageData;

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public String getImagePath() {
            return imagePath;
        }

        public void setImageData(Bitmap imageData) {
            this.imageData = imageData;
        }
    }
}
