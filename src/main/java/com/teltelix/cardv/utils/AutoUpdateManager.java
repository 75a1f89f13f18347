/*
 * Downloads a file from a URL into updata.apk at the root of external storage and drives a
 * ProgressDialog with the bytes received. It returns null without opening a connection when
 * storage is not mounted. The UpdateCallBack interface and its public field are declared for
 * callers; nothing here invokes them.
 */
package com.teltelix.cardv.utils;

import android.app.ProgressDialog;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AutoUpdateManager {
    public UpdateCallBack callBack;

    public static File getFileFromServer(String path, ProgressDialog pBar) throws Exception {
        //如果相等的话表示当前的sdcard挂载在手机上并且是可用的
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            URL url = new URL(path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Five-second connect timeout; the dialog maximum comes from the Content-Length
            // header, which HttpURLConnection reports as -1 when the server omits it.
            conn.setConnectTimeout(5 * 1000);
            //获取到文件的大小
            pBar.setMax(conn.getContentLength());
            InputStream is = conn.getInputStream();
            File file = new File(Environment.getExternalStorageDirectory(),
                    "updata.apk");
            // An existing updata.apk is truncated and overwritten.
            FileOutputStream fos = new FileOutputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            byte[] buffer = new byte[1024];
            int len;
            int total = 0;
            try {
                // Progress is the running byte total; for example, reads of 1024, 1024 and 500
                // bytes set it to 1024, 2048 and then 2548.
                while ((len = bis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    total += len;
                    pBar.setProgress(total);
                }
            } finally {
                // The streams and the connection are closed even when a read or write throws, and
                // the exception still reaches the caller.
                fos.close();
                bis.close();
                is.close();
                conn.disconnect();
            }
            return file;
        } else {
            return null;
        }
    }

    public interface UpdateCallBack {
        public void updateState();
    }
}
