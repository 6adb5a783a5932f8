/*
 * Stand-in for the cross-promotion wall, an ad screen of the maker's that is not rebuilt: a plain
 * screen that names the wall its intent was tagged with.
 */
package pl.oblevia.talkingbabies.crosspromo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class CrossPromoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView wall = new TextView(this);
        wall.setText(getIntent().getStringExtra(CrossPromoConsts.EXTRA_WALL));
        setContentView(wall);
    }
}
