/*
 * Checks two screens against Robolectric's shadowed media retriever and video view. Frames are
 * registered per data source and time before an activity is launched, so the screen's retriever
 * returns them. The first two tests launch the smart-home screen and check two things: the frame
 * that lands on its button, and the move to the camera screen, which must still happen when
 * fetching throws. The third builds the camera screen, seeks the shadow player, and checks which
 * registered frame ends up as a JPEG under external storage. Background work is awaited with
 * waitFor from AppTestCase.
 */
package cn.solletor.homemob.homecontrol.control;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import cn.solletor.homemob.AppTestCase;
import cn.solletor.homemob.homecontrol.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Smart home: a frame of the camera clip, and the camera screen that plays it and takes shots. */
public class SmartHomeTest extends AppTestCase {
    /**
     * Frames are keyed by data source, so each clip string must match exactly what its screen
     * hands the retriever, and frames registered for one screen cannot answer the other.
     */
    private static final String SMART_HOME_CLIP = "http://203.0.113.20/data/d1/programHistory/cctv-news/0738_20170321.ts";
    private static final String CAMERA_CLIP = "http://203.0.113.10/data/d1/programHistory/cctv-news/0738_20170321.ts";

    /**
     * Builds a 16 × 9 bitmap of one colour; sameAs compares pixels, so two frames of the same
     * colour compare equal, and the pixel (8, 4) read later lies inside it.
     */
    private static Bitmap frame(int color) {
        Bitmap bitmap = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void smartHomeFromItsLauncherEntryShowsAFrameAndOpensTheCamera() throws Exception {
        final Bitmap frame = frame(Color.GREEN);
        // A frame for the call without a time (the host's retriever reads it at 1 µs).
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(SMART_HOME_CLIP), 1, frame);
        SmartHomeActivity activity = launch(SmartHomeActivity.class);
        final ImageButton show = (ImageButton) activity.findViewById(R.id.ib_smarthomeactivity_show);
        // fetched on a thread of the screen's own
        waitFor("the frame", new Callable<Boolean>() {
            public Boolean call() {
                // Stays false until the button's drawable holds the registered frame, so the wait
                // ends only once the background fetch has been applied to the view.
                return ((BitmapDrawable) show.getDrawable()).getBitmap().sameAs(frame);
            }
        });
        assertTrue(((BitmapDrawable) show.getDrawable()).getBitmap().sameAs(frame));

        show.performClick();
        assertEquals(CameraActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.rl_smartactivity_back).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void smartHomeOpensWhenTheClipCannotBeFetched() {
        // Any retrieval for this source throws; the test passes only if launching the screen and
        // tapping its button both survive that.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SMART_HOME_CLIP), new RuntimeException("unreachable"));
        SmartHomeActivity activity = launch(SmartHomeActivity.class);
        activity.findViewById(R.id.ib_smarthomeactivity_show).performClick();
        assertEquals(CameraActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraPlaysTheClipAndShootSavesTheFrameAtThePlayerPosition() throws Exception {
        DataSource clip = DataSource.toDataSource(CAMERA_CLIP);
        // Two frames at different times: red at 2 500 000 µs matches a 2500 ms player position
        // converted to microseconds, while blue at 2500 µs would be picked if the position were
        // passed through unconverted; the red check below tells them apart.
        ShadowMediaMetadataRetriever.addFrame(clip, 2500L * 1000, frame(Color.RED));
        ShadowMediaMetadataRetriever.addFrame(clip, 2500L, frame(Color.BLUE));
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity activity = controller.get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        VideoView video = (VideoView) root.getChildAt(0);
        ShadowVideoView player = shadowOf(video);
        assertEquals(CAMERA_CLIP, player.getVideoURIString());
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // No media controller is attached to the player view; the private field is read by
        // reflection.
        assertNull(ReflectionHelpers.getField(video, "mMediaController"));

        // no frame at the start: nothing is saved
        activity.findViewById(R.id.ib_cameraactivity_shoot).performClick();
        // Moves the shadow player to 2500 ms, the position the red frame was registered for once
        // converted.
        video.seekTo(2500);
        activity.findViewById(R.id.ib_cameraactivity_shoot).performClick();
        final File folder = new File(Environment.getExternalStorageDirectory(), "HomeShoot");
        waitFor("the shot", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // listFiles is null while the folder does not exist, and a file can appear before
                // its bytes are written, so the wait also requires ImageIO to decode it.
                File[] saved = folder.listFiles();
                return saved != null && saved.length > 0 && ImageIO.read(saved[0]) != null;
            }
        });
        File[] shots = folder.listFiles();
        // Exactly one file proves the first press, at position 0 where no frame exists, saved
        // nothing.
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().endsWith(".jpg"));
        BufferedImage shot = ImageIO.read(shots[0]);
        assertNotNull(shot);
        int rgb = shot.getRGB(8, 4);
        // JPEG is lossy, so instead of an exact colour the centre pixel must be strongly red (bits
        // 16–23 above 200) and nearly free of blue (low byte below 50); the hex value is the
        // failure message.
        assertTrue(Integer.toHexString(rgb), ((rgb >> 16) & 0xff) > 200 && (rgb & 0xff) < 50);

        // Pausing the activity must stop playback, not just pause it.
        controller.pause();
        assertEquals(ShadowVideoView.STOP, player.getCurrentVideoState());
        activity.findViewById(R.id.rl_cameraactivity_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
