package com.obtera.ds.tytanbt;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtera.ds.ds700app.R;

/**
 * Shows the app's screens (fragments) in the container R.id.fragment_container of home.xml. Each
 * fragment is tagged with its class name. The tab screens replace each other; the screens opened
 * from inside another screen (edit car, language, service screen) go on the back stack, so back
 * returns to the screen they were opened from.
 */
public class FragmentNavigator
{
	/**
	 * Back-press counter for "press back again to exit" (MainActivity.onBackPressed); user actions
	 * reset it to 0.
	 */
	public static int backPressCount = 0;

	/**
	 * Assumes a FragmentActivity; any other activity throws ClassCastException, which the calling
	 * methods here catch and log.
	 */
	static FragmentManager getFragmentManager(Activity activity)
	{
		return ((FragmentActivity) activity).getSupportFragmentManager();
	}

	/**
	 * The null check lets layouts without the more menu pass through.
	 */
	static void showMoreMenu(Activity activity, boolean visible)
	{
		View moreMenu = activity.findViewById(R.id.linearLayout_more_menu);
		if (moreMenu != null)
		{
			moreMenu.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	static void show(Activity activity, Fragment fragment, boolean addToBackStack)
	{
		Logger.logDebug(MainActivity.LOG_TAG, "FragmentNavigator show() " + fragment.getClass().getName());
		try
		{
			showMoreMenu(activity, false);
			FragmentManager fragmentManager = getFragmentManager(activity);
			if (!addToBackStack)
			{
				// Switching tabs empties the back stack, so stacked screens never lie under a tab
				// screen. Back from a tab then reaches Home through navigateBack.
				fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			FragmentTransaction transaction = fragmentManager.beginTransaction()
					.replace(R.id.fragment_container, fragment, fragment.getClass().getName());
			if (addToBackStack)
			{
				transaction.addToBackStack(fragment.getClass().getName());
			}
			// Commits even after the activity state was saved, instead of throwing; such a change
			// may be lost if the activity is restored.
			transaction.commitAllowingStateLoss();
		}catch (Exception e)
		{
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "FragmentNavigator show() Exception: " + e);
		}
	}

	/**
	 * Both flags are passed false by every caller.
	 */
	public static void showHome(Activity activity, boolean flag1, boolean flag2)
	{
		show(activity, new HomeFragment(), false);
	}

	public static void showHistory(Activity activity)
	{
		show(activity, new HistoryFragment(), false);
	}

	public static void showCars(Activity activity)
	{
		show(activity, new CarsFragment(), false);
	}

	/**
	 * Opens the "more" menu of home.xml; its entries call MainActivity.onClickSettings,
	 * onClickAbout, onClickHelp and onClickParkometer.
	 */
	public static void showMore(Activity activity)
	{
		try
		{
			showMoreMenu(activity, true);
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void showSettings(Activity activity)
	{
		show(activity, new SettingsFragment(), false);
	}

	public static void showAbout(Activity activity)
	{
		show(activity, new AboutFragment(), false);
	}

	public static void showHelp(Activity activity)
	{
		show(activity, new HelpFragment(), false);
	}

	/**
	 * The running parking meter. The flag is passed false by every caller.
	 */
	public static void showParkometer(Activity activity, boolean flag)
	{
		show(activity, new ParkingMeterFragment(), false);
	}

	/**
	 * Add (isAddMode) or edit (the active car) screen, opened from the cars list.
	 */
	public static void showEditCar(Activity activity, boolean isAddMode)
	{
		EditCarFragment.isAddMode = isAddMode;
		show(activity, new EditCarFragment(), true);
	}

	public static void openLanguage(Activity activity)
	{
		show(activity, new LanguageFragment(), true);
	}

	/**
	 * Hidden service (valet) screen, opened from the home display.
	 */
	public static void openServiceScreen(Activity activity)
	{
		show(activity, new ValetFragment(), true);
	}

	/**
	 * The code request screen (CodePadFragment's screen mode 7): the code pad.
	 */
	public static void openRequestScreen(Activity activity)
	{
		show(activity, new CodePadFragment(), true);
	}

	/**
	 * Recreates the activity, so the views are built again in the current language.
	 */
	public static void restart(Activity activity)
	{
		activity.recreate();
	}

	/**
	 * Back to the screen the current one was opened from; a tab screen goes back to Home.
	 */
	public static void navigateBack(Activity activity)
	{
		try
		{
			showMoreMenu(activity, false);
			FragmentManager fragmentManager = getFragmentManager(activity);
			// An empty back stack means a tab screen is shown, so back leads to Home.
			if (fragmentManager.getBackStackEntryCount() > 0)
			{
				fragmentManager.popBackStack();
			}
			else
			{
				showHome(activity, false, false);
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "FragmentNavigator navigateBack() Exception: " + e);
		}
	}

	/**
	 * Called by MainActivity.onBackPressed. Returns true only on the Home screen, where back may
	 * leave the app; anywhere else the back press is handled here (the more menu is closed, or the
	 * shown screen handles it, or the navigator goes back) and false is returned.
	 */
	public static boolean canNavigateBack(Activity activity)
	{
		try
		{
			View moreMenu = activity.findViewById(R.id.linearLayout_more_menu);
			if (moreMenu != null && moreMenu.getVisibility() == View.VISIBLE)
			{
				moreMenu.setVisibility(View.GONE);
				return false;
			}
			Fragment fragment = getFragmentManager(activity).findFragmentById(R.id.fragment_container);
			// An empty container counts as Home, so the activity handles back.
			if (fragment == null || fragment instanceof HomeFragment)
			{
				return true;
			}
			if (fragment instanceof EditCarFragment)
			{
				((EditCarFragment) fragment).backPressed();
			}
			else if (fragment instanceof SettingsFragment)
			{
				((SettingsFragment) fragment).onBackPressedHandled();
			}
			else
			{
				navigateBack(activity);
			}
			return false;
		}catch (Exception e)
		{
			e.printStackTrace();
			Logger.logDebug(MainActivity.LOG_TAG, "FragmentNavigator canNavigateBack() Exception: " + e);
		}
		// After an exception, back is left to the activity as if on Home.
		return true;
	}
}
