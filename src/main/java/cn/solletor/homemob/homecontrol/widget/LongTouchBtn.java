/*
 * Image button that, while held down, calls LongPressListener.onLongPress again and again at a
 * fixed interval. onTouchEvent flips the shared pressed flag, and each press starts a
 * PressRepeatTask whose background loop sleeps for the interval and then publishes progress.
 * AsyncTask delivers each progress update on the UI thread, where the listener is called.
 * setOnLongTouchListener supplies the listener and interval before the button is pressed.
 */
package cn.solletor.homemob.homecontrol.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * <p><description>自定义长按可持续点击按钮</description></p>
 */

public class LongTouchBtn extends ImageButton {
    
    private boolean pressed = false;
    /**
     * Interval in milliseconds between repeats. It stays 0 until setOnLongTouchListener is called.
     */
    private int delayMillis;
    
    private LongPressListener longPressListener; //长按监听器
    
    public interface LongPressListener{
        public void onLongPress();
    }
    
    public LongTouchBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置长按监听器和重复的间隔时间（毫秒）
     */
    public void setOnLongTouchListener(LongPressListener listener, int intervalTime) {
        this.longPressListener = listener;
        this.delayMillis = intervalTime;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Each ACTION_DOWN starts a new repeat task. ACTION_UP or ACTION_CANCEL clears pressed,
        // which ends that task's loop.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            pressed = true;
            new PressRepeatTask().execute();
            Log.i("huahua", "按下");
            
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            pressed = false;
            Log.i("huahua", "弹起");
        }
        
        // The base handling still runs, so normal click and pressed-state behaviour is kept.
        return super.onTouchEvent(event);
    }
    
    private void pause(int intervalTime) {
        try {
            Thread.sleep(intervalTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * 异步任务设置，防止阻塞ui
     */
    class PressRepeatTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return repeatWhilePressed(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onDone(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            notifyPressed(values);
        }

        /**
         * 执行长按后需要重复做的操作
         * @return 返回一个空操作 （无意义）
         */
        protected Void repeatWhilePressed(Void... params) {
            // The flag is checked only before each sleep. So the first callback comes one interval
            // after the press, and a release during a sleep still lets one more callback through.
            while (pressed) {
                LongTouchBtn.this.pause(delayMillis); //间隔的时间
                publishProgress(0); //调用执行操作的函数
            }
            return null;
        }

        /**
         * 执行完毕后干的事情
         * @param result 得到异步中返回的值
         */
        protected void onDone(Void result) {

        }

        /**
         * 有长按触发时执行的操作
         */
        protected void notifyPressed(Integer...values) {
            // Runs on the UI thread because it is reached through onProgressUpdate.
            longPressListener.onLongPress();
        }

    }
}
