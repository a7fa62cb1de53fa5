/*
 * Builds the Intents that open the app's screens. Each one names its target class, uses the
 * application context, and carries its arguments as extras under string keys that the target
 * screen reads. A few helpers also launch things directly: a URL opens in a custom tab, else in a
 * matching browser, else in WebActivity; rating feedback may lead on to the store listing; and the
 * UART service can be started or stopped. Most methods only build and return an intent, so the
 * caller starts it; the methods that take a Context or Activity start activities themselves.
 */
package com.lorlavia.app.actions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;

import com.lorlavia.app.R;
import com.lorlavia.app.TheApp;
import com.lorlavia.app.ble.uart.LorlaviaUARTService;
import com.lorlavia.app.storage.GeneralPreferences;
import com.lorlavia.app.ui.ErrorActivity;
import com.lorlavia.app.ui.HistoryActivity;
import com.lorlavia.app.ui.InfoActivity;
import com.lorlavia.app.ui.MainActivity;
import com.lorlavia.app.ui.MapActivity;
import com.lorlavia.app.ui.RecalibrateActivity;
import com.lorlavia.app.ui.ScanDevicesActivity;
import com.lorlavia.app.ui.ShareActivity;
import com.lorlavia.app.ui.StartActivity;
import com.lorlavia.app.ui.UpdateDeviceActivity;
import com.lorlavia.app.ui.WebActivity;
import com.lorlavia.app.utils.ExceptionWithErrorCode;
import com.lorlavia.app.utils.AppLog;
import com.lorlavia.ble.UpdateDataHolder;

import java.util.List;

public class IntentFactory {
	
    public static Intent createErrorIntent(ExceptionWithErrorCode e) {
		// The application context is enough to build an explicit intent, so callers don't need an
		// Activity; starting it from outside an Activity still requires FLAG_ACTIVITY_NEW_TASK.
		Intent intent = new Intent(TheApp.getAppContext(), ErrorActivity.class);
		// Throwable implements Serializable, so this resolves to putExtra(String, Serializable).
		intent.putExtra("arg.EXTRA_ERROR", e);
	    return intent;
    }
    
    public static Intent createDefaultUpdateIntent() {
    	// Uses the stored device MAC and hardware version, with recovery mode turned off.
    	return createUpdateIntent(GeneralPreferences.getDeviceMac(), false, GeneralPreferences.getHwVersion());
    }
    
    public static Intent createFirmwareUpdateIntent() {
    	return createDefaultUpdateIntent();
    }

    public static Intent createUpdateIntent(String device, boolean recoveryMode, int hwVersion) {
		Intent intent = new Intent(TheApp.getAppContext(), UpdateDeviceActivity.class);
		intent.putExtra("com.lorlavia.app.ui.EXTRA_ADDRESS", device);
		// The recoveryMode flag is stored under the recovery-mode key.
		intent.putExtra("com.lorlavia.app.ui.EXTRA_RECOVERY_MODE", recoveryMode);
		intent.putExtra("com.lorlavia.app.ui.EXTRA_HW", hwVersion);
	    return intent;
    }
    
    public static Intent createHistoryIntent(int typeId, UpdateDataHolder data) {
		Intent intent = new Intent(TheApp.getAppContext(), HistoryActivity.class);
		intent.putExtra("extra.widget.type", typeId);
		// The cast picks the Parcelable overload of putExtra; a non-null holder that is not
		// Parcelable would throw ClassCastException here, while null passes through.
		intent.putExtra("extra.widget.data", (Parcelable) data);
	    return intent;
    }

	public static Intent createInfoIntent(int type) {
		Intent intent = new Intent(TheApp.getAppContext(), InfoActivity.class);
		// The key "extra.type" is also used by createScanDevicesIntent; each target screen reads
		// it in its own way.
		intent.putExtra("extra.type", type);
		return intent;
	}

	public static Intent createMainIntent() {
		return new Intent(TheApp.getAppContext(), MainActivity.class);

	}

	public static Intent createScanDevicesIntent(boolean scanOnly) {
		Intent intent = new Intent(TheApp.getAppContext(), ScanDevicesActivity.class);
		// Encodes the flag as an int: scanOnly true gives 0 and false gives 1.
		intent.putExtra("extra.type", scanOnly ? 0 : 1);
	    return intent;
    }

    public static Intent createStartIntent() {
	    return new Intent(TheApp.getAppContext(), StartActivity.class);
    }

	public static Intent createMainWithDataIntent(UpdateDataHolder data) {
		Intent intent = new Intent(TheApp.getAppContext(), MainActivity.class);
		intent.putExtra("extra.data", (Parcelable) data);
		// NEW_TASK together with CLEAR_TASK removes the activities already in the task, so this
		// MainActivity becomes its root, and NO_ANIMATION suppresses the transition.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return intent;
	}

	public static Intent createMapIntent(boolean privateMap) {
		Intent intent = new Intent(TheApp.getAppContext(), MapActivity.class);
		intent.putExtra("extra.private_map", privateMap);
		return intent;
	}

	public static Intent createRecalibrateIntent(boolean resetMode) {
		Intent intent = new Intent(TheApp.getAppContext(), RecalibrateActivity.class);
		intent.putExtra("extra.reset", resetMode);
		return intent;
	}

	public static Intent createShareIntent(int aqs) {
		Intent intent = new Intent(TheApp.getAppContext(), ShareActivity.class);
		intent.putExtra("extra.aqs", aqs);
		return intent;
	}

