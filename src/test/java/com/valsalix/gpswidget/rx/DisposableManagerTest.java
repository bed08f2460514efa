/*
 * Checks that DisposableManager's shared set can be disposed and then used again: an add after
 * dispose starts a fresh set, so the later subscription stays live until the next dispose.
 */
package com.valsalix.gpswidget.rx;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.reactivex.rxjava3.disposables.Disposable;

import org.junit.Test;

public class DisposableManagerTest {

    @Test
    public void disposeEndsWhatWasAddedAndLaterAddsStillLive() {
        Disposable splash = Disposable.empty();
        DisposableManager.add(splash);
        DisposableManager.dispose();
        assertTrue(splash.isDisposed());

        Disposable service = Disposable.empty();
        DisposableManager.add(service);
        assertFalse(service.isDisposed());
        DisposableManager.dispose();
        assertTrue(service.isDisposed());
    }
}
