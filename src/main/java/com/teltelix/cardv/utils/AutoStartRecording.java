/*
 * Asks the camera to start recording five seconds after startAutoRecord, unless it is already
 * recording. A delayed Runnable posts a message, and the Handler then sends the network commands.
 * stopAutoRecord withdraws the Runnable if it has not fired yet.
 */
package com.teltelix.cardv.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.jalrovia.sportdv.R;
import com.teltelix.cardv.application.CarDvApplication;
import com.teltelix.cardv.myinterface.Success;

public class AutoStartRecording {
    private static final String TAG = "AutoStartRecording";
    private static final String key ="canBegainRecord";
    /**
     * Created with no Looper argument, the Handler runs on the thread that builds this object, so
     * handleMessage and its Toast run there too.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // When Utils.isSupport8036 is set, a video mode change is sent before the record
            // command, and its reply is ignored.
            if (Utils.isSupport8036){
                NetworkGet.netword(CarDvApplication.instance, Const.videoModeChange, new Success() {
                    @Override
                    public void run(String s) {
                        //ignore
                    }
                });
            }
            NetworkGet.netword(CarDvApplication.instance, Const.recorder_command+1, new Success() {
                @Override
                public void run(String s) {
                    XmlParserModel model = new XmlParserModel(s);
                    boolean result = model.isResult();
                    // The toast depends on the recording flag in DeviceSingleton, not on the
                    // parsed result, which is only logged.
                    if (DeviceSingleton.getSingleton().isRecording){
                        Toast.makeText(CarDvApplication.instance, R.string.start_record, Toast.LENGTH_SHORT).show();
                    }
                    Log.i(TAG, "Recive msg : "+s + " Result "+result+" IsRecording :"+model.isResult() );

                }
            });
        }
    };

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(0);
        }
    };
    public void startAutoRecord() {
        if (DeviceSingleton.getSingleton().isRecording == false){
            mHandler.postDelayed(runnable, 5000);
        }
    }

    public void stopAutoRecord(){
        // Only a pending Runnable is removed; once it has posted its message, the commands still
        // go out.
        mHandler.removeCallbacks(runnable);
    }
}
