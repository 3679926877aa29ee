/*
 * Gson fills this reply tree by field name: the status and message at the top, then one ObjEntity
 * per package with its price, length and included services. No setters exist.
 */
package cn.solletor.homemob.homecontrol.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The packages on offer for a card (Gson, the whole hsy_packageInfo reply).
 */
public class UserPackage {
    private boolean success;
    private String msg;
    private ArrayList<ObjEntity> obj;

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public ArrayList<ObjEntity> getObj() {
        return obj;
    }

    public static class ObjEntity {
        private String packageID;
        private String packagePrice;
        /**
         * Read together with timeUnit: duration 12 with "月" means twelve months, and 1 with "年"
         * means one year.
         */
        private int duration;
        /**
         * Gson matches field names exactly, so the JSON keys must be "DBFlag" and "DBServiceID"
         * with these capitals.
         */
        private boolean DBFlag;
        private String DBServiceID;
        private String packageName;
        private String timeUnit;
        /**
         * Null when the key is absent.
         */
        private List<ServiceListEntity> serviceList;

        public String getPackageID() {
            return packageID;
        }

        public String getPackagePrice() {
            return packagePrice;
        }

        public int getDuration() {
            return duration;
        }

        public boolean isDBFlag() {
            return DBFlag;
        }

        public String getDBServiceID() {
            return DBServiceID;
        }

        public String getPackageName() {
            return packageName;
        }

        /** "年", "月" or another unit of duration. */
        public String getTimeUnit() {
            return timeUnit;
        }

        public List<ServiceListEntity> getServiceList() {
            return serviceList;
        }

        public static class ServiceListEntity {
            private String serviceName;

            public String getServiceName() {
                return serviceName;
            }
        }
    }
}
