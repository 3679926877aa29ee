/*
 * Shared mutable state held in public static fields: one list of ContentItem each for photos,
 * videos and audio, each paired with an int position that starts at zero.
 */
package cn.solletor.homemob.homecontrol.app;

import cn.solletor.homemob.homecontrol.dlna.dmp.ContentItem;

import java.util.ArrayList;

public class ConfigData {

    public static int photoPosition = 0;
    public static int videoPosition = 0;
    public static int audioPosition = 0;
    public static ArrayList<ContentItem> listPhotos = new ArrayList<ContentItem>();
    public static ArrayList<ContentItem> listVideos = new ArrayList<ContentItem>();
    public static ArrayList<ContentItem> listAudios = new ArrayList<ContentItem>();
}
