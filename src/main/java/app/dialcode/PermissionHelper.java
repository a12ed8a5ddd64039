/*
 * Records which permissions have already been asked for, in a private SharedPreferences file named
 * siq_permission. It also builds the dialog that sends the user to this app's system settings
 * page. remember stores the permission name as both key and value, and isRemembered checks only
 * the key.
 */
package app.dialcode;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import app.chat.ChatSdk;
import app.chat.StringRes;

public class PermissionHelper {

	/**
	 * Initialised when the class loads, so ChatSdk must already hold a context by the time this
	 * class is first used.
	 */
	private static SharedPreferences prefs = ChatSdk.getInstance().getContext().getSharedPreferences("siq_permission", Context.MODE_PRIVATE);

	public static void remember(String permission) {
		try {
			SharedPreferences.Editor editor = prefs.edit();

			editor.putString(permission, permission);
			// apply writes to disk in the background, yet a following isRemembered sees the key
			// because the in-memory map changes at once.
			editor.apply();
		} catch (Exception e) {
			ChatUtils.logException(e);
		}
	}

	public static boolean isRemembered(String permission) {
		try {
			return prefs.contains(permission);
		} catch (Exception e) {
			ChatUtils.logException(e);
		}

		// Any failure reads as not remembered.
		return false;
	}

	public static AlertDialog buildSettingsDialog(
			final Activity activity, final int requestCode, String message) {
		// show() is called before returning, so the caller gets a dialog that is already on
		// screen.
		return new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(activity.getResources().getString(StringRes.open_settings), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
						intent.setData(uri);
						// requestCode comes back to the activity's onActivityResult when the
						// settings screen closes.
						ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
						dialog.dismiss();
					}
				})
				.setNegativeButton(activity.getResources().getString(StringRes.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}

}
