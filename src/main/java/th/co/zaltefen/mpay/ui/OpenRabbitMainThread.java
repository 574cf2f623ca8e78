/*
 * Worker thread, started from SeServiceCallback, that calls the bridge's checkQualeNor with the
 * callback's category and manager and the setup's dialog.
 */
package th.co.zaltefen.mpay.ui;

class OpenRabbitMainThread extends Thread {

    private final SeServiceCallback callback;

    OpenRabbitMainThread(SeServiceCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.setup.bridge.checkQualeNor(callback.category,
                callback.setup.dialog, callback.manager);
    }
}
