/*
 * Shows a settings screen for the user held by the shared QLibrary from QBService, with a menu
 * panel and two sub-panels (general and password) that swap visibility inside one activity.
 * onCreate fills the profile fields and the alert checkbox from the library, and onClickView
 * routes each click by view id to a panel switch, logout, or a save. Saves go through library
 * callbacks, and their outcome is shown with PopMessage. onBackPressed reverses a panel switch
 * before it lets the activity close.
 */
package com.queue.queuebee;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.queue.queuebeelib.QLibrary;
import com.queue.queuebeelib.model.QUser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Settings_ extends AppCompatActivity {
	private static final String CLASS_NAME = "Settings";
	/**
	 * Result code passed to setResult when the user logs out from this screen.
	 */
	public static final int LOGOUT	= 454;

	QLibrary qLibrary;
	EditText et_name;
	EditText et_email;
	EditText et_phone;
	EditText et_passnew;
	EditText et_passold;
	EditText etpassrenew;
	TextView toolbarTitle;
	FrameLayout flpasswordborder;
	LinearLayout ll_setting, ll_general, ll_password, ll_passowrd_menu;
	CheckBox cb_alert;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			System.gc();
			setContentView(R.layout.activity_settings_);

			// Every later step reads the user and the settings through this reference, so it has
			// to be set before the login-type check below.
			qLibrary = QBService.qLibrary;
		} catch (Exception e) {
			e.printStackTrace();
		}

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		ll_setting				= findViewById(R.id.ll_areaSetting);
		ll_general				= findViewById(R.id.ll_areaGeneral);
		ll_password				= findViewById(R.id.ll_areaPassword);
		ll_passowrd_menu		= findViewById(R.id.ll_setting_password);
		toolbarTitle	= findViewById(R.id.tv_toolbarTitle);
		et_email		= findViewById(R.id.et_email);
		et_name			= findViewById(R.id.et_name);
		et_phone		= findViewById(R.id.et_phone);
		flpasswordborder= findViewById(R.id.fl_setting_password_border);
		et_passold		= findViewById(R.id.et_pass_old);
		et_passnew		= findViewById(R.id.et_pass_new);
		etpassrenew		= findViewById(R.id.et_pass_renew);
		cb_alert 		= findViewById(R.id.cb_alert);

		// A non-zero login type hides the password panel and its menu row and makes name and email
		// non-focusable, so they can't be edited. Only type 0 pre-fills the name, email and phone
		// fields.
		if (qLibrary.GetCurrentUser().getLoginType() != 0) {
			flpasswordborder.setVisibility(View.GONE);
			ll_passowrd_menu.setVisibility(View.GONE);
			et_email.setFocusable(false);
			et_name.setFocusable(false);
			et_email.setHint("Email (Managed by Google)");
			et_name.setHint("Name (Managed by Google)");
		}
		else {
			et_email.setText(qLibrary.GetCurrentUser().getEmail());
			et_name.setText(qLibrary.GetCurrentUser().getName());
			et_phone.setText(qLibrary.GetCurrentUser().getPhone());
		}

		// The checkbox mirrors the general setting's alert-type flag for both login types.
		cb_alert.setChecked(qLibrary.GetGeneralSetting().GetAlertType());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		}catch (Exception e){
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Menu rows hide the menu panel and show one sub-panel, which onBackPressed undoes. The save
	 * cases use break to leave the switch early after an error message.
	 */
	public void onClickView(View v) {
		int viewid = v.getId();
		switch (viewid) {
			case R.id.ll_setting_general:
				toolbarTitle.setText("General Settings");
				ll_setting.setVisibility(View.GONE);
				ll_general.setVisibility(View.VISIBLE);
				break;
			case R.id.ll_setting_password:
				toolbarTitle.setText("Change Password");
				ll_setting.setVisibility(View.GONE);
				ll_password.setVisibility(View.VISIBLE);
				break;
			case R.id.ll_setting_privacy:
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.app-vendor.example/mobilequeueprivacy.html"));
				startActivity(i);
				break;
			case R.id.ll_setting_logout:
				try {
					// Logout clears the login flag and saves the user before returning LOGOUT. A
					// failed save is only printed, and the activity still finishes.
					qLibrary.GetCurrentUser().setLogin(false);
					qLibrary.SaveCurrentUser();
				}catch(Exception e) { e.printStackTrace(); }

				setResult(LOGOUT);
				finish();
				break;
			case R.id.tv_save_general: {
				// Profile fields are read-only for non-zero login types, so only the alert
				// checkbox is stored, locally and without a server call.
				if (qLibrary.GetCurrentUser().getLoginType() != 0) {
					qLibrary.GetGeneralSetting().SetAlertType(cb_alert.isChecked());
					qLibrary.SaveGeneralSetting();
					PopMessage("Save successfully!");
				}
				else {
					String sEmail = et_email.getText().toString();
					Log.d(CLASS_NAME, "click save gen, sEmail = " + sEmail);
					// Email validation is minimal: "a@b" passes (three characters, one @), while
					// "ab" fails on length.
					if (sEmail.length() < 3 || !sEmail.contains("@")) {
						PopMessage("Invalid Email!");
						et_email.requestFocus();
						break;
					}
					String sName = et_name.getText().toString();
					if (sName.length() < 1) {
						PopMessage("Invalid Name!");
						et_name.requestFocus();
						break;
					}
					// Any one of these punctuation characters anywhere in the name rejects it. For
					// example, "Ann-Marie" fails on the hyphen, while "Ann Marie" passes.
					Pattern special = Pattern.compile("[$&+,:;=\\\\?@#|/'<>.^*()%!-]");
					Matcher matcher = special.matcher(sName);
					boolean constainsSpecial = matcher.find();
					if (constainsSpecial) {
						PopMessage("Your Name should not contain special character!");
						et_name.requestFocus();
						break;
					}

					QUser User = qLibrary.GetCurrentUser().Copy();
					User.setEmail(sEmail);
					User.setName(sName);
					User.setPhone(et_phone.getText().toString());

					// The alert setting is saved only in onSuccess, so a failed profile update
					// also leaves the checkbox change unsaved.
					qLibrary.updateUserInfo(User, new QLibrary.UserCallback() {
						@Override
						public void onSuccess(QUser User) {
							qLibrary.GetGeneralSetting().SetAlertType(cb_alert.isChecked());
							qLibrary.SaveGeneralSetting();
							PopMessage("Save successfully!");
						}

						@Override
						public void onFailed(String message) {
							PopMessage("Failed to save!");
						}
					});

				}
			}
			break;
			case R.id.tv_save_password: {
				// Both password fields must be non-empty, and the new password must equal the
				// retyped one exactly, since compareTo is case-sensitive. A mismatch puts focus on
				// the new-password field.
				if (et_passold.getText().toString().isEmpty()) {
					PopMessage("Old Password cannot be blank!");
					et_passold.requestFocus();
					break;
				}
				if (et_passnew.getText().toString().isEmpty()) {
					PopMessage("New Password cannot be blank!");
					et_passnew.requestFocus();
					break;
				}
				if (et_passnew.getText().toString().compareTo(etpassrenew.getText().toString()) != 0) {
					PopMessage("New Password not match!");
					et_passnew.requestFocus();
					break;
				}

				// Checking the old password is left to changePassword. The dialog reports only
				// success or failure and ignores the message passed to onFailed.
				qLibrary.changePassword(et_passold.getText().toString(), et_passnew.getText().toString(), new QLibrary.UserCallback() {
					@Override
					public void onSuccess(QUser User) {
						PopMessage("Save successfully!");
					}

					@Override
					public void onFailed(String message) {
						PopMessage("Failed to save!");
					}
				});
			}
		}
	}
	@Override
	public void onBackPressed() {
		// While a sub-panel is shown the menu panel is GONE, so back restores the menu and title
		// instead of closing the activity.
		if (ll_setting.getVisibility() == View.GONE) {
			toolbarTitle.setText("Settings");
			ll_setting.setVisibility(View.VISIBLE);
			ll_general.setVisibility(View.GONE);
			ll_password.setVisibility(View.GONE);
		}
		else
			super.onBackPressed();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow is handled as back, so it also returns from a sub-panel first.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows sMsg in a modal dialog whose single OK button just dismisses it.
	 */
	private void PopMessage(String sMsg){
		AlertDialog.Builder builder = new AlertDialog.Builder(Settings_.this);
		builder.setMessage(sMsg)
			.setPositiveButton("OK", null)
			.show();
	}
}
