/*
 * Slide-in side panel that shows module status and bonded peripherals in two WebViews. The
 * constructor inflates menu_left and runs initViews, which binds the views, wires the back button
 * and refreshes once. show slides the panel in from the left over 400 ms and refreshes again when
 * the slide ends. hideAnimated slides it out, removes it and clears HomeFragment.menuLeftLayout.
 * refreshStatusViews assembles HTML from the get*Info helpers, which read the shared
 * AppSettings.moduleStatus and HomeFragment.peripheralsInModule, and loads that HTML on the UI
 * thread.
 */
package com.obtera.ds.tytanbt;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.obtera.ds.ds700app.R;

public class MenuLeftLayout extends FrameLayout {
	
	/**
	 * Opens a white span around a label. The helpers close it with HTML_CODE_END before appending
	 * the value, so the value falls outside the white span.
	 */
	static final String HTML_CODE_WHITE = "<font color=\"#ffffff\">";
	static final String HTML_CODE_END = "</font>";
	
	RelativeLayout topLayout;
	RelativeLayout middleLayout;
	WebView detailsView;
	WebView detailsView2;
	Button backButton;

	/**
	 * The paired-devices HTML last handed to detailsView2. Because it starts as "", a first
	 * refresh with nothing to show loads nothing.
	 */
	String lastPairedInfo = "";

	
	/**
	 * Snaps to -60 pixels, the rest position that show animates to, then slides left by the
	 * panel's full width over 400 ms. Alpha is animated to 1.0, so the panel stays opaque while it
	 * slides. At the end it removes itself from its parent and clears the static
	 * HomeFragment.menuLeftLayout; if there is no parent, the exception is caught.
	 */
	void hideAnimated()
	{
		final MenuLeftLayout _this = this;
		
		Logger.logDebug(MainActivity.LOG_TAG, "MenuLeftLayout hide()");
		try
		{			
			this.setTranslationX(-60);

			
			this.animate()
				.setDuration(400).translationX(-getWidth()).alpha(1.0f)
				.setListener(new AnimatorListenerAdapter() {
			    	@Override
			    	public void onAnimationEnd(Animator animation) {
			    		super.onAnimationEnd(animation);
			    		try
			    		{
				    		ViewGroup parent = (ViewGroup)getParent();
				    		parent.removeView(_this);
							HomeFragment.menuLeftLayout = null;
								    		
				        	Logger.logDebug(MainActivity.LOG_TAG, "MenuLeftLayout hide() onAnimationEnd");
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
			Logger.logDebug(MainActivity.LOG_TAG, "MenuLeftLayout hide() EXCEPTION:" + e.toString());
		}
	}
	
	public void initViews()
	{
    	Logger.logDebug(MainActivity.LOG_TAG, "MenuLeftLayout init()");

		try
		{
			// The locale is applied before refreshStatusViews below builds text with getString.
			if(MainActivity.instance != null)
				AppSettings.setLocale(MainActivity.instance, AppSettings.appLocale);
			
			this.setBackgroundColor(Color.TRANSPARENT);
			
			topLayout = (RelativeLayout)findViewById(R.id.relativeLayout_menu_left_top);
			middleLayout = (RelativeLayout)findViewById(R.id.relativeLayout_menu_left_middle);
			detailsView = (WebView)findViewById(R.id.webView_menu_left_details);
			detailsView2 = (WebView)findViewById(R.id.webView_menu_left_details2);
			backButton = (Button)findViewById(R.id.button_menu_left_back);
			backButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onBackClick();
				}
			});
			
			// This first refresh runs through MainActivity.instance.runOnUiThread and is skipped
			// when that instance is null.
			refreshStatusViews();

		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "MenuLeftLayout init() Exception:" + e.toString());
		}
	}
	
	Context context;
	
	
	void onBackClick()
	{
		hideAnimated();
	}
	
