package com.ixdaren.mobileehr.host;

import com.google.firebase.provider.FirebaseInitProvider;
import com.ixdaren.mobileehr.R;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;

import practiceserver.PracticeServer;

/**
 * A test rule for what is up on a device before the app starts: the stand-in practice server
 * (stopped after the test) and what FirebaseInitProvider does at process start.
 */
public final class AppHost extends ExternalResource {

    private PracticeServer _server;

    public PracticeServer server() {
        return _server;
    }

    /** Starts the server on the port that settings.xml names (again, after a test stopped it). */
    public void startServer() {
        _server = PracticeServer.start(Host.app().getResources().getInteger(R.integer.server_port));
    }

    @Override
    protected void before() {
        startServer();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, Host.app().getPackageName() + ".firebaseinitprovider");
    }

    @Override
    protected void after() {
        _server.stop();
    }
}
