/*
 * Static helpers shared across the app; the class is never instantiated and holds only two pieces
 * of state, a date formatter and a random generator. The typed preference getters and setters and
 * showToast fall back to FbbApplication.getAppContext() when given a null Context, so they can be
 * called where no Context is at hand. The other helpers format byte counts, trim and clean file
 * names, and pack and unpack RGB colors. They also read and write small files and launch share,
 * browser and settings screens through Intents. The logging methods are empty, so log calls only
 * build their arguments.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Toast;

import com.apps.tamilPhotoshop.text.base.FbbApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import android.app.AlertDialog;

/**
 * Deprecation warnings are silenced for the whole class, which uses
 * android.preference.PreferenceManager.
 */
@SuppressWarnings("deprecation")
public class AppUtils {

	/**
	 * Shared formatter for a two-digit day of month followed by the abbreviated month name, in the
	 * default locale; nothing inside this class uses it.
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM");
	/**
	 * Single generator reused by randomSuffixedId; randomInt creates its own instead.
	 */
	static Random random = new Random();

	/**
	 * Gives the value formatted for disk space with Gigabytes(GB).
	 * @param bytes
	 * @return
	 */
	public static String formatGigabytes(long bytes) {
		// Divides by 1024 cubed rather than a power of ten and adds no unit suffix; 1610612736
		// bytes gives 1.5, and because the pattern drops trailing zeros 2147483648 gives 2.
		double KB = 1024;
		double MB = KB * KB;
		double GB = MB * KB;
		DecimalFormat decimalFormat = new DecimalFormat("#.##");
		String formattedBytes = "";
		// The cast to double before dividing keeps fractions for sizes under a gigabyte; 536870912
		// gives .5, since the pattern forces no integer digit.
		formattedBytes = decimalFormat.format((double)bytes / GB);
		return formattedBytes;
	}

	/**
	 * Gives the value formatted for disk space with kilobytes KB / megabytes MB.
	 * @param bytes
	 * @return
	 */
	public static String formatBytes(long bytes) {
		// Zero or negative sizes give an empty string rather than a number.
		if (bytes <= 0) {
			return "";
		} else {
			double KB = 1024;
			double MB = KB * KB;
			DecimalFormat decimalFormat = new DecimalFormat("#.##");
			String formattedBytes = "";
			// bytes / 1024 is integer division done before the conversion to double, so partial
			// kilobytes are dropped: 1536 bytes becomes 1 KB and anything under 1024 bytes shows
			// as 0 KB.
			double bytesInKb = (bytes / 1024);
			// Below 1024 whole kilobytes the result is in KB; otherwise the kilobyte count is
			// divided again, so 3500000 bytes gives 3417 KB and then 3.34 MB.
			if (bytesInKb < KB) {
				formattedBytes =  decimalFormat.format(bytesInKb) + " KB";
			}
			else {
				formattedBytes =  decimalFormat.format(bytesInKb / KB) + " MB";
			}

			return formattedBytes;
		}
	}

	/**
	 * Removes the {@link SharedPreferences} value object for the requested key.
	 * @param context
	 * @param key
	 */
	public static void removePreference(final Context context, final String key) {
		// Unlike the typed helpers, this one has no fallback for a null context.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove(key).commit();
	}

