/*
 * Runs AdHelper.initTagManagerAsync off the main thread and logs before and after it; the blocking
 * container load happens in doInBackground.
 */
package pl.oblevia.talkingbabies.cosmicmobile.lw.helpers;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public class DownloadTagManager extends AsyncTask<Context, Void, Void> {

    private final static String TAG = "AdsWrapper";

    @Override
    protected void onPreExecute() {
        Log.d(TAG, "Preapring....");
    }

    @Override
    protected Void doInBackground(final Context... context) {
        // Only the first context passed to execute is used.
        AdHelper.initTagManagerAsync(context[0]);
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        Log.d(TAG, "Tag manager downloaded...");
    }
}
