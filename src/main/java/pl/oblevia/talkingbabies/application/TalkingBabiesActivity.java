/*
 * Hosts the baby animation screen: eight image buttons forward presses to TalkingBabiesView or
 * open the app wall and the instructions dialog, while a ninth button is shown only during
 * animations 9 to 14. The view reports each animation change back through OnAnimationChanged,
 * which swaps which buttons are visible, and asks for ads through OnShowAdv. Lifecycle callbacks
 * forward to AdsWrapper and tell the view whether it is visible, sending 0 on resume and 1 on
 * pause, stop, destroy and when leaving by back. Ads are set up in onCreate through
 * AdHelper.initAds, before any button can request an interstitial.
 */
package pl.oblevia.talkingbabies.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;

import com.camocode.android.ads.AdsWrapper;
import com.funnybunny.talkingbabies.R;

import pl.oblevia.talkingbabies.cosmicmobile.lw.helpers.AdHelper;
import pl.oblevia.talkingbabies.crosspromo.CrossPromoActivity;
import pl.oblevia.talkingbabies.crosspromo.CrossPromoConsts;

/**
 * Registered as the click listener for all nine buttons and as both listeners of the view, so
 * every input path ends in one of its methods.
 */
public class TalkingBabiesActivity extends Activity implements View.OnClickListener, TalkingBabiesView.OnAnimationChangedListener, TalkingBabiesView.OnShowAdvListener {

	TalkingBabiesView talkingBabiesView;
	ImageButton button1;
	ImageButton button2;
	ImageButton button3;
	ImageButton button4;
	ImageButton button5;
	ImageButton button6;
	ImageButton button7;
	ImageButton button8;
	ImageButton button9;

