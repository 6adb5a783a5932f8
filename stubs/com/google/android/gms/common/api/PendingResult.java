/*
 * Stand-in for Google's tag manager (com.google.android.gms), which Maven Central does not serve:
 * a small replacement that reads the container bundled as a raw resource, since no fresh one can
 * be fetched. Only the calls the app makes are here.
 */
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public interface PendingResult<R> {

    /** Waits at most the given time for the result. */
    R await(long time, TimeUnit units);
}
