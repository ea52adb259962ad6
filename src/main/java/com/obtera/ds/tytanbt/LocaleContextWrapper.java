package com.obtera.ds.tytanbt;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Base context of MainActivity carrying the app language (AppSettings.appLocale), used from
 * attachBaseContext on API 24+.
 */
public class LocaleContextWrapper extends ContextWrapper
{
	public LocaleContextWrapper(Context base)
	{
		super(base);
	}

	public static Context wrapWithLocale(Context base, String lang)
	{
		Locale locale = new Locale(lang);
		// Also changes the process-wide default locale, so locale-dependent formatting outside
		// this context follows the app language too.
		Locale.setDefault(locale);

		// A copy, so the base context's own configuration is left unchanged.
		Configuration configuration = new Configuration(base.getResources().getConfiguration());
		configuration.setLocale(locale);
		// Layout direction follows the locale, as in AppSettings.setLocale.
		configuration.setLayoutDirection(locale);
		return new LocaleContextWrapper(base.createConfigurationContext(configuration));
	}
}
