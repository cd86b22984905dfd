/*
 * Binds the research fragment to DongleResearchService, binding on ON_START and unbinding on
 * ON_STOP once attach has registered it. The actual bind state and the desired state are tracked
 * separately, so a connection that arrives after unbind was requested is released at once. When
 * bound, it installs the model as the job and device callback, starts the service in the
 * foreground on Android O and later, and connects with the model's scan request. A failed
 * connection is reported to the host and then unbinds.
 */
package ru.ixrevia.ecgdongle.fragment.research;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import ru.ixrevia.ecgdongle.model.ResearchSession;
import ru.ixrevia.ecgdongle.service.DongleResearchService;
import ru.ixrevia.ecgdongle.service.ServiceBinder;
import ru.ixrevia.transport.exception.AlreadyDisconnectedException;
import ru.ixrevia.transport.exception.ShouldReconnectDeviceException;

public class ResearchServiceConnection implements LifecycleObserver {
    private final static String LOG_TAG = ResearchServiceConnection.class.getName();

    /**
     * Binding covers the time between bindService and onServiceConnected.
     */
    private enum BindState {
        Unbound,
        Binding,
        Bound
    }

    private final ResearchFragment host;
    private ServiceBinder researchService;
    private OngoingResearchModel model;
    private Context context;
    private ResearchServiceConnection.BindState state = BindState.Unbound;
    /**
     * Set by bind and unbind and read when the connection arrives.
     */
    private ResearchServiceConnection.BindState desiredState = BindState.Unbound;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            state = BindState.Bound;

            // If unbind was requested while the bind was in progress, the binder is stored only so
            // that unbind, which needs Bound state and a non-null binder, can release it.
            if (desiredState == BindState.Bound) {
                bindToService((ServiceBinder) service);
            } else {
                researchService = (ServiceBinder) service;
                unbind();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            state = BindState.Unbound;
            researchService = null;
        }
    };

    public ResearchServiceConnection(ResearchFragment host) {
        this.host= host;
    }

    /**
     * Prepares the bound service and starts scanning; unbinds again
     * when the host is not started or scanning could not be started.
     *
     * @param binder       service binder, wasn't prepared
     */
    private void bindToService(ServiceBinder binder) {
        // The callbacks are installed before connect so the model receives job and device events
        // from the connection.
        binder.bind();
        researchService = binder;
        binder.setJobCallback(model);
        binder.setDeviceCallback(model::onDeviceChanged);

        // The service is started and connected only while the host is at least STARTED; otherwise
        // the fresh binding is released.
        if (host.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(context, DongleResearchService.class);
                context.startForegroundService(intent);
            }

            try {
                // Returns only on success; each exception case falls through to unbind after
                // notifying the host.
                binder.connect(model.createScanner());
                return;
            } catch (IllegalStateException e) {
                Log.d("EcgDongle", e.getMessage(), e);
                host.showConnectFailure();
            } catch (ShouldReconnectDeviceException e) {
                Log.e("Reconnect", e.getMessage(), e);
                host.showReconnectDialog();
            } catch (AlreadyDisconnectedException e) {
                Log.d("EcgDongle", e.getMessage(), e);
                host.onDisconnected();
            }
        }

        unbind();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onStart() {
        if (model != null) {
            bind(model);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onStop() {
        unbind();
    }

    /**
     * desiredState is recorded even when the host has no context. A new bindService call is made
     * only from Unbound; in Binding or Bound state, only the model is replaced.
     */
    public void bind(OngoingResearchModel model) {
        desiredState = BindState.Bound;
        Context context = host.getContext();
        if (context == null) {
            return;
        }
        context = context.getApplicationContext();
        this.model = model;

        if (state == BindState.Unbound) {
            this.context = context;
            state = BindState.Binding;
            context.bindService(new Intent(context, DongleResearchService.class), serviceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
        }
    }

    public void attach() {
        host.getLifecycle().addObserver(this);
    }

    public void setModel(OngoingResearchModel model) {
        this.model = model;
    }

    /**
     * Passes the service's current job back into its onJobStateChanged when both the binder and
     * the job exist.
     */
    public void reapplyConfig() {
        if (researchService != null
                && researchService.getJob() != null) {
            researchService.onJobStateChanged(researchService.getJob());
        }
    }

    /**
     * Takes effect only in Bound state with a binder. While Binding, it only records the wish, and
     * onServiceConnected completes it. The order is: remove the host observer, release the model's
     * research, unbind the binder, then unbind the service.
     */
    public void unbind() {
        desiredState = BindState.Unbound;
        if (context != null
                && state == BindState.Bound) {
            if (researchService != null) {
                ResearchSession session = researchService.getJob();
                if(session!=null) {
                    session.getStatus().removeObserver(host);
                }

                if (model != null) {
                    model.releaseResearch();
                }

                researchService.unbind();
                try {
                    context.unbindService(serviceConnection);
                } catch (IllegalArgumentException e) {
                    Log.e(LOG_TAG, "unbind: ", e);
                }

                state = BindState.Unbound;
            }
        }
    }
}