	/**
	 * Each get*Info helper returns "" when there is no data, and refreshStatusViews then skips that
	 * line.
	 */
	String getAccuVoltageInfo()
	{
		String accuVoltageInfo = "";
		// Requires a parsed status whose allOnes flag is false; the temperature, ignition and
		// doors helpers use the same guard. The voltage text is appended as stored, after a space.
		if(AppSettings.moduleStatus.parsed && !AppSettings.moduleStatus.allOnes)
		{
			accuVoltageInfo = HTML_CODE_WHITE + MainActivity.instance.getString(R.string.STR_SMS_RESP_STATUS_POWER_VOLTAGE) + HTML_CODE_END;
			accuVoltageInfo += " " + AppSettings.moduleStatus.voltageText;
		}
		return accuVoltageInfo;
	}

	String getTemperatureInfo()
	{
		String temperatureInfo = "";
		if(AppSettings.moduleStatus.parsed && !AppSettings.moduleStatus.allOnes)
		{
			// 0x80 (-128) means no temperature reading. Any other value is printed directly as degrees
			// Celsius.
			if(AppSettings.moduleStatus.temperature != (byte) 0x80)
			{
				temperatureInfo = HTML_CODE_WHITE + MainActivity.instance.getString(R.string.STR_DS700_TEMPERATURE) + HTML_CODE_END;
				temperatureInfo += " " + AppSettings.moduleStatus.temperature + "°C";				
			}
		}
		return temperatureInfo;
	}
	
	String getBTFWVersionInfo()
	{
		String btFwVersionInfo = "";
		// Unlike the other helpers, this one does not check parsed, so any non-empty firmware
		// string is shown.
		if(AppSettings.moduleStatus.btFirmwareVersion != null && AppSettings.moduleStatus.btFirmwareVersion.length() > 0)
		{
			btFwVersionInfo = HTML_CODE_WHITE + MainActivity.instance.getString(R.string.STR_DS700_BT_FW_VERSION) + HTML_CODE_END;
			btFwVersionInfo += (" " + AppSettings.moduleStatus.btFirmwareVersion);
		}
		return btFwVersionInfo;
	}
	
	String getIgnitionInfo()
	{
		String ignitionInfoStr = "";
		if(AppSettings.moduleStatus.parsed && !AppSettings.moduleStatus.allOnes)
		{
			ignitionInfoStr = HTML_CODE_WHITE + MainActivity.instance.getString(R.string.STR_SMS_RESP_STATUS_ZAPLON) + HTML_CODE_END;
			if(AppSettings.moduleStatus.isIgnitionOn)
				ignitionInfoStr += (" " + MainActivity.instance.getString(R.string.STR_SMS_RESP_STATUS_ZAPLON_1));
			else
				ignitionInfoStr += (" " + MainActivity.instance.getString(R.string.STR_SMS_RESP_STATUS_ZAPLON_2));
		}
		return ignitionInfoStr;
	}
	
