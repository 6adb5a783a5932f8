/*
 * Holds the process-wide TagManager and ContainerHolder in static fields, so the background loader
 * and the activity thread share them. Every container and data-layer accessor first checks that a
 * holder has been stored, and until then it returns null or does nothing. Callers must therefore
 * handle null results before loading finishes.
 */
package pl.oblevia.talkingbabies.cosmicmobile.lw.helpers;

import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

public class TagManagerWrapper {

    private final static String TAG = "AdsWrapper";
    /**
     * Set by AdHelper.initTagManagerAsync, even when the load status is a failure; null until
     * then.
     */
    private static ContainerHolder containerholder;
    private static TagManager tagManager = null;

    private TagManagerWrapper() {
    }

    public static boolean chkProperInit() {
        if (containerholder == null)
            return false;
        else
            return true;
    }

    public static ContainerHolder getContainerHolder() {
        // The result of the check is discarded here, and the holder is returned as it is, null or
        // not.
        chkProperInit();
        return containerholder;
    }

    public static void setTagManager(TagManager mTagManager) {
        tagManager = mTagManager;
    }

    public static TagManager getTagManager() {
        return tagManager;
    }

    public static void setContainerHolder(ContainerHolder container) {
        containerholder = container;
    }

    public static Container getContainer() {
        if (chkProperInit())
            return containerholder.getContainer();
        else
            return null;
    }

    public static DataLayer getDataLayer() {
        // Gated on the holder rather than on tagManager; initTagManagerAsync sets tagManager first
        // and the holder afterwards.
        if (chkProperInit())
            return tagManager.getDataLayer();
        else
            return null;
    }

    public static void setVerboseLogging(Boolean vl) {
        if (chkProperInit())
            tagManager.setVerboseLoggingEnabled(vl);
    }

    /**
     * The macro getters return boxed types, so null can mean that no container is loaded yet.
     */
    public static String getMacroStringValue(String key) {
        if (chkProperInit())
            return containerholder.getContainer().getString(key);
        else
            return null;
    }

    public static Boolean getMacroBooleanValue(String key) {
        if (chkProperInit())
            return containerholder.getContainer().getBoolean(key);
        else
            return null;
    }

    public static Double getMacroDoubleValue(String key) {
        if (chkProperInit())
            return containerholder.getContainer().getDouble(key);
        else
            return null;
    }

    public static Long getMacroLongValue(String key) {
        if (chkProperInit())
            return containerholder.getContainer().getLong(key);
        else
            return null;
    }

    public static Long getLastRefreshTime() {
        if (chkProperInit())
            return containerholder.getContainer().getLastRefreshTime();
        else
            return null;
    }

}
