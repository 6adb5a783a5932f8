/*
 * Stand-in for Google's tag manager (com.google.android.gms), which Maven Central does not serve:
 * a small replacement that reads the container bundled as a raw resource, since no fresh one can
 * be fetched. Only the calls the app makes are here.
 */
package com.google.android.gms.common.api;

public final class Status {

    private final boolean success;

    public Status(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
