/*
 * Loads a Tag Manager container and hands it to AdsWrapper. initAds starts DownloadTagManager,
 * which runs initTagManagerAsync on a background thread. initAds then polls TagManagerWrapper for
 * the stored container holder for a bounded time. If a holder arrives, it initialises AdsWrapper
 * with the container unless AdsWrapper already reports itself initialised. The two methods share
 * state only through TagManagerWrapper's static fields.
 */
package pl.oblevia.talkingbabies.cosmicmobile.lw.helpers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.camocode.android.ads.AdsWrapper;
import com.funnybunny.talkingbabies.R;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import java.util.concurrent.TimeUnit;

public class AdHelper {
    private static final String TAG = "AdsWrapper";

    private static final String TAG_CONTAINER_ID = "GTM-NCG88G";

    private AdHelper() {
    }

    public static void initTagManagerAsync(Context context) {
        TagManager tagManager;

        // Reuses a TagManager stored by an earlier call, so repeated initialisation keeps a single
        // instance.
        if (TagManagerWrapper.getTagManager() == null)
            tagManager = TagManager.getInstance(context);
        else
            tagManager = TagManagerWrapper.getTagManager();

        // Verbose logging of the tag manager stays off.
        tagManager.setVerboseLoggingEnabled(false);
        TagManagerWrapper.setTagManager(tagManager);

        // The bundled default container resource is passed alongside the container id for
        // loadContainerPreferFresh.
        PendingResult<ContainerHolder> pendingResult =
                tagManager.loadContainerPreferFresh(TAG_CONTAINER_ID, R.raw.gtm_default_container);

        // Blocks for up to one second while the container loads.
        ContainerHolder containerholder = pendingResult.await(1, TimeUnit.SECONDS);
        // A null result leaves the wrapper's holder unset, so initAds stops polling only at its
        // time limit. A holder is stored even when its status is a failure.
        if (containerholder != null) {
            TagManagerWrapper.setContainerHolder(containerholder);
            if (!containerholder.getStatus().isSuccess()) {
                Log.e(TAG, "failure loading GTM container");
            } else {
                TagManagerWrapper.setContainerHolder(containerholder);
            }
            Log.i(TAG, "GTM status: " + containerholder.getStatus().isSuccess());
        }
    }

    public static void initAds(Activity context) {

        AdsWrapper.setDebugLogLevel(1);
        new DownloadTagManager().execute(context);
        // Polls every 200 ms for at most six rounds, about 1.2 seconds in total, and sleeps at
        // least once when entered. It stops early as soon as the background task stores a holder.
        if (TagManagerWrapper.getContainerHolder() == null) {
            int iterations = 0;
            do {
                try {
                    Thread.sleep(200);
                    iterations++;
                    Log.i(TAG, "Current wait...." + iterations + " init: " + TagManagerWrapper.chkProperInit());
                } catch (InterruptedException e1) {
                    Log.e(TAG, "Failed to wait for container");
                }
                // If container holder is still not initialized, wait 200 ms
                // more before checking if it is initialized
            } while (TagManagerWrapper.getContainerHolder() == null && iterations < 6);
        }
        ContainerHolder containerholder = TagManagerWrapper.getContainerHolder();
        if (containerholder != null) {
            Container container = TagManagerWrapper.getContainerHolder().getContainer();
            // Skipping when AdsWrapper reports itself initialised means a later call, for example
            // from a recreated activity, does not initialise it again.
            if (!AdsWrapper.isInitilized()) {
                AdsWrapper.initialiseIIM(context, container);
            }
        }
    }

}
