package com.teltelix.cardv.myinterface;

/**
 * Callback that receives its result as a JSON string.
 */
public interface Success {
    public void run(String sJsonObj);
}
