/*
 * Both public factories share create() and differ only in whether the window is stretched to full
 * width. The animOrStyle id is sorted by its resource type name and, for styles, by reading
 * windowIsFloating. This picks one of three ways to build the dialog: themed, plain with window
 * animations, or animating its content on start.
 */
package cn.solletor.homemob.homecontrol.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;

/**
 * Builds dialogs on the calling Activity from a layout: type 1 sits at the given gravity, type 2
 * is a full-width sheet (at the bottom in the callers). The dialogs come back unshown with their
 * layout set.
 */
public class DialogUtil {

    private final Context context;

    public DialogUtil(Context context) {
        this.context = context;
    }

    public Dialog createAppDialog1(int layout, int animOrStyle, int gravity) {
        return create(layout, animOrStyle, gravity, false);
    }

    public Dialog createAppDialog2(int layout, int animOrStyle, int gravity) {
        return create(layout, animOrStyle, gravity, true);
    }

    /**
     * animOrStyle is an anim resource (played on the content when the dialog shows) or a style: a
     * dialog theme (one whose android:windowIsFloating is true) becomes the dialog's theme, any other
     * style is taken as the window's enter/exit animation style.
     */
    private Dialog create(int layout, int animOrStyle, int gravity, boolean fullWidth) {
        Dialog dialog;
        // getResourceTypeName throws Resources.NotFoundException for an id that is not a resource,
        // so animOrStyle must be a valid resource id.
        boolean isStyle = "style".equals(context.getResources().getResourceTypeName(animOrStyle));
        boolean isTheme = isStyle && isDialogTheme(animOrStyle);
        if (isTheme) {
            dialog = new Dialog(context, animOrStyle);
        } else if (isStyle) {
            dialog = new Dialog(context);
        } else {
            final int anim = animOrStyle;
            // An anonymous subclass lets the animation replay each time the dialog starts, that
            // is, on every show.
            dialog = new Dialog(context) {
                @Override
                protected void onStart() {
                    super.onStart();
                    View content = findViewById(android.R.id.content);
                    if (content != null) {
                        content.startAnimation(AnimationUtils.loadAnimation(getContext(), anim));
                    }
                }
            };
        }
        // Must come before setContentView, because requesting a window feature after the content
        // is set throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        Window window = dialog.getWindow();
        // Gravity places the window within the screen; for example, Gravity.BOTTOM anchors the
        // sheet to the bottom edge.
        window.setGravity(gravity);
        // Only plain styles are used as window animations. A dialog theme was already passed to
        // the constructor and is not applied a second time here.
        if (isStyle && !isTheme) {
            window.setWindowAnimations(animOrStyle);
        }
        if (fullWidth) {
            // MATCH_PARENT width with WRAP_CONTENT height makes the dialog span the screen and be
            // as tall as its layout.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    private boolean isDialogTheme(int style) {
        // A blank theme, so that only the style itself (and its parents) is read.
        TypedArray a = context.getResources().newTheme()
                .obtainStyledAttributes(style, new int[]{android.R.attr.windowIsFloating});
        try {
            // Defaults to false when the style does not define the attribute, so such styles are
            // treated as animation styles.
            return a.getBoolean(0, false);
        } finally {
            // A TypedArray must be recycled after use. The finally block does so even if
            // getBoolean throws.
            a.recycle();
        }
    }
}
