/*
 * Checks what a fresh install shows: launching opens WizardActivity on its start view, and the
 * start button and the login screen's create link walk forward to login and then register, while
 * back walks the same steps in reverse. Back on the start view asks whether to close the app, and
 * the positive answer finishes both the wizard and the main activity. Pausing afterwards checks
 * that the device brightness mode and the window's brightness are left as they were.
 */
package nl.brinemex.BestDealsBySodexo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.provider.Settings;
import android.view.WindowManager;

import nl.brinemex.BestDealsBySodexo.views.WizardViewLogin;
import nl.brinemex.BestDealsBySodexo.views.WizardViewRegister;
import nl.brinemex.BestDealsBySodexo.views.WizardViewStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppCase {

    @Test
    public void aNewInstallOpensTheWizardStartWhoseButtonAndBackWalkTheWizard() throws Exception {
        // Automatic mode is set before launch so that the check after pause can show it is still
        // automatic.
        Settings.System.putInt(App.context().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        Activity activity = App.launch();
        assertEquals(WizardActivity.class, activity.getClass());
        WizardActivity wizard = (WizardActivity) activity;
        assertEquals(WizardViewStart.class, wizard.loadedView);
        assertNotNull(wizard.findViewById(R.id.wizard_start_header));

        App.click(activity.getWindow().getDecorView(), R.id.wizardstart_button);
        // loadedView changes as soon as the click is made, but the old start header only leaves
        // the view tree after App.idle(500).
        assertEquals(WizardViewLogin.class, wizard.loadedView);
        App.idle(500);
        assertNotNull(wizard.findViewById(R.id.wizard_login_email));
        assertNull(wizard.findViewById(R.id.wizard_start_header));

        App.click(activity.getWindow().getDecorView(), R.id.wizardlogin_create);
        assertEquals(WizardViewRegister.class, wizard.loadedView);
        wizard.onBackPressed();
        assertEquals(WizardViewLogin.class, wizard.loadedView);
        wizard.onBackPressed();
        assertEquals(WizardViewStart.class, wizard.loadedView);
        App.idle(500);
        assertNotNull(wizard.findViewById(R.id.wizard_start_header));
        assertNull(wizard.findViewById(R.id.wizard_login_email));

        wizard.onBackPressed();
        assertEquals(App.string(R.string.close_app), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        App.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(wizard.isFinishing());
        assertTrue(MainActivity.self.isFinishing());

        // leaving gives the device its automatic brightness back, and the window its own
        App.main.pause();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(App.context().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        // The 0f delta makes the float comparison exact.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, MainActivity.self.getWindow().getAttributes().screenBrightness, 0f);
    }
}
