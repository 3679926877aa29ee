/*
 * Passes UPnP registry events to an Android Handler: a set-top box that is added is stored in the
 * shared HomeApplication.deviceMap and posted as message 123, and a removed device that matches a
 * separate name test is posted as message 1. Each message carries the DeviceInfo as obj. Shutdown
 * is only logged. With a null handler, additions and removals are ignored and the map is not
 * touched.
 */
package cn.solletor.homemob.homecontrol.registry;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.solletor.homemob.HomeApplication;
import cn.solletor.homemob.homecontrol.device.DeviceInfo;
import cn.solletor.homemob.homecontrol.upnp.UpnpRegistryListener;
import cn.solletor.homemob.homecontrol.utils.StringTools;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.registry.Registry;

public class HandlerRegistryListener extends UpnpRegistryListener {
    private Handler handler;

    public HandlerRegistryListener(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void beforeShutdown(Registry registry) {
    }

    @Override
    public void afterShutdown() {
        Log.e("TestRegistryListener", "shutdown");
    }

    @Override
    public void deviceAdded(Device device) {
        if (handler == null) {
            return;
        }
        DeviceInfo info = new DeviceInfo(device);
        // toString adds " *" to a device that is not fully hydrated, which is what the "*" test
        // below rejects, so a device reported here before hydration is skipped on this call.
        String deviceName = info.toString();
        // The IP found in the UDN is the deviceMap key, so a later device with the same key is
        // dropped.
        String deviceIp = StringTools.findIpByUdn(info.getDevice().getIdentity().toString());
        // 只接收详情已加载完、且尚未记录过的机顶盒设备
        if ((deviceName.contains("HSY") || deviceName.contains("DVBOTT")) && !deviceName.contains("*") && !HomeApplication.deviceMap.containsKey(deviceIp)) {
            Log.e("add-res", "add-Name" + deviceName + "   DEVICEINFO:" + info.getDeviceInfo());
            HomeApplication.deviceMap.put(deviceIp, info.getDevice());
           
            Log.e("add-res", "DevicesMap内容" + deviceIp);
            // Message.obtain(handler) sets the handler as the target, so sendToTarget delivers to
            // it; the receiver tells additions from removals by what.
            Message start = Message.obtain(handler);
            start.what = 123;
            start.obj = info;
            start.sendToTarget();
        }
    }

    @Override
    public void deviceRemoved(Device device) {
        if (handler == null) {
            return;
        }
        DeviceInfo info = new DeviceInfo(device);
        String deviceName = info.toString();
        Log.e("TestRegistryListener", "rmv-" + deviceName);
        // Removal is reported only for names starting with "IPTV+STB", which is a different test
        // from deviceAdded. deviceMap is left unchanged here.
        if (deviceName.startsWith("IPTV+STB")) {
            Message close = Message.obtain(handler);
            close.what = 1;
            close.obj = info;
            close.sendToTarget();
        }
    }

}
