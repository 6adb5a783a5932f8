/*
 * Stand-in for Google's tag manager (com.google.android.gms), which Maven Central does not serve:
 * a small replacement that reads the container bundled as a raw resource, since no fresh one can
 * be fetched. Only the calls the app makes are here.
 */
package com.google.android.gms.tagmanager;

import com.google.android.gms.common.api.Status;

public class ContainerHolder {

    private final Container container;
    private final Status status;

    ContainerHolder(Container container, Status status) {
        this.container = container;
        this.status = status;
    }

    public Container getContainer() {
        return container;
    }

    public Status getStatus() {
        return status;
    }
}