	String getDoorsBonnetTrunkInfo()
	{
		String doorsInfoStr = "";
		if(AppSettings.moduleStatus.parsed && !AppSettings.moduleStatus.allOnes)
		{
			// Legacy form: both f_b0 and f_b1 are set and none of f80, f40, f20, f10, f8 or f4 is
			// set. It prints the POKRYWY label with POKRYWY_2.
			boolean isLegacy = AppSettings.moduleStatus.f_b0 && AppSettings.moduleStatus.f_b1 && 
					!(  AppSettings.moduleStatus.f80 || AppSettings.moduleStatus.f40 || AppSettings.moduleStatus.f20 || AppSettings.moduleStatus.f10 ||
							AppSettings.moduleStatus.f8 || AppSettings.moduleStatus.f4);
			
			if(isLegacy)
			{
				doorsInfoStr = HTML_CODE_WHITE + MainActivity.instance.getString(R.string.STR_SMS_RESP_STATUS_POKRYWY) + HTML_CODE_END;
				doorsInfoStr += (" " + 
						MainActivity.instance.getString(R.string.STR_SMS_RESP_STATUS_POKRYWY_2));
				
			}
			else
			{
				// Each set flag appends one alarm-source string, comma separated, in the order
				// f80, f40, f20, f10, f4, f8. Note that f4 maps to SOURCE_06 and comes before f8's
				// SOURCE_05. Example: with f80 and f20 set the list is SOURCE_01, then ", ", then
				// SOURCE_03.
				if(AppSettings.moduleStatus.f80)
				{
					doorsInfoStr += MainActivity.instance.getString(R.string.STR_SMS_RESP_ALARM_SOURCE_01);
					
				}
				if(AppSettings.moduleStatus.f40)
				{
					if(doorsInfoStr.length() > 0)
						doorsInfoStr += ", ";

					doorsInfoStr += MainActivity.instance.getString(R.string.STR_SMS_RESP_ALARM_SOURCE_02);
				}
				if(AppSettings.moduleStatus.f20)
				{
					if(doorsInfoStr.length() > 0)
						doorsInfoStr += ", ";
					
					doorsInfoStr += MainActivity.instance.getString(R.string.STR_SMS_RESP_ALARM_SOURCE_03);	
				}
				
				if(AppSettings.moduleStatus.f10)
				{
					if(doorsInfoStr.length() > 0)
						doorsInfoStr += ", ";

					doorsInfoStr += MainActivity.instance.getString(R.string.STR_SMS_RESP_ALARM_SOURCE_04);	
				}
				
				if(AppSettings.moduleStatus.f4)
				{
					if(doorsInfoStr.length() > 0)
						doorsInfoStr += ", ";

					doorsInfoStr += MainActivity.instance.getString(R.string.STR_SMS_RESP_ALARM_SOURCE_06);
				}
				
				if(AppSettings.moduleStatus.f8)
				{
					if(doorsInfoStr.length() > 0)
						doorsInfoStr += ", ";

					doorsInfoStr += MainActivity.instance.getString(R.string.STR_SMS_RESP_ALARM_SOURCE_05);
				}

				// With at least one flag set, the list is labelled STR_DS700_OPEN_STATUS. With
				// none set, the POKRYWY label is paired with POKRYWY_1 instead.
				if(doorsInfoStr.length() > 0)
				{
					doorsInfoStr = HTML_CODE_WHITE + MainActivity.instance.getString(R.string.STR_DS700_OPEN_STATUS) + HTML_CODE_END + " " + doorsInfoStr;					
				}
				else
				{
					doorsInfoStr += MainActivity.instance.getString(R.string.STR_SMS_RESP_STATUS_POKRYWY_1);
					doorsInfoStr = HTML_CODE_WHITE + MainActivity.instance.getString(R.string.STR_SMS_RESP_STATUS_POKRYWY) + HTML_CODE_END + " " + doorsInfoStr;
				}
			}
		}
		return doorsInfoStr;
	}

