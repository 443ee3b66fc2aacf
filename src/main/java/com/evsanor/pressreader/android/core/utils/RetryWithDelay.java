package com.evsanor.pressreader.android.core.utils;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Func1;

/**
 * For retryWhen: resubscribes after a fixed delay, up to the given number of retries, then passes
 * the last error on.
 */
public class RetryWithDelay implements Func1<Observable<? extends Throwable>, Observable<?>> {

    private final int mMaxRetries;
    private final long mDelayMillis;

    public RetryWithDelay(int maxRetries, long delayMillis) {
        mMaxRetries = maxRetries;
        mDelayMillis = delayMillis;
    }

    @Override
    public Observable<?> call(Observable<? extends Throwable> errors) {
        // retryWhen calls this once per subscription, so each subscription counts its own retries.
        final int[] retryCount = {0};
        return errors.flatMap(new Func1<Throwable, Observable<?>>() {
            @Override
            public Observable<?> call(Throwable throwable) {
                if (++retryCount[0] <= mMaxRetries) {
                    return Observable.timer(mDelayMillis, TimeUnit.MILLISECONDS);
                }
                return Observable.error(throwable);
            }
        });
    }
}
