/*
 * Builds the settings screen from views found in the host activity, shows each AppSettings value
 * in its checkbox, and writes it back and saves on every click. Ticking the use-code box opens a
 * define dialog when the app code still equals the default code, or an enable notice otherwise;
 * confirming the define or change dialog opens a PinKeyboardView overlay for entering a code. The
 * theme boxes store 0, 1 or 2 and restart the activity, and the new launch waits until
 * onDestroy(). onResume() schedules a one-shot refresh of the biometric controls 20 ms later, and
 * onBackPressedHandled() closes the topmost overlay before navigating back.
 */
package com.obtera.ds.tytanbt;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.obtera.ds.ds700app.R;

import java.util.Timer;
import java.util.TimerTask;

public class SettingsFragment extends Fragment implements View.OnClickListener, ValetCallback {

    AlertDialog dialog = null;

    /**
     * Integer view tags that onClick() switches on; only languageTag has a case there.
     */
    final int useCodeTag = 103;
    final int changeCodeTag = 104;
    final int languageTag = 105;

    Button languageButton;
    Button changeCodeButton;

    CheckBox useCodeCheck;
    CheckBox vibrationCheck;
    CheckBox soundCheck;
    CheckBox notchFixCheck;
    CheckBox biometricCheck;
    CheckBox lightThemeCheck;
    CheckBox nightThemeCheck;
    CheckBox systemThemeCheck;

    ImageView biometricIcon;
    ImageView languageFlag;

    /**
     * Each of these three dialog fields is set when its dialog is shown and cleared by its buttons
     * or by onBackPressedHandled(). The back handler closes the first non-null one.
     */
    AppDialog appCodeChangeAlert;

    AppDialog appCodeDefineAlert;

    AppDialog appCodeEnableAlert;

    /**
     * Set by restartActivity and launched in onDestroy(), so the new activity starts only after this fragment
     * is torn down.
     */
    Intent restartIntent = null;

    /**
     * One-shot timer created in onResume() and cancelled and cleared in onPause().
     */
    Timer timer;

    public String pendingText = "";

    class SettingsRefreshTask extends TimerTask {
        @Override
        public void run() {
            // Runs off the UI thread, so the checkbox update is posted to it; the update is
            // skipped when MainActivity.instance is null.
            if (MainActivity.instance != null) {
                MainActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshBiometricControls();
                    }
                });
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        try {
            // Returns null if inflation throws.
            view = inflater.inflate(R.layout.fragment_settings, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views come from the activity hierarchy, not from this fragment's own view. All setup
        // below runs in one try block, so a missing view stops the remaining listeners from being
        // attached.
        languageButton = (Button) getActivity().findViewById(R.id.button_language);
        languageFlag = (ImageView) getActivity().findViewById(R.id.imageView_settings_language_selected_flag);
        useCodeCheck = (CheckBox) getActivity().findViewById(R.id.checkBox_use_code);
        changeCodeButton = (Button) getActivity().findViewById(R.id.button_settings_change_code);
        vibrationCheck = (CheckBox) getActivity().findViewById(R.id.checkBox_use_vibrations);
        soundCheck = (CheckBox) getActivity().findViewById(R.id.checkBox_settings_play_sound_in_manual_auth_notifications);
        notchFixCheck = (CheckBox) getActivity().findViewById(R.id.checkBox_settings_notch_fix);
        biometricCheck = (CheckBox) getActivity().findViewById(R.id.checkBox_settings_use_biometric);
        biometricIcon = (ImageView) getActivity().findViewById(R.id.imageView_settings_use_biometric);
        lightThemeCheck = (CheckBox) getActivity().findViewById(R.id.checkBox_settings_theme_light);
        nightThemeCheck = (CheckBox) getActivity().findViewById(R.id.checkBox_settings_theme_night);
        systemThemeCheck = (CheckBox) getActivity().findViewById(R.id.checkBox_settings_theme_system);

        try {
            languageButton.setTag(languageTag);
            languageButton.setOnClickListener(this);

            useCodeCheck.setTag(useCodeTag);
            // Only ticks the box when protection is on; the box's unticked default covers the off
            // case.
            if (AppSettings.isAppCodeProtected) {
                useCodeCheck.setChecked(true);
            }
            useCodeCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onUseCodeToggled();
                }
            });

