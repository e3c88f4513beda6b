package com.ixdaren.mobileehr.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.ixdaren.mobileehr.R;
import com.ixdaren.mobileehr.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import practiceserver.PracticeServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private PracticeServer _server;

    @Before
    public void setUp() {
        _server = Host.startServer();
        Host.setupFirebase();
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    @Test
    public void existingClientLogsInAndChartLoads() throws Exception {
        Activity login = Host.launch();
        Host.waitFor("practice name", () -> ((EditText) login.findViewById(R.id.practiceName)).getText().length() > 0);
        ((EditText) login.findViewById(R.id.email)).setText("client@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("Passw0rd1");
        login.findViewById(R.id.sign_on_button).performClick();
        final Activity[] main = new Activity[1];
        Host.waitFor("MainActivity", () -> {
            try { main[0] = main[0] != null ? main[0] : Host.launchNextStarted(login); } catch (Exception e) { throw new RuntimeException(e); }
            return main[0] != null;
        }, 60000);
        assertTrue(main[0] instanceof MainActivity);
        Host.waitFor("chart loaded", () -> App.CurrentClient != null && ((MainActivity) main[0]).findViewById(R.id.main_tabs) != null && ((com.google.android.material.tabs.TabLayout) main[0].findViewById(R.id.main_tabs)).getTabCount() > 0, 60000);
        Host.screenshot(main[0], "main");
    }
}
