package cn.solletor.homemob.homecontrol.app;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the remote-control screen. Subclasses assign their {@link InjectView} fields themselves
 * and take clicks from the layout's android:onClick, so nothing is added here.
 */
public class BaseActivity extends AppCompatActivity {
}
