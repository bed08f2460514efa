package com.valsalix.gpswidget.rx;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Process-wide holder of the app's rx subscriptions. dispose() ends all of them; the next add
 * starts a fresh set, so a service can still add after the splash has disposed.
 */
public class DisposableManager {
	private static CompositeDisposable compositeDisposable;

	public static synchronized void add(Disposable disposable) {
		if (compositeDisposable == null || compositeDisposable.isDisposed()) {
			compositeDisposable = new CompositeDisposable();
		}
		compositeDisposable.add(disposable);
	}

	public static synchronized void dispose() {
		if (compositeDisposable != null) {
			compositeDisposable.dispose();
		}
	}
}
