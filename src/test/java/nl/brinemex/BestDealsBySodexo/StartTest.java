package nl.brinemex.BestDealsBySodexo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import nl.brinemex.BestDealsBySodexo.views.WizardViewLogin;
import nl.brinemex.BestDealsBySodexo.views.WizardViewStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppCase {

    @Test
    public void newInstallOpensTheWizardStartAndItsButtonTheLogin() {
        Activity activity = App.launch();
        assertEquals(WizardActivity.class, activity.getClass());
        WizardActivity wizard = (WizardActivity) activity;
        assertEquals(WizardViewStart.class, wizard.loadedView);
        assertNotNull(wizard.findViewById(R.id.wizard_start_header));

        App.click(activity.getWindow().getDecorView(), R.id.wizardstart_button);
        assertEquals(WizardViewLogin.class, wizard.loadedView);
        App.idle(500);
        assertNotNull(wizard.findViewById(R.id.wizard_login_email));

        wizard.onBackPressed();
        assertEquals(WizardViewStart.class, wizard.loadedView);
        App.idle(500);
        assertNotNull(wizard.findViewById(R.id.wizard_start_header));
        assertEquals(null, wizard.findViewById(R.id.wizard_login_email));
    }
}
