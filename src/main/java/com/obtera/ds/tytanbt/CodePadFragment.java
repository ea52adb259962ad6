/*
 * Numeric keypad screen that either checks a typed access code against AppSettings.appCode or,
 * when isDefiningCode is set, collects an old code, a new code and its repetition and stores the
 * new one. Digit and delete keys build enteredCode, which is shown as asterisks. The OK key either
 * dispatches on the static screenMode through onCodeAccepted, or appends to enteredCodes and
 * validates once three codes are held. A successful biometric prompt copies the stored code into
 * enteredCode and takes the same acceptance path. screenMode and isDefiningCode are static and are
 * read while the views are set up, so they must be set before the fragment's activity is created.
 * Wrong entries raise failCount; at three, mode 3 finishes the activity and mode 8 shows a reset
 * dialog.
 */
package com.obtera.ds.tytanbt;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;

import com.obtera.ds.ds700app.R;

import java.util.Vector;

import biometric.BiometricAuthenticator;
import biometric.BiometricCallback;
import biometric.BiometricSupport;

/**
 * Acts as its own BiometricCallback so startBiometricPrompt can pass this to authenticate. Only
 * the success callback and the lockout error change anything; the other callbacks only log.
 */
public class CodePadFragment extends Fragment implements	BiometricCallback
{
	/** screen used for defining new application code */
	public static boolean isDefiningCode = false;
	/**
	 * Read by setupButtons, getStartHintText, onCodeAccepted and handleDialogResult. 3 opens the
	 * home screen on a correct code and 8 opens settings. 3 and 5 hide the cancel button. The
	 * initial -1 matches none of these cases.
	 */
	public static int screenMode = -1;

	// ///////////////////////////////////////////////
	// Fields
	// ///////////////////////////////////////////////
	ImageView logoImage = null;
	TextView activeCarText = null;
	TextView titleText = null;
	TextView dspinText = null;
	TextView leftButton = null;
	ImageView num0Image = null;
	ImageView num1Image = null;
	ImageView num2Image = null;
	ImageView num3Image = null;
	ImageView num4Image = null;
	ImageView num5Image = null;
	ImageView num6Image = null;
	ImageView num7Image = null;
	ImageView num8Image = null;
	ImageView num9Image = null;
	ImageView delButton = null;
	ImageView okButton = null;

	/**
	 * While a code is being defined: index 0 holds the old code, 1 the new code and 2 the repeated
	 * new code. Elements are cast back to String when read. addDefaultCodeIfNeeded can pre-fill
	 * index 0.
	 */
	Vector enteredCodes = new Vector();
	AlertDialog dialog = null;
	/**
	 * Digits typed so far, at most 9 characters. It is reset to empty after each code is moved
	 * into enteredCodes.
	 */
	String enteredCode = "";
	@SuppressWarnings("unused")
	int pinState = -1;
	/**
	 * Counts wrong entries for this fragment instance and is never reset here; each path that
	 * increments it acts once it reaches 3.
	 */
	int failCount = 0;
	long lastActionTime = 0;

	/**
	 * Static so that the static cancelBiometric can reach it. startBiometricPrompt replaces it
	 * with a new prompt each time.
	 */
	static BiometricAuthenticator biometricPrompt = null;

	@Override
	public void onAuthenticationError(int errorCode, CharSequence errString) {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onAuthenticationError(): " +"[" +errorCode +"] " +errString);
		// On lockout the running prompt is cancelled; all other error codes are only logged.
		if (errorCode == BiometricPrompt.ERROR_LOCKOUT) {
			try {
				if (biometricPrompt != null) {
					biometricPrompt.cancelAuthentication();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onAuthenticationCancelled() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onAuthenticationCancelled()");
	}

	@Override
	public void onAuthenticationFailed() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onAuthenticationFailed()");
	}

	@Override
	public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onAuthenticationHelp(): " +helpString);
	}

	@Override
	public void onAuthenticationSuccessful() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onAuthenticationSuccessful()");
		// Copying the stored code into enteredCode makes the equality checks in tryGoToMenuMain
		// and tryGoToSettings succeed, so a biometric match acts like typing the correct code.
		enteredCode = AppSettings.appCode;
		onCodeAccepted();
	}