	/**
	 * Saves the {@link String} to {@link SharedPreferences} using the specified key.
	 * @param context
	 * @param key
	 * @param val
	 */
	public static void putStringPreference(Context context, final String key, final String val) {
		// The same null-context fallback appears in every typed put and get below, and all of them
		// share the one default preferences file.
		if (context == null) {
			context = FbbApplication.getAppContext();
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// commit() writes on the calling thread before returning, and its boolean result is
		// discarded.
		prefs.edit()
				.putString(key, val).commit();
	}

	/**
	 * Saves the {@link Integer} to {@link SharedPreferences} using the specified key.
	 * @param context
	 * @param key
	 * @param val
	 */
	public static void putIntPreference(Context context, final String key, final int val) {
		if (context == null) {
			context = FbbApplication.getAppContext();
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit()
				.putInt(key, val).commit();
	}

	/**
	 * Saves the {@link Long} to {@link SharedPreferences} using the specified key.
	 * @param context
	 * @param key
	 * @param val
	 */
	public static void putLongPreference(Context context, final String key, final long val) {
		if (context == null) {
			context = FbbApplication.getAppContext();
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.edit()
				.putLong(key, val).commit();
	}

	/**
	 * Saves the {@link Boolean} to {@link SharedPreferences} using the specified key.
	 * @param context
	 * @param key
	 * @param val
	 */
	public static void putBooleanPreference(Context context, final String key, final Boolean val) {
		if (context == null) {
			context = FbbApplication.getAppContext();
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// val is unboxed for putBoolean, so passing null throws NullPointerException.
		prefs.edit()
				.putBoolean(key, val).commit();
	}

	/**
	 * Gets the {@link String} from the {@link SharedPreferences} that is saved using the given key.
	 * @param context
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static String getStringPreference(Context context, final String key, final String defaultValue) {
		if (context == null) {
			context = FbbApplication.getAppContext();
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(key, defaultValue);
	}

	/**
	 * Gets the {@link Integer} from the {@link SharedPreferences} that is saved using the given key.
	 * @param context
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static int getIntPreference(Context context, final String key, final int defaultValue) {
		if (context == null) {
			context = FbbApplication.getAppContext();
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt(key, defaultValue);
	}

	/**
	 * Gets the {@link Long} from the {@link SharedPreferences} that is saved using the given key.
	 * @param context
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static long getLongPreference(Context context, final String key, final long defaultValue) {
		if (context == null) {
			context = FbbApplication.getAppContext();
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getLong(key, defaultValue);
	}

	/**
	 * Gets the {@link Boolean} from the {@link SharedPreferences} that is saved using the given key.
	 * @param context
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public static Boolean getBooleanPreference(Context context, final String key, final Boolean defaultValue) {
		if (context == null) {
			context = FbbApplication.getAppContext();
		}
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// defaultValue is unboxed for getBoolean, so it must not be null; the primitive result is
		// boxed again on return.
		return prefs.getBoolean(key, defaultValue);
	}

	/**
	 * Displays Toast with duration of Toast.LENGTH_SHORT
	 * @param context
	 */
	public static void showShortToast(Context context, final String text) {
		showToast(context, text, Toast.LENGTH_SHORT);
	}

	/**
	 * Displays Toast with duration of Toast.LENGTH_LONG
	 * @param context
	 */
	public static void showLongToast(Context context, final String text) {
		showToast(context, text, Toast.LENGTH_LONG);
	}

	/**
	 * Displays Toast with duration of pass Toast.LENGTH_SHORT/Toast.LENGTH_LONG
	 * @param context
	 * @param duration
	 */
	public static void showToast(Context context, final String text, final int duration) {

		if (context == null) {
			context = FbbApplication.getAppContext();
		}

		// Any exception from creating or showing the toast, such as calling it on a thread without
		// a Looper, is printed instead of reaching the caller.
		try {
			logValues("Showing_Toast", text);
			Toast.makeText(context, text, duration).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Cuts at the last dot anywhere in s: 'photo.final.jpg' becomes 'photo.final', and a dot in a
	 * directory part counts too, so 'dir.v1/file' becomes 'dir'. A string with no dot is returned
	 * unchanged.
	 */
	public static String removeExtension(final String s) {

		// Cut off everything from the last dot.
		int lastSeparatorIndex = s.lastIndexOf(".");
		if (lastSeparatorIndex != -1) {
			return  s.substring(0, lastSeparatorIndex);
		} else
			return s;
	}

	/**
	 * 'Image.PNG' gives 'png', while 'name.' and a string with no dot both give an empty string;
	 * the fixed English locale keeps lower-casing the same whatever the device language.
	 */
	public static String getExtension(final String s) {
		// Take the lower-cased text after the last dot.
		int lastSeparatorIndex = s.lastIndexOf(".");
		int nextIndex = lastSeparatorIndex + 1;
		if (lastSeparatorIndex == -1) {
			return "";
		} else
			return s.substring(nextIndex).toLowerCase(AppUtils.getLocale());

	}

	/**
	 * Uses only the name part, so dots in parent directories do not affect the result.
	 */
	public static String getFileExtension(final File file) {
		return getExtension(file.getName());
	}

	/**
	 * A name longer than length keeps length - 3 characters plus two dots, so the result is one
	 * character shorter than length: a 25-character name with length 21 becomes 18 characters plus
	 * '..'. A length below 3 makes substring throw.
	 */
	public static String truncateName(final String name, int length) {
		if (name.length() > length) {
			String shortName = name.substring(0 , length - 3);
			return shortName + "..";
		} else {
			return name;
		}
	}

	/**
	 * The extension is dropped and not added back, so 'my_very_long_picture_name.png' with length
	 * 21 becomes 'my_very_long_pictu..'. A name with no dot is returned whole, even when it is
	 * longer than length.
	 */
	public static String truncateFileName(final String fileName, int length) {
		int lastExtensionIndex = fileName.lastIndexOf('.');
		if (lastExtensionIndex == -1) {
			return fileName;
		}
		String nameWithoutExt = fileName.substring(0, lastExtensionIndex);
		return truncateName(nameWithoutExt, length);
	}

	/**
	 * A base name over 21 characters becomes 18 characters plus '..'.
	 */
	public static String shortenFileName(final String fileName) {
		return truncateFileName(fileName, 21);
	}

	/**
	 * Logging is disabled; does nothing.
	 */
	public static void logTagged(final String tag, final String log) {
	}

	/**
	 * Logging is disabled; does nothing.
	 */
	public static void logError(final String log) {
	}

	/**
	 * Logging is disabled; does nothing.
	 * @param logs
	 */
	public static void logValues(final String tag, final String... logs) {
	}


	/**
	 * Checks the package installation status
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static boolean isPackageInstalled(final Context context, final String packageName) {
		boolean isInstalled = false;
		try {
			// getApplicationInfo throws NameNotFoundException for an unknown package, which is the
			// only path to false; other exceptions propagate.
			context.getPackageManager().getApplicationInfo(packageName, 0);
			isInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}
		return isInstalled;
	}

	public static void shareImage(Context context, final String imagePath, final String title, final boolean newTask, boolean isWhatsapp) {

		try {
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
			shareIntent.setType("image/jpeg");
			if (isWhatsapp) {
				// Naming a single package skips the chooser, and if that package is missing,
				// startActivity throws into the catch below.
				shareIntent.setPackage("com.whatsapp");
				if (newTask) {
					shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(shareIntent);
			} else {
				// In this branch the flag goes on the chooser Intent, because that is the Intent
				// started.
				Intent sharingIntentWindow = Intent.createChooser(shareIntent, title);
				if (newTask) {
					sharingIntentWindow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				context.startActivity(sharingIntentWindow);
			}
		} catch (Exception e) {
			ExceptionManager.logNonNetworkException(context, e, "Error showing Native Sharing Image Menu :- " + isWhatsapp);
		}
	}

	/**
	 * applyDimension multiplies dp by the display density and the cast truncates toward zero: at
	 * density 2.0, 10.4 dp gives 20.8 and then 20 pixels.
	 */
	public static int dpToPx(final Context context, float dp) {
		return ((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
	}

	/**
	 * Fixed to English so locale-sensitive text handling, such as getExtension's lower-casing,
	 * gives the same result on every device.
	 */
	public static Locale getLocale() {

		return Locale.ENGLISH;

	}

	public static String sanitizeFileName(String inString) {
		if (TextUtils.isEmpty(inString)) {
			return inString;
		}
		// Each character other than ASCII letters, digits, dot and hyphen becomes one underscore,
		// so 'My Photo#1.jpg' becomes 'My_Photo_1.jpg'; null and empty input come back as given.
		return inString.replaceAll("[^a-zA-Z0-9.-]", "_");
	}

	/**
	 * Appends idCount characters drawn uniformly from the 36 digits and uppercase letters, so
	 * 'IMG_' with 4 gives 'IMG_' plus four of them. A count of 0 returns input unchanged; a
	 * negative count makes the StringBuilder constructor throw.
	 */
	public static String randomSuffixedId(String input, int idCount) {
		String dictionaryStart = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		StringBuilder b = new StringBuilder(idCount);
		for (int i = 0; i < idCount; i++) {
			b.append(dictionaryStart.charAt(random.nextInt(dictionaryStart.length())));
		}
		return input + b.toString();
	}

	/**
	 * Milliseconds since the epoch, the same value as System.currentTimeMillis().
	 */
	public static long currentTimeMillis() {
		return (new Date()).getTime();
	}


	/**
	 * Sizes the buffer from available(), fills it with one read call and decodes the whole buffer
	 * as UTF-8. Any IOException, including a missing file, is printed and null is returned.
	 */
	public static String readFile(File file) {
		String contents = null;
		try {
			InputStream stream = new FileInputStream(file);
			int size = stream.available();
			byte[] buffer = new byte[size];
			stream.read(buffer);
			stream.close();
			contents = new String(buffer, "UTF-8");
			return contents;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return contents;
	}


	/**
	 * Uses the same single-read approach as readFile on a file packaged in the app's assets; a
	 * missing asset yields null.
	 */
	public static String readAsset(Context context, String assetsPath) {

		String contents = null;
		try {
			InputStream stream = context.getAssets().open(assetsPath);
			int size = stream.available();
			byte[] buffer = new byte[size];
			stream.read(buffer);
			stream.close();
			contents = new String(buffer, "UTF-8");
			return contents;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return contents;
	}

	/**
	 * Alpha is always 0xff and each channel is masked to 8 bits after shifting, so out-of-range
	 * values wrap: r=255, g=128, b=0 gives 0xFFFF8000, while r=256 shifts to 0x1000000, masks to 0
	 * and leaves red at 0.
	 */
	public static int makeColor(int r, int g, int b) {
		int color = 0xff000000;
		color |= 0xff000000 | (r << 16 & 0xff0000);
		color |= 0xff000000 | (g << 8 & 0xff00);
		color |= 0xff000000 | (b & 0xff);
		return color;
	}

	/**
	 * The mask is needed because >> keeps the sign: for 0xFFFF8000, shifting by 16 gives
	 * 0xFFFFFFFF and masking leaves 255.
	 */
	public static int getRed(int color) {
		return (color >> 16) & 0xff;
	}

	/**
	 * For 0xFFFF8000, shifting by 8 gives 0xFFFFFF80, which masks to 128.
	 */
	public static int getGreen(int color) {
		return (color >> 8) & 0xff;
	}

	public static int getBlue(int color) {
		return (color >> 0) & 0xff;
	}

	/**
	 * Reads the "don't keep activities" developer setting, and only a stored 1 counts as on. Both
	 * branches perform the same read, so the SDK level does not change the result; any exception
	 * leaves it false.
	 */
	public static boolean isAlwaysFinishActivities(Context ctx) {
		boolean alwaysFinish = false;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				alwaysFinish = Settings.System.getInt(ctx.getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) == 1;
			} else {
				alwaysFinish = Settings.System.getInt(ctx.getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) == 1;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return alwaysFinish;
	}

	/**
	 * Opens the store details page for packageName as a web URL. The preference is written only
	 * after startActivity returns, so if no app can handle the URL the exception propagates and
	 * the flag stays unset.
	 */
	public static void openPlayStore (final Context context, final String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
		// NEW_TASK allows a non-Activity context, and NO_HISTORY keeps the opened screen off the
		// back stack once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		context.startActivity(intent);
		AppUtils.putBooleanPreference(context, "IS_GOOGLE_PLAY_LISTING_OPENED", true);
	}

	/**
	 * Exceptions from startActivity, such as no app for the URL, reach the caller;
	 * openFacebookPost calls this as its fallback without catching them.
	 */
	public static void openUrl (final Context context, final String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		context.startActivity(i);
	}

	public static void openFacebookPost(final Context context, final String postId, final String url) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse("fb://post/" + postId));
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			context.startActivity(i);
		} catch (Exception exception) {
			openUrl(context, url);
		}
	}

	/*
	 *Generate a random integer between min and max
	 *@param  min the minimum range of random number
	 *@param  max the maximum range of random number
	 *@return random int between min and max
	 */
	public static int randomInt (int min, int max) {

		// Both ends are inclusive: min 3 and max 7 give range 5, nextInt yields 0 to 4, and adding
		// min gives 3 to 7. If max is below min, range is zero or negative and nextInt throws
		// IllegalArgumentException.
		Random rn = new Random();
		int range = max - min + 1;
		return rn.nextInt(range) + min;
	}

	/**
	 * Failures such as no screen for this settings action are printed, not thrown.
	 */
	public static void openDeveloperSettings(Context context) {
		try {
			Intent developmentSettings = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
			developmentSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(developmentSettings);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Writes the text file.
	 * @param text
	 * @param fileName
	 * @return
	 */
	public static boolean writeTextFile(final String fileName, final String text) {
		boolean result = false;
		try {
			// FileWriter replaces any existing file and uses the platform default charset; true is
			// returned only when write, flush and close all succeed.
			FileWriter fileWriter = new FileWriter(fileName);
			fileWriter.write(text);
			fileWriter.flush();
			fileWriter.close();
			result = true;
		} catch (IOException e) {
			logError("createAndSaveFile failed : " + fileName);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Red, green and blue come from the color, but the last value is the drawable's own alpha on a
	 * 0 to 255 scale: color 0xFFFF8000 with alpha 255 gives 'rgba( 255, 128, 0, 255 )'.
	 */
	public static String colorToRgbaString(final ColorDrawable drawable) {
		int color = drawable.getColor();
		return  "rgba( " + AppUtils.getRed(color) + ", " + AppUtils.getGreen(color) + ", " + AppUtils.getBlue(color) + ", " + drawable.getAlpha() + " )";
	}

	/**
	 * The file is opened before the try, so FileNotFoundException reaches the caller. Once open,
	 * the stream is closed in finally even if compress throws. The boolean returned by compress is
	 * not checked.
	 */
	public static void saveBitmap(File file, Bitmap bmp, Bitmap.CompressFormat format, int quality) throws FileNotFoundException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			bmp.compress(format, quality, out);
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static AlertDialog.Builder createDialog(Activity context, String title, String message, boolean cancelable,
													   String positiveButtonLabel, final DialogInterface.OnClickListener onPositiveClickListener,
													   String negativeButtonLabel, final DialogInterface.OnClickListener onNegativeClickListener) {

		// Returns the builder without showing it, so the caller must create and show the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(title);

		builder.setMessage(message);

		builder.setCancelable(cancelable);


		// A button is added only for a non-empty label; the wrapper skips a null listener, so such
		// a button just dismisses the dialog.
		if(!TextUtils.isEmpty(positiveButtonLabel)) {
			builder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (onPositiveClickListener != null) {
						onPositiveClickListener.onClick(dialog, which);
					}
				}
			});
		}

		if(!TextUtils.isEmpty(negativeButtonLabel)) {
			builder.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (onNegativeClickListener != null) {
						onNegativeClickListener.onClick(dialog, which);
					}

				}
			});
		}

		return  builder;
	}

	/**
	 * Stored under a fixed key in the default preferences, with putStringPreference's null-context
	 * fallback.
	 */
	public static void setPrimarySupportPhone(Context context, final String primaryPhone) {
		AppUtils.putStringPreference(context, "PRIMARY_SUPPORT_PHONE_NUMBER", primaryPhone);
	}

	public static void setSecondarySupportPhone(Context context, final String secondaryPhone) {
		AppUtils.putStringPreference(context, "SECONDARY_SUPPORT_PHONE_NUMBER", secondaryPhone);
	}

}
