/*
 * Before each test, clears the media MainActivity loaded earlier, grants media permissions and
 * installs an in-memory media provider. It then writes one video and one photo under DCIM/Camera,
 * each with its provider row. The tests start the app through openMain, open ContentActivity and
 * check its two rows: thumbnails and titles, a tap that makes the box fetch the served video, a
 * toast when no box is bound, and the media server's answers for known and unknown items. Metadata
 * and a frame for the video are given to the MediaMetadataRetriever shadow, so thumbnails can be
 * made from a file with no real video in it.
 */
package cn.solletor.homemob.homecontrol.control;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import org.fourthline.cling.support.model.container.Container;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import cn.solletor.homemob.AppTestCase;
import cn.solletor.homemob.HomeApplication;
import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.dlna.dms.ContentTree;
import standin.Box;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wireless screen: the phone's media, served by its media server, pushed to the bound box. */
public class ContentActivityTest extends AppTestCase {
    /** The colours of the phone's video (its frames) and photo. */
    private static final int VIDEO_COLOUR = 0xff20c040;
    private static final int PHOTO_COLOUR = 0xff3050e0;
    /**
     * The video file's bytes, kept to compare with what the box fetched.
     */
    private byte[] video;

    @Before
    public void givePhoneMedia() throws Exception {
        forgetLoadedMedia();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.RECORD_AUDIO);
        Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        camera.mkdirs();

        video = new byte[64 * 1024];
        // A fixed seed gives the same 64 KiB on every run.
        new Random(7).nextBytes(video);
        File videoFile = new File(camera, "holiday.mp4");
        FileOutputStream out = new FileOutputStream(videoFile);
        out.write(video);
        out.close();
        ShadowMediaMetadataRetriever.addMetadata(videoFile.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(videoFile.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(videoFile.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(VIDEO_COLOUR);
        // The frame is registered at 4000000 microseconds, the midpoint of the 8000 ms duration
        // given above.
        ShadowMediaMetadataRetriever.addFrame(videoFile.getPath(), 4000000, frame);
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.Media.TITLE, "holiday");
        v.put(MediaStore.Video.Media.DATA, videoFile.getPath());
        v.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        v.put(MediaStore.Video.Media.SIZE, videoFile.length());
        v.put(MediaStore.Video.Media.DURATION, 8000);
        v.put(MediaStore.Video.Media.RESOLUTION, "320x240");
        // The insert goes through the resolver to PhoneMedia, which keeps the row in its video
        // table.
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);

        File photoFile = new File(camera, "sea side.png");
        // noise, to pass the main screen's size filter (over 700000 bytes), round a plain centre
        BufferedImage photo = new BufferedImage(700, 500, BufferedImage.TYPE_INT_RGB);
        Random noise = new Random(9);
        for (int y = 0; y < 500; y++) {
            for (int x = 0; x < 700; x++) {
                // The plain centre spans x from 201 to 499 and y from 151 to 349, so the centre
                // pixel that assertColour reads has the colour. The random noise elsewhere keeps
                // the PNG from compressing below the size filter.
                photo.setRGB(x, y, Math.abs(x - 350) < 150 && Math.abs(y - 250) < 100 ? PHOTO_COLOUR : noise.nextInt());
            }
        }
        ImageIO.write(photo, "png", photoFile);
        ContentValues p = new ContentValues();
        p.put(MediaStore.Images.Media.TITLE, "sea side");
        p.put(MediaStore.Images.Media.DATA, photoFile.getPath());
        p.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        p.put(MediaStore.Images.Media.SIZE, photoFile.length());
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, p);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listsMediaWithThumbnailsAndTapPushesToBox() throws Exception {
        final Box box = startBox("127.0.0.1", StandIns.CARD);
        // With a box started, openMain waits until it is bound before the screen opens.
        openMain(true);
        final ListView list = openScreen();
        waitFor("both thumbnails", new Callable<Boolean>() {
            public Boolean call() {
                return thumbnail(list, 0) != null && thumbnail(list, 1) != null;
            }
        });
        // Row 0 is the video and row 1 the photo, as the titles below confirm.
        assertColour(VIDEO_COLOUR, thumbnail(list, 0));
        assertColour(PHOTO_COLOUR, thumbnail(list, 1));
        assertEquals("holiday", title(list, 0));
        assertEquals("sea side", title(list, 1));

        shadowOf(list).performItemClick(0);
        waitForPlayAndFetch(box);
        // The pushed URI names the phone's media server on its port and the video's item path, and
        // the metadata must carry the same URI.
        assertTrue(box.avTransportUri, box.avTransportUri.matches("http://127\\.0\\.0\\.1:\\d+/video-item-1"));
        assertTrue(box.avTransportMetadata.contains(box.avTransportUri));
        // Compared as strings so a failure shows both byte lists. Only as many bytes as the box
        // fetched are checked.
        assertEquals(Arrays.toString(Arrays.copyOf(video, box.fetchedStart.length)), Arrays.toString(box.fetchedStart));
    }

