/*
 * Lets the user switch the app between Polish, English and German using three buttons, and applies
 * the choice at once. Once the activity exists, initViews finds the buttons in the host activity's
 * view tree. It tags each button with its index into supportedLanguages, makes this fragment their
 * click listener and logs the device locale lists. A click turns the tag back into a language code
 * and stores it through AppSettings, then rebuilds the UI with the new locale.
 * getSupportedLanguage checks AppSettings.appLocale against that same list.
 */
package com.obtera.ds.tytanbt;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.os.ConfigurationCompat;
import androidx.core.os.LocaleListCompat;
import androidx.fragment.app.Fragment;

import com.obtera.ds.ds700app.R;

import java.util.Locale;

public class LanguageFragment extends Fragment implements View.OnClickListener
{
    public static String[] languageCodes = { "pl" , "en" , "de" };
    /**
     * Order matters: each index must match a button tag set in initViews (0 for "pl", 1 for "en",
     * 2 for "de"). For example, the German button's tag 2 selects "de".
     */
    public static String[] supportedLanguages = { "pl" , "en" , "de" };

    // Returns the current app locale if it is supported, otherwise the first supported language.
    static String getSupportedLanguage()
    {
        // Falls back to the first entry, "pl", when the app locale is not in the list;
        // AppSettings.appLocale must not be null or equals throws.
        String lang = AppSettings.appLocale;
        boolean f = false;
        for (int i = 0; i < supportedLanguages.length; i++)
            if (lang.equals(supportedLanguages[i])) f = true;
        if (!f) lang = supportedLanguages[0];
        return lang;
    }

    /**
     * Label resources in the same order as supportedLanguages: Polish, English, German.
     */
    int[] languageLabelIds = { R.string.STR_LANG_POLISH, R.string.STR_LANG_ENGLISH, R.string.STR_LANG_GERMAN };
    LinearLayout buttonsLayout;
    Button polishLanguageButton;
    Button englishLanguageButton;
    Button germanLanguageButton;

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
        Logger.logInfo(MainActivity.LOG_TAG, "LanguageFragment onActivityCreated()");
        // The views are wired here rather than in onCreateView because the lookups go through
        // getActivity().findViewById. That only finds the fragment's views once its inflated
        // layout is attached to the activity.
        initViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // If inflation throws, null is returned and the fragment shows no UI.
        View rootView = null;
        try {
            rootView = inflater.inflate(R.layout.fragment_language, container, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    void restartLegacy()
    {
        // Used below API 24. It restarts through FragmentNavigator and then returns to the home
        // tab when MainActivity.instance is set.
        FragmentNavigator.restart(getActivity());
        MainActivity mainActivity = MainActivity.instance;
        if (mainActivity != null) mainActivity.selectHomeTab();
    }

    void debugLocaleList() {
        Logger.logInfo(MainActivity.LOG_TAG, "LanguageFragment debug_LocaleList()");
        // This logs the lowercased country code, not the language; for example, "PL" becomes "pl".
        String locale = Locale.getDefault().getCountry().toLowerCase();
        Logger.logInfo(MainActivity.LOG_TAG, "LanguageFragment debug_LocaleList() Locale.getDefault():" + locale);
        try {
            // LocaleList exists only from API 24, so older devices skip this block.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList defaultLocaleList = LocaleList.getDefault();
            LocaleList adjustedLocaleList = LocaleList.getAdjustedDefault();
            String languageTagsDefault = defaultLocaleList.toLanguageTags();
            String languageTagsAdjusted = adjustedLocaleList.toLanguageTags();
            Logger.logInfo(MainActivity.LOG_TAG, "LanguageFragment debug_LocaleList() LocaleList.getDefault():" + languageTagsDefault);
            Logger.logInfo(MainActivity.LOG_TAG, "LanguageFragment debug_LocaleList() LocaleList.getAdjustedDefault():" + languageTagsAdjusted);
            }
        } catch(Exception e){
            e.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "LanguageFragment debug_LocaleList() Exception1:" + 1);
        }
        try {
            // ConfigurationCompat works on every API level. Resources.getSystem() reports the
            // system locales, not any locale the app has set.
            LocaleListCompat adjustedLocales = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
            for (int index = 0; index < adjustedLocales.size(); index++)
                Logger.logInfo(MainActivity.LOG_TAG, "LanguageFragment debug_LocaleList() lang: " + adjustedLocales.get(index).getLanguage() + " " + adjustedLocales.get(index).getDisplayLanguage());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "LanguageFragment debug_LocaleList() Exception: " + e);
        }
    }

    void initViews()
    {
        Logger.logInfo(MainActivity.LOG_TAG, "LanguageFragment init()");
        // A missing view makes a later call throw. The exception is caught and logged, and any
        // button not yet reached stays without a listener.
        try {
            buttonsLayout = (LinearLayout) getActivity().findViewById(R.id.linearLayout_buttons);
            buttonsLayout.setGravity(Gravity.CENTER_HORIZONTAL);

            polishLanguageButton = (Button) getActivity().findViewById(R.id.button_language_pl);
            polishLanguageButton.setTag(0);
            polishLanguageButton.setOnClickListener(this);

            englishLanguageButton = (Button) getActivity().findViewById(R.id.button_language_en);
            englishLanguageButton.setTag(1);
            englishLanguageButton.setOnClickListener(this);

            germanLanguageButton = (Button) getActivity().findViewById(R.id.button_language_de);
            germanLanguageButton.setTag(2);
            germanLanguageButton.setOnClickListener(this);

            debugLocaleList();

        } catch(Exception e) {
            e.printStackTrace();
            Logger.logInfo(MainActivity.LOG_TAG, "LanguageFragment init() Exception:" + e);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the three buttons set up in initViews use this listener, and each gets an Integer
        // tag first, so the unboxing cast has a value.
        int tag = (int) view.getTag();
        // Rejects any tag outside 0 to supportedLanguages.length - 1.
        if (tag >= 0 && tag < supportedLanguages.length) {
            Logger.logInfo(MainActivity.LOG_TAG, "LanguageFragment onClick() tag: " + tag);
            String languageCode = supportedLanguages[tag];
            AppSettings.setLocale(getActivity(), languageCode);
            // The choice is saved before the activity is torn down below.
            AppSettings.saveSettings(getActivity());
            Logger.logInfo(MainActivity.LOG_TAG, "LanguageFragment onClick() getLanguage(): " + Locale.getDefault().getLanguage());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                MainActivity.lastPauseTime = System.currentTimeMillis();
                // Recreating the activity reloads its resources under the newly set locale.
                MainActivity.instance.recreate();
            } else {
                restartLegacy();
            }
        }
    }

}
