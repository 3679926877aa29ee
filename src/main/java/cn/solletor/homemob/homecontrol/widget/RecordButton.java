/*
 * Hold-to-talk button that feeds speech to the iFlytek SpeechRecognizer and hands the recognized
 * text to an OnRecordFinishedListener. A press creates and configures a recognizer, starts
 * listening, starts a TickThread and shows a dialog with a microphone image and a prompt. The
 * thread posts a tick to TimerHandler every 200 ms, and a timeout once maxIntervalTime has passed.
 * The recognizer callbacks swap the microphone image, collect result pieces and stop on error.
 * Sliding up past half the button height and releasing cancels; otherwise the first change in the
 * collected text is reported and ends the recording.
 */
package cn.solletor.homemob.homecontrol.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.iflytek.speech.util.JsonParser;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordButton extends AppCompatButton {
    /**
     * Message codes handled by TimerHandler; the tick thread sends the time and timeout codes.
     */
    private final int volumeMessage = 100;
    private final int timeMessage = 101;
    private final int timeoutMessage = 102;
    private long startTime;
    /**
     * A recording stopped sooner than this many milliseconds shows a too-short toast.
     */
    private int minIntervalTime = 1000;
    /**
     * Default limit of 60 000 ms, after which a timeoutMessage stops the recording.
     */
    private int maxIntervalTime = 60 * 1000;
    
    private Dialog recordDialog;
    
    private TickThread timerThread;
    private Handler handler;
    private OnRecordFinishedListener listener;

    private boolean touchUp;
    
    private ImageView volumeView;
    private TextView titleView;
    private TextView timeView;
    private Context context;
    
    /**
     * When left empty, the too-short toast uses the recordbutton_time_too_short string instead.
     */
    private String tooShortMessage = "";
    
    public interface OnRecordFinishedListener {
        void onStart();

        void onStop();

        void onMove();

        void onTextReady(String msg);

        void onReleaseToCancel();

        void onBackToSend();
    }

    private class TickThread extends Thread {
        /**
         * Volatile so that stopTicking, called on the UI thread, is seen by the loop on this
         * thread.
         */
        private volatile boolean running;
        RecordButton owner;

        public void stopTicking() {
            running = false;
        }

        @Override
        public void run() {
            while (running) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Elapsed time is measured from the startTime set in startRecording. Once over the
                // limit, a timeout is queued on every tick until the thread is stopped.
                long intervalTime = System.currentTimeMillis() - owner.startTime;
                if (intervalTime >= owner.maxIntervalTime) {
                    owner.handler.sendEmptyMessage(RecordButton.this.timeoutMessage);
                }
                // Messages go through the handler so the dialog is updated on the handler's
                // thread, not on this one.
                owner.handler.sendEmptyMessage(RecordButton.this.timeMessage);
            }
        }
    }

    public RecordButton(Context context) {
        super(context);
        this.context = context;

        initHandler();
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        initHandler();
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        initHandler();
    }

    public void setMaxIntervalTime(int maxIntervalTime) {
        this.maxIntervalTime = maxIntervalTime;
    }
    
    public void setMinIntervalTime(int minIntervalTime) {
        this.minIntervalTime = minIntervalTime;
    }
    
    public void setTooShortToastMessage(String message) {
        this.tooShortMessage = message;
    }

    public void setOnFinishedRecordListener(OnRecordFinishedListener listener) {
        this.listener = listener;
    }
    
    private void initHandler() {
        // Created in the constructor, so the Handler binds to the looper of the thread that builds
        // the view.
        handler = new TimerHandler();
    }
    
    /**
     * 计时和更新话筒图片
     */
    class TimerHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case volumeMessage:
                    // Levels of 4 and above are capped at 4.
                    int level = (int) msg.obj;
                    if (level >= 4) {
                        RecordButton.this.setLevel(4);
                    } else {
                        RecordButton.this.setLevel(level);
                    }
                    break;
                case timeMessage:
                    long nowTime = System.currentTimeMillis();
                    long intervalTime = nowTime - RecordButton.this.startTime;
                    // Elapsed milliseconds become mm:ss. For example, 75 400 ms gives 75 s, so
                    // minutes 1 and seconds 15, shown as 01:15; 5 000 ms shows 00:05. From 60
                    // minutes on, the text is left as it was.
                    int millis = (int) intervalTime;
                    int totalSeconds = millis / 1000;
                    int seconds = totalSeconds % 60;
                    int minutes = totalSeconds / 60;
                    if (minutes < 10) {
                        if (seconds < 10) {
                            RecordButton.this.timeView.setText(new StringBuilder().append("0").append(minutes).append(":0").append(seconds == 60
                                    ? 59 : seconds).toString());
                        } else {
                            RecordButton.this.timeView.setText(new StringBuilder().append("0").append(minutes).append(":").append(seconds == 60
                                    ? 59 : seconds).toString());
                        }
                    } else if (minutes >= 10 && minutes < 60) {
                        if (seconds < 10) {
                            RecordButton.this.timeView.setText(new StringBuilder().append(minutes).append(":0").append(seconds == 60
                                    ? 59 : seconds).toString());
                        } else {
                            RecordButton.this.timeView.setText(new StringBuilder().append(minutes).append(":").append(seconds == 60
                                    ? 59 : seconds).toString());
                        }
                    }
                    break;
                case timeoutMessage:
                    // Reached only from the TickThread, once maxIntervalTime has elapsed.
                    stopRecording();
                    break;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchUp = false;
                if (listener != null) {
                    listener.onStart();
                }
                // Start height used by the slide-to-cancel test on move and release.
                touchStartY = (int)event.getY();
                startRecording();
                break;
            case MotionEvent.ACTION_MOVE: //提示信息动态改变
                if (listener != null) {
                    listener.onMove();
                }
                int moveY = (int)event.getY();
                if (touchStartY < 0) {
                    break;
                }
                // A negative difference means the finger moved up. With a measured height of 120,
                // cancelOffset is -60: starting at y 50 and moving to y -20 gives -70, below -60,
                // so the cancel prompt shows.
                if (moveY - touchStartY < cancelOffset) {
                    titleView.setText(getContext().getString(R.string.recordbutton_releasing_finger_to_cancal_send));
                    if (listener != null) {
                        listener.onReleaseToCancel();
                    } else {
                        break;
                    } 
                } else {
                    titleView
                    .setText(getContext().getString(R.string.recordbutton_finger_up_to_cancal_send));
                    if (listener != null) {
                        listener.onBackToSend();
                    } else {
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelRecording();
                break;
            case MotionEvent.ACTION_UP:
                touchUp = true;
                int upY = (int)event.getY();
                
                // A negative start height skips both the cancel test and the onStop call.
                if (touchStartY < 0) {
                    break;
                }
                // Releasing past the offset cancels. Otherwise recognition keeps running, and
                // handleResult stops it once text arrives, or onError once recognition fails.
                if (upY - touchStartY < cancelOffset) {
                    cancelRecording();
                } else {
                    Log.e("endspeek", "finishRecord()");
                }
                // onStop is reported whether the release cancelled or left recognition running.
                if (listener != null) {
                    listener.onStop();
                } else {
                    break;
                }
                break;
        }
        // Consumes every event so the button keeps receiving the move and up events of the
        // gesture.
        return true;
    }
    
    int touchStartY = 0;
    private int cancelOffset = -200; //上滑的范围
    
    private void startRecording() {
        // 1、创建识别对象
        recognizer = SpeechRecognizer.createRecognizer(context,null);
        
        // 2、配置识别参数
        configureRecognizer();
        
        // 3、启动听写功能，监听识别结果
        recognizer.setParameter("asr_ptt", "0");
        recognizer.startListening(recognizerListener);
        
        // Recomputed for each recording so the cancel distance follows the current button height:
        // half of it, upward.
        cancelOffset = -getMeasuredHeight() / 2;
        
        startTime = System.currentTimeMillis();
        // Clears earlier pieces and text so handleResult compares only against this recording's
        // text.
        results.clear();
        speekText = "";
        // A new thread is made for each recording, because a Thread can be started only once.
        timerThread = new TickThread();
        timerThread.owner = this;
        timerThread.running = true;
        timerThread.start();
        
        recordDialog = new Dialog(getContext(), R.style.recordbutton_alert_dialog);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.dialog_recordbutton, null);

        volumeView = (ImageView) view.findViewById(R.id.recordbutton_dialog_imageview);
        timeView = (TextView) view.findViewById(R.id.recordbutton_dialog_time_tv);
        timeView.setVisibility(View.GONE);
        titleView = (TextView) view.findViewById(R.id.recordbutton_dialog_title_tv);
        recordDialog.setContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Any dismissal, including by the back key, stops the tick thread through dismissListener.
        recordDialog.setOnDismissListener(dismissListener);
        recordDialog.show();
    }

    private void stopRecording() {
        // Teardown runs in this order: stop the recognizer, stop the tick thread, then close the
        // dialog. The dismissal runs onDialogDismissed again, which does nothing once timerThread
        // is null.
        recognizer.stopListening();
        onDialogDismissed();
        recordDialog.dismiss();
        Log.e("endspeek", "进入结束阶段");
        long intervalTime = System.currentTimeMillis() - startTime;
        // The toast comes after stopping, so a short recording is stopped like any other; only the
        // extra warning differs.
        if (intervalTime < minIntervalTime) {
            if (TextUtils.isEmpty(tooShortMessage)) {
                Toast.makeText(getContext(), getContext().getResources().getString(R.string.recordbutton_time_too_short), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), tooShortMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void cancelRecording() {
        // Unlike stopRecording, this uses cancel and shows no too-short toast.
        recognizer.cancel();
        onDialogDismissed();
        recordDialog.dismiss();
    }

    private void setLevel(int level) {
    }
    
    private void onDialogDismissed() {
        // The null check makes repeated calls harmless: stop and cancel both call this, and the
        // dismissal calls it again.
        if (timerThread != null) {
            timerThread.stopTicking();
            timerThread = null;
        }
    }
    
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            RecordButton.this.onDialogDismissed();
        }
    };
    
    // 讯飞语音识别引擎
    private SpeechRecognizer recognizer;
    private String engineType = "cloud";
    /**
     * Last result delivered by the recognizer, kept for getResult.
     */
    public RecognizerResult result;
    
    public void configureRecognizer() {
        recognizer.setParameter("params", null);
        
        recognizer.setParameter("engine_type",engineType);
        
        // JSON output is what handleResult parses for the sn field.
        recognizer.setParameter("result_type", "json");
        recognizer.setParameter("audio_format", "wav");
        // The recognized audio is written as wav to msc/iat.wav under the external storage root.
        recognizer.setParameter("asr_audio_path",Environment.getExternalStorageDirectory()+"/msc/iat.wav");
    }
    
    private RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onBeginOfSpeech() {
            
        }
        
        @Override
        public void onEndOfSpeech() {
            
        }
        
        @Override
        public void onError(SpeechError err) {
            Log.e("Speak", err.toString());
            // An error ends the recording like a normal stop, so an early error also shows the
            // too-short toast.
            stopRecording();
        }
        
        @Override
        public void onEvent(int eventId, int arg1, int arg2, Bundle bundle) {
            
        }
        
        @Override
        public void onResult(RecognizerResult resultData, boolean isLast) {
            RecordButton.this.result = resultData;
            // Each result, whatever its isLast value, is stored in result and passed to
            // handleResult.
            RecordButton.this.handleResult(resultData);
        }
        
        @Override
        public void onVolumeChanged(int level, byte[] bytes) {
            // Splits levels 0 to 30 into five bands of six; for example, 13 falls in 13 to 18 and
            // shows micv3. Levels outside 0 to 30 leave the image unchanged.
            if ((level >= 0) && (level <= 6)) {
                RecordButton.this.volumeView.setBackgroundResource(R.drawable.micv1);
            }
            if ((level > 6) && (level <= 12)) {
                RecordButton.this.volumeView.setBackgroundResource(R.drawable.micv2);
            }
            if ((level > 12) && (level <= 18)) {
                RecordButton.this.volumeView.setBackgroundResource(R.drawable.micv3);
            }
            if ((level > 18) && (level <= 24)) {
                RecordButton.this.volumeView.setBackgroundResource(R.drawable.micv4);
            }
            if ((level > 24) && (level <= 30)) {
                RecordButton.this.volumeView.setBackgroundResource(R.drawable.micv5);
            }
        }
    };
    
    public RecognizerResult getResult() {
        return result;
    }
    
    public void setResult(RecognizerResult result) {
        this.result = result;
    }
    
    /**
     * Insertion order keeps result pieces in arrival order, and a repeated sn replaces its piece
     * in place. Cleared when a recording starts.
     */
    private HashMap<String, String> results = new LinkedHashMap<String, String>();
    public String speekText = "";
    private void handleResult(RecognizerResult result) {
        String text = JsonParser.parseIatResult(result.getResultString());
        String sn;
        try {
            // The sn field keys each piece. If the JSON cannot be parsed, the key is null, which
            // LinkedHashMap accepts as one more key.
            sn = new JSONObject(result.getResultString()).optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
            sn = null;
        }
        this.results.put(sn, text);
        StringBuffer resBuffer = new StringBuffer();
        // Rebuilds the full text by joining all pieces in key insertion order.
        for (String key : this.results.keySet()) {
            resBuffer.append(this.results.get(key));
        }
        Log.e("add-res-send语音", resBuffer.toString());
        // Reports and stops only when the text changed. A first piece keyed 1 with text "on" gives
        // "on", unlike the empty speekText, so the listener gets it and the recording stops. A
        // first piece with empty text changes nothing, and listening goes on.
        if (!this.speekText.equals(resBuffer.toString())) {
            this.speekText = resBuffer.toString();
            if (listener != null) {
                listener.onTextReady(speekText);
            }
            stopRecording();
        }
    }
    
    /**
     * getSpeekString
     *
     * @return 识别出的文字
     */
    public String getSpeekString() {
        return speekText;
    }
    
    /**
     * setSpeekString
     */
    public void setSpeekString(String msg) {
        this.speekText = msg;
    }
}
