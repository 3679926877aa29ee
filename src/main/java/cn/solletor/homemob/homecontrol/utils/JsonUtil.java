/*
 * Serializes through one shared Gson instance built with default settings.
 */
package cn.solletor.homemob.homecontrol.utils;

import com.google.gson.Gson;

/**
 * Object to JSON text: fields in declaration order, null fields left out.
 */
public class JsonUtil {

    /**
     * Gson instances are thread-safe, so one static instance serves every call.
     */
    private static final Gson gson = new Gson();

    public static String objectToJson(Object object) {
        return gson.toJson(object);
    }
}
