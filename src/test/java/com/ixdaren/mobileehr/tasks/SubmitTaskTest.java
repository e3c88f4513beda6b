/*
 * Tests how BackgroundTaskRunner.submitTask decides between starting a task's service and skipping
 * it, using the status string it keeps in the Store preferences. Each getNextStartedService call
 * removes the intent it returns. Because of this, every check sees only what the submit just
 * before it started.
 */
package com.ixdaren.mobileehr.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.dataaccess.Store;
import com.ixdaren.mobileehr.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The status rules of BackgroundTaskRunner.submitTask. */
@RunWith(RobolectricTestRunner.class)
public class SubmitTaskTest {

    /**
     * Prefix shared by the extras the runner puts on its intents.
     */
    private static final String EXTRA = "com.ixdaren.mobileehr.IntentExtra.";

    @Test
    public void taskRunsUnlessRunningOrDoneInThisSession() {
        SharedPreferences store = Store.getStore();
        Task load = Task.getTask(Task.Name.LOAD_DATA);
        session("s1");

        // The unique id 42 should come back as the UNIQUE_ID extra.
        BackgroundTaskRunner.submitTask(load, 42L);
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(load.getIntentAction(), started.getAction());
        assertEquals("s1", started.getStringExtra(EXTRA + "SESSION_TOKEN"));
        assertEquals(42L, started.getLongExtra(EXTRA + "UNIQUE_ID", -1));
        // The status is written as "state,session token".
        assertEquals("running,s1", store.getString(load.getStatusStoreKey(), null));

        // already running in this session: ignored
        BackgroundTaskRunner.submitTask(load);
        // Null means submitTask started no service.
        assertNull(shadowOf(Host.app()).getNextStartedService());

        // left running by an older session: started again
        session("s2");
        // The status still names s1, so under session s2 the task starts again and the status is
        // rewritten.
        BackgroundTaskRunner.submitTask(load);
        assertEquals(load.getIntentAction(), shadowOf(Host.app()).getNextStartedService().getAction());
        assertEquals("running,s2", store.getString(load.getStatusStoreKey(), null));

        // a run-once task that succeeded in this session: only its success is broadcast
        List<Intent> completed = new ArrayList<>();
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add(intent);
            }
        }, new IntentFilter(load.getCompletedIntentAction()));
        // Written straight into the store to simulate a finished run.
        store.edit().putString(load.getStatusStoreKey(), "succeeded,s2").commit();
        BackgroundTaskRunner.submitTask(load);
        // LocalBroadcastManager delivers on the main looper, so the receiver sees the intent only
        // after idle.
        Host.idle();
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertEquals(1, completed.size());
        assertTrue(completed.get(0).getBooleanExtra(EXTRA + "TASK_SUCCEEDED", false));
        assertEquals("s2", completed.get(0).getStringExtra(EXTRA + "SESSION_TOKEN"));

        // any other task runs again after succeeding
        Task sync = Task.getTask(Task.Name.NORMAL_SYNC);
        // Same "succeeded,s2" status as LOAD_DATA had, yet NORMAL_SYNC is started again.
        store.edit().putString(sync.getStatusStoreKey(), "succeeded,s2").commit();
        BackgroundTaskRunner.submitTask(sync);
        assertEquals(sync.getIntentAction(), shadowOf(Host.app()).getNextStartedService().getAction());
    }

    private static void session(String token) {
        // 3600000 ms, so the session expires one hour from now.
        App.setSessionTokenAndExpireDate(token, new Date(System.currentTimeMillis() + 3600000));
    }
}
