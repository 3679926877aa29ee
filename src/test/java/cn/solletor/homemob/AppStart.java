/*
 * Starts a box on the loopback address and builds SplashActivity, then waits until the splash
 * finishes. It then builds the activity the splash started, from that same intent, and waits until
 * the current box info is both online and bound. Each activity reached goes through show, which
 * prints the activity's visible texts and draws its decor view to a numbered PNG. The screens
 * counter gives the order in the file names.
 */
package cn.solletor.homemob;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.control.SplashActivity;
import standin.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test: surefire's default includes leave it out): the stand-ins on this
 * machine, then the app from SplashActivity under Robolectric, until it has found and bound the box.
 * Each screen reached is printed (activity and texts) and saved as target/screens/N-Name.png.
 * Run: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestCase {
    /**
     * Incremented before use, so the first screen is printed as 1 and saved as 1-Name.png.
     */
    private int screens;

    @Test
    public void start() throws Exception {
        startBox("127.0.0.1", StandIns.CARD);
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show(splash);
        Intent next = shadowOf(waitForFinish(splash)).getNextStartedActivity();
        // The next activity's class is read from the intent's component, so this start needs no
        // knowledge of which main screen the splash opens.
        Activity main = Robolectric.buildActivity(mainClass(next), next).setup().get();
        waitFor("the box to be found and bound", new Callable<Boolean>() {
            public Boolean call() {
                // Both flags must hold at once; a box that is online but not yet bound keeps the
                // wait going.
                return GlobalDef.curStbInfo.getStbOnline() && GlobalDef.curStbInfo.getStbBinded();
            }
        });
        show(main);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> mainClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    private void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("screen " + (++screens) + ": " + activity.getClass().getSimpleName() + texts);
        // A decor view that has not been laid out has zero size. In that case 480 by 800 is used
        // so the bitmap can still be created and drawn.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, screens + "-" + activity.getClass().getSimpleName() + ".png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("  saved " + png.getPath());
    }

    private static void collectTexts(View view, StringBuilder texts) {
        // Invisible and gone views are skipped together with their whole subtree, so hidden texts
        // are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews, including buttons and edit fields as TextView subclasses, add nothing.
        // Every other text goes on its own indented line in brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
