/*
 * Callback that SetupThread passes to RabbitSimManager.connect. It carries the setup thread, the
 * handset category and the manager, so the work can resume once the secure element service
 * connects.
 */
package th.co.zaltefen.mpay.ui;

import com.github.sahasbhop.flog.FLog;
import com.qualenor.HandsetCategory;
import com.qualenor.RabbitSimManager;

import org.simalliance.openmobileapi.SEService;

class SeServiceCallback implements SEService.CallBack {

    final SetupThread setup;
    final HandsetCategory category;
    final RabbitSimManager manager;

    SeServiceCallback(SetupThread setup, HandsetCategory category,
        RabbitSimManager manager) {
        this.setup = setup;
        this.category = category;
        this.manager = manager;
    }

    @Override
    public void serviceConnected(SEService seService) {
        // A null service is only logged. Otherwise checkQualeNor runs on a new thread instead of
        // on this callback's thread.
        if (seService != null) {
            FLog.b("Continue open RabbitMain");
            new OpenRabbitMainThread(this).start();
        } else {
            FLog.n("SEService is NULL!!");
        }
    }
}