	/**
	 * Gates each interstitial request: while it is false, button 9, back during animations 9 to
	 * 14, and OnShowAdv all ask AdsWrapper for one.
	 */
	boolean mIsPremium = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_talkingbabies);

		talkingBabiesView = findViewById(R.id.catsDrawableView);
		button1 = findViewById(R.id.button1);
		button2 = findViewById(R.id.button2);	
		button3 = findViewById(R.id.button3);	
		button4 = findViewById(R.id.button4);	
		button5 = findViewById(R.id.button5);	
		button6 = findViewById(R.id.button6);	
		button7 = findViewById(R.id.button7);
		button8 = findViewById(R.id.button8);
		button9 = findViewById(R.id.button9);


		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		button3.setOnClickListener(this);
		button4.setOnClickListener(this);
		button5.setOnClickListener(this);
		button6.setOnClickListener(this);
		button7.setOnClickListener(this);
		button8.setOnClickListener(this);		
		button9.setOnClickListener(this);		

		// Starts hidden to match the state OnAnimationChanged sets for ordinary animations; it
		// appears only when the view reports animations 9 to 14.
		button9.setVisibility(View.INVISIBLE);

		talkingBabiesView.setOnAnimationChangedListener(this);
		talkingBabiesView.setOnShowAdvListener(this);

		// Runs on the main thread and can wait up to about 1.2 seconds for the Tag Manager
		// container before AdsWrapper is initialised.
		AdHelper.initAds(this);

	}

	@Override
	public void onClick(View v)
	{
		// Buttons 1 to 6 pass their own number to the view, and button 9 passes 9; buttons 7 and 8
		// stay in the activity and open other screens. For example, a tap on button4 calls
		// onButtonPressed(4).
		switch(v.getId())
		{
		case R.id.button1:
			talkingBabiesView.onButtonPressed(1);
			break;
		case R.id.button2:
			talkingBabiesView.onButtonPressed(2);
			break;
		case R.id.button3:
			talkingBabiesView.onButtonPressed(3);
			break;
		case R.id.button4:
			talkingBabiesView.onButtonPressed(4);
			break;
		case R.id.button5:
			talkingBabiesView.onButtonPressed(5);
			break;
		case R.id.button6:
			talkingBabiesView.onButtonPressed(6);
			break;
		case R.id.button7:
			redirectToAppWall();            
			break;
		case R.id.button8:
			showAplicationInstructions();            
			break;
		case R.id.button9:
			// The interstitial is requested before the view is told of the press.
			if (!mIsPremium)
				AdsWrapper.loadInterstitial(this);

			talkingBabiesView.onButtonPressed(9);
			break;
		default:
			break;
		}
	}

	private void showAplicationInstructions() {	

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The instructions string is parsed as HTML, so markup in the resource renders as
		// formatting; setCancelable(false) means the dialog closes only through the Understood
		// button.
		builder.setMessage(Html.fromHtml(getString(R.string.getInstructions)))
		.setCancelable(false)
		.setNeutralButton("Understood", new DialogInterface.OnClickListener() {	            
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}

	private void redirectToAppWall() {
		Intent crossPromoIntent = new Intent(this, CrossPromoActivity.class);	
		// The WALL_APPLICATION entry is attached to the intent before CrossPromoActivity is
		// launched with it.
		CrossPromoConsts.APPLICATION_WALLS.WALL_APPLICATION.attachTo(crossPromoIntent);	
		startActivity(crossPromoIntent);
	}

	@Override
	public void OnAnimationChanged(int animationNumber) {

		// Animations 0 to 8 and 15 to 25 show buttons 1 to 8 and hide button 9, and animations 9
		// to 14 do the reverse. Any other number, such as 26 or -1, leaves visibility unchanged.
		// For example, animationNumber 12 hides the eight regular buttons and shows button 9.
		if(animationNumber == 0
				|| animationNumber == 1
				|| animationNumber == 2
				|| animationNumber == 3
				|| animationNumber == 4
				|| animationNumber == 5
				|| animationNumber == 6
				|| animationNumber == 7
				|| animationNumber == 8
				|| animationNumber == 15
				|| animationNumber == 16
				|| animationNumber == 17
				|| animationNumber == 18
				|| animationNumber == 19
				|| animationNumber == 20
				|| animationNumber == 21
				|| animationNumber == 22
				|| animationNumber == 23
				|| animationNumber == 24
				|| animationNumber == 25) {

			button1.setVisibility(View.VISIBLE);
			button2.setVisibility(View.VISIBLE);
			button3.setVisibility(View.VISIBLE);
			button4.setVisibility(View.VISIBLE);
			button5.setVisibility(View.VISIBLE);
			button6.setVisibility(View.VISIBLE);
			button7.setVisibility(View.VISIBLE);
			button8.setVisibility(View.VISIBLE);			
			button9.setVisibility(View.INVISIBLE);	
		}
		else if(animationNumber == 9
				|| animationNumber == 10
				|| animationNumber == 11
				|| animationNumber == 12
				|| animationNumber == 13
				|| animationNumber == 14) {

			button1.setVisibility(View.INVISIBLE);
			button2.setVisibility(View.INVISIBLE);
			button3.setVisibility(View.INVISIBLE);
			button4.setVisibility(View.INVISIBLE);
			button5.setVisibility(View.INVISIBLE);
			button6.setVisibility(View.INVISIBLE);
			button7.setVisibility(View.INVISIBLE);
			button8.setVisibility(View.INVISIBLE);	
			button9.setVisibility(View.VISIBLE);	
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back during animations 9 to 14 acts like pressing button 9 and does not leave the
		// activity. Otherwise the activity is finished after the view is told it is hidden.
		if(talkingBabiesView.currentAnimation == 9
				|| talkingBabiesView.currentAnimation == 10
				|| talkingBabiesView.currentAnimation == 11
				|| talkingBabiesView.currentAnimation == 12
				|| talkingBabiesView.currentAnimation == 13
				|| talkingBabiesView.currentAnimation == 14) {

			talkingBabiesView.onButtonPressed(9);
			if (!mIsPremium)
				AdsWrapper.loadInterstitial(this);
		}
		else {
			super.onBackPressed();	
			// The view is told it is hidden (1) before finish(), ahead of the later onPause and
			// onStop, which send 1 again.
			talkingBabiesView.onVisibilityChanged(1);
			finish();
		}

	}


	@Override
	protected void onStop() {
		AdsWrapper.onStop(this);
		super.onStop();
		talkingBabiesView.onVisibilityChanged(1);
	}

	@Override
	protected void onPause() {
		AdsWrapper.onPause(this);

		super.onPause();
		talkingBabiesView.onVisibilityChanged(1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AdsWrapper.onResume(this);
		// 0 marks the view visible again; every other lifecycle hook here sends 1.
		talkingBabiesView.onVisibilityChanged(0);		
	}


	@Override
	protected void onStart() {
		super.onStart();

		AdsWrapper.onStart(this);
	}

	@Override
	protected void onDestroy() {
		AdsWrapper.onDestroy(this);

		super.onDestroy();
		talkingBabiesView.onVisibilityChanged(1);
	}

	@Override
	public void OnShowAdv(int animationNumber) {

		// The animationNumber argument is not read; the check uses the view's currentAnimation, so
		// an ad is requested only while the view is in animations 9 to 14.
		if (!mIsPremium && (
				talkingBabiesView.currentAnimation == 9
				|| talkingBabiesView.currentAnimation == 10
				|| talkingBabiesView.currentAnimation == 11
				|| talkingBabiesView.currentAnimation == 12
				|| talkingBabiesView.currentAnimation == 13
				|| talkingBabiesView.currentAnimation == 14)) {
			AdsWrapper.loadInterstitial(this);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Only delegates; no focus handling is added.
		super.onWindowFocusChanged(hasFocus);
	}
}
