/*
 * Base activity that swaps fragments in and out of the single fragment_holder container. It can
 * also set a window background decoded at screen size. In demo builds it turns the Menu key into a
 * hidden entry point: plain Menu opens a debug hot-key dialog, and Shift+Menu opens
 * ConfigurationFragment. That fragment shows as the configuration screen, or as the login options
 * when BACK_DOOR_CONFIG is set.
 */
package com.ib.banking.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Window;

import com.ib.banking.persistent.ConfigurationFragment;
import com.ib.banking.util.AppUtils;
import com.ib.banking.util.PrivateHotKeyManager;

import ig.betting.R;

/**
 * Base of the app's activities: each shows its fragments in R.id.fragment_holder.
 */
public abstract class BankingActivity extends AppCompatActivity
{
	/**
	 * Call before setContentView.
	 */
	protected void requestNoTitle()
	{
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Sets the image as window background, decoded at screen size.
	 */
	protected void loadBackground(int drawableResId, boolean flag)
	{
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The target width and height are the display's pixel size; a null bitmap leaves the
		// current window background unchanged.
		Bitmap bitmap = AppUtils.decodeSampledBitmap(getResources(), drawableResId, metrics.widthPixels, metrics.heightPixels);
		if (bitmap == null) {
			return;
		}
		getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
	}

	public Fragment getCurrentFragment()
	{
		// Returns whichever fragment the last replace left in the holder, or null when none has
		// been added yet.
		return getSupportFragmentManager().findFragmentById(R.id.fragment_holder);
	}

	/**
	 * Shows the hidden settings (login options) on top of the current screen.
	 */
	public void showBackdoorFragment()
	{
		Bundle args = new Bundle();
		args.putBoolean("BACK_DOOR_CONFIG", true);
		showConfiguration(args);
	}

	/**
	 * Shows the configuration screen, or with BACK_DOOR_CONFIG in args the login options.
	 */
	private void showConfiguration(Bundle args)
	{
		ConfigurationFragment fragment = new ConfigurationFragment();
		fragment.setArguments(args);
		// replace removes the fragment currently shown, and addToBackStack lets Back bring it
		// back.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_holder, fragment)
				.addToBackStack(null)
				.commit();
	}

	/**
	 * The hidden trigger, in demo builds only: the Menu key opens the debug hot-key dialog,
	 * Shift+Menu the configuration screen.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU && AppUtils.isDemo())
		{
			if (event.isShiftPressed()) {
				// Null arguments carry no BACK_DOOR_CONFIG, so the ordinary configuration screen
				// opens.
				showConfiguration(null);
			} else {
				PrivateHotKeyManager.getInstance().showHotKeyDialog(this);
			}
			// Returning true consumes the key so the default Menu handling does not also run;
			// outside demo builds the key goes to super unchanged.
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
