/*
 * Binding is asynchronous. newInstance starts it; onServiceConnected stores the service, registers
 * every listener queued so far and runs the first search; closeUpnpService undoes all of this. The
 * listener list lives apart from the service, so listeners can be added and removed before or
 * after the bind. Every call that needs the service does nothing while the service is null. The
 * closed flag keeps a bind that completes after close from publishing the service again.
 */
package cn.solletor.homemob.homecontrol.upnp;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import cn.solletor.homemob.HomeApplication;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Device discovery for the screens: binds cling's Android UPnP service with the application
 * context, publishes it as HomeApplication.upnpService, hands it the registry listeners and
 * searches. Listeners added before the service is bound are registered when it is. Used on the
 * main thread.
 */
public class UpnpServiceBiz {
    /**
     * Every listener added and not yet removed. The list is replayed into the registry when the
     * service connects, and its listeners are taken off the registry on close.
     */
    private final List<RegistryListener> listeners = new ArrayList<RegistryListener>();
    private AndroidUpnpService upnpService;
    /**
     * True only when bindService accepted the request. It guards unbindService, so unbinding
     * happens at most once.
     */
    private boolean bound;
    /**
     * Set by closeUpnpService and never reset, so one object serves a single bind.
     */
    private boolean closed;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A connection that arrives after close is ignored, so HomeApplication.upnpService
            // stays null.
            if (closed) {
                return;
            }
            upnpService = (AndroidUpnpService) service;
            HomeApplication.upnpService = upnpService;
            for (RegistryListener listener : listeners) {
                register(listener);
            }
            // The first search runs here. search() is a no-op until this point, so listeners added
            // early still get results from this search.
            upnpService.getControlPoint().search();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference turns search and the other guarded calls into no-ops until a
            // new connection. The listener list is kept, so a later onServiceConnected registers
            // every listener again.
            upnpService = null;
            HomeApplication.upnpService = null;
        }
    };

    private UpnpServiceBiz() {
    }

    /** Starts binding the UPnP service; the other calls may follow at once. */
    public static UpnpServiceBiz newInstance() {
        UpnpServiceBiz biz = new UpnpServiceBiz();
        Context context = HomeApplication.appContext;
        biz.bound = context.bindService(new Intent(context, AndroidUpnpServiceImpl.class), biz.connection,
                Context.BIND_AUTO_CREATE);
        return biz;
    }

    public void addListener(RegistryListener listener) {
        listeners.add(listener);
        // Before the bind the listener is only queued; onServiceConnected registers it later.
        if (upnpService != null) {
            register(listener);
        }
    }

    public void removeListener(RegistryListener listener) {
        listeners.remove(listener);
        if (upnpService != null) {
            upnpService.getRegistry().removeListener(listener);
        }
    }

    /** Forgets the discovered devices (the listeners are told), so the next search finds them anew. */
    public void removeAllRemoteDevices() {
        if (upnpService != null) {
            upnpService.getRegistry().removeAllRemoteDevices();
        }
    }

    /** Searches the network; before the bind there is nothing to do, as the bind searches. */
    public void search() {
        if (upnpService != null) {
            upnpService.getControlPoint().search();
        }
    }

    /** Takes this object's listeners off the registry, unbinds, and clears HomeApplication.upnpService. */
    public void closeUpnpService(Context context) {
        closed = true;
        if (upnpService != null) {
            for (RegistryListener listener : listeners) {
                upnpService.getRegistry().removeListener(listener);
            }
        }
        if (bound) {
            bound = false;
            context.unbindService(connection);
        }
        // Cleared even when the bind never completed, so every later call on this object is a
        // no-op.
        upnpService = null;
        HomeApplication.upnpService = null;
    }

    /**
     * Adds the listener to the registry and tells it of the devices already known, since a search
     * reports only devices the registry does not hold yet.
     */
    private void register(RegistryListener listener) {
        Registry registry = upnpService.getRegistry();
        registry.addListener(listener);
        // Replaying the known devices means a listener added late still gets remoteDeviceAdded for
        // each of them. For example, two devices already found give two calls before any new
        // search result.
        for (RemoteDevice device : registry.getRemoteDevices()) {
            listener.remoteDeviceAdded(registry, device);
        }
    }
}
