/*
 * Shows an HTML help page from the app's assets in a WebView and wires an About button to
 * MainActivity. onActivityCreated builds the folder name help-<language>, and buildHelpPath picks
 * help_tablets.html or help.html inside it. If that asset is missing, it falls back to the help-en
 * folder. JavaScript and long presses are disabled on the WebView.
 */
package com.obtera.ds.tytanbt;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.obtera.ds.ds700app.R;

import java.io.IOException;
import java.io.InputStream;

public class HelpFragment extends Fragment {

	// ///////////////////////////////////////////////
	// Fields
	// ///////////////////////////////////////////////
	WebView helpWebView = null;
	Button aboutButton = null;
	
	/**
	 * Tests for an asset by opening and closing it. An IOException means it is absent and yields
	 * false.
	 */
	public static boolean assetExists(Context context, String fileName) {
		boolean result = false;
		try {
			// Try reading the file
			InputStream fs = context.getAssets().open(fileName);
			fs.close();
			result = true;
		}
		catch (IOException exc){
				// File does not exist !!!
		}
		return result;
	}
	
	
	// ///////////////////////////////////////////////
	// Initialization
	// ///////////////////////////////////////////////
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String helpFilePath = null;
		
		helpWebView = (WebView) getActivity().findViewById(R.id.webView_help);
		aboutButton = (Button) getActivity().findViewById(R.id.button_help_about);
		
		try {
			aboutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						MainActivity.instance.onClickAbout(null);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// try to load help file in local language		
			helpWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));
			helpWebView.getSettings().setJavaScriptEnabled(false);
			
			// no long clicks
			helpWebView.setOnLongClickListener(new View.OnLongClickListener() {
			    @Override
			    public boolean onLongClick(View v) {
			        return true;
			    }
			});
			helpWebView.setLongClickable(false);
			
			// load file
			helpFilePath = "help-" + LanguageFragment.getSupportedLanguage();
			helpFilePath = buildHelpPath(helpFilePath);
			
			// Only the localised path is checked; the help-en fallback is loaded without a check.
			if (!assetExists(getActivity(), helpFilePath)) {
				helpFilePath = "help-en";
				helpFilePath = buildHelpPath(
						helpFilePath);
			}
			
			Logger.logDebug(MainActivity.LOG_TAG, "HelpFragment "
					+" helpFilePath:" +helpFilePath);
			
			helpWebView.loadUrl("file:///android_asset/" +helpFilePath);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
		
		try {
			v = inflater.inflate(R.layout.fragment_help, container, false);

		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return v;
	}

	/**
	 * Appends the file name to the folder: help_tablets.html when MainActivity reports mandatory
	 * notifications, otherwise help.html, which is also used when MainActivity.instance is null.
	 */
	String buildHelpPath(String fileMask) {
		String result = "";
		MainActivity mainActivity = MainActivity.instance;
		
		if (mainActivity != null && MainActivity.isNotificationsMandatory(mainActivity)) {
			result = fileMask + "/help_tablets.html";
		}
		else {
			result = fileMask + "/help.html";
		}
		
		return result;
	}
}
