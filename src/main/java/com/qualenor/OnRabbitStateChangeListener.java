/*
 * Callback interface told each time the top-up state changes, with one of seven TopupState values.
 */
package com.qualenor;

public interface OnRabbitStateChangeListener {
    public static enum TopupState {
        NORMAL,
        SEND_TOPUP_CONFIRM,
        REQUEST_DESFIRE_TOPUP,
        EXECUTE_SIM_COMMAND,
        SEND_TOPUP_STATUS,
        RECOVERY,
        LOAD_KEY
    }

    void onStateChanged(TopupState state);
}
