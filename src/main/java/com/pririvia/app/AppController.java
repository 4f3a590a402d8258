package com.pririvia.app;

import android.content.Context;

/**
 * Process-wide entry to the application context and the parts held by the ComponentHolder.
 */
public class AppController {

    private static AppController instance;

    private final Context context;
    private final ComponentHolder store;

    private AppController(Context context, ComponentHolder store) {
        this.context = context;
        this.store = store;
    }

    public static synchronized void start(Context context, ComponentHolder store) {
        instance = new AppController(context.getApplicationContext(), store);
    }

    public static AppController getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public ComponentHolder getStore() {
        return store;
    }

    public ComponentHolder getServices() {
        return store;
    }
}
