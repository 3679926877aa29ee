/*
 * Resets the in-memory box record, deletes its two saved SharedPreferences entries, then brings
 * MainActivity back to the front.
 */
package cn.solletor.homemob.homecontrol.utils;

import android.app.Activity;
import android.content.Intent;

import cn.solletor.homemob.homecontrol.app.GlobalDef;
import cn.solletor.homemob.homecontrol.control.MainActivity;

/**
 * Unbinding from the top bar of the user-centre screens. The box protocol has no unbind command,
 * so this clears the phone's side of the binding, as the box-removal path of MainActivity does.
 */
public class BindUtil {

    /**
     * Forgets the bound box (address, card, flags, saved token and card), returns to
     * MainActivity and closes the calling screen.
     */
    public static void unBind(Activity activity) {
        // A null curStbInfo is skipped, but the saved entries below are still cleared.
        if (GlobalDef.curStbInfo != null) {
            GlobalDef.curStbInfo.setSTBIp("");
            GlobalDef.curStbInfo.setStbOnline(false);
            GlobalDef.curStbInfo.setStbBinded(false);
            GlobalDef.curStbInfo.setBindFlag(false);
            GlobalDef.curStbInfo.setStbICCard("");
        }
        ShareManager shareManager = new ShareManager(activity);
        // Storing null removes the key (see ShareManager.storageObject) rather than saving an
        // empty value.
        shareManager.storageObject(GlobalDef.SharePreferenceFileName, GlobalDef.ShareSTBInfo, null);
        shareManager.storageObject(GlobalDef.SharePreferenceFileName, GlobalDef.ShareUserAddressMG, null);

        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already in the back stack and
        // finishes the screens above it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
        activity.finish();
    }
}
