/*
 * Shows a splash screen, initialising mobile ads when a network is available. After a 2.5 second
 * delay it creates the ShareDatabase singleton on an IO thread. Then, back on the main thread, it
 * starts the GPS service if the running flag, permission and GPS all allow, opens HomeActivity and
 * finishes. The delayed task and the subscription are both cancelled in onDestroy, so a splash
 * closed early does not navigate.
 */
package com.valsalix.gpswidget.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.valsalix.gpswidget.R;
import com.valsalix.gpswidget.database.ShareDatabase;
import com.valsalix.gpswidget.rx.DisposableManager;
import com.valsalix.gpswidget.utility.Utility;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.observers.DisposableObserver;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class SplashActivity extends AppCompatActivity {

    /**
     * The no-argument Handler is bound to the thread that creates the activity, the main thread,
     * so posted tasks run there.
     */
    private final Handler handler = new Handler();

    private void startGpsServiceIfNeeded() {
        if (ShareDatabase.getInstance(this).getRunning()) {
            if (Utility.isLocationPermission(this) && Utility.isGPSEnabled(this)) {
                Utility.startGpsListenerService(this);
            }
        }
    }

    /**
     * Checks for disposal before each step, so a dispose from onDestroy stops the stream before it
     * emits or completes. The singleton is requested only so that it gets created off the main
     * thread; the returned instance is discarded.
     */
    private void initDatabaseInBackground(ObservableEmitter<Boolean> emitter) {
        if (!emitter.isDisposed()) {
            ShareDatabase.getInstance(this);
        }
        if (!emitter.isDisposed()) {
            emitter.onNext(true);
        }
        if (!emitter.isDisposed()) {
            emitter.onComplete();
        }
    }

    /**
     * Values from onNext are ignored; only completion leads to navigation. An error ends the
     * stream without leaving the splash.
     */
    private void loadDatabaseAndNavigate() {
        Disposable disposable =
                Observable.<Boolean>create(this::initDatabaseInBackground)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableObserver<Boolean>() {
                            @Override
                            public void onNext(@NonNull Boolean aBoolean) {
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {}

                            @Override
                            public void onComplete() {
                                // The service start comes before HomeActivity opens, and finish
                                // removes the splash from the back stack.
                                startGpsServiceIfNeeded();
                                openHomeActivity();
                                finish();
                            }
                        });
        // Registered so that DisposableManager.dispose in onDestroy can cancel it.
        DisposableManager.add(disposable);
    }

    private void openHomeActivity() {
        startActivity(new Intent(SplashActivity.this, HomeActivity.class));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Ads are initialised only with a network connection, and the completion callback does
        // nothing.
        if (Utility.isNetworkAvailable(this)) {
            //Mobile Advertisement Initialization
            MobileAds.initialize(getApplicationContext(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        }

        // Waits 2500 ms on the main thread before starting the background load.
        handler.postDelayed(this::loadDatabaseAndNavigate, 2500L);
    }

    @Override
    protected void onDestroy() {
        // Drops the delayed load and disposes pending subscriptions, so nothing navigates after
        // the splash is gone.
        handler.removeCallbacksAndMessages(null);
        DisposableManager.dispose();
        super.onDestroy();
    }
}
