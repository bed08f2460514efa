/*
 * Drives HomeActivity's four-item popup menu, opened by the menu key or by the settings image, and
 * checks where each item leads: the more-apps link, the settings screen, the about dialog and the
 * exit path.
 */
package com.valsalix.gpswidget.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valsalix.gpswidget.AppTest;
import com.valsalix.gpswidget.R;
import com.valsalix.gpswidget.ui.HomeActivity;
import com.valsalix.gpswidget.ui.SettingsActivity;
import com.valsalix.gpswidget.utility.GlobalVariables;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class QuickActionMenuTest extends AppTest {

    private HomeActivity home;

    /**
     * Only a key-up is sent; the menu is then read back from the latest popup, which must be
     * showing.
     */
    private ViewGroup openMenuWithKey() {
        home.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        return shownMenu();
    }

    /**
     * The latest popup's content view is a QuickAction track, so its children are the item
     * TextViews in the order they were added.
     */
    private ViewGroup shownMenu() {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (ViewGroup) popup.getContentView();
    }

    @Test
    public void menuItemsOpenMoreAppsSettingsAboutAndExit() {
        grantLocation();
        gps(true);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        ViewGroup menu = openMenuWithKey();
        // Index 0 is more apps and index 3 is exit; items 1 and 2 are checked further down by
        // where they lead.
        assertEquals(4, menu.getChildCount());
        assertEquals(app.getString(R.string.actionbarapp_menu_moreapp), ((TextView) menu.getChildAt(0)).getText().toString());
        assertEquals(app.getString(R.string.actionbarapp_menu_exit), ((TextView) menu.getChildAt(3)).getText().toString());
        // A tap on an item that is not sticky closes the popup, which is why it is no longer
        // showing once the link opens.
        menu.getChildAt(0).performClick();
        assertEquals(GlobalVariables.strMoreAppsURL, shadowOf(home).getNextStartedActivity().getDataString());
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());

        // The settings image opens the same menu as the menu key.
        home.findViewById(R.id.imgHomeScreenSettings).performClick();
        shownMenu().getChildAt(1).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        openMenuWithKey().getChildAt(2).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.alert_dialog_about_title),
                ((TextView) about.findViewById(R.id.lbl_custom_alert_about_title)).getText().toString());
        assertEquals(app.getString(R.string.alert_dialog_about_text),
                ((TextView) about.findViewById(R.id.lbl_custom_alert_about_message)).getText().toString());
        about.findViewById(R.id.custome_alert_Ok).performClick();
        assertFalse(about.isShowing());

        // The title opens a dialog of its own, distinct from the about dialog that was just
        // closed.
        home.findViewById(R.id.lbl_home_title).performClick();
        assertTrue(ShadowDialog.getLatestDialog() != about && ShadowDialog.getLatestDialog().isShowing());

        // Exit restarts HomeActivity with EXIT set to true and finishes this one; an activity
        // created from that intent finishes at once.
        openMenuWithKey().getChildAt(3).performClick();
        Intent exit = shadowOf(home).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("EXIT", false));
        assertTrue(home.isFinishing());
        assertTrue(Robolectric.buildActivity(HomeActivity.class, exit).create().get().isFinishing());
    }
}