	/**
	 * Builds a table of bonded peripherals, with a blinking low-battery icon where the matching
	 * bit of moduleStatus.timestamp is set. Returns "" when there are no peripherals.
	 */
	String getPairedDevicesInfo()
	{
		String lowBatteryInfoStr = "";

		try
		{
			// The blink classes animate opacity, and imageStyle sets icon height to 16px. The
			// table rules make column one 150px wide and column two a centred 20px icon cell.
			String strCssStyles = 
					"<style type=\"text/css\">\n" + 
					"  .blink {\n" + 
					"	animation: blinker 0.6s linear infinite;\n" + 
					"	color: #1c87c9;\n" + 
					"	font-size: 30px;\n" + 
					"	font-weight: bold;\n" + 
					"	font-family: sans-serif;\n" + 
					"  }\n" + 
					"  @keyframes blinker {\n" + 
					"	50% {\n" + 
					"	  opacity: 0;\n" + 
					"	}\n" + 
					"  }\n" + 
					"  .blink-one {\n" + 
					"	animation: blinker-one 1s linear infinite;\n" + 
					"  }\n" + 
					"  @keyframes blinker-one {\n" + 
					"	0% {\n" + 
					"	  opacity: 0;\n" + 
					"	}\n" + 
					"  }\n" + 
					"  .blink-two {\n" + 
					"	animation: blinker-two 1.0s linear infinite;\n" + 
					"  }\n" + 
					"  @keyframes blinker-two {\n" + 
					"	100% {\n" + 
					"	  opacity: 0;\n" + 
					"	}\n" + 
					"  }\n" + 
					"	.imageStyle {\n" + 
					"\theight: 16px\t}\n" + 
					"table, th, td {\n" + 
					"  border: 1px solid black;\n" + 
					"  border-collapse: collapse;\n" + 
					"}\n" + 
					"th, td {\n" + 
					"  padding-top: 0px;\n" + 
					"  padding-bottom: 0px;\n" + 
					"  padding-left: 0px;\n" + 
					"  padding-right: 0px;\n" + 
					"}\n" + 
					"	table tr>td:first-of-type {\n" + 
					"	width:150px;\n" + 
					"	border-right:0px;\n" + 
					"	padding:0px 5px 0px 5px;\n" + 
					"	}\n" + 
					"	table tr>td:nth-of-type(2) {\n" + 
					"	border-left: 0px;\n" + 
					"	width:20px;\n" + 
					"	text-align:center\n" + 
					"}\n" + 
					"	table {margin: 5px 0px 5px 0px} \n" + 
					"</style>\n";
			
			if(HomeFragment.peripheralsInModule.size() > 0)
			{
				lowBatteryInfoStr += strCssStyles;

				String contentTable = "<table>";
				// Bit i of moduleStatus.timestamp flags peripheral i: mask is 1 for the first row
				// and doubles on each row. Example: timestamp 0b101 marks rows 1 and 3. After 64
				// shifts the long mask becomes 0, so rows from the 65th on never show the icon.
				long mask = 1;
				for(int i=0;i<HomeFragment.peripheralsInModule.size();++i)
				{
					contentTable += "<tr>";
					{
						RawRecord p = HomeFragment.peripheralsInModule.get(i);
						contentTable += "<td>" + (i+1) + ". " + p.code + "</td>";

					}
					if(AppSettings.moduleStatus.parsed && ((AppSettings.moduleStatus.timestamp & mask) != 0))
					{
						contentTable += "<td><img class=\"imageStyle blink-two\" src=\"ds700_battery_low.png\" alt=\"?\">\n" + 
							"</td>";
					}
					else
					{
						contentTable += "<td></td>";
					}
					contentTable += "</tr>";
					
					mask <<= 1;
				}
				
				contentTable += "</table>";
				lowBatteryInfoStr += HTML_CODE_WHITE + MainActivity.instance.getString(R.string.STR_DS700_LOW_BATTERY_DEVICES_LIST) + HTML_CODE_END + "<br>";
				lowBatteryInfoStr += contentTable;
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "MenuLeftLayout getLowBatteryInfo() Exception: " + e);
		}
		
		return lowBatteryInfoStr;
	}
	
	String getImmoHijackStatus()
	{
		// Never empty: it wraps the text from HomeFragment.getDs700StatusText in bold white.
		String immoHijackStatus = "<b>";
		
		immoHijackStatus += HTML_CODE_WHITE;

		immoHijackStatus += HomeFragment.getDs700StatusText(MainActivity.instance);

		immoHijackStatus += HTML_CODE_END;

		immoHijackStatus += "</b>";
		
		return immoHijackStatus;
	}

