package com.teltelix.cardv.myinterface;

/**
 * Callback that receives a request's reply as a string: the camera's XML or the web server's JSON.
 */
public interface Success {
    public void run(String result);
}