    @Test
    public void pushWithNoBoundBoxSendsNothing() throws Exception {
        openMain(false);
        ListView list = openScreen();
        shadowOf(list).performItemClick(0);
        // No box was started, so currentDeviceItem stays null and the tap only shows the toast.
        assertEquals(app.getString(R.string.dlna_content_no_box), lastToast());
        assertNull(HomeApplication.currentDeviceItem);
    }

    @Test
    public void mediaServerAnswers404ForAnUnknownItem() throws Exception {
        openMain(false);
        // The first item's resource is the video's URL on the media server. Swapping the id in its
        // path asks for an item that does not exist.
        String served = ContentTree.getRootNode().getContainer().getItems().get(0).getFirstResource().getValue();
        assertTrue(served, served.endsWith("/video-item-1"));
        assertEquals(200, status(served));
        assertEquals(404, status(served.replace("/video-item-1", "/video-item-2")));
        String image = ContentTree.getRootNode().getContainer().getItems().get(1).getFirstResource().getValue();
        assertEquals(served.replace("/video-item-1", "/image-item-1"), image);
        assertEquals(200, status(image));
    }

    /**
     * Splash, then the main screen, which starts the media server, loads the media into the tree and,
     * with a box, binds it; then the main screen goes to the background.
     */
    private void openMain(boolean bind) throws Exception {
        ActivityController<MainActivity> main = startApp();
        // Two items in the tree show the main screen has loaded both of the phone's files.
        waitFor("the media in the content tree", new Callable<Boolean>() {
            public Boolean call() {
                return ContentTree.getRootNode().getContainer().getItems().size() == 2;
            }
        });
        if (bind) {
            waitFor("the box to be bound", new Callable<Boolean>() {
                public Boolean call() {
                    return HomeApplication.currentDeviceItem != null && HomeApplication.upnpService != null;
                }
            });
        }
        main.pause().stop();
    }

    private ListView openScreen() throws Exception {
        ContentActivity screen = Robolectric.buildActivity(ContentActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.lv_content);
        waitFor("the rows", new Callable<Boolean>() {
            public Boolean call() {
                // getChildCount counts laid-out rows, so this waits until both rows are on screen,
                // not only in the adapter.
                return list.getChildCount() == 2;
            }
        });
        return list;
    }

    /** The row's thumbnail bitmap, null while it has none. */
    private static Bitmap thumbnail(ListView list, int row) {
        Drawable shown = ((ImageView) list.getChildAt(row).findViewById(R.id.iv_content_thumb)).getDrawable();
        // Anything other than a BitmapDrawable, such as a placeholder, counts as no thumbnail yet.
        return shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
    }

    /** The bitmap's centre has the colour, within what JPEG keeps of it. */
    private static void assertColour(int colour, Bitmap bitmap) {
        int shown = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // Shifts 0, 8 and 16 take blue, green and red in turn, and alpha is not compared. Each
        // channel must be within 11 of the expected value.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue(Integer.toHexString(shown), Math.abs((shown >> shift & 0xff) - (colour >> shift & 0xff)) < 12);
        }
    }

    private static String title(ListView list, int row) {
        return text(list.getChildAt(row), R.id.tv_content_title);
    }

    private static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        int code = connection.getResponseCode();
        connection.disconnect();
        return code;
    }

    /** MainActivity loads the media once per process; each test starts from an empty tree. */
    private static void forgetLoadedMedia() throws Exception {
        // mediaLoaded is a private static flag reached by reflection; setBoolean with a null
        // target works only because the field is static.
        Field loaded = MainActivity.class.getDeclaredField("mediaLoaded");
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        Container root = ContentTree.getRootNode().getContainer();
        root.getItems().clear();
        // The child count is reset along with the item list, so the container reports no items it
        // no longer holds.
        root.setChildCount(0);
    }

    /** The phone's media store: videos, images and image thumbnails in tables, queried as asked. */
    public static class PhoneMedia extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path creates an in-memory database, so each provider instance starts empty.
            db = SQLiteDatabase.create(null);
            // Columns without types accept any value, so whatever ContentValues the tests insert
            // are stored as given.
            db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, title, _data, artist, date_modified, "
                    + "mime_type, _size, duration, resolution, description)");
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, title, _data, mime_type, _size, "
                    + "date_modified, description)");
            db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, image_id, _data)");
            return true;
        }

        private static String table(Uri uri) {
            // Segment 1 of a MediaStore URI names the media kind. URIs whose segment 2 is
            // thumbnails go to the thumbnails table, and every other non-video URI goes to images.
            // Example: external/video/media gives video, external/images/thumbnails gives
            // thumbnails.
            String kind = uri.getPathSegments().get(1);
            return kind.equals("video") ? "video"
                    : uri.getPathSegments().get(2).equals("thumbnails") ? "thumbnails" : "images";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Selection, arguments and sort order pass through unchanged, with no grouping.
            return db.query(table(uri), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the given URI. db.insert returns -1 when the insert
            // fails, and that value is appended too.
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete and update change nothing and report zero rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
