/*
 * Turns raw connectivity broadcasts into an app-level broadcast, checked against state kept in the
 * receiver between events. onReceive hands each event to a new worker thread. The synchronized
 * handler compares the active network with the stored connected flag and network type, then
 * updates them. A loss of connection is reported at once. A gain is reported only after
 * hasInternetAccess gets a ping reply.
 */
package th.co.zaltefen.mpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.github.sahasbhop.flog.FLog;

import th.co.zaltefen.mpay.text.ServerUrlSettings;

/**
 * Turns raw connectivity broadcasts into one app-level
 * "th.co.zaltefen.mpay.action_connectivity_changed" broadcast, sent only when the connected state or
 * the active network type has changed since the last event.
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    /**
     * Connected state last broadcast. It starts false, so a first event with no network gets
     * through only because changedNetwork is true.
     */
    private boolean connected;
    /**
     * -1 stands for no active network.
     */
    private int networkType = -1;

    private synchronized void handleConnectivityChange(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        final boolean isConnectedOrConnecting = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        FLog.l("isConnectedOrConnecting: %s", isConnectedOrConnecting);

        final boolean changedState = this.connected != isConnectedOrConnecting;
        // With no active network this is always true, so every such event reaches the disconnected
        // branch. Example: on a first event with no network, changedState is false and
        // changedNetwork is true, so isConnected=false is sent.
        final boolean changedNetwork = activeNetwork == null || networkType != activeNetwork.getType();
        if (!changedState && !changedNetwork) {
            FLog.l("Nothing changed, current=%s, type=%d)", this.connected ? "connected" : "not connected", networkType);
            return;
        }

        // The type is stored before the ping. If the ping then fails, a later event on the same
        // network with the same state counts as unchanged.
        networkType = activeNetwork == null ? -1 : activeNetwork.getType();
        if (!isConnectedOrConnecting) {
            FLog.j("Internet becomes unavailable");
            ConnectivityChangeReceiver.this.connected = false;
            Intent broadcastIntent = new Intent("th.co.zaltefen.mpay.action_connectivity_changed");
            broadcastIntent.putExtra("isConnected", false);
            context.sendBroadcast(broadcastIntent);
        } else if (hasInternetAccess()) {
            FLog.j("Internet becomes available");
            ConnectivityChangeReceiver.this.connected = true;

            Intent broadcastIntent = new Intent("th.co.zaltefen.mpay.action_connectivity_changed");
            broadcastIntent.putExtra("isConnected", true);
            context.sendBroadcast(broadcastIntent);
        }
    }

    public boolean hasInternetAccess() {
        Runtime runtime = Runtime.getRuntime();
        try {
            // With the setting mpay.server.url, the host of that server is pinged instead.
            Process process = runtime.exec("/system/bin/ping -c 1 " + ServerUrlSettings.host("8.8.8.8"));

            // Blocks until ping exits, and exit code 0 means a reply came back. Any exception,
            // including interruption or a failed exec, leads to false.
            int pingResult = process.waitFor();
            return pingResult == 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /** The ping blocks, so each event is handled off the main thread, one at a time. */
    @Override
    public void onReceive(final Context context, Intent intent) {
        // goAsync keeps the broadcast open after onReceive returns. finish must be called once the
        // worker is done, or the system treats the receiver as still running.
        final PendingResult pendingResult = goAsync();
        new Thread() {
            @Override
            public void run() {
                handleConnectivityChange(context);
                pendingResult.finish();
            }
        }.start();
    }
}
