/*
 * Handles the result of a UPnP ConnectionManager GetCurrentConnectionInfo request for one service
 * and connection id, built on Cling's callback class. The outcome is only logged: the connection's
 * ID and status on success, or a fixed message on failure. Nothing is returned to the caller or
 * stored.
 */
package cn.solletor.homemob.homecontrol.dlna.dmc;

import android.util.Log;

import org.fourthline.cling.controlpoint.ControlPoint;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.connectionmanager.callback.GetCurrentConnectionInfo;
import org.fourthline.cling.support.model.ConnectionInfo;

public class CurrentConnectionInfoCallback extends GetCurrentConnectionInfo{
	
    private String TAG = "CurrentConnectionInfoCallback";
    public CurrentConnectionInfoCallback(Service service,
                                         ControlPoint controlPoint, int connectionId) {
        super(service, controlPoint, connectionId);
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation,
                        String defaultMsg) {
        // The response and default message are dropped, so failures only show up in the log.
        Log.e(TAG,"failed");

    }

    @Override
    public void received(ActionInvocation invocation,
                         ConnectionInfo connectionInfo) {
        Log.e(TAG,""+connectionInfo.getConnectionID());
        Log.e(TAG, ""+connectionInfo.getConnectionStatus());

    }
}
