/*
 * Displays a frame taken from a fixed video clip on a button, and opens CameraActivity when that
 * button is pressed. initViews starts a worker thread that loads the clip with
 * MediaMetadataRetriever, takes one frame and posts it to showButton on the UI thread. The
 * retriever is released in the finally block whatever the outcome.
 */
package cn.solletor.homemob.homecontrol.control;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.solletor.homemob.homecontrol.R;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;

public class SmartHomeActivity extends AppCompatActivity{


    private RelativeLayout backLayout;
    private ImageButton showButton;
    /**
     * Created and released inside the worker thread only. Nothing on the UI thread touches it.
     */
    private MediaMetadataRetriever retriever;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_home);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause for the analytics session, as in the other activities.
        MobclickAgent.onResume(SmartHomeActivity.this);

    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(SmartHomeActivity.this);
    }


    private void initViews(){
        showButton = (ImageButton) findViewById(R.id.ib_smarthomeactivity_show);
        backLayout = (RelativeLayout) findViewById(R.id.rl_smartactivity_back);
        // The clip is fetched and its frame decoded on a thread of its own; the frame is shown on the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                retriever = new MediaMetadataRetriever();
                try {
                    // Reads the clip over the network, sending an empty header map. A failure here
                    // raises a RuntimeException caught below, and the button image stays
                    // unchanged.
                    retriever.setDataSource(videoUrl, new HashMap<String, String>());
                    final Bitmap bitmap = retriever.getFrameAtTime();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the UI thread may touch views, so the bitmap is captured as
                            // final and set from inside runOnUiThread.
                            showButton.setImageBitmap(bitmap);
                        }
                    });
                } catch (RuntimeException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        // Runs in finally so it happens whether or not the frame was decoded. The
                        // IOException catch is there because release is declared to throw it.
                        retriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
    /**
     * A field initializer, so it is already set when onCreate starts the thread that reads it.
     */
    String videoUrl = "http://203.0.113.20/data/d1/programHistory/cctv-news/0738_20170321.ts";

    /**
     * Dispatches by view id. The back layout closes this screen, and the frame button opens
     * CameraActivity on top of it.
     */
    public void onClick(View source) {
        if(source!=null){
            switch (source.getId()){
                case R.id.rl_smartactivity_back:
                    finish();
                    break;
                case R.id.ib_smarthomeactivity_show:
                    Intent intent = new Intent(SmartHomeActivity.this,CameraActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    }
}
