/*
 * Gson maps the reply onto this tree: the status fields at the top, then obj with the page count
 * and the list of orders. There are no setters, and a missing key leaves null, false or 0.
 */
package cn.solletor.homemob.homecontrol.model;

import java.util.ArrayList;

/**
 * One page of the account's orders (Gson, the whole hsy_userOrder reply).
 */
public class UserOrder {
    private boolean success;
    private int retCode;
    private String msg;
    /**
     * Null whenever the reply carries no obj key.
     */
    private ObjEntity obj;

    public boolean isSuccess() {
        return success;
    }

    public int getRetCode() {
        return retCode;
    }

    public String getMsg() {
        return msg;
    }

    public ObjEntity getObj() {
        return obj;
    }

    public static class ObjEntity {
        private int totalPage;
        private ArrayList<ListEntity> list;

        public int getTotalPage() {
            return totalPage;
        }

        public ArrayList<ListEntity> getList() {
            return list;
        }

        public static class ListEntity {
            private String orderCode;
            private String packageName;
            /**
             * The price stays the server's text, so any arithmetic needs parsing first.
             */
            private String realPrice;
            private String packageCode;
            private String createTime;
            private String serviceNames;
            /**
             * Defaults to 0, which reads as paid if the key is missing.
             */
            private int payStatus;

            public String getOrderCode() {
                return orderCode;
            }

            public String getPackageName() {
                return packageName;
            }

            public String getRealPrice() {
                return realPrice;
            }

            public String getPackageCode() {
                return packageCode;
            }

            public String getCreateTime() {
                return createTime;
            }

            public String getServiceNames() {
                return serviceNames;
            }

            /** 0 paid, 1 unpaid, 2 cancelled, 3 payment failed, 4 processing failed. */
            public int getPayStatus() {
                return payStatus;
            }
        }
    }
}
