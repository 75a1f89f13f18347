/*
 * Returns the root folder for saved files: the app's external files directory on Android 10 (Q)
 * and later, otherwise the shared external storage root.
 */
package com.teltelix.cardv.utils;

import android.os.Build;
import android.os.Environment;

import com.teltelix.cardv.application.CarDvApplication;

public class FileSDCardUtil {

	public static String getRootDirPath(){
		if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.Q){
			return CarDvApplication.instance.getExternalFilesDir(null).getAbsolutePath();
		}
		return Environment.getExternalStorageDirectory().getPath();
	}

}
