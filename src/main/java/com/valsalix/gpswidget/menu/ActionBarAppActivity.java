/*
 * Base activity that gives subclasses a popup action menu with more-apps, settings, about and exit
 * entries, plus an about dialog. onCreate builds the QuickAction and wires its click listener,
 * which routes by action id to the private helpers. onClickTitleOpenPopMenu and onHome therefore
 * rely on onCreate having run. Exit returns to HomeActivity with an EXIT extra.
 */
package com.valsalix.gpswidget.menu;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valsalix.gpswidget.R;
import com.valsalix.gpswidget.database.ShareDatabase;
import com.valsalix.gpswidget.ui.HomeActivity;
import com.valsalix.gpswidget.ui.SettingsActivity;
import com.valsalix.gpswidget.utility.GlobalVariables;

public abstract class ActionBarAppActivity extends AppCompatActivity {
	Dialog aboutDialog;
	Button aboutOkButton;
	QuickAction actionMenu = null;
	TextView aboutMessage;
	TextView aboutTitle;
	/**
	 * Relies on launchAbout having created aboutDialog and set its layout, because every view is
	 * looked up inside that dialog.
	 */
	private void showAboutDialog(){
		 aboutMessage = aboutDialog.findViewById(R.id.lbl_custom_alert_about_message);
	     aboutTitle = aboutDialog.findViewById(R.id.lbl_custom_alert_about_title);
	     aboutMessage.setText(R.string.alert_dialog_about_text);
	     aboutTitle.setText(R.string.alert_dialog_about_title);
	     aboutOkButton = aboutDialog.findViewById(R.id.custome_alert_Ok);
	     aboutOkButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				aboutDialog.dismiss();	
			} 
	     });
	     aboutDialog.show();	
	}
	private void openSettings(){
		startActivity(new Intent(this, SettingsActivity.class));
		actionMenu.dismiss();
	}
	private void openMoreApps(){
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalVariables.strMoreAppsURL)));
		actionMenu.dismiss();	
	}
	public void launchAbout() {
		// A new dialog is built on every call, so the about views are looked up again each time.
		aboutDialog = new Dialog(this, R.style.FullHeightDialog);
		aboutDialog.setContentView(R.layout.ui_about_activity);
		aboutDialog.setCancelable(true);
		showAboutDialog();
	}
	public void launchExit(){
		Intent intent = new Intent(this, HomeActivity.class);
		// CLEAR_TOP removes the activities above an existing HomeActivity, and finish also ends
		// this activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("EXIT", true);
		startActivity(intent);
		finish();	
	}
	public void onClickTitleOpenPopMenu(View v) {
		actionMenu.show(v);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Creates the shared preference singleton with this activity as context if none exists
		// yet. The returned object is not kept.
		ShareDatabase.getInstance(this);
		// Each id set here must match a branch in the click listener below, which handles 1, 2, 3
		// and 5 and ignores any other id.
		ActionItem moreApps = new ActionItem(1, getString(R.string.actionbarapp_menu_moreapp),
				getResources().getDrawable(R.drawable.menu_moreapps));
		ActionItem settings = new ActionItem(2, getString(R.string.actionbarapp_menu_settings),
				getResources().getDrawable(R.drawable.menu_settings));
		ActionItem about = new ActionItem(3, getString(R.string.actionbarapp_menu_about), getResources().getDrawable(
				R.drawable.menu_about));
		ActionItem exit = new ActionItem(5, getString(R.string.actionbarapp_menu_exit), getResources().getDrawable(
				R.drawable.menu_exit));
		actionMenu = new QuickAction(this, 0);
		actionMenu.addActionItem(moreApps);
		actionMenu.addActionItem(settings);
		actionMenu.addActionItem(about);
		actionMenu.addActionItem(exit);
		actionMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if (actionId == 1) {
					openMoreApps(); 
				}
				if (actionId == 2) {
					openSettings();
				}
				if (actionId == 3) {
					 launchAbout();
				}
				if (actionId == 5) {
					launchExit();
				}
			}
		});
		actionMenu.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
				actionMenu.dismiss();
			}
		});
	}
	/**
	 * Opens the about dialog, then closes the popup menu.
	 */
	public void onHome(View v){
		launchAbout();
		actionMenu.dismiss();
	}
}
