/*
 * Each call to getProtocolInfos or getProtocolInfos1 starts a fresh chain of cling callbacks. Each
 * action is issued only from the previous action's success callback, so a failure at any step ends
 * the chain with a log line. The renderer, service, URI and metadata are fixed at construction and
 * never changed, so one instance can push the same URI more than once. The methods return at once;
 * the outcome is known only through the log.
 */
package cn.solletor.homemob.homecontrol.dlna.dmc;

import android.app.Activity;
import android.util.Log;

import cn.solletor.homemob.homecontrol.dlna.dmp.DeviceItem;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.avtransport.callback.Play;
import org.fourthline.cling.support.avtransport.callback.Seek;
import org.fourthline.cling.support.avtransport.callback.SetAVTransportURI;
import org.fourthline.cling.support.connectionmanager.callback.GetProtocolInfo;

/**
 * DLNA controller that pushes one URI to a renderer: ConnectionManager GetProtocolInfo (the
 * renderer must take the MIME type over http-get), then AVTransport SetAVTransportURI with the
 * DIDL-Lite metadata, Play, and optionally Seek. The actions run on cling's threads; problems are
 * logged, never thrown.
 */
public class DMCControl {
    private static final String TAG = "DMCControl";

    /**
     * Fixed per instance; every action in a chain uses these.
     */
    private final DeviceItem renderer;
    private final AndroidUpnpService upnpService;
    private final String uri;
    private final String metadata;

    /** The activity and control type (3 = video) are accepted as the callers pass them. */
    public DMCControl(Activity activity, int controlType, DeviceItem renderer, AndroidUpnpService upnpService,
                      String uri, String didlMetadata) {
        this.renderer = renderer;
        this.upnpService = upnpService;
        this.uri = uri;
        this.metadata = didlMetadata;
    }

    /** Pushes the URI and plays it from the start. */
    public void getProtocolInfos(String mime) {
        // A null relTime means the chain ends after Play.
        push(mime, null);
    }

    /** Pushes the URI, plays it and, when seek is true, seeks to relTime ("HH:MM:SS"). */
    public void getProtocolInfos1(String mime, String relTime, boolean seek) {
        // For example ("00:01:30", true) plays and then seeks to ninety seconds; with false the
        // relTime is ignored.
        push(mime, seek ? relTime : null);
    }

    private void push(final String mime, final String relTime) {
        // Checked before any network action so no callback ever sees a null service or renderer.
        if (upnpService == null || renderer == null) {
            Log.e(TAG, "no UPnP service or renderer: nothing pushed");
            return;
        }
        // Matched by short type name, so any version of the service is taken.
        Service connectionManager = findService(renderer.getDevice(), "ConnectionManager");
        final Service avTransport = findService(renderer.getDevice(), "AVTransport");
        if (connectionManager == null || avTransport == null) {
            Log.e(TAG, "renderer has no ConnectionManager/AVTransport: nothing pushed");
            return;
        }
        final ControlPoint controlPoint = upnpService.getControlPoint();
        controlPoint.execute(new GetProtocolInfo(connectionManager) {
            @Override
            public void received(ActionInvocation invocation, String sinkProtocolInfo, String sourceProtocolInfo) {
                // For example a sink of http-get:*:video/mp4:* accepts video/mp4, while an
                // rtsp-rtp-udp entry does not.
                if (!accepts(sinkProtocolInfo, mime)) {
                    Log.e(TAG, "renderer does not take " + mime + ": " + sinkProtocolInfo);
                    return;
                }
                // relTime is carried along so Play can decide whether to seek.
                setUri(controlPoint, avTransport, relTime);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Log.e(TAG, "GetProtocolInfo failed: " + defaultMsg);
            }
        });
    }

    private void setUri(final ControlPoint controlPoint, final Service avTransport, final String relTime) {
        controlPoint.execute(new SetAVTransportURI(avTransport, uri, metadata) {
            @Override
            public void success(ActionInvocation invocation) {
                // Play is sent only after the renderer has accepted the URI.
                play(controlPoint, avTransport, relTime);
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Log.e(TAG, "SetAVTransportURI failed: " + defaultMsg);
            }
        });
    }

    private void play(final ControlPoint controlPoint, final Service avTransport, final String relTime) {
        controlPoint.execute(new Play(avTransport) {
            @Override
            public void success(ActionInvocation invocation) {
                // Seek is sent only after Play succeeds, and only when a time was given.
                if (relTime != null) {
                    seek(controlPoint, avTransport, relTime);
                }
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Log.e(TAG, "Play failed: " + defaultMsg);
            }
        });
    }

    private void seek(ControlPoint controlPoint, Service avTransport, String relTime) {
        controlPoint.execute(new Seek(avTransport, relTime) {
            @Override
            public void success(ActionInvocation invocation) {
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                Log.e(TAG, "Seek failed: " + defaultMsg);
            }
        });
    }

    private static Service findService(Device device, String type) {
        // The first service whose type matches is returned; null if the device has none.
        for (Service service : device.getServices()) {
            if (type.equals(service.getServiceType().getType())) {
                return service;
            }
        }
        return null;
    }

    /** True when a sink entry "protocol:network:contentFormat:info" takes mime over http-get. */
    private static boolean accepts(String sink, String mime) {
        // Entries are comma-separated; surrounding spaces are trimmed before splitting on colons.
        for (String entry : sink.split(",")) {
            String[] parts = entry.trim().split(":");
            // Only the protocol, field 0, and the content format, field 2, are read, so extra
            // colons in the last field do not matter; * matches anything in either field.
            if (parts.length >= 3
                    && (parts[0].equals("http-get") || parts[0].equals("*"))
                    && (parts[2].equalsIgnoreCase(mime) || parts[2].equals("*"))) {
                return true;
            }
        }
        return false;
    }
}
