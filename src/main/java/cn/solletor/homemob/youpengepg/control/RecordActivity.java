/*
 * Hosts the record screen, where a radio group picks which list to show; each pick throws away the
 * current RecordFragment and adds a new one carrying that type. The fragment reports edit mode
 * back through onEditModeChanged, so only the activity switches the tabs and the title. A Wi-Fi
 * state receiver is registered the first time the screen resumes and unregistered when it is
 * destroyed.
 */
package cn.solletor.homemob.youpengepg.control;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.service.WifiBroadcastReceiver;
import cn.solletor.homemob.youpengepg.fragment.RecordFragment;

import com.umeng.analytics.MobclickAgent;

/**
 * Shows one RecordFragment below a radio group. The resume button loads type 1 and the favourites
 * button loads type 2. When the fragment reports edit mode, the title replaces the tabs.
 */
public class RecordActivity extends AppCompatActivity implements RecordFragment.OnEditModeListener{
    private RadioGroup myRadioGroup;
    private TextView titleText;
    /**
     * The only fragment in R.id.line; a new one replaces it on every showFragment call.
     */
    RecordFragment fragment;
    private FragmentManager fragmentManager;
    /**
     * A fresh transaction is begun on each showFragment call, and a committed one is never reused.
     */
    private FragmentTransaction transaction;

    private WifiBroadcastReceiver wifiReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_youpengepg);
        initViews();
        fragmentManager = getFragmentManager();
        // Opens on type 1 without waiting for a radio check event.
        showFragment(1);
    }

    public void initViews() {
        titleText = (TextView) findViewById(R.id.titletext);
        myRadioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        myRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {   //设置监听事件，判断是哪个RadioButton被选中
                // The checked id is read from the group again, and the view found for it carries
                // that same id, so the switch compares checked ids.
                int radio = group.getCheckedRadioButtonId();
                switch (((RadioButton) findViewById(radio)).getId()) {
                    case R.id.resumebtn: {
                        showFragment(1);
                        break;
                    }
                    case R.id.favoretebtn: {
                        showFragment(2);
                        break;
                    }
                }
            }
        });
    }

    public void showFragment(int num) {
        transaction = fragmentManager.beginTransaction();
        // Removal of the old fragment and addition of the new one are committed in the same
        // transaction.
        if (fragment == null) {
            fragment = new RecordFragment();
        } else {
            transaction.remove(fragment);
            fragment = new RecordFragment();
        }
        // Arguments are set before the fragment is added, e.g. showFragment(2) passes a Bundle
        // with type 2.
        Bundle b = new Bundle();
        b.putInt("type", num);
        fragment.setArguments(b);
        transaction.add(R.id.line, fragment);
        transaction.commit();

    }

    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.ib_recordactivity_back:
                finish();
                break;
        }
    }

    @Override
    public void onEditModeChanged(String editMode) {
        // Boolean.valueOf returns true only for "true" in any letter case, so null or any other
        // text brings the tabs back.
        if (Boolean.valueOf(editMode)) {
            myRadioGroup.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
        } else {
            myRadioGroup.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // Registers once per instance even though onResume runs after every pause, and gives the
        // receiver the highest priority for Wi-Fi state changes.
        if(wifiReceiver == null){
            wifiReceiver = new WifiBroadcastReceiver(null);
            IntentFilter filter = new IntentFilter();
            filter.setPriority(Integer.MAX_VALUE);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            registerReceiver(wifiReceiver, filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only when a receiver was registered, which is the case after any onResume.
        if(wifiReceiver != null){
            unregisterReceiver(wifiReceiver);
        }
    }
}
