/*
 * Locates the app's folder on external storage and can create it together with its thumbnail
 * subfolder.
 */
package cn.solletor.homemob.homecontrol.dlna.util;

import android.os.Environment;

import java.io.File;

/**
 * The app's folder on external storage.
 */
public class FileUtil {

    private static final String APP_DIR = "HomeControl";

    /**
     * The app's folder on external storage; made (with its thumbnails folder) when {@code create} is true.
     */
    public static File createSDCardDir(boolean create) {
        File dir = new File(Environment.getExternalStorageDirectory(), APP_DIR);
        if (create) {
            // mkdirs makes the app folder too; its result is ignored and dir is returned
            // regardless.
            new File(dir, ImageUtil.THUMBNAIL_DIR).mkdirs();
        }
        return dir;
    }
}
