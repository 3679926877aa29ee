/*
 * Warning dialog kept as one shared static instance, so repeated calls from the same activity
 * reuse a dialog that is still showing. show builds a new dialog when none exists, when the
 * activity differs, or when the current one is not showing. It then attaches either the given
 * dismiss listener or a default one, records the activity and returns the dialog without showing
 * it. initView inflates the layout, fills in the message and wires the close button to dismiss the
 * shared instance.
 */
package cn.solletor.homemob.homecontrol.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.solletor.homemob.homecontrol.R;
import cn.solletor.homemob.homecontrol.control.SplashActivity;

public class WarnDialog extends Dialog {
    
    private View view;
    private static WarnDialog instance = null;
    private static Context context = null;
    private TextView messageView;
    private ImageButton closeButton;

    public WarnDialog(@NonNull Activity context, @StyleRes int themeResId, String message, Boolean finishOnDismiss) {
        super(context, themeResId);
        initView(context, message, finishOnDismiss);
    }
    
    public static WarnDialog show(Activity activity, String message, Boolean finishOnDismiss, DialogInterface.OnDismissListener listener) {
        // instance == null is tested first, so the static context is not read before the first
        // call sets it. The check is repeated inside the lock so two threads do not both build a
        // dialog.
        if (instance == null || !context.equals(activity) || !instance.isShowing()) {
            synchronized (WarnDialog.class) {
                if (instance == null || !context.equals(activity) || !instance.isShowing()) {
                    instance = new WarnDialog(activity, R.style.WarnDialogTheme, message, finishOnDismiss);
                    if (listener != null) {
                        instance.setOnDismissListener(listener);
                    } else {
                        instance.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // With finishOnDismiss set, closing the dialog finishes the
                                // activity and starts SplashActivity with the CLEAR_TOP and
                                // NEW_TASK flags.
                                if (finishOnDismiss) {
                                    activity.finish();
                                    Intent intent = new Intent();
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.setClass(activity, SplashActivity.class);
                                    activity.startActivity(intent);
                                }

                            }
                        });
                    }
                }
            }
        }
        // Updated on every call, including reuse, where the message, flag and listener passed in
        // are ignored.
        context = activity;
        return instance;
    }
    
    private void initView(Activity activity, String message, Boolean finishOnDismiss) {
        view = View.inflate(activity, R.layout.layout_dialog_identification, null);
        messageView = (TextView) view.findViewById(R.id.tv_warningdialog_description);
        closeButton = (ImageButton) view.findViewById(R.id.ib_warningdialog_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instance.dismiss();
            }
        });
        // The message "default" keeps the layout's own text.
        if (!message.equals("default")) {
            messageView.setText(message);
        }
        setContentView(view);
    }
    
}
