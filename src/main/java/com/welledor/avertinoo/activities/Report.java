/*
 * Shows a short report screen where the user picks one of three report kinds for the position
 * captured when the screen first opened. Picking a kind starts a countdown; when it ends, the
 * report goes out through TaskData.report() and the screen closes. The position and the choice
 * live in static fields, so they survive the activity being destroyed and recreated, and onCreate
 * reapplies a choice already made. Both are cleared only when the activity really finishes.
 * setSelected() is the single path for highlighting a row, starting or cancelling the countdown,
 * and leaving the screen.
 */
package com.welledor.avertinoo.activities;

import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welledor.avertinoo.R;
import com.welledor.avertinoo.application.Avertinoo;
import com.welledor.avertinoo.application.TaskData;
import com.welledor.avertinoo.bgm.BgmActivity;
import com.welledor.avertinoo.classes.Countdown;
import com.welledor.avertinoo.classes.Geopoint;
import com.welledor.avertinoo.managers.Prefs;

public class Report extends BgmActivity
{
	/**
	 * Report kinds: the three kinds other than REPORT_UNSELECTED are the values that reach
	 * TaskData.report(), and REPORT_UNSELECTED means nothing is chosen.
	 */
	public static final int REPORT_UNSELECTED		= 1;
	public static final int REPORT_RISK_OPPOSITE	= 2;
	public static final int REPORT_PERTURBATION		= 3;
	public static final int REPORT_RISK_MYWAY		= 4;
	
	private Countdown reportCountdown;
	/**
	 * Static, so a recreated activity keeps the position taken on the first open instead of a
	 * newer fix; null means none has been captured yet.
	 */
	private static Geopoint location = null;
	/**
	 * Static choice that survives recreation; it is null only before the first onCreate, and after
	 * that it is always one of the REPORT_ constants, since onDestroy resets it to
	 * REPORT_UNSELECTED rather than null.
	 */
	private static Integer selected = null;

