package com.apps.tamilPhotoshop.text.base;

import stubserver.StubServer;

/**
 * Robolectric uses this class (Test + the manifest's application name) as the application of every
 * test and of the start command: it starts the replacement server in stubs/ once (and puts its seed
 * content back for each later test) and points the app's server setting at it before the app starts,
 * so no run reaches another host.
 */
public class TestFbbApplication extends FbbApplication {

    public static StubServer server;

    @Override
    public void onCreate() {
        if (server == null) {
            server = StubServer.start();
        } else {
            server.reset();
        }
        System.setProperty("app.server.url", server.baseUrl());
        super.onCreate();
    }
}
