/*
 * Starts two boxes on different loopback addresses, runs the splash and opens the bind screen,
 * whose scan button must start CaptureActivity. The camera is then fed a blank frame, which must
 * change nothing. Next it gets a frame with the second box's friendly name as a QR code, which
 * must finish the capture and return to MainActivity with the scanBind extra. The main screen
 * built from that intent must bind the scanned box, put its card and address in curStbInfo and
 * save the card.
 */
package cn.solletor.homemob.homecontrol.control;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.Callable;

import cn.solletor.homemob.AppTestCase;
import cn.solletor.homemob.HomeApplication;
import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.zxing.activity.CaptureActivity;
import standin.Box;
import standin.StandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** QR bind: the box's code seen by the camera binds that box. */
public class CaptureActivityTest extends AppTestCase {

    @Test
    public void scannedCodeBindsThatBoxAndAFrameWithoutCodeDoesNothing() throws Exception {
        final Box first = startBox("127.0.0.1", StandIns.CARD);
        final Box scanned = startBox("127.0.0.2", StandIns.CARD2);
        // The splash is run for the state it leaves behind; the main screen it asked for is
        // discarded, not built.
        shadowOf(splash()).clearNextStartedActivities();
        UserBindActivity bind = Robolectric.buildActivity(UserBindActivity.class).setup().get();
        bind.findViewById(R.id.btn_userbindactivity_scanbind).performClick();
        Intent scan = shadowOf(bind).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

        // Camera permission is granted only now, before the capture screen is set up, so the
        // screen can open the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        // Frames use the camera's own preview size, so the decoder reads them as full frames.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(null, size.width, size.height));
        assertNull(shadowOf(capture).getNextStartedActivity());
        assertEquals(app.getString(R.string.capture_hint), text(capture, R.id.tv_capture_hint));
        shadowOf(camera).invokePreviewCallback(frame(scanned.friendlyName, size.width, size.height));
        assertTrue(capture.isFinishing());
        Intent back = shadowOf(capture).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("scanBind", back.getStringExtra("bind"));

        Robolectric.buildActivity(MainActivity.class, back).setup();
        // Also waiting for the first box to receive something shows that both boxes were
        // contacted, not only the scanned one.
        waitFor("both boxes to answer and the scanned one to be bound", new Callable<Boolean>() {
            public Boolean call() {
                return GlobalDef.curStbInfo.getStbBinded() && !first.received.isEmpty();
            }
        });
        assertTrue(scanned.received.get(0).startsWith("{\"cmd\":\"bindSTB\""));
        assertEquals(StandIns.CARD2, GlobalDef.curStbInfo.getStbICCard());
        assertEquals("127.0.0.2", GlobalDef.curStbInfo.getSTBIp());
        assertEquals(scanned.friendlyName, HomeApplication.currentDeviceItem.getDevice().getDetails().getFriendlyName());
        assertEquals(StandIns.CARD2, prefs().getString(GlobalDef.ShareUserAddressMG, null));
    }

    /** An NV21 camera frame: the QR code of the text in its luminance plane, or plain grey with no text. */
    private static byte[] frame(String text, int width, int height) throws WriterException {
        // NV21 holds width*height luminance bytes plus half as many chroma bytes. For 640x480 that
        // is 307200 + 153600 = 460800.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is mid grey in luminance and neutral in chroma, so a frame without text carries no
        // pattern.
        Arrays.fill(frame, (byte) 128);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Dark modules become 0 and light ones 255 at the same coordinates, because
                    // encode was asked for the full frame size. Only the luminance plane is
                    // written.
                    frame[y * width + x] = code.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        return frame;
    }
}
