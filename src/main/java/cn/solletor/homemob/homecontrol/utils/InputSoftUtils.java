/*
 * Both methods look up the InputMethodManager from the given context on each call.
 */
package cn.solletor.homemob.homecontrol.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * The soft keyboard: whether it is in use, and hiding it.
 */
public class InputSoftUtils {

    public static boolean isInputMethodOpened(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm.isActive();
    }

    public static void hidenInputMethod(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view attached to the window supplies the token. Flag 0 sets no extra condition for
        // hiding the keyboard.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
