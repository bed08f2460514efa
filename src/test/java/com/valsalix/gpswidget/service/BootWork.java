package com.valsalix.gpswidget.service;

import android.content.Intent;

import org.robolectric.Robolectric;

/** Runs BootJobIntentService's work, which Robolectric's JobScheduler only keeps pending. */
public final class BootWork {
    public static void handle(Intent work) {
        Robolectric.buildService(BootJobIntentService.class).create().get().onHandleWork(work);
    }
}
