/*
 * Robolectric tests that drive the logged-in app's screens through the App helpers against the
 * webservice: the location picker on the main screen, and the settings, my-account, help and about
 * screens opened from the side menu. Each test first sets up a customer through AccountTest. It
 * then reads results from three shared places: the views of the open activity, the BOXService
 * singleton's current customer, and the default shared preferences. Error and success messages
 * arrive as alert dialogs, so the helpers reset Robolectric's dialog record, or wait on the latest
 * dialog, before each check.
 */
package nl.brinemex.BestDealsBySodexo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.telnetro.brinemex.toolkit.BOXService;

import nl.brinemex.BestDealsBySodexo.helpers.GCMHelper;
import nl.brinemex.BestDealsBySodexo.widgets.locationpicker.SettingsLocationItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The screens of the location picker and the side menu, against the stub webservice.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppCase {

    /**
     * Opens the dropdown by clicking its view, then clicks the item at the zero-based index in the
     * most recently shown AlertDialog, which must be the list that this dropdown opened;
     * App.idle(0) runs before callers read the picked text.
     */
    private static void _pick(View root, int dropdown, int item) {
        App.click(root, dropdown);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        App.idle(0);
    }

    /**
     * Reads the current text of a TextView, or of a subclass such as a button or EditText, under
     * root; an id that is not under root, or that is not a TextView, throws instead of returning.
     */
    private static String _text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void theLocationPickerSavesTheSublocationAndReloadsTheDeals() throws Exception {
        // The customer from newCustomer(1) starts on the Noord sublocation of Amsterdam, whose
        // deals have the single code C005.
        AccountTest.newCustomer(1);
        View main = MainActivity.self.getWindow().getDecorView();
        assertEquals("Noord (Amsterdam)", _text(main, R.id.locationpicker_current_title));
        assertEquals("[C005]", DealsTest.codes());

        // The first edit click opens the picker and the second one saves it, each followed by
        // App.idle(400) before views are touched. Index 0 of the location list is Amsterdam, and
        // index 1 of its sublocation list is Zuidas.
        App.click(main, R.id.locationpicker_edit);
        App.idle(400);
        _pick(main, R.id.locationpicker_location_selection, 0);
        assertEquals("Amsterdam", _text(main, R.id.locationpicker_location_selection));
        _pick(main, R.id.locationpicker_sublocation_selection, 1);
        assertEquals("Zuidas", _text(main, R.id.locationpicker_sublocation_selection));
        App.click(main, R.id.locationpicker_edit);
        App.idle(400);

        // The saved value is the key amsterdam_zuid, not the label Zuidas, and the deal codes
        // change with it from [C005] to [C003, C008].
        assertEquals("amsterdam_zuid", PreferenceManager.getDefaultSharedPreferences(App.context()).getString("_preferedLocationKey", null));
        assertEquals("Zuidas (Amsterdam)", _text(main, R.id.locationpicker_current_title));
        assertEquals("[C003, C008]", DealsTest.codes());

        // a profile save keeps the sublocation; the Syncer logs in with the new email and password
        Activity account = _open("account");
        String email = App.newEmail();
        _type(account, R.id.myaccount_email, email);
        _type(account, R.id.changepassword_current, "pw1");
        _type(account, R.id.changepassword_new, "pw2");
        _type(account, R.id.changepassword_repeat, "pw2");
        _save(account, 0);
        // The hamburger on the account screen finishes it, as it finishes the help screen in the
        // last test, so the main activity is in front again.
        App.click(account.getWindow().getDecorView(), R.id.header_hamburger);
        // Takes the main activity through pause, stop, restart, start and resume, as when the user
        // leaves and comes back; the event list asserted below, from started to finished, is the
        // sync that this return sets off.
        App.main.pause().stop().restart().start().resume();
        DealsTest.Recorder recorder = new DealsTest.Recorder();
        BOXService.getInstance().setOnSyncerListener(recorder);
        android.content.SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(App.context());
        // The wait ends when the Syncer reports finished or when the stored email preference has
        // been removed; in the second case the email assertion next fails.
        App.idleUntil("the sync", () -> recorder.events.contains("finished") || !stored.contains("BOXSERVICE_PREFERENCE_VALUE_EMAIL"));
        assertEquals(email, stored.getString("BOXSERVICE_PREFERENCE_VALUE_EMAIL", null));
        // The Syncer's events are checked in exact order, each name once, so an added, dropped or
        // reordered webservice call fails the test.
        assertEquals("[started, GetCustomerProfile, GetAllLocations, SearchLocation, SearchCoupons, GetCouponRaw, GetFile, finished]", recorder.events.toString());
        assertEquals("Zuidas (Amsterdam)", _text(main, R.id.locationpicker_current_title));
    }

    /**
     * Selects a side-menu entry by name through App.menu and returns the activity that App.follow
     * reports for the main activity, so the caller works on the opened screen.
     */
    private Activity _open(String menuItem) {
        App.menu(menuItem);
        return App.follow(MainActivity.self);
    }

    private static ViewGroup _locations(Activity settings) {
        return settings.findViewById(R.id.settings_locations_container);
    }

    /**
     * Clicks the add button, then waits until an alert has appeared or the latest dialog is no
     * longer showing; a successful add shows no alert, so only the closed dialog ends the wait in
     * that case.
     */
    private static void _add(Activity settings) {
        App.click(settings.getWindow().getDecorView(), R.id.settings_location_add_button);
        App.idleUntil("the answer", () -> App.alert() != null || !((android.app.Dialog) ShadowDialog.getLatestDialog()).isShowing());
    }

    /**
     * The current customer's location keys as Arrays.toString writes them, for example [eindhoven,
     * HQ2024].
     */
    private static String _keys() {
        return java.util.Arrays.toString(BOXService.getInstance().getCurrentCustomer().getLocationKeys());
    }

    @Test
    public void settingsAddAndRemoveLocationsAndSwitchNotifications() throws Exception {
        // newCustomer(0) starts with the single location utrecht; while there is only one row,
        // that row's clear button is disabled.
        AccountTest.newCustomer(0);
        Activity settings = _open("settings");
        View view = settings.getWindow().getDecorView();
        assertEquals(1, _locations(settings).getChildCount());
        assertFalse(_locations(settings).getChildAt(0).findViewById(R.id.settings_location_clear).isEnabled());

        // offline nothing is added, and the form waits for a new pick
        App.offline();
        // Offline, the add fails with the no-network alert, the keys stay [utrecht], and the add
        // button stays disabled until a new choice is picked, which is why the next step picks
        // again.
        _pick(view, R.id.settings_locations_add, 1);
        _add(settings);
        assertEquals(App.string(R.string.error_nonetwork), App.alert());
        assertEquals("[utrecht]", _keys());
        assertFalse(view.findViewById(R.id.settings_location_add_button).isEnabled());
        ShadowDialog.reset();
        App.online();

        _pick(view, R.id.settings_locations_add, 1);
        assertEquals("Eindhoven Campus", _text(view, R.id.settings_locations_add));
        _add(settings);
        assertNull(App.alert());
        assertEquals(2, _locations(settings).getChildCount());
        // Adding a location makes it the preferred one, so the preferred key moves from utrecht to
        // eindhoven.
        assertEquals("eindhoven", BOXService.getInstance().getPreferedLocation().getKey());

        // The same index 1 now gives an entry that shows the code field instead of Eindhoven
        // Campus; the code typed there decides which location is added.
        _pick(view, R.id.settings_locations_add, 1);
        assertEquals(View.VISIBLE, view.findViewById(R.id.settings_locations_code).getVisibility());
        ((EditText) view.findViewById(R.id.settings_locations_code)).setText("NOSUCHCODE");
        _add(settings);
        assertEquals(App.string(R.string.error_invalidlocation), App.alert());
        ShadowDialog.reset();
        ((EditText) view.findViewById(R.id.settings_locations_code)).setText("HQ2024");
        _add(settings);
        assertNull(App.alert());
        assertEquals(3, _locations(settings).getChildCount());
        // A location added by code is kept under the code itself as its key.
        assertEquals("HQ2024", BOXService.getInstance().getPreferedLocation().getKey());
        _pick(view, R.id.settings_locations_add, 1);
        ((EditText) view.findViewById(R.id.settings_locations_code)).setText("HQ2024");
        // Adding the same code a second time is refused with location_already_added and adds no
        // row.
        _add(settings);
        assertEquals(App.string(R.string.location_already_added), App.alert());
        ShadowDialog.reset();

        SettingsLocationItem utrecht = (SettingsLocationItem) _locations(settings).getChildAt(0);
        assertEquals("Utrecht Centraal", _text(utrecht, R.id.settings_location_name));
        App.click(utrecht, R.id.settings_location_clear);
        // Removal waits for the latest dialog to close; afterwards both the rows and the keys have
        // lost utrecht.
        App.idleUntil("the profile", () -> !((android.app.Dialog) ShadowDialog.getLatestDialog()).isShowing());
        assertEquals(2, _locations(settings).getChildCount());
        assertEquals("[eindhoven, HQ2024]", _keys());
        App.offline();
        // Offline, a clear click changes neither the rows nor the keys, and this is checked at
        // once without waiting.
        App.click(_locations(settings).getChildAt(0), R.id.settings_location_clear);
        assertEquals(2, _locations(settings).getChildCount());
        assertEquals("[eindhoven, HQ2024]", _keys());
        App.online();

        CheckBox notifications = settings.findViewById(R.id.settings_enable_notifications);
        assertTrue(notifications.isChecked());
        // Notifications start switched on; unchecking them waits until GCMHelper is no longer
        // registered, with no alert.
        notifications.performClick();
        App.idleUntil("the unregistration", () -> !GCMHelper.getInstance().getIsRegistered());
        assertNull(App.alert());
        App.offline();
        // Offline, switching them on shows an error alert and the box goes back to unchecked,
        // still unregistered.
        notifications.performClick();
        App.idleUntil("the error", () -> App.alert() != null);
        assertFalse(notifications.isChecked());
        assertFalse(GCMHelper.getInstance().getIsRegistered());
        ShadowDialog.reset();
        App.online();
        notifications.performClick();
        App.idleUntil("the registration", () -> GCMHelper.getInstance().getIsRegistered() && !ShadowDialog.getLatestDialog().isShowing());
        assertNull(App.alert());
        // After a registration online, the id GCMHelper holds is the one BOXService keeps as the
        // device registration id.
        assertEquals(GCMHelper.getInstance().getRegistrationID(), BOXService.getInstance().getDeviceRegistrationID());
    }

    /**
     * Resets the dialog record, clicks save and waits for an alert. A message of 0 accepts any
     * alert text, because the alert is then compared with itself; any other value is a string
     * resource id, so _save(account, R.string.error_invalidemail) fails unless exactly that text
     * shows.
     */
    private void _save(Activity account, int message) {
        ShadowDialog.reset();
        App.click(account.getWindow().getDecorView(), R.id.myaccount_save);
        App.idleUntil("the answer", () -> App.alert() != null);
        assertEquals(message == 0 ? App.alert() : App.string(message), App.alert());
    }

    private static void _type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void myAccountChangesTheProfileEmailAndPasswordAndShowsEachError() throws Exception {
        AccountTest.newCustomer(0);
        Activity account = _open("account");
        assertEquals("Tess", _text(account.getWindow().getDecorView(), R.id.myaccount_firstname));

        // Each failing save changes one field and expects one error: an empty first name gives
        // missingfields, an email without an at sign gives invalidemail, and putting the
        // customer's own email back lets the next save through.
        _type(account, R.id.myaccount_firstname, "");
        _save(account, R.string.error_missingfields);
        _type(account, R.id.myaccount_firstname, "Tessa");
        _type(account, R.id.myaccount_email, "tessa-at-example");
        _save(account, R.string.error_invalidemail);
        _type(account, R.id.myaccount_email, BOXService.getInstance().getCurrentCustomer().getEmail());
        // Gender picker index 0 is saved as CUSTOMER_GENDER_MALE.
        _pick(account.getWindow().getDecorView(), R.id.myaccount_gender_picker, 0);
        _save(account, 0);
        assertEquals(App.string(R.string.my_account_saved) + ".", App.alert());
        assertEquals("Tessa", BOXService.getInstance().getCurrentCustomer().getName());
        assertEquals(com.telnetro.brinemex.toolkit.models.BOXCustomer.CustomerGender.CUSTOMER_GENDER_MALE, BOXService.getInstance().getCurrentCustomer().getGender());

        // A new password alone gives missingfields, a wrong current password gives
        // incorrectpassword, and a repeat that differs gives passwordsmismatch; after the
        // successful save the current password is pw2.
        _type(account, R.id.changepassword_new, "pw2");
        _save(account, R.string.error_missingfields);
        _type(account, R.id.changepassword_repeat, "pw2");
        _type(account, R.id.changepassword_current, "wrong");
        _save(account, R.string.error_incorrectpassword);
        _type(account, R.id.changepassword_current, "pw1");
        _type(account, R.id.changepassword_repeat, "pw3");
        _save(account, R.string.error_passwordsmismatch);
        _type(account, R.id.changepassword_repeat, "pw2");
        _save(account, 0);
        assertEquals(App.string(R.string.my_account_saved) + ". " + App.string(R.string.password_changed) + ".", App.alert());

        // Taking the demo account's email is refused with emailinuse; the current password pw2 is
        // typed along with the email change.
        _type(account, R.id.myaccount_email, AccountTest.DEMO);
        _type(account, R.id.changepassword_current, "pw2");
        _save(account, R.string.error_emailinuse);
        String email = App.newEmail();
        _type(account, R.id.myaccount_email, email);
        _save(account, 0);
        assertEquals(App.string(R.string.my_account_saved) + ". " + App.string(R.string.email_changed) + ".", App.alert());

        // a new start logs in with the changed email
        App.launch();
        DealsTest.Recorder recorder = new DealsTest.Recorder();
        BOXService.getInstance().setOnSyncerListener(recorder);
        // This wait ends on finished or on any event whose name contains error; the email check
        // that follows tells which one happened.
        App.idleUntil("the sync", () -> recorder.events.contains("finished") || recorder.events.toString().contains("error"));
        assertEquals(email, BOXService.getInstance().getCurrentCustomer().getEmail());

        account = _open("account");
        // On the newly opened screen, a save without changes is made and only waited for, whatever
        // its message.
        _save(account, 0);
        // Once the password is changed to pw9 outside the app, pw2 no longer matches, so the
        // change to pw4 is refused with invalidpassword.
        App.changePasswordElsewhere(email, "pw2", "pw9");
        _type(account, R.id.changepassword_current, "pw2");
        _type(account, R.id.changepassword_new, "pw4");
        _type(account, R.id.changepassword_repeat, "pw4");
        _save(account, R.string.error_invalidpassword);
    }

    /**
     * The en in both page URLs is the device language, English under Robolectric's default locale;
     * the hamburger click finishes the help screen.
     */
    @Test
    public void helpAndAboutShowTheirPageForTheDeviceLanguage() throws Exception {
        AccountTest.logIn(AccountTest.DEMO, AccountTest.DEMO_PASSWORD);
        Activity help = _open("help");
        assertEquals(App.string(R.string.help), _text(help.getWindow().getDecorView(), R.id.header_title));
        assertEquals("http://app-content.example/app/en/faq.html", shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
        App.click(help.getWindow().getDecorView(), R.id.header_hamburger);
        assertTrue(help.isFinishing());

        Activity about = _open("about");
        assertEquals(App.string(R.string.about_this_app), _text(about.getWindow().getDecorView(), R.id.header_title));
        assertEquals("http://app-content.example/app/en/about.html", shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
