/*
 * Binding screen that offers two routes. Automatic binding clears HomeApplication.deviceMap,
 * enables device search and restarts MainActivity with bind=autoBind, then closes this screen.
 * Scan binding opens CaptureActivity and leaves this screen on the stack.
 */
package cn.solletor.homemob.homecontrol.control;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import cn.solletor.homemob.HomeApplication;
import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.app.LifeControlActivity;
import cn.solletor.homemob.homecontrol.zxing.activity.CaptureActivity;

import qiu.niorgai.StatusBarCompat;

public class UserBindActivity extends LifeControlActivity {

    private Button autoBindButton;
    private Button scanBindButton;
    private ImageButton backButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_bind);
        // Colors the status bar white, the same way the other activities that extend
        // LifeControlActivity do.
        StatusBarCompat.setStatusBarColor(UserBindActivity.this, Color.WHITE,112);
        initViews();
    }

    private void initViews() {
        autoBindButton = (Button)findViewById(R.id.btn_userbindactivity_autobind);
        scanBindButton = (Button) findViewById(R.id.btn_userbindactivity_scanbind);
        backButton = (ImageButton) findViewById(R.id.ib_userbindactivity_back);
    }

    /**
     * Dispatches by view id. A null view is ignored.
     */
    public void onClickInBind(View source) {
        if (source != null) {
            Intent intent;
            switch (source.getId()) {
                // This case falls through, so the back button takes the same automatic-binding
                // path.
                case R.id.ib_userbindactivity_back:
                case R.id.btn_userbindactivity_autobind:
                    GlobalDef.isCanSearchDevice = true;
                    // Clearing deviceMap means MainActivity starts its search with no devices from
                    // earlier searches.
                    HomeApplication.deviceMap.clear();
                    Intent mIntent = new Intent();
                    mIntent.putExtra("bind", "autoBind");
                    mIntent.setClass(UserBindActivity.this, MainActivity.class);
                    startActivity(mIntent);
                    // Finishing here means back from MainActivity skips this screen. The scan path
                    // does not finish, so back from CaptureActivity returns here.
                    finish();
                    break;
                case R.id.btn_userbindactivity_scanbind:
                    intent = new Intent(UserBindActivity.this, CaptureActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    }

}
