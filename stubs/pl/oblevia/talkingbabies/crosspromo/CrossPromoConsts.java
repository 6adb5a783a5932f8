/*
 * Stand-in for the cross-promotion wall, an ad screen of the maker's that is not rebuilt: the
 * walls the app names, each of which tags an intent for CrossPromoActivity.
 */
package pl.oblevia.talkingbabies.crosspromo;

import android.content.Intent;

public final class CrossPromoConsts {

    static final String EXTRA_WALL = "pl.oblevia.talkingbabies.crosspromo.WALL";

    private CrossPromoConsts() {
    }

    public enum APPLICATION_WALLS {
        WALL_APPLICATION;

        public void attachTo(Intent intent) {
            intent.putExtra(EXTRA_WALL, name());
        }
    }
}