	//=================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.report);
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);

    	// The locator's current position is captured only on the first open; later recreations
    	// keep the earlier one.
    	if(location == null)
    	{
    		location = Avertinoo.locator.currLocation;
    	}
    	
    	if(selected == null)
    	{
    		selected = REPORT_UNSELECTED;
    	}

    	// Created with 5 and 1000L. Each onCount call writes timeLeft into the title through the
    	// report_count format and adds a tick sound or vibration only when that feedback type is
    	// active.
    	reportCountdown = new Countdown(5, 1000L)
		{@Override
		public void onCount(int timeLeft)
		{
			Prefs userPrefs = Avertinoo.preferences;
			
			String title = String.format(getString(R.string.report_count), timeLeft);
			((TextView) findViewById(R.id.report_title)).setText(title);
	
			if(userPrefs.isActiveSound())
			{
				Avertinoo.soundlib.play(R.raw.count);
			}
			
			if(userPrefs.isActiveVibrate())
			{
				Avertinoo.vibrator.vibrate(1);
			}
		}
	
		@Override
		public void onFinish()
		{
			// Sends the static location and choice, so a choice restored after recreation is still
			// the one reported. The finish that follows lets onDestroy clear both.
			TaskData.report(location, selected);
			Avertinoo.toaster.show(R.string.main_report_sent);
			
			if(Avertinoo.preferences.isActiveSound())
			{
				Avertinoo.soundlib.play(R.raw.submit);
			}
			
			Report.this.finish();
		}};
    	
		//========================================================================
		// Image de fond de l'activité
		//========================================================================
		((ImageView) findViewById(R.id.report_background_image)).setImageDrawable(Avertinoo.wallpaper.get());
		
		//========================================================================
		// Police commune aux titres
		//========================================================================
		Typeface robotoBold = Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf");
			((TextView) findViewById(R.id.report_title)).setTypeface(robotoBold);
			((TextView) findViewById(R.id.report_risk_opposite_title)).setTypeface(robotoBold);
			((TextView) findViewById(R.id.report_perturbation_title)).setTypeface(robotoBold);
			((TextView) findViewById(R.id.report_risk_myway_title)).setTypeface(robotoBold);
			((TextView) findViewById(R.id.report_cancel_label)).setTypeface(robotoBold);

		//========================================================================
		// Police commune aux phrases
		//========================================================================
		Typeface robotoRegular = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
			((TextView) findViewById(R.id.report_label)).setTypeface(robotoRegular);
			((TextView) findViewById(R.id.report_risk_opposite_label)).setTypeface(robotoRegular);
			((TextView) findViewById(R.id.report_risk_myway_label)).setTypeface(robotoRegular);
		
		//========================================================================
		// Création du filtre du mode nuit si actif
		//========================================================================
		if(Main.getNightModeState())
		{
			// The dimming layer is added last and fills the parent's width and height, so it draws
			// above every other child of the root layout while night mode is on.
			LinearLayout nightModeFilter = new LinearLayout(this);
				nightModeFilter.setBackgroundColor(getResources().getColor(R.color.night_filter));
			
			((RelativeLayout) findViewById(R.id.report_layout)).addView(nightModeFilter,
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT
			);
		}

		//========================================================================
		// Attribution des fonctions aux différents boutons
		//========================================================================
		((ImageButton) findViewById(R.id.report_risk_opposite_button)).setOnClickListener(new View.OnClickListener()
		{@Override
		public void onClick(View v)
		{
			setSelected(REPORT_RISK_OPPOSITE);
		}});

		((ImageButton) findViewById(R.id.report_perturbation_button)).setOnClickListener(new View.OnClickListener()
		{@Override
		public void onClick(View v)
		{
			setSelected(REPORT_PERTURBATION);
		}});

		((ImageButton) findViewById(R.id.report_risk_myway_button)).setOnClickListener(new View.OnClickListener()
		{@Override
		public void onClick(View v)
		{
			setSelected(REPORT_RISK_MYWAY);
		}});

		((ImageButton) findViewById(R.id.report_cancel_icon)).setOnClickListener(new View.OnClickListener()
		{@Override
		public void onClick(View v)
		{
			setSelected(REPORT_UNSELECTED);
		}});
			
		//========================================================================
		// Compte à rebours en cas de signalement enregistré
		//========================================================================
		if(selected != REPORT_UNSELECTED)
		{
			// A choice kept from before recreation is applied again, so its highlight returns and
			// the countdown's start() is called on the new instance.
			setSelected(selected);
		}
    }

	//=================================================================================
	@Override
	protected void onDestroy()
	{
		// Only a real finish clears the shared state; a destroy for recreation keeps it so the
		// next instance can pick up the pending report. The countdown is cancelled in both cases,
		// so it stops with this instance.
		if(isFinishing())
		{
			location = null;
			selected = REPORT_UNSELECTED;
		}
		
		reportCountdown.cancel();
		super.onDestroy();
	}

	//=================================================================================
	private void setSelected(int reportType)
	{
		// Colours are ARGB. The chosen row gets alpha 0xAA (170 of 255, about two thirds opaque)
		// and the others alpha 0x00, fully transparent, with the same hue. Example:
		// REPORT_PERTURBATION sets its row to 0xAAFFBB33 and both risk rows to 0x00FF4444.
		RelativeLayout item;
			
		item = (RelativeLayout) findViewById(R.id.report_risk_opposite_color);
		item.setBackgroundColor((reportType == REPORT_RISK_OPPOSITE)?(0xAAFF4444):(0x00FF4444));
			
		item = (RelativeLayout) findViewById(R.id.report_perturbation_color);
		item.setBackgroundColor((reportType == REPORT_PERTURBATION)?(0xAAFFBB33):(0x00FFBB33));
			
		item = (RelativeLayout) findViewById(R.id.report_risk_myway_color);
		item.setBackgroundColor((reportType == REPORT_RISK_MYWAY)?(0xAAFF4444):(0x00FF4444));
			
		switch(reportType)
		{

			// Selectionne aucun signalement
			case REPORT_UNSELECTED:
				// Cancel acts in two ways. With nothing chosen, it closes the screen, which clears
				// the statics in onDestroy. With a choice pending, it only cancels the countdown
				// and restores the idle texts, so the user can pick again.
				if(selected == REPORT_UNSELECTED)
				{
					finish();
					return;
				}
				else
				{
					selected = REPORT_UNSELECTED;
					reportCountdown.cancel();
					((TextView) findViewById(R.id.report_title)).setText(R.string.report_title);
					((TextView) findViewById(R.id.report_label)).setText(R.string.report_stored_position);
				}
				break;
				
			// Selectionne un type de signalement
			case REPORT_RISK_OPPOSITE:
			case REPORT_PERTURBATION:
			case REPORT_RISK_MYWAY:
				// Picking a different kind while a countdown is running calls start() again on the
				// same countdown object.
				selected = reportType;
				reportCountdown.start();
				((TextView) findViewById(R.id.report_label)).setText(R.string.report_sending_report);
				break;
		}
	}
}