            biometricCheck.setChecked(AppSettings.useBiometric);
            // Biometric login can only be toggled while app-code protection is ticked.
            biometricCheck.setEnabled(useCodeCheck.isChecked());
            biometricCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppSettings.useBiometric = biometricCheck.isChecked();
                    AppSettings.saveSettings(getActivity());
                }
            });
            biometricIcon.setImageResource(useCodeCheck.isChecked() ? R.drawable.btc_ic_settings_biometric : R.drawable.btc_ic_settings_biometric_disabled);

            changeCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onChangeCodeClicked();
                }
            });

            vibrationCheck.setChecked(AppSettings.useVibrations);
            vibrationCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppSettings.useVibrations = vibrationCheck.isChecked();
                    AppSettings.saveSettings(getActivity());
                }
            });

            soundCheck.setChecked(AppSettings.playSoundInManAuthNotifications);
            soundCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppSettings.playSoundInManAuthNotifications = soundCheck.isChecked();
                    AppSettings.saveSettings(getActivity());
                }
            });

            notchFixCheck.setChecked(AppSettings.isNotchFix);
            notchFixCheck.setOnClickListener(new View.OnClickListener()  {
                @Override
                public void onClick(View v) {
                    AppSettings.isNotchFix = notchFixCheck.isChecked();
                    AppSettings.saveSettings(getActivity());
                    // Besides saving, this tells the activity to apply the notch setting at once.
                    MainActivity.instance.updateNotchFix();
                }
            });

            // Ticks the box that matches AppSettings.appTheme. The theme click handlers save and
            // restart the activity; they do not re-tick the boxes here.
            refreshThemeChecks();
            lightThemeCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onThemeLightClicked();
                }
            });
            nightThemeCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onThemeDarkClicked();
                }
            });
            systemThemeCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onThemeSystemClicked();
                }
            });

            // Runs right away as well as from the timer 20 ms after onResume().
            refreshBiometricControls();
            refreshLanguageFlag();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Cancels the 20 ms task if it has not run yet and closes any open dialog. It hides
            // the define-code overlay but keeps its reference, so a later back press still finds
            // it.
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            if (appCodeDefineAlert != null) {
                appCodeDefineAlert.hideOverlay();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Relaunches the activity after a theme change
        if (restartIntent != null) {
            // Launches only when restartActivity() has stored an intent. Finishing the activity
            // tears down this fragment, which is how control reaches this point.
            startActivity(restartIntent);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A cancelled Timer cannot be reused, so each resume creates a new one; its single task
        // runs once after 20 ms.
        timer = new Timer();
        SettingsRefreshTask refreshTimerTask = new SettingsRefreshTask();
        timer.schedule(refreshTimerTask, 20);
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {
        // When this callback fires while the stored app code still equals the default, protection
        // is switched off and saved, and the box is synced to match. Each step has its own try
        // block, so a failure while saving does not stop the box update.
        Logger.logDebug(MainActivity.LOG_TAG, "SettingsFragment onAppCodeChanged()");
        try {
            if (AppSettings.appCode.equalsIgnoreCase(AppSettings.defaultAppCode)) {
                AppSettings.isAppCodeProtected = false;
                AppSettings.saveSettings(MainActivity.instance);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            useCodeCheck.setChecked(AppSettings.isAppCodeProtected);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onError(String s) {

    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onResult(String code, String code2, String result) {
        Logger.logDebug(MainActivity.LOG_TAG, "SettingsFragment startPairWithSNAndPassword()");
    }

    /**
     * Handles back in priority order: an open PIN keyboard first, then the define, change and
     * enable dialogs. It navigates back only when none of these is open.
     */
    public void onBackPressedHandled() {
        Logger.logDebug(MainActivity.LOG_TAG, "SettingsFragment onBackPressed()");
        if (PinKeyboardView.instance != null) {
            PinKeyboardView.instance.onBackClicked();
            // Protection follows the box; onDisconnected has unticked it if no code was ever
            // confirmed.
            AppSettings.isAppCodeProtected = useCodeCheck.isChecked();
            AppSettings.saveSettings(MainActivity.instance);
        } else if (appCodeDefineAlert != null) {
            appCodeDefineAlert.hideOverlay();
            appCodeDefineAlert = null;
        } else if (appCodeChangeAlert != null) {
            appCodeChangeAlert.hideOverlay();
            appCodeChangeAlert = null;
        } else if (appCodeEnableAlert != null) {
            appCodeEnableAlert.hideOverlay();
            appCodeEnableAlert = null;
        } else {
            FragmentNavigator.navigateBack(MainActivity.instance);
        }
    }

    @Override
    public void onClick(View view) {
        // Only languageButton is registered with this listener; any other view sent here would
        // need an Integer tag, or the cast throws.
        int tag = (Integer) view.getTag();

        switch (tag) {
            case languageTag:
                FragmentNavigator.openLanguage(getActivity());
                break;
        }
    }

    void refreshLanguageFlag() {
        try {
            // supportedLanguages entries 0, 1 and 2 map to the flag_pl, flag_en and flag_de
            // drawables by case-insensitive match; any other locale hides the flag.
            if (AppSettings.appLocale.equalsIgnoreCase(LanguageFragment.supportedLanguages[0])) {
                languageFlag.setImageResource(R.drawable.btc_settings_flag_pl);
            } else if (AppSettings.appLocale.equalsIgnoreCase(LanguageFragment.supportedLanguages[1])) {
                languageFlag.setImageResource(R.drawable.btc_settings_flag_en);
            } else if (AppSettings.appLocale.equalsIgnoreCase(LanguageFragment.supportedLanguages[2])) {
                languageFlag.setImageResource(R.drawable.btc_settings_flag_de);
            }
            else {
                languageFlag.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "SettingsFragment refreshLangFlag() Exception: " + e);
        }
    }

    /**
     * The enabled state, the alpha (1.0 or 0.5) and the icon of both biometric controls follow the
     * use-code box, so biometric login cannot be changed while protection is off.
     */
    void refreshBiometricControls() {
        try {
            biometricCheck.setEnabled(useCodeCheck.isChecked());
            biometricCheck.setAlpha(useCodeCheck.isChecked() ? 1.0f : 0.5f);
            biometricCheck.invalidate();
            biometricIcon.setImageResource(useCodeCheck.isChecked() ? R.drawable.btc_ic_settings_biometric : R.drawable.btc_ic_settings_biometric_disabled);
            biometricIcon.setAlpha(!useCodeCheck.isChecked() ? 0.5f : 1.0f);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "SettingsFragment refreshBiometricSwitch() Exception: " + e);
        }
    }

    void onThemeLightClicked() {
        Logger.logDebug(MainActivity.LOG_TAG, "SettingsFragment onClick_ThemeLight()");
        // 0, 1 and 2 are the values refreshThemeChecks() reads. Each theme handler saves before
        // restarting, so the value is stored before the activity finishes.
        AppSettings.appTheme = 0;
        AppSettings.saveSettings(MainActivity.instance);
        restartActivity();
    }

    void onThemeDarkClicked() {
        Logger.logDebug(MainActivity.LOG_TAG, "SettingsFragment onClick_ThemeDark()");
        AppSettings.appTheme = 1;
        AppSettings.saveSettings(MainActivity.instance);
        restartActivity();
    }

    void onThemeSystemClicked() {
        Logger.logDebug(MainActivity.LOG_TAG, "SettingsFragment onClick_ThemeSystem()");
        AppSettings.appTheme = 2;
        AppSettings.saveSettings(MainActivity.instance);
        restartActivity();
    }

    // Theme values: 0 = light, 1 = dark, 2 = system
    void refreshThemeChecks() {
        try {
            lightThemeCheck.setChecked(AppSettings.appTheme == 0);
            nightThemeCheck.setChecked(AppSettings.appTheme == 1);
            systemThemeCheck.setChecked(AppSettings.appTheme == 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void onChangeCodeClicked() {
        showAppCodeChangeAlert();
    }

    /**
     * The box's new state is saved at once, before any dialog is answered. For example, ticking
     * the box while the code is still the default saves protection as true, and only the define
     * dialog's Cancel reverts it to false. Unticking just saves false and shows no dialog.
     */
    void onUseCodeToggled() {
        Logger.logDebug(MainActivity.LOG_TAG, "SettingsFragment onClick_AppCodeProtectedEnable() cbUseAppSecure.isChecked(): " + useCodeCheck.isChecked());
        if (useCodeCheck.isChecked()){
            if (AppSettings.appCode.equalsIgnoreCase(AppSettings.defaultAppCode)) {
                showAppCodeDefineAlert();
            } else {
                showAppCodeEnableAlert();
            }
        }
        AppSettings.isAppCodeProtected = useCodeCheck.isChecked();
        refreshBiometricControls();
        AppSettings.saveSettings(getActivity());
    }

    void showAppCodeDefineAlert() {
        Logger.logDebug(MainActivity.LOG_TAG, "SettingsFragment showAppCodeDefineAlert()");

        // The #appCodeDefault# placeholder in the resource string is replaced with the default
        // code, so the message shows it.
        String msg = getResources().getString(R.string.STR_SETTINGS_DEFINE_APP_CODE_INFO).replace("#appCodeDefault#", AppSettings.defaultAppCode);

        appCodeDefineAlert = new AppDialog(MainActivity.instance, true);
        appCodeDefineAlert.setMessage(msg);
        appCodeDefineAlert.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.logDebug(MainActivity.LOG_TAG, "SettingsFragment showAppCodeDefineAlert() onClickOK");
                appCodeDefineAlert = null;
               // Clears the reference first, so back handling no longer treats this dialog as
               // open, then shows the PIN keyboard.
               openAppCodeChangeKeyboard();
            }
        });
        appCodeDefineAlert.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel undoes the tick made in onUseCodeToggled(): the box, the stored flag and
                // the biometric controls all go back to off, and the change is saved.
                appCodeDefineAlert = null;
                useCodeCheck.setChecked(false);
                AppSettings.isAppCodeProtected = useCodeCheck.isChecked();
                refreshBiometricControls();
                AppSettings.saveSettings(getActivity());
            }
        });
        appCodeDefineAlert.setCanceledOnTouchOutside(true);
        appCodeDefineAlert.showOverlay();
    }

    /**
     * Information only: OK just clears the reference and leaves the stored code as it is.
     */
    void showAppCodeEnableAlert() {
        String msg = getString(R.string.STR_SETTINGS_ENABLE_APP_CODE_INFO);

        appCodeEnableAlert = new AppDialog(MainActivity.instance, true);
        appCodeEnableAlert.setMessage(msg);
        appCodeEnableAlert.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appCodeEnableAlert = null;
            }
        });
        appCodeEnableAlert.setCanceledOnTouchOutside(true);
        appCodeEnableAlert.showOverlay();
    }

    /**
     * Follows the same pattern as the define dialog but is reached from the change-code button; OK
     * opens the PIN keyboard, and there is no cancel button.
     */
    void showAppCodeChangeAlert() {
        Logger.logDebug(MainActivity.LOG_TAG, "SettingsFragment showAppCodeChangeAlert()");

        appCodeChangeAlert = new AppDialog(MainActivity.instance, true);
        String msg = getString(R.string.STR_SETTINGS_CHANGE_APP_CODE_INFO);
        appCodeChangeAlert.setMessage(msg);
        appCodeChangeAlert.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appCodeChangeAlert = null;

                openAppCodeChangeKeyboard();
            }
        });
        appCodeChangeAlert.setCanceledOnTouchOutside(true);
        appCodeChangeAlert.showOverlay();
    }

    /**
     * Stores the activity's own intent with flags for a fresh, animation-free start, then finishes
     * the activity; the launch happens in onDestroy().
     */
    void restartActivity() {
        try {
            // getIntent() returns the activity's current intent, so the flags are added to that
            // same object.
            restartIntent = MainActivity.instance.getIntent();
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            MainActivity.instance.finish();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logDebug(MainActivity.LOG_TAG, "SettingsFragment restartApp() Exception: " + e);
        }
    }

    /**
     * PinKeyboardView.instance works as a single-instance guard: while a keyboard is open, further
     * calls do nothing. The keyboard is given this fragment, added over the whole content area
     * with MATCH_PARENT in both directions, and shown with an animation.
     */
    void openAppCodeChangeKeyboard() {
        Logger.logInfo(MainActivity.LOG_TAG, "SettingsFragment openAppCodeChange()");
        try {
            if (PinKeyboardView.instance == null) {
                PinKeyboardView.instance = new PinKeyboardView(MainActivity.instance, this, 3);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                MainActivity.instance.addContentView(PinKeyboardView.instance, lp);
                PinKeyboardView.instance.showAnimated();
            }
        } catch (Exception e) {
            Logger.logInfo(MainActivity.LOG_TAG, "BTCActivity showLayout_BTC_ModuleAddEnterModuleSN() Exception: " + e);
            e.printStackTrace();
        }
    }

}
