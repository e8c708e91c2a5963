/*
 * Shows a licence dialog unless the default SharedPreferences hold true under a key made of
 * "eula_" and the app's version code. Accept writes true under that key and dismisses the dialog.
 * Decline finishes the activity given to the constructor and stores nothing, so the dialog comes
 * back on the next start. Because the key contains the version code, each new version code asks
 * again.
 */
package com.belnonor.android.nrpdriver;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

/**
 * The licence agreement, shown on the first start of each app version. Accept is remembered for
 * that version; Decline closes the activity.
 */
public class SimpleEula {
    private static final String EULA_PREFIX = "eula_";

    private Activity mActivity;

    public SimpleEula(Activity context) {
        mActivity = context;
    }

    public void show() {
        final String eulaKey = EULA_PREFIX + getVersionCode();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        if (!prefs.getBoolean(eulaKey, false)) {
            // Not cancelable, so Back or a touch outside cannot close the dialog without a choice.
            AlertDialog dialog = new AlertDialog.Builder(mActivity)
                    .setTitle(R.string.eula_title)
                    .setMessage(R.string.eula_text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // apply() writes to disk in the background, but the in-memory value
                            // changes at once, so a later show() in the same process skips the
                            // dialog.
                            prefs.edit().putBoolean(eulaKey, true).apply();
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.eula_decline, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mActivity.finish();
                        }
                    })
                    .create();
            dialog.show();
        }
    }

    /**
     * If the package cannot be found, the version code falls back to 0 and the key becomes
     * "eula_0".
     */
    private int getVersionCode() {
        try {
            PackageInfo info = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
