/*
 * Helps activities leave back toward the main screen. close picks a way to navigate based on the
 * activity's declared parent and then finishes the activity. addHomeNavButtonToToolbar wires a
 * toolbar's navigation icon to that same close path.
 */
package com.ixdaren.mobileehr.utilities;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.app.App;

import org.jetbrains.annotations.NotNull;

public final class ActivityUtil {
    private static final String TAG = LogUtil.makeTag(ActivityUtil.class);

    /**
     * If the parent intent has ACTION_MAIN, it navigates up to that parent with
     * FLAG_ACTIVITY_CLEAR_TOP, which clears the activities above an existing instance. Otherwise,
     * including when there is no parent, App.gotoMainActivity handles it. The activity is finished
     * on both paths.
     */
    public static void close(@NotNull AppCompatActivity activity) {
        if (App.LogToConsole) Log.d(TAG, "close()");
        Intent upIntent = activity.getSupportParentActivityIntent();
        if (upIntent != null && Intent.ACTION_MAIN.equals(upIntent.getAction())) {
            LogUtil.logInformation(TAG, "close(): Closing child activity and returning to MainActivity.");
            upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NavUtils.navigateUpTo(activity, upIntent);
        } else {
            App.gotoMainActivity(activity);
        }
        activity.finish();
    }

    /**
     * Replaces the toolbar's navigation icon and its accessibility description. A click runs
     * close, so the button leaves rather than going back one screen.
     */
    public static void addHomeNavButtonToToolbar(Toolbar toolbar, final AppCompatActivity activity) {
        toolbar.setNavigationIcon(R.drawable.ic_home_white_24dp);
        toolbar.setNavigationContentDescription(R.string.action_Close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.logInformation(TAG, "User pressed Home button.");
                close(activity);
            }
        });
    }
}