	public static Intent createShareDataIntent(int aqs, double lat, double lon, int zoom, long ts) {
		Intent intent = new Intent(TheApp.getAppContext(), ShareActivity.class);
		intent.putExtra("extra.aqs", aqs);
		intent.putExtra("extra.lat", lat);
		intent.putExtra("extra.lon", lon);
		intent.putExtra("extra.zoom", zoom);
		intent.putExtra("extra.ts", ts);
		return intent;
	}

	/**
	 * Looks for a browser or Chrome activity able to open the URL and launches it directly; otherwise falls back to WebActivity.
	 */
    public static Intent createWebOrBrowserIntent(String title, String url) {
	    PackageManager manager = TheApp.getAppContext().getPackageManager();
	    final Intent sendIntent = new Intent(Intent.ACTION_VIEW);
	    Uri uri = Uri.parse(url);
	    // The URL is given the text/html type so the query returns activities that can show web
	    // pages.
	    sendIntent.setDataAndType(uri, "text/html");
	    List<ResolveInfo> list = manager.queryIntentActivities(sendIntent, 0);
	    Intent intent = null;
	    // The first match in the order returned by PackageManager wins. The test is case-sensitive
	    // against the activity's fully qualified class name, so it catches names that contain
	    // "BrowserActivity" or the lowercase string "chrome".
	    for (ResolveInfo resolveInfo : list) {
		    String name = resolveInfo.activityInfo.name;
		    if (name.contains("BrowserActivity") || name.contains("chrome")) {
			    ComponentName cn = new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
			    // The package's launcher intent is reused when one exists; its action, category,
			    // component and data are then overwritten so it opens this URL in the matched
			    // activity.
			    intent = manager.getLaunchIntentForPackage(resolveInfo.activityInfo.packageName);
			    if (intent == null) {
				    intent = new Intent();
			    }
			    intent.setAction(Intent.ACTION_VIEW);
			    intent.addCategory(Intent.CATEGORY_BROWSABLE);
			    intent.setComponent(cn);
			    intent.setData(uri);
			    return intent;
		    }
	    }
	    //if not found a basic WebActivity
	    return createWebIntent(title, url, true);
    }

	public static Intent createWebIntent(String title, String url, boolean hasOverview) {
		Intent intent = new Intent(TheApp.getAppContext(), WebActivity.class);
		intent.putExtra("arg.EXTRA_TITLE", title);
		intent.putExtra("arg.EXTRA_URL", url);
		intent.putExtra("arg.EXTRA_HAS_OVERVIEW", hasOverview);
		// setFlags replaces any flags on the intent; only NO_ANIMATION is kept.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		return intent;
	}

	public static void showRatingFeedback(Context context, int rating) {
		// The rated flag is stored before the branch, so a low rating also marks the user as
		// rated.
		GeneralPreferences.setRated(true);
		// With 3 or below, only a short toast is shown; with 4 or above, a long toast is shown and
		// the store listing is opened.
		if (rating < 4) {
			Toast.makeText(context, TheApp.getAppContext().getString(R.string.label_rating_bad), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(context, TheApp.getAppContext().getString(R.string.label_rating_good), Toast.LENGTH_LONG).show();
			openStoreListing(context);
		}
	}

	// The rating picked in the drawer's rate dialog.
	public static void handleChoice(Context context, int rating) {
		showRatingFeedback(context, rating);
	}

	// Support is the FAQ page, as in the drawer and settings rows.
	public static Intent createSupportIntent() {
		// The title and the URL both come from string resources, so the FAQ opens through the
		// browser lookup or falls back to WebActivity.
		return createWebOrBrowserIntent(TheApp.getAppContext().getString(R.string.label_settings_faq), TheApp.getAppContext().getString(R.string.url_faq));
	}

	public static void openStoreListing(Context context) {
		try {
			// Tries the market: scheme first, which needs an installed app that handles it.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + TheApp.getAppContext().getPackageName()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			AppLog.logErrorWithThrowable(128, e);
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + TheApp.getAppContext().getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				context.startActivity(intent);
			} catch (Throwable tr) {
				AppLog.logErrorWithThrowable(128, tr);
			}
		} catch (Throwable e) {
			AppLog.logErrorWithThrowable(128, e);
		}
	}

	public static void startUartService() {
		// In demo mode the service is never started.
		if(GeneralPreferences.isDemoMode()) {
			return;
		}
		AppLog.logDebug(8192, "Creating service...");
		try {
			// From API 26 the platform requires startForegroundService for this start, and the
			// service itself must then call startForeground soon afterwards.
			if (Build.VERSION.SDK_INT >= 26) {
				TheApp.getAppContext().startForegroundService(new Intent(TheApp.getAppContext(), LorlaviaUARTService.class));
			} else {
				TheApp.getAppContext().startService(new Intent(TheApp.getAppContext(), LorlaviaUARTService.class));
			}
		} catch (Exception e) {
			// a failure to start the service is ignored
		}
	}

	public static void openUrlInTab(Activity activity, String title, String url, int infoBackgroundColor) {
		//Build custom tab and customize its color
		CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
		builder.setToolbarColor(infoBackgroundColor);
		builder.setShowTitle(true);
		CustomTabsIntent customTab = builder.build();
		// fall back to a browser or WebActivity if the tab cannot be launched
		try {
			// launchUrl can throw when no app can show the tab, so the catch hands the URL to
			// createWebOrBrowserIntent instead.
			customTab.launchUrl(activity, Uri.parse(url));
		}
		catch (Exception e) {
			activity.startActivity(IntentFactory.createWebOrBrowserIntent(title, url));
		}
		return;
	}

	public static void stopUartService() {
		// Unlike startUartService this does not check demo mode; stopService on a service that is
		// not running has no effect.
		TheApp.getAppContext().stopService(new Intent(TheApp.getAppContext(), LorlaviaUARTService.class));
	}
}
