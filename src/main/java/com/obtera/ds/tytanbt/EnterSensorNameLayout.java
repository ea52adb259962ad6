/*
 * Overlay dialog where a sensor name is entered (mode 100) or changed (mode 101). The constructor
 * stores the activity, callback and mode, records itself in current, inflates the layout and runs
 * initViews, which sets the title by mode and wires both buttons. A caller may assign sensorName
 * after construction and before showOverlay. showOverlay adds the view full-screen, fades it in
 * over 200 ms and then copies sensorName into the field. OK validates the name and reports it
 * through SensorNameCallback, and both buttons lead to hideOverlay, which fades the view out and
 * detaches it.
 */
package com.obtera.ds.tytanbt;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obtera.ds.ds700app.R;

public class EnterSensorNameLayout extends FrameLayout {
	
	RelativeLayout background;
	TextView title;
	EditText nameField;
	Button positiveButton;
	Button negativeButton;
	public Activity activity;
	SensorNameCallback callback;
	/**
	 * Selects both the title and the callback method: 100 means entering and 101 means changing.
	 * Any other value keeps the layout's default title, and OK then closes without calling back.
	 */
	int mode = 0;
	public String sensorName = "";
	/**
	 * Points to the most recently constructed instance; hideOverlay clears it when that instance closes.
	 */
	static EnterSensorNameLayout current;
	
	
	/**
	 * Fades the overlay to transparent over 200 ms, then detaches it from its parent in the end
	 * listener. current is cleared only while it still points to this instance, so a newer dialog
	 * opened meanwhile keeps its reference. If the view has no parent by then, the null parent
	 * throws, and the exception is caught and printed.
	 */
	void hideOverlay()
	{
		Logger.logDebug(MainActivity.LOG_TAG, "MenuEnterSensorName hide()");
		try
		{
			this.animate()
				.setDuration(200)
				.alpha(0.0f)
				.setListener(new AnimatorListenerAdapter() {
			    	@Override
			    	public void onAnimationEnd(Animator animation) {
			    		super.onAnimationEnd(animation);
			    		try
			    		{
				    		ViewGroup parent = (ViewGroup)getParent();
				    		parent.removeView(EnterSensorNameLayout.this);
				    		if (EnterSensorNameLayout.current == EnterSensorNameLayout.this) EnterSensorNameLayout.current = null;
								    		
				        	Logger.logDebug(MainActivity.LOG_TAG, "MenuEnterSensorName hide() onAnimationEnd");
			    		}
			    		catch(Exception e)
			    		{
			    			e.printStackTrace();
			    		}

			    	}
				});			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "MenuEnterSensorName hide() EXCEPTION:" + e.toString());
		}
	}
	
	public void initViews()
	{
    	Logger.logDebug(MainActivity.LOG_TAG, "MenuEnterSensorName init()");

		try
		{
			this.setBackgroundColor(Color.TRANSPARENT);

			title = (TextView)findViewById(R.id.textView_enter_sensor_name_title);
			switch(mode)
			{
				case 100: title.setText(R.string.STR_VEHICLE_EDIT_ENTER_KAIPULE_SENSOR_TITLE); break;
				case 101: title.setText(R.string.STR_VEHICLE_EDIT_CHANGE_KAIPULE_SENSOR_TITLE); break;
			}

			positiveButton = (Button)findViewById(R.id.button_enter_sensor_name_positive);
			positiveButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onOkClick();
				}
			});

			negativeButton = (Button)findViewById(R.id.button_enter_sensor_name_negative);
			negativeButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onBackClick();
				}
			});
			
			background = (RelativeLayout)findViewById(R.id.relativeLayout_enter_sensor_name_background);
			// ARGB 0x80000000 is black at alpha 128 of 255, a half-dimmed backdrop behind the
			// dialog.
			background.setBackgroundColor(0x80000000);
			// swallow touches so they don't reach views below the dialog
			background.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					
					v.getId();
					
					// Returning true consumes every touch event that lands on the backdrop.
					return true;
				}
			});
			
			nameField = (EditText)findViewById(R.id.editText_entar_sensor_name_name);
	        // During construction sensorName is still "", so this shows an empty field.
	        // showOverlay sets the text again after the fade-in to pick up a name assigned in
	        // between.
	        nameField.setText(sensorName);
	        // setMaxEms limits the field's width, not its length; the 12-character cap is applied
	        // in onOkClick.
	        nameField.setMaxEms(12);


		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "MenuEnterSensorName init() Exception:" + e.toString());
		}
	}
	
	void onBackClick()
	{
    	Logger.logDebug(MainActivity.LOG_TAG, "MenuEnterSensorName onClick_back()");
    	hideOverlay();
	}

	/**
	 * Reads and validates the name, then notifies the callback. A blank name shows a toast and
	 * returns while the dialog stays open. With a null callback nothing is read and the dialog
	 * closes. Every other path, including exceptions, ends in hideOverlay.
	 */
	void onOkClick()
	{
    	Logger.logDebug(MainActivity.LOG_TAG, "MenuEnterSensorName onClick_ok()");
    	try
    	{
			if(callback != null)
			{
				sensorName = nameField.getText().toString();
				// Input longer than 12 characters is cut to indices 0 to 11; for example, 15
				// characters keep their first 12. The stored name is not trimmed, and trimming
				// below only decides whether the name is blank.
				if(sensorName.length() > 12)sensorName = sensorName.substring(0, 12);
				Logger.logDebug(MainActivity.LOG_TAG, "MenuEnterSensorName onClick_ok() strSensorName: " + sensorName);
				String trimmed = sensorName.trim();
				// A name made only of spaces trims to length 0 and counts as blank.
				if(trimmed.length() < 1)
				{
			    	Toast.makeText( MainActivity.instance, 
			    			R.string.STR_VEHICLE_EDIT_KAIPULE_SENSOR_NAME_EMPTY_INFO,
			    			Toast.LENGTH_SHORT).show();
			    	
					return;	
				}
				
				switch(mode)
				{
					case 100 : callback.onSensorNameEntered(sensorName);break;
					case 101 : callback.onSensorNameChanged(sensorName);break;
				}
				
			}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "MenuEnterSensorName onClick_ok() Exception:" + e);
    	}
    	hideOverlay();
	}
	
	void showOverlay()
	{ 	
		Logger.logDebug(MainActivity.LOG_TAG, "MenuEnterSensorName showAnimated()");
		FrameLayout.LayoutParams fullScreenParams = new FrameLayout.LayoutParams(
			    LayoutParams.MATCH_PARENT,
			    LayoutParams.MATCH_PARENT);
		
		// addContentView places the overlay above the activity's existing content, and
		// MATCH_PARENT in both directions makes it fill that area.
		activity.addContentView(EnterSensorNameLayout.this, fullScreenParams);


		setAlpha(0.0f);
		animate()
			.setDuration(200)
			.alpha(1.0f)
			.withEndAction(new Runnable() {
				
				@Override
				public void run() {
					Logger.logDebug(MainActivity.LOG_TAG, "MenuEnterSensorName show() animation end");
					try
					{
				        activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								try
								{
									Logger.logDebug(MainActivity.LOG_TAG, "MenuEnterSensorName show() animation end strSensorName:" + sensorName);
								
									nameField.setText(sensorName);
								}
								catch(Exception e)
								{
									Logger.logDebug(MainActivity.LOG_TAG, "MenuEnterSensorName show() animation end Exception:" + e);
									e.printStackTrace();
								}								
							}
						});
				        
					}
					catch(Exception e)
					{
						Logger.logDebug(MainActivity.LOG_TAG, "MenuEnterSensorName show() animation end Exception2:" + e);
						e.printStackTrace();
					}
				}
			});

		
	}
	
	/**
	 * Builds the dialog without showing it; showOverlay attaches it. Setting current here makes
	 * this the latest instance even before it is shown. Exceptions from inflation or initViews are
	 * logged and leave the view partly set up.
	 */
	public EnterSensorNameLayout(Activity activity, SensorNameCallback _callback, int _mode) 
	{
		super(activity);
		
		Logger.logDebug(MainActivity.LOG_TAG, "MenuEnterSensorName MenuEnterSensorName()");

		this.activity = activity;
		this.callback = _callback;
		this.mode = _mode;
		current = this;
		
		try
		{
			// Inflation must come before initViews, whose findViewById calls look up views
			// inflated from menu_enter_sensor_name.
			inflate(activity, R.layout.menu_enter_sensor_name, this);

			initViews();	
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "MenuEnterSensorName Exception:" + e.toString());
		}
	}
	

	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
        super.onLayout(changed, left, top, right, bottom);
    	Logger.logDebug(MainActivity.LOG_TAG, "MenuEnterSensorName onLayout()");
    	
     }
}
