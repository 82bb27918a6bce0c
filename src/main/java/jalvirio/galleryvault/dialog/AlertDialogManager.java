/*
 * Shows the app's alert dialogs, keeping at most one of them in the dialog field at a time. Each
 * show method first calls dismissDialog, builds a non-cancelable AlertDialog with two buttons,
 * shows it, and then tints both buttons with bg_theme_system. The update dialog takes its mode and
 * link from a cached JSON response stored under "last_responce_data", parsed with Gson into
 * ResponseApp. Exceptions from building dialogs and from button handlers are logged instead of
 * thrown.
 */
package jalvirio.galleryvault.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.android.objects.ResponseApp;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import jalvirio.galleryvault.adconfig.AppConstants;
import jalvirio.galleryvault.adconfig.AppUtils;
import jalvirio.galleryvault.adconfig.Logger;
import jalvirio.galleryvault.adconfig.StoragePaths;

import java.lang.reflect.Type;

import privatepic.galleryvaultapp.safegallery.R;

public class AlertDialogManager {

	/**
	 * This holds the dialog most recently shown, and every show method replaces it.
	 */
	private AlertDialog dialog;
	/**
	 * updateMode and updateUrl are overwritten only by a cached response with statuscode 1, so
	 * otherwise they keep the values from an earlier call on this instance.
	 */
	private int updateMode = 0;
	private String updateUrl = null;

	public AlertDialogManager() {
	}

	public void dismissDialog() {
		try {
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
				// cancel() follows dismiss() and the field is cleared, so a later show never
				// reuses a stale dialog.
				dialog.cancel();
				dialog = null;
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	public void showUpdateDialog(final Activity activity) {
		try {
			String responseJson = AppUtils.getString(activity,
					"last_responce_data", "");
			// A missing or empty cache leaves updateMode at 0 and updateUrl at null on a fresh
			// instance, so Update opens the Play Store and neither button finishes the activity.
			if (responseJson != null && responseJson.length() > 0) {
				Type responseType = new TypeToken<ResponseApp>() {
				}.getType();
				ResponseApp response = new Gson().fromJson(responseJson,
						responseType);

				if (response != null && response.statuscode == 1) {
					updateMode = response.update_app;
					updateUrl = response.update_url;
				}
			}

			dismissDialog();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.title_app_update);
			builder.setMessage(R.string.msg_app_update);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.btn_update,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								// This parameter shadows the field, so only the clicked dialog is
								// dismissed and the field keeps its reference until dismissDialog
								// runs.
								if (dialog != null) {
									dialog.dismiss();
								}
								// A non-empty URL is opened as an ACTION_VIEW intent with request
								// code 108, and an empty one falls back to
								// StoragePaths.openPlayStore.
								if (updateUrl != null && updateUrl.length() > 0) {
									try {
										activity.startActivityForResult(
												new Intent(
														Intent.ACTION_VIEW,
														Uri.parse(updateUrl)),
												108);
									} catch (Exception e) {
										Logger.logException(e);
									}
								} else {
									StoragePaths.openPlayStore(activity);
								}
								// Mode 2 finishes the activity with RESULT_OK after either button,
								// so the user cannot continue past the prompt; other modes leave
								// the activity open.
								if (updateMode == 2) {
									activity.setResult(Activity.RESULT_OK);
									activity.finish();
								}
							} catch (Exception e) {
								Logger.logException(e);
							}
						}
					});
			builder.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								if (dialog != null) {
									dialog.dismiss();
								}
								if (updateMode == 2) {
									activity.setResult(Activity.RESULT_OK);
									activity.finish();
								}
							} catch (Exception e) {
								Logger.logException(e);
							}
						}
					});
			dialog = builder.create();
			dialog.show();
			// getButton returns the buttons only once the dialog has been shown, which is why
			// tinting comes after show().
			dialog.getButton(AlertDialog.BUTTON_POSITIVE)
					.setTextColor(
							activity.getResources().getColor(
									R.color.bg_theme_system));
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
					.setTextColor(
							activity.getResources().getColor(
									R.color.bg_theme_system));
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * Non-cancelable prompt; "Allow" opens this app's system details page, where permissions can
	 * be granted, using request code AppConstants.codeEdit.
	 */
	public void showPermissionDialog(final Activity activity) {
		try {
			dismissDialog();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// The app name is substituted into the allow_permission format string.
			builder.setMessage(String.format(
					activity.getString(R.string.allow_permission),
					activity.getString(R.string.app_name)));
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.btn_allow,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								if (dialog != null) {
									dialog.dismiss();
								}
								// The package URI points the settings screen at this app's own
								// details page.
								Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								i.setData(Uri.fromParts("package",
										activity.getPackageName(), null));
								activity.startActivityForResult(i,
										AppConstants.codeEdit);
							} catch (Exception e) {
								Logger.logException(e);
							}
						}
					});
			builder.setNegativeButton(R.string.btn_deny,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deny only closes the prompt, so the caller must handle the missing
							// permission itself.
							try {
								if (dialog != null) {
									dialog.dismiss();
								}
							} catch (Exception e) {
								Logger.logException(e);
							}
						}
					});
			dialog = builder.create();
			dialog.show();
			dialog.getButton(AlertDialog.BUTTON_POSITIVE)
					.setTextColor(
							activity.getResources().getColor(
									R.color.bg_theme_system));
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
					.setTextColor(
							activity.getResources().getColor(
									R.color.bg_theme_system));
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	public void showToast(Context context, String message) {
		try {
			// The toast uses the short duration, and any failure while creating or showing it is
			// only logged.
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	/**
	 * When finishOnCancel is true, Cancel also finishes the activity, so the settings step is
	 * effectively required. Settings returns with request code 222.
	 */
	public void showSettingsDialog(final Activity activity, String title,
			String message, final boolean finishOnCancel) {
		try {
			dismissDialog();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.btn_settings,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								if (dialog != null) {
									dialog.dismiss();
								}
								// This opens the device's general settings screen, not this app's
								// details page.
								Intent intent = new Intent(
										Settings.ACTION_SETTINGS);
								activity.startActivityForResult(intent,
										222);
							} catch (Exception e) {
								Logger.logException(e);
							}
						}
					});
			builder.setNegativeButton(R.string.btn_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								if (dialog != null) {
									dialog.dismiss();
								}
								// With finishOnCancel false, Cancel only closes the dialog and the
								// activity stays open.
								if (finishOnCancel) {
									activity.finish();
								}
							} catch (Exception e) {
								Logger.logException(e);
							}
						}
					});
			dialog = builder.create();
			dialog.show();
			dialog.getButton(AlertDialog.BUTTON_POSITIVE)
					.setTextColor(
							activity.getResources().getColor(
									R.color.bg_theme_system));
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
					.setTextColor(
							activity.getResources().getColor(
									R.color.bg_theme_system));
		} catch (Exception e) {
			Logger.logException(e);
		}
	}
}
