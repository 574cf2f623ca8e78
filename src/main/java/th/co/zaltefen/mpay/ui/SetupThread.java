/*
 * Background check that decides whether the device can continue with the SIM-based flow and, if
 * so, hands off to the bridge's checkQualeNor. It requires NFC, a non-blank OMA version and an
 * available SE service, then looks up the handset category from the loaded handset list. Each
 * failure hides the dialog through toggleDialog and calls showRabbitError: 1 for an unsupported
 * device or a manager error, 3 for a BLACK category. If the manager is already connected,
 * checkQualeNor is called directly; otherwise SeServiceCallback continues once connect reports
 * back.
 */
package th.co.zaltefen.mpay.ui;

import com.github.sahasbhop.flog.FLog;
import com.qualenor.DeviceUtil;
import com.qualenor.HandsetCategory;
import com.qualenor.RabbitSimManager;

import java.util.Map;

class SetupThread extends Thread {

    final WebViewFragment fragment;
    final WebViewFragment.JsBridge bridge;
    final ProgressMessageDialog dialog;

    SetupThread(WebViewFragment fragment, WebViewFragment.JsBridge bridge,
        ProgressMessageDialog dialog) {
        this.fragment = fragment;
        this.bridge = bridge;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        FLog.b("ENTER");
        final boolean hasNfc = DeviceUtil.hasNfc(fragment.appContext);
        FLog.b("hasNfc: %s", hasNfc);
        final String omaVersion = DeviceUtil.getSeServiceVersion(fragment.appContext);
        FLog.b("OMA: %s", omaVersion);
        final boolean hasSeService = DeviceUtil.isSeServiceAvailable();
        FLog.b("SEService: %s", hasSeService ? "Found" : "N/A");

        // A null version counts as missing, and so does a blank or whitespace-only one.
        if (!hasNfc || omaVersion == null || omaVersion.trim().length() == 0 || !hasSeService) {
            fragment.toggleDialog(dialog, false);
            fragment.showRabbitError(1);
            FLog.b("EXIT (Device not support)");
            return;
        }

        // Stays GRAY when the map is null or has no entry for the model or build.
        HandsetCategory category = HandsetCategory.GRAY;
        FLog.b("Get handsets list");
        final Map<String, Map<String, HandsetCategory>> handsetMap =
            DeviceUtil.loadHandsets(fragment.appContext);
        FLog.b(">> %s", handsetMap);
        final String deviceModel = DeviceUtil.getDeviceModel();
        final String deviceDisplay = DeviceUtil.getBuildDisplay();
        if (handsetMap != null && handsetMap.containsKey(deviceModel)) {
            // The asterisk (*) entry takes precedence over the exact build display
            final Map<String, HandsetCategory> builds = handsetMap.get(deviceModel);
            // Example: the entry {"*": BLACK, "B1": GRAY} yields BLACK even on display "B1";
            // without "*", only an exact display match applies.
            if (builds.containsKey("*")) {
                category = builds.get("*");
            } else if (builds.containsKey(deviceDisplay)) {
                category = builds.get(deviceDisplay);
            }
        }

        if (category == HandsetCategory.BLACK) {
            FLog.b("EXIT (black list)");
            fragment.toggleDialog(dialog, false);
            fragment.showRabbitError(3);
            return;
        }

        try {
            RabbitSimManager manager = RabbitSimManager.getInstance(fragment.appContext);
            // Returns here without calling connect, so no callback is registered.
            if (manager.isConnected()) {
                // Already connected, open RabbitMain right away
                bridge.checkQualeNor(category, dialog, manager);
                return;
            }
        } catch (Throwable e) {
            // OMA (RabbitSimManager) failed, bail out
            FLog.m("OMA Error", e);
            fragment.toggleDialog(dialog, false);
            fragment.showRabbitError(1);
            FLog.b("EXIT (SEService failed!!)");
            return;
        }

        // getInstance is called again because the earlier manager variable is scoped to the first
        // try block. A failure in either getInstance or connect ends with error 1.
        try {
            // Continue in the callback once the service is connected
            RabbitSimManager manager = RabbitSimManager.getInstance(fragment.appContext);
            manager.connect(new SeServiceCallback(this, category, manager));
        } catch (Throwable t) {
            FLog.m("OMA Error", t);
            fragment.toggleDialog(dialog, false);
            fragment.showRabbitError(1);
            FLog.b("EXIT (SEService failed!!)");
            return;
        }
        FLog.b("EXIT");
    }
}