	/**
	 * Builds both panes inside runOnUiThread, so a caller on another thread can use it. It does
	 * nothing when MainActivity.instance is null.
	 */
	void refreshStatusViews() {
		if(MainActivity.instance == null)
			return;
		
		final MenuLeftLayout _this = this;
		MainActivity.instance.runOnUiThread(new Runnable() {				
			@Override
			public void run() {
				try {
					
					// JavaScript stays off, and a listener that returns true consumes long clicks
					// on each pane.
					_this.detailsView.getSettings().setJavaScriptEnabled(false);
					_this.detailsView.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
							return true;
						}
					});
					_this.detailsView.setLongClickable(false);					
					_this.detailsView.setBackgroundColor( 
							getResources().getColor(R.color.main) );
		
					_this.detailsView2.getSettings().setJavaScriptEnabled(false);
					_this.detailsView2.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
							return true;
						}
					});
					_this.detailsView2.setLongClickable(false);					
					_this.detailsView2.setBackgroundColor( 
							getResources().getColor(R.color.main) );

					// The status line always comes first and is followed by an extra <br>. Each
					// non-empty helper result then adds its own <br> in the order ignition, doors,
					// voltage, temperature, which leaves a blank line after the status.
					String contentStr = "" + _this.getImmoHijackStatus();
					contentStr += "<br>";
					String ignitionInfo = _this.getIgnitionInfo();
					if(ignitionInfo.length() > 0)
					{
						contentStr += ("<br>" + ignitionInfo);
					}

					String doorsInfo = _this.getDoorsBonnetTrunkInfo();
					if(doorsInfo.length() > 0)
					{
						contentStr += ("<br>" + doorsInfo);
					}
	
					String accuInfo = _this.getAccuVoltageInfo();
					if(accuInfo.length() > 0)
					{
						contentStr += ("<br>" + accuInfo);
					}

					String temperatureInfo = _this.getTemperatureInfo();
					if(temperatureInfo.length() > 0)
					{
						contentStr += ("<br>" + temperatureInfo);
					}
					
					
					_this.detailsView.loadDataWithBaseURL("file:///android_asset/", contentStr, "text/html", 
							"utf-8", null);					
					
					//details2					
					contentStr = "" + _this.getPairedDevicesInfo();
					
					// The firmware version is appended directly after the peripherals table, with
					// no separator.
					String btFwVersionInfo = _this.getBTFWVersionInfo();
					if(btFwVersionInfo.length() > 0)
					{
						contentStr += btFwVersionInfo;
					}

					// reload only when the content changed
					if(_this.lastPairedInfo.compareTo(contentStr) != 0)					
					{
						_this.detailsView2.loadDataWithBaseURL("file:///android_asset/", contentStr, "text/html", 
								"utf-8", null);
					}
					
					// Stored even when unchanged, so the next refresh compares against this
					// content.
					_this.lastPairedInfo = contentStr;

				} catch (Exception e) {	
					e.printStackTrace();
					Logger.logDebug(MainActivity.LOG_TAG, "MenuLeftLayout refreshStatus() Exception: " + e);					
				}
			}
		});
	}
	
	
	
	//anim 400ms
	void show()
	{
		Logger.logDebug(MainActivity.LOG_TAG, "MenuLeftLayout showAnimated()");
		
		// Before animating, the panel is made visible, fully transparent and placed one display
		// width to the left.
		setVisibility(VISIBLE);
		setAlpha(0.0f);
		
        DisplayMetrics displaymetrics = new DisplayMetrics();
        // Uses the display width because getWidth can still be 0 before the first layout pass; the
        // log line records both values.
        MainActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int deviceWidth = displaymetrics.widthPixels;        

		setTranslationX(-deviceWidth);
		
		Logger.logDebug(MainActivity.LOG_TAG, "MenuLeftLayout showAnimated() getWidth:" + getWidth() + "  width:" + deviceWidth);		

		

		final MenuLeftLayout _this = this;
		// Slides to -60 pixels, where the panel rests, and fades to opaque. The end listener then
		// refreshes both panes with the current status.
		this.animate()
			.setDuration(400).translationX(-60).alpha(1.0f)
			.setListener(new AnimatorListenerAdapter() {
		    	@Override
		    	public void onAnimationEnd(Animator animation) {
		    		super.onAnimationEnd(animation);
		    		try
		    		{
		    			Logger.logDebug(MainActivity.LOG_TAG, "MenuLeftLayout showAnimated() onAnimationEnd getWidth:" + getWidth());		
		    			_this.refreshStatusViews();
		    		}
		    		catch(Exception e)
		    		{
		    			e.printStackTrace();
		    			Logger.logDebug(MainActivity.LOG_TAG, "MenuLeftLayout showAnimated() onAnimationEnd Exception:" + e);
		    		}

		    	}
			});
		
	}
	
	
	/**
	 * Inflates menu_left into this view, then runs initViews, and keeps the context in the context
	 * field. Exceptions are logged and leave the panel partly initialised.
	 */
	public MenuLeftLayout(Context context)
	{
		super(context);
		
		Logger.logDebug(MainActivity.LOG_TAG, "MenuLeftLayout EnterAppCodeLayout()");

		this.context = context;
		
		try
		{
			inflate(context, R.layout.menu_left, this);

			initViews();	
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "MenuLeftLayout Exception:" + e.toString());
		}
	}

	@Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
        super.onLayout(changed, left, top, right, bottom);
    	Logger.logDebug(MainActivity.LOG_TAG, "MenuLeftLayout onLayout()");
     }
}
