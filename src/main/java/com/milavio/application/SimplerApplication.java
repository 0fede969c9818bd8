package com.milavio.application;

import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;

import com.google.firebase.FirebaseApp;
import com.milavio.di.AllModulesKt;
import com.milavio.logic.RemoteConfigLogic;

import org.koin.android.java.KoinAndroidApplication;
import org.koin.core.context.GlobalContext;

import io.paperdb.Paper;

/**
 * The app's Application: holds the static context that logic and utility classes read, starts the
 * Koin graph, Paper storage, the pending data migrations and remote config.
 */
public class SimplerApplication extends Application implements Configuration.Provider {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // set first: static initialisers (FilesUtils) read it
        context = getApplicationContext();
        // the init provider does this on a device; a host that runs no providers needs it here
        FirebaseApp.initializeApp(this);
        Paper.init(this);
        GlobalContext.INSTANCE.startKoin(KoinAndroidApplication.create(this).modules(AllModulesKt.getAllModules()));
        new DBMigration().runMigration();
        // remote config's defaults, then the values fetched for this install, for the screens to read
        RemoteConfigLogic.getInstance().fetchRemoteConfig();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // a host that makes a new Application in the same process (Robolectric) starts Koin again
        GlobalContext.INSTANCE.stopKoin();
    }

    /**
     * WorkManager starts on its first use with this configuration (on-demand initialisation).
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
