/*
 * Stand-in for Google's tag manager (com.google.android.gms), which Maven Central does not serve:
 * a small replacement that reads the container bundled as a raw resource, since no fresh one can
 * be fetched. Only the calls the app makes are here.
 */
package com.google.android.gms.tagmanager;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TagManager {

    private static final String TAG = "TagManager";
    private static TagManager instance;

    private final Context context;
    private final DataLayer dataLayer = new DataLayer();
    private boolean verboseLogging = false;

    private TagManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager(context);
        }
        return instance;
    }

    public void setVerboseLoggingEnabled(boolean enable) {
        verboseLogging = enable;
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }

    /**
     * No fresh container can be fetched, so the holder carries the default container from the raw
     * resource, with a failed status and no macros when it cannot be read.
     */
    public PendingResult<ContainerHolder> loadContainerPreferFresh(String containerId, int defaultContainerResourceId) {
        Container container;
        Status status;
        try (InputStream in = context.getResources().openRawResource(defaultContainerResourceId)) {
            ByteArrayOutputStream json = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int read; (read = in.read(chunk)) > 0; ) {
                json.write(chunk, 0, read);
            }
            container = new Container(new JSONObject(json.toString("UTF-8")), System.currentTimeMillis());
            status = new Status(true);
        } catch (IOException | JSONException | RuntimeException e) {
            Log.e(TAG, "Cannot read the default container of " + containerId, e);
            container = new Container(new JSONObject(), System.currentTimeMillis());
            status = new Status(false);
        }
        if (verboseLogging) {
            Log.v(TAG, "Container " + containerId + " loaded: " + status.isSuccess());
        }
        final ContainerHolder holder = new ContainerHolder(container, status);
        return (time, units) -> holder;
    }
}