	@Override
	public void onBiometricAuthenticationInternalError(String message) {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onBiometricAuthenticationInternalError(): " +message);
	}

	@Override
	public void onBiometricAuthenticationNotAvailable() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onBiometricAuthenticationNotAvailable()");
	}

	@Override
	public void onBiometricAuthenticationNotSupported() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onBiometricAuthenticationNotSupported()");
	}

	@Override
	public void onBiometricAuthenticationPermissionNotGranted() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onBiometricAuthenticationPermissionNotGranted()");
	}

	@Override
	public void onSdkVersionNotSupported() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment biometricCallback onSdkVersionNotSupported()");
	}

	/**
	 * Gives haptic feedback on key presses unless the ringer is silent. Any exception, including a
	 * null MainActivity.instance, is caught and printed.
	 */
	public static void vibrateFeedback() {
		try {
			AudioManager audioMgr = (AudioManager) MainActivity.instance.getSystemService(
					Context.AUDIO_SERVICE);
			int ringerMode = audioMgr.getRingerMode();
			switch (ringerMode) {
				case AudioManager.RINGER_MODE_SILENT :
					break;

				default :
					Vibrator vibrator = (Vibrator) MainActivity.instance
							.getSystemService(Context.VIBRATOR_SERVICE);

					if (vibrator != null) {
						vibrator.cancel();
					}
					// The pattern alternates off and on durations in milliseconds: wait 10,
					// vibrate 35, pause 100. Repeat index -1 plays it once.
					final long[] pattern = {10, 35, 100};
					vibrator.vibrate(pattern, -1);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing unless biometrics are enabled in AppSettings.
	 */
	static void cancelBiometric() {
		if (AppSettings.useBiometric) {				
			try {
				if (biometricPrompt != null) {
					biometricPrompt.cancelAuthentication();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	
	/**
	 * Reached after the third wrong code in tryGoToSettings. Its OK button goes through
	 * handleDialogResult, whose switch has no case for mode 8.
	 */
	void showResetCodeDialog() {
		AppDialog dialog = new AppDialog(MainActivity.instance, true);
		dialog.setMessage(getString(R.string.STR_ENTER_CODE_ERROR_INFO_RESET_CODE));
		dialog.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleDialogResult();
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.showOverlay();
	}
	
	void showOldCodeIncorrectDialog() {
		AppDialog dialog = new AppDialog(MainActivity.instance, true);
		dialog.setMessage(getString(R.string.STR_ENTER_CODE_ERROR_OLD_CODE_INCORRECT));
		dialog.setPositiveButton(android.R.string.yes, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// failCount counts old-code failures from pressOkKey together with earlier wrong
				// codes; once it reaches 3, confirming the dialog leaves the screen.
				if (failCount >= 3) {
					FragmentNavigator.navigateBack(MainActivity.instance);
				}
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.showOverlay();
	}

	/**
	 * Mode 3 path. On a match the home screen is opened. Each mismatch shows a toast, and on the
	 * third mismatch the host activity is finished: failCount goes 0→1→2→3, then finish.
	 */
	void tryGoToMenuMain() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment tryGoToMenuMain");
		try {
			if (enteredCode.equals(AppSettings.appCode)) {
				MainActivity.instance.initHomeScreen();
			}
			else {
				Toast.makeText(
						this.getActivity(), 
						R.string.STR_INCORRECT_CODE, 
						Toast.LENGTH_SHORT).show();
				failCount++;
				if (failCount >= 3) {
					this.getActivity().finish();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Mode 8 path. A match first initialises the home screen and then shows settings. The third
	 * mismatch shows the reset dialog instead of finishing.
	 */
	void tryGoToSettings() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment tryGoToSettings");
		try {
			if (enteredCode.equals(AppSettings.appCode)) {
				MainActivity.instance.initHomeScreen();
				FragmentNavigator.showSettings(MainActivity.instance);
			}
			else {
				Toast.makeText(
						getActivity(), 
						R.string.STR_INCORRECT_CODE, 
						Toast.LENGTH_SHORT).show();
				failCount++;
				if (failCount >= 3) {
					showResetCodeDialog();
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Picks the prompt by how many codes are already stored: 0 asks for the old code, 1 for the
	 * first new code, 2 for the repetition. Outside defining mode the title is left unchanged.
	 */
	void updateTitle() {
		try {
			if (isDefiningCode) {
				if (enteredCodes.size() == 0) {
					titleText.setText(MainActivity.instance.getResources().getString(
							R.string.STR_ENTER_CODE_TITLE_DEFINE_CODE_OLD_CODE));
				}
				else if (enteredCodes.size() == 1) {
					titleText.setText(MainActivity.instance.getResources().getString(
							R.string.STR_ENTER_CODE_TITLE_DEFINE_CODE_FIRST_CODE));
				}
				else if (enteredCodes.size() == 2) {
					titleText.setText(MainActivity.instance.getResources().getString(
							R.string.STR_ENTER_CODE_TITLE_DEFINE_CODE_SECOND_CODE));
				}
				else {
					titleText.setText("");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows one asterisk per typed digit, so "1234" is shown as "****". An empty code clears the
	 * display.
	 */
	void updateMaskDisplay() {
		String txt = "";
		int len = enteredCode.length();
		
		if (len > 0) {
			for (int i = 0; i < enteredCode.length(); i++) {
				txt = txt +"*";
			}
		}
		dspinText.setText(txt);
	}

	/**
	 * The start hint exists only in mode 3; every other mode gets an empty string.
	 */
	String getStartHintText() {
		String txt = "";
		
		if (screenMode != 3) {
			return txt;
		}
		txt = MainActivity.instance.getResources().getString(
					R.string.STR_ENTER_CODE_TO_START);

		return txt;
	}

	/**
	 * Relies on the view fields looked up in onActivityCreated. addDefaultCodeIfNeeded sits
	 * outside the try, so it still runs if wiring the views throws.
	 */
	void setupButtons() {
		try {
			logoImage.setVisibility(View.GONE);
			updateMaskDisplay();

			if (AppSettings.debugUsePairWithSnAndPassword) {
			}
			
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressCancelKey();
				}
			});

			if (screenMode == 3) {
				// no cancel button in this mode
				leftButton.setVisibility(View.INVISIBLE);
			}
			if (screenMode == 5) {
				// no cancel button in this mode
				leftButton.setVisibility(View.INVISIBLE);
			}

			try {
				if (isDefiningCode) {
					// Cleared here so that the default code added by addDefaultCodeIfNeeded at the
					// end becomes the only stored entry.
					this.enteredCodes.clear();
					String titleTxt = MainActivity.instance.getResources().getString(
							R.string.STR_ENTER_CODE_TITLE_DEFINE_CODE);
					
					activeCarText.setText(titleTxt);
					updateTitle();
				}
				else {
					activeCarText.setText(getStartHintText());

					titleText.setText(
							MainActivity.instance.getResources().getString(
									R.string.STR_ENTER_CODE_TO_START));
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// numbers
			num0Image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressDigit("0");
				}
			});			

			num1Image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressDigit("1");
				}
			});			

			num2Image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressDigit("2");
				}
			});			

			num3Image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressDigit("3");
				}
			});			

			num4Image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressDigit("4");
				}
			});			

			num5Image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressDigit("5");
				}
			});			

			num6Image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressDigit("6");
				}
			});			

			num7Image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressDigit("7");
				}
			});			

			num8Image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressDigit("8");
				}
			});			

			num9Image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressDigit("9");
				}
			});	
			
			// buttons
			delButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressDeleteKey();
				}
			});

			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pressOkKey();
				}
			});
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		addDefaultCodeIfNeeded();
	}
	
	/**
	 * Compares index 0 with the stored code, ignoring case. It is false when nothing is stored or
	 * when an exception is caught.
	 */
	boolean isOldCodeValid() {
		boolean result = false;
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment validateEnteredOldCode()");
		
		try {
			if (enteredCodes.size() > 0) {
				String strOldCode = (String)enteredCodes.elementAt(0);
				Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment validateEnteredOldCode() strOldCode length: " 
						+strOldCode.length());
				if (strOldCode.equalsIgnoreCase(AppSettings.appCode)) {
					result = true;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	/**
	 * Compares the new code with its repetition, ignoring case. pressOkKey calls it only after the
	 * third code has been added, so indexes 1 and 2 exist there. Any caught exception gives false.
	 */
	boolean codesMatch() {
		try {
			if (enteredCodes.size() >= 2) {
				String firstNewCode = (String)enteredCodes.elementAt(1);
				String repeatedCode = (String)enteredCodes.elementAt(2);
				if (firstNewCode.equalsIgnoreCase(repeatedCode)) {
					return true;
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	void showDifferentCodesDialog() {
		AppDialog dialog = new AppDialog(MainActivity.instance, true);
		dialog.setMessage(getString(R.string.STR_ENTER_CODE_ERROR_INFO_DIFFERENT_CODES));
		dialog.setPositiveButton(android.R.string.yes, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.showOverlay();
	}

	/**
	 * Index 1 becomes the new app code and is saved. The success toast shows the new code, and
	 * then the screen navigates back.
	 */
	void applyNewCode() {
		try {
			AppSettings.appCode = (String)enteredCodes.elementAt(1);

			AppSettings.saveSettings(MainActivity.instance);
			String txt = getResources().getString(R.string.STR_SETTINGS_DEFINE_APP_CODE_SUCCESS);
			txt = txt +" " +AppSettings.appCode;
			
			Toast.makeText(
					this.getActivity(), 
					txt, 
					Toast.LENGTH_SHORT).show();
			
			FragmentNavigator.navigateBack(getActivity());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requires at least 4 digits. Together with pressDigit's cap of 9, an accepted code has 4 to 9
	 * digits.
	 */
	boolean isMinLengthReached() {
		try {
			if (enteredCode.length() >= 4) {
				return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * While the stored code still equals the default, the default is recorded as the already
	 * entered old code. enteredCodes then has size 1, the title asks for the first new code, and
	 * the user types only the new code twice.
	 */
	void addDefaultCodeIfNeeded() {
		try {
			// default code still set: take it as the already entered old code
			if (AppSettings.appCode.equalsIgnoreCase(
					AppSettings.defaultAppCode)) {
				enteredCodes.add(AppSettings.defaultAppCode);
				updateTitle();
				enteredCode = "";
				updateMaskDisplay();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a fresh prompt with localised texts and registers this fragment as the callback. It
	 * is skipped when biometrics are off or unavailable.
	 */
	void startBiometricPrompt() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment initBiometric()");
		
		if (AppSettings.useBiometric && isBiometricAvailable()) {				
			biometricPrompt = new BiometricAuthenticator.
					BiometricAuthenticatorBuilder(MainActivity.instance)
					.setTitle(
							MainActivity.instance.getResources().getString(
									R.string.STR_BIOMETRIC_TITLE))
					.setSubtitle(
							MainActivity.instance.getResources().getString(
									R.string.STR_BIOMETRIC_SUBTITLE))
					.setDescription(
							MainActivity.instance.getResources().getString(
									R.string.STR_BIOMETRIC_DESCRIPTION))
					.setNegativeButtonText(
							MainActivity.instance.getResources().getString(
									R.string.STR_BIOMETRIC_NEGATIVE_BUTTON))
					.build();
			
			biometricPrompt.authenticate(this);
		}
	}

	/**
	 * Each check returns false as soon as it fails. Defining mode is excluded first, so a
	 * biometric match can never fill in the old code.
	 */
	boolean isBiometricAvailable() {
		if (isDefiningCode) {
			return false;
		}
		
		if (!BiometricSupport.isSdkVersionSupported()) {
			return false;
		}
		if (!BiometricSupport.isHardwareSupported(
				MainActivity.instance)) {
			return false;
		}
		if(!BiometricSupport.isBiometricEnrolled(
				MainActivity.instance)) {
			return false;
		}
		if (!BiometricSupport.isPermissionGranted(
				MainActivity.instance)) {
			return false;
		}
		
		return true;
	}

	/**
	 * Only modes 3 and 8 react; in any other mode OK does nothing once the code is complete.
	 */
	void onCodeAccepted() {
		if (screenMode == 3) {
			tryGoToMenuMain();
		}				
		else if (screenMode == 8) {
			tryGoToSettings();
		}				
		
	}

	/**
	 * Resets FragmentNavigator's back-press counter on every key. Digits past the ninth are
	 * dropped, but the key still vibrates.
	 */
	void pressDigit(String txt) {
		vibrateFeedback();
		FragmentNavigator.backPressCount = 0;
		
		int maxPasswordLength = 9;
		if (enteredCode.length() < maxPasswordLength) {
			enteredCode = enteredCode +txt;
			updateMaskDisplay();
		}
	}

	/**
	 * On an empty code the key only vibrates and resets the counter.
	 */
	void pressDeleteKey() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment pressDel()");
		vibrateFeedback();
		FragmentNavigator.backPressCount = 0;
		if (enteredCode.length() > 0) {
			enteredCode = enteredCode.substring(0, enteredCode.length() - 1);
			updateMaskDisplay();			
		}		
	}

	void pressCancelKey() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment pressCancel()");
		cancelBiometric();
		FragmentNavigator.navigateBack(getActivity());		
	}

	/**
	 * Trace with the default code still set: enteredCodes starts as [default]. Typing 5678 and OK
	 * gives [default, 5678]. Typing 5678 again gives [default, 5678, 5678]; the old code is valid
	 * and the codes match, so the new code is applied. A mismatch clears everything and re-adds
	 * the default.
	 */
	void pressOkKey() {
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment pressOk()");
		vibrateFeedback();
		FragmentNavigator.backPressCount = 0;
		
		// An empty entry is ignored in every mode.
		if (enteredCode.length() < 1) {
			return;
		}

		// defining application access code
		if (isDefiningCode) {
			if (enteredCodes.size() == 0) {
				// minimal leangth
				if (!isMinLengthReached()) {
					return;
				}
				enteredCodes.add(enteredCode);
				updateTitle();
				enteredCode = "";
				
				updateMaskDisplay();
				return;
			}
			else if (enteredCodes.size() == 1) {
				// minimal leangth
				if (!isMinLengthReached()) {
					return;
				}
				enteredCodes.add(enteredCode);
				updateTitle();
				enteredCode = "";
				updateMaskDisplay();
				return;
			}
			else {
				if (!isMinLengthReached()) {
					return;
				}
				enteredCodes.add(enteredCode);
				updateTitle();
				// The old code is checked only after all three entries, so a wrong old code is
				// reported after the new code has been typed twice.
				if (!isOldCodeValid()) {
					showOldCodeIncorrectDialog();
					enteredCodes.clear();
					enteredCode = "";
					updateMaskDisplay();
					updateTitle();
					// Incremented after the dialog is shown, but the dialog reads failCount only
					// when its button is clicked, so it sees this increment.
					failCount++;
					// add default code
					addDefaultCodeIfNeeded();
					return;
				}
									
				if (codesMatch()) {
					applyNewCode();
					return;
				}
				showDifferentCodesDialog();
				enteredCodes.clear();
				enteredCode = "";
				updateMaskDisplay();
				updateTitle();
				
				// add default code
				addDefaultCodeIfNeeded();
				return;
			}
		}

		// Reached only outside defining mode.
		onCodeAccepted();
	}

	/**
	 * Looks up views through the activity rather than the fragment's own view, so the inflated
	 * layout must already be attached. Buttons are set up first, then the biometric prompt starts,
	 * then a toast warns if the default code is still in use.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment onActivityCreated()");

		// logo
		logoImage = (ImageView) getActivity().findViewById(R.id.imageView_enter_code_logo); 
		activeCarText = (TextView) getActivity().findViewById(R.id.textView_enter_code_active_car);		
		// title
		titleText = (TextView) getActivity().findViewById(R.id.textView_enter_code_title);		
		// display
		dspinText = (TextView) getActivity().findViewById(R.id.textView_enter_code_dspin);		
		// buttons
		leftButton = (TextView) getActivity().findViewById(R.id.textView_enter_code_left_button);

		num0Image = (ImageView) getActivity().findViewById(R.id.imageView_num0);
		num1Image = (ImageView) getActivity().findViewById(R.id.imageView_num1);
		num2Image = (ImageView) getActivity().findViewById(R.id.imageView_num2);
		num3Image = (ImageView) getActivity().findViewById(R.id.imageView_num3);
		num4Image = (ImageView) getActivity().findViewById(R.id.imageView_num4);
		num5Image = (ImageView) getActivity().findViewById(R.id.imageView_num5);
		num6Image = (ImageView) getActivity().findViewById(R.id.imageView_num6);
		num7Image = (ImageView) getActivity().findViewById(R.id.imageView_num7);
		num8Image = (ImageView) getActivity().findViewById(R.id.imageView_num8);
		num9Image = (ImageView) getActivity().findViewById(R.id.imageView_num9);
		delButton = (ImageView) getActivity().findViewById(R.id.imageView_num_del);
		okButton = (ImageView) getActivity().findViewById(R.id.imageView_num_ok);
		
		setupButtons();
		startBiometricPrompt();
		if (AppSettings.appCode.equalsIgnoreCase(
				AppSettings.defaultAppCode)
				&& !isDefiningCode) {
			Toast.makeText(
					MainActivity.instance, 
					MainActivity.instance.getResources().getString(
						R.string.STR_ENTER_PIN_CODE_DEFAULT_CODE), 
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The locale is applied before inflating so the layout's strings use appLocale. If inflation
	 * throws, null is returned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
		try {
			AppSettings.setLocale(MainActivity.instance, AppSettings.appLocale);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			v = inflater.inflate(
					R.layout.fragment_enter_code, container, false);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment onResume()");
	}

	/**
	 * Cancels the dialog held in the field when one is set.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment onPause()");
		if (dialog != null) {
			dialog.cancel();
		}
	}

	/**
	 * Cancels any running biometric prompt once the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.logDebug(MainActivity.LOG_TAG, "EnterCodeFragment onDestroy()");
		cancelBiometric();
	}

	/**
	 * Maps the mode to the action taken after the reset dialog: 2 opens home, 3 to 5 finish the
	 * activity, 6 and 9 show the more screen, 7 opens the request screen, and any other mode does
	 * nothing.
	 */
	void handleDialogResult() {
		switch (CodePadFragment.screenMode) {
			case 2:
				MainActivity.instance.initHomeScreen();
				break;
			case 3:
			case 4:
			case 5:
				getActivity().finish();
				break;
			case 6:
			case 9:
				FragmentNavigator.showMore(MainActivity.instance);
				break;
			case 7:
				FragmentNavigator.openRequestScreen(MainActivity.instance);
				break;
			default:
				break;
		}
	}
	
}
