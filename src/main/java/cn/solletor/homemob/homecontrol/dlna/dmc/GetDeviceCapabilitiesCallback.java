/*
 * Handles the result of a UPnP AVTransport GetDeviceCapabilities request, built on Cling's
 * callback class. On success it logs the renderer's supported play media; a failure is ignored
 * without logging.
 */
package cn.solletor.homemob.homecontrol.dlna.dmc;

import android.util.Log;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.avtransport.callback.GetDeviceCapabilities;
import org.fourthline.cling.support.model.DeviceCapabilities;

public class GetDeviceCapabilitiesCallback extends GetDeviceCapabilities{
	
    public GetDeviceCapabilitiesCallback(Service service){
    	super(service);
    }

	@Override
	public void received(ActionInvocation actionInvocation,
			DeviceCapabilities deviceCapabilities) {
		   Log.e("cap receive","cap receive"+deviceCapabilities.getPlayMediaString());
		
	}

	/**
	 * Empty on purpose, so a failed request has no effect here.
	 */
	@Override
	public void failure(ActionInvocation invocation,
			UpnpResponse operation, String defaultMsg) {
		
	}

}
