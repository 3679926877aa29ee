/*
 * Gson fills the list of services by field name. The list stays null if the key is missing, and
 * each entry's end time is kept as raw text.
 */
package cn.solletor.homemob.homecontrol.model;

import java.util.ArrayList;

/**
 * The account's subscribed services (Gson, the "obj" of hsy_serviceInfo).
 */
public class UserService {
    private ArrayList<ServiceInfo> serviceInfo;

    public ArrayList<ServiceInfo> getServiceInfo() {
        return serviceInfo;
    }

    public static class ServiceInfo {
        private String serviceName;
        private String endTime;
        private String codeID;

        public String getServiceName() {
            return serviceName;
        }

        public String getEndTime() {
            return endTime;
        }

        /** The device the service is bound to, or empty. */
        public String getCodeID() {
            return codeID;
        }
    }
}
