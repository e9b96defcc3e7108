/*
 * Drives the wizard's account screens through their views against the stub webservice, as a user
 * would: logging in, registering, activating by link, logging out, and the error alert each step
 * shows. The helpers type into fields found in the wizard's decor view, click buttons through App,
 * and idle the app until a condition holds, such as the wizard finishing when the main screen
 * takes over. RegisterForm fills the register view step by step. Error checks reset the shadow
 * dialogs before and after each step, so the next wait sees only a newly shown alert. The static
 * logIn and newCustomer helpers let other tests start from a logged-in customer.
 */
package nl.brinemex.BestDealsBySodexo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telnetro.brinemex.toolkit.BOXService;

import nl.brinemex.BestDealsBySodexo.views.WizardViewActivation;
import nl.brinemex.BestDealsBySodexo.views.WizardViewLogin;
import nl.brinemex.BestDealsBySodexo.views.WizardViewRegister;
import nl.brinemex.BestDealsBySodexo.views.WizardViewStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The account jobs through the wizard's screens, against the stub webservice: log in, register,
 * activate by link, log out, and the errors each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppCase {

    /**
     * An activated customer that the stub already knows; the register errors also reuse DEMO as an
     * email that is already in use.
     */
    static final String DEMO = "demo@example.com", DEMO_PASSWORD = "geheim1";

    /**
     * The wizard the current test works in; it is replaced each time the app is launched or an
     * activity is followed.
     */
    private WizardActivity _wizard;

    private View _view() {
        return _wizard.getWindow().getDecorView();
    }

    private void _type(int id, String text) {
        ((EditText) _view().findViewById(id)).setText(text);
    }

    private WizardActivity _openLogin() {
        _wizard = (WizardActivity) App.launch();
        App.click(_view(), R.id.wizardstart_button);
        // Idles 500 after the click, because callers type into the login view's fields right after
        // this returns.
        App.idle(500);
        return _wizard;
    }

    /** Logs in and returns once the main screen shows. */
    public static void logIn(String email, String password) {
        // A static helper has no test instance, so it makes one to hold the wizard and to reach
        // the private helpers.
        AccountTest test = new AccountTest();
        test._openLogin();
        test._login(email, password);
        // Only the wizard's finish is waited for; callers that need synced data wait for the sync
        // themselves.
        App.idleUntil("the main screen", () -> test._wizard.isFinishing());
    }

    /**
     * Registers a new customer at the location with the given index in the register view's list,
     * activates it by its link and waits for the first sync of the main screen; returns its email.
     */
    static String newCustomer(int location) throws Exception {
        String email = App.newEmail();
        AccountTest test = new AccountTest();
        RegisterForm form = new RegisterForm(test._openLogin());
        form.fill(email, "pw1", "pw1");
        // Picks the location again after fill chose item 0, so the new customer gets the given
        // index.
        form.pick(R.id.wizard_register_locations_picker, location);
        App.click(form.view(), R.id.wizardregister_button);
        App.idleUntil("the activation view", () -> form.wizard.loadedView == WizardViewActivation.class);
        // Delivers the activation link to the running main activity as a VIEW intent; the wizard
        // that this starts is then followed and becomes the current one.
        App.main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(App.activationLink(email, "bestdeals"))));
        test._wizard = (WizardActivity) App.follow(App.main.get());
        App.idleUntil("the login", () -> test._wizard.isFinishing());
        App.idleUntil("the first sync", () -> BOXService.getInstance().hasSynced() && !BOXService.getInstance().getSyncer().getIsSyncing());
        // Clears the dialogs shown along the way, so a caller's alert check sees only its own.
        ShadowDialog.reset();
        return email;
    }

    private void _login(String email, String password) {
        _type(R.id.wizard_login_email, email);
        _type(R.id.wizard_login_password, password);
        App.click(_view(), R.id.wizardlogin_button);
    }

    /**
     * Dialogs are reset first, so the wait for a non-null alert ends only on one shown by this
     * login; resetting again afterwards leaves none for the next call.
     */
    private void _loginShows(String email, String password, int message) {
        ShadowDialog.reset();
        _login(email, password);
        App.idleUntil("an error", () -> App.alert() != null);
        assertEquals(App.string(message), App.alert());
        ShadowDialog.reset();
    }

    @Test
    public void logInOpensTheMainScreenAndSyncs() {
        _openLogin();
        _login(DEMO, DEMO_PASSWORD);
        App.idleUntil("the main screen", () -> _wizard.isFinishing());
        assertNotNull(MainActivity.self.findViewById(R.id.tabbar));
        App.idleUntil("the first sync", () -> BOXService.getInstance().hasSynced());
        assertEquals(DEMO, BOXService.getInstance().getCurrentCustomer().getEmail());
    }

    @Test
    public void aStoredCustomerOpensTheMainScreen() {
        logIn(DEMO, DEMO_PASSWORD);
        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertNotNull(again.findViewById(R.id.tabbar));
    }

    @Test
    public void logInShowsEachError() throws Exception {
        String unactivated = App.newEmail();
        // Registered but never activated, for the not-activated error below.
        new RegisterForm(_openLogin()).register(unactivated, "pw1", "pw1");

        // Registration left the wizard on the activation view, so a fresh login view is opened.
        _openLogin();
        // Each step has one fault: an empty email, then a malformed email, then a wrong password,
        // then the unactivated account.
        _loginShows("", DEMO_PASSWORD, R.string.error_missingfields);
        _loginShows("no-email", DEMO_PASSWORD, R.string.error_invalidemail);
        _loginShows(DEMO, "wrong", R.string.error_incorrectpassword);
        _loginShows(unactivated, "pw1", R.string.error_accountnotactivated);

        // Offline comes last because nothing in this test turns the network back on.
        App.offline();
        _loginShows(DEMO, DEMO_PASSWORD, R.string.error_nonetwork);
    }

    /** The register view's form, filled as a user fills it. */
    static class RegisterForm {
        /**
         * The wizard whose register view is filled; its loadedView tells which view is showing.
         */
        final WizardActivity wizard;

        RegisterForm(WizardActivity wizard) {
            this.wizard = wizard;
            // The create link leads from login to register, and the wait, labelled for the
            // locations, ends when the latest dialog is no longer showing.
            App.click(wizard.getWindow().getDecorView(), R.id.wizardlogin_create);
            App.idleUntil("the locations", () -> !((android.app.Dialog) ShadowDialog.getLatestDialog()).isShowing());
        }

        View view() {
            return wizard.getWindow().getDecorView();
        }

        void type(int id, String text) {
            ((EditText) view().findViewById(id)).setText(text);
        }

        void pick(int dropdown, int item) {
            App.click(view(), dropdown);
            // Clicks the item by its index in the alert dialog the dropdown opened; idle(0) runs
            // what the choice posted.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            App.idle(0);
        }

        /** Name, email, birth date by its picker, gender, the first location, passwords, terms. */
        void fill(String email, String password1, String password2) {
            type(R.id.wizard_register_name, "Tess");
            type(R.id.wizard_register_email, email);
            View birthdate = view().findViewById(R.id.wizard_register_birthdate);
            long now = SystemClock.uptimeMillis();
            // The birth date field opens its picker on a touch release, so only an ACTION_UP at
            // (0, 0) is sent.
            birthdate.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // Months in the picker are zero-based, so 4 is May and the field reads 17-05-1990 once
            // confirmed.
            picker.updateDate(1990, 4, 17);
            picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            App.idle(0);
            // Gender item 1, then location item 0, the first location.
            pick(R.id.wizard_register_gender_picker, 1);
            pick(R.id.wizard_register_locations_picker, 0);
            type(R.id.wizard_register_password1, password1);
            type(R.id.wizard_register_password2, password2);
            ((CheckBox) view().findViewById(R.id.wizard_register_agree)).setChecked(true);
        }

        void register(String email, String password1, String password2) {
            fill(email, password1, password2);
            App.click(view(), R.id.wizardregister_button);
            App.idleUntil("the activation view", () -> wizard.loadedView == WizardViewActivation.class);
        }
    }

    @Test
    public void registerCreatesACustomerThatMustActivate() throws Exception {
        String email = App.newEmail();
        RegisterForm form = new RegisterForm(_openLogin());
        assertEquals(WizardViewRegister.class, _wizard.loadedView);
        form.fill(email, "pw1", "pw1");
        // The date set in fill as 1990, 4, 17 shows as day-month-year, with a one-based month.
        assertEquals("17-05-1990", ((EditText) _view().findViewById(R.id.wizard_register_birthdate)).getText().toString());
        App.click(_view(), R.id.wizardregister_button);
        App.idleUntil("the activation view", () -> _wizard.loadedView == WizardViewActivation.class);
        // The stub's link holds the scheme, then activate, then the email, then a token.
        assertTrue(App.activationLink(email, "bestdeals").startsWith("bestdeals://activate/" + email + "/"));
    }

    /**
     * Leaves the form as it is, so each caller changes one field before this click and undoes it
     * afterwards.
     */
    private void _registerShows(RegisterForm form, int message) {
        ShadowDialog.reset();
        App.click(_view(), R.id.wizardregister_button);
        App.idleUntil("an error", () -> App.alert() != null);
        assertEquals(App.string(message), App.alert());
        assertEquals(WizardViewRegister.class, form.wizard.loadedView);
        ShadowDialog.reset();
    }

    @Test
    public void registerShowsEachError() {
        RegisterForm form = new RegisterForm(_openLogin());
        form.fill(App.newEmail(), "pw1", "pw1");
        // Every field starts filled; each step breaks one field and fixes it before the next, so
        // each error is the only fault present.
        form.type(R.id.wizard_register_name, "");
        _registerShows(form, R.string.error_missingfields);
        form.type(R.id.wizard_register_name, "Tess");
        form.type(R.id.wizard_register_email, "tess-at-example");
        _registerShows(form, R.string.error_invalidemail);
        form.type(R.id.wizard_register_email, App.newEmail());
        form.type(R.id.wizard_register_password2, "pw2");
        _registerShows(form, R.string.error_passwordsmismatch);
        form.type(R.id.wizard_register_password2, "pw1");
        ((CheckBox) _view().findViewById(R.id.wizard_register_agree)).setChecked(false);
        _registerShows(form, R.string.error_termsagree);
        ((CheckBox) _view().findViewById(R.id.wizard_register_agree)).setChecked(true);
        // DEMO is already registered, so the email-in-use error is shown.
        form.type(R.id.wizard_register_email, DEMO);
        _registerShows(form, R.string.error_emailinuse);

        // the last item is "other location", which asks for a location code
        form.type(R.id.wizard_register_email, App.newEmail());
        form.pick(R.id.wizard_register_locations_picker, 3);
        assertEquals(View.VISIBLE, _view().findViewById(R.id.wizard_register_locationcode).getVisibility());
        form.type(R.id.wizard_register_locationcode, "NOSUCHCODE");
        // An unknown code gives the invalid-location error, while HQ2024 is accepted and
        // registration reaches the activation view.
        _registerShows(form, R.string.error_invalidlocation);
        form.type(R.id.wizard_register_locationcode, "HQ2024");
        App.click(_view(), R.id.wizardregister_button);
        App.idleUntil("the activation view", () -> _wizard.loadedView == WizardViewActivation.class);
    }

    @Test
    public void anActivationLinkActivatesAndLogsInWithTheRememberedPassword() throws Exception {
        String email = App.newEmail();
        new RegisterForm(_openLogin()).register(email, "pw1", "pw1");

        // The link goes to the running main activity, and the password remembered at registration
        // lets the wizard log in with no typing.
        App.main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(App.activationLink(email, "bestdeals"))));
        _wizard = (WizardActivity) App.follow(App.main.get());
        App.idleUntil("the login", () -> _wizard.isFinishing());
        assertEquals(email, BOXService.getInstance().getCurrentCustomer().getEmail());
        assertNotNull(MainActivity.self.findViewById(R.id.tabbar));
    }

    @Test
    public void theWebsitesActivationLinkOpensTheLoginFilledIn() throws Exception {
        String email = App.newEmail();
        new RegisterForm(_openLogin()).register(email, "pw1", "pw1");
        // Removes the remembered password, so after activation the wizard cannot log in by itself
        // and stops at the login view.
        android.preference.PreferenceManager.getDefaultSharedPreferences(App.context()).edit().remove("remember:password").commit();

        // Launched fresh with the http form of the link, the way it arrives from the website.
        _wizard = (WizardActivity) App.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(App.activationLink(email, "http"))));
        App.idleUntil("the activation", () -> App.alert() != null);
        assertEquals(App.string(R.string.activation_succesful), App.alert());
        assertEquals(WizardViewLogin.class, _wizard.loadedView);
        assertEquals(email, ((EditText) _view().findViewById(R.id.wizard_login_email)).getText().toString());

        _type(R.id.wizard_login_password, "pw1");
        App.click(_view(), R.id.wizardlogin_button);
        App.idleUntil("the main screen", () -> _wizard.isFinishing());
    }

    @Test
    public void aWrongActivationTokenShowsItsError() throws Exception {
        String email = App.newEmail();
        new RegisterForm(_openLogin()).register(email, "pw1", "pw1");

        // The right scheme and email, but a wrong token.
        _wizard = (WizardActivity) App.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("bestdeals://activate/" + email + "/wrongtoken")));
        App.idleUntil("an error", () -> App.alert() != null);
        assertEquals(App.string(R.string.error_activationtoken), App.alert());
        // The account stays unactivated, and the login reports this.
        _openLogin();
        _loginShows(email, "pw1", R.string.error_accountnotactivated);
    }

    @Test
    public void logOutForgetsTheCustomerAndShowsTheStart() {
        logIn(DEMO, DEMO_PASSWORD);
        App.idleUntil("the first sync", () -> BOXService.getInstance().hasSynced());
        // Logout asks for confirmation, which the positive button gives.
        App.menu("logout");
        App.answer(android.content.DialogInterface.BUTTON_POSITIVE);
        // Waits until the main activity has started another activity, the wizard, which follow
        // then takes.
        App.idleUntil("the start view", () -> shadowOf(MainActivity.self).peekNextStartedActivity() != null);
        _wizard = (WizardActivity) App.follow(MainActivity.self);
        assertEquals(WizardViewStart.class, _wizard.loadedView);
        assertNull(BOXService.getInstance().getCurrentCustomer());
        assertFalse(BOXService.getInstance().hasSynced());
    }

    @Test
    public void logOutOfflineShowsNoNetwork() {
        logIn(DEMO, DEMO_PASSWORD);
        App.offline();
        App.menu("logout");
        App.answer(android.content.DialogInterface.BUTTON_POSITIVE);
        // Checked with no idling: the no-network alert is already showing, and the customer is
        // still logged in.
        assertEquals(App.string(R.string.error_nonetwork), App.alert());
        assertEquals(DEMO, BOXService.getInstance().getCurrentCustomer().getEmail());
    }
}
