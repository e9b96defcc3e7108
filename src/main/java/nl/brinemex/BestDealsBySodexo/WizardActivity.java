/*
 * Hosts a sign-up flow in which one FrameLayout shows the start, login, register or activation
 * view, chosen from intent extras at launch and swapped later by the load methods. Each load
 * method records the view's class in loadedView, fades out the current child and inserts the new
 * view at index 0; onBackPressed steps back through those classes and asks before closing the app
 * from any other view. A static self reference gives other code the running instance. A global
 * layout listener estimates whether the soft keyboard is open and reports that to the login view.
 */
package nl.brinemex.BestDealsBySodexo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import nl.brinemex.BestDealsBySodexo.views.WizardViewActivation;
import nl.brinemex.BestDealsBySodexo.views.WizardViewLogin;
import nl.brinemex.BestDealsBySodexo.views.WizardViewRegister;
import nl.brinemex.BestDealsBySodexo.views.WizardViewStart;

public class WizardActivity extends DefaultActivity {
	/**
	 * Set in onCreate and not cleared here, so it keeps pointing at the last instance created.
	 */
	public static WizardActivity self;
    
	public static final String SHOW_LOGIN = "SHOW_LOGIN";
    public static final String SHOW_ACTIVATION = "SHOW_ACTIVATION";

    private WizardViewLogin _loginView;
	private FrameLayout _frameLayout;
    /**
     * Class of the view loaded last; onBackPressed compares it to decide where Back goes. Only the
     * load methods set it, and onCreate always calls one of them.
     */
    public Class loadedView;
    /**
     * Keyboard estimate from the last layout pass.
     */
    private boolean _isKeyboardShown = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Switch off automatic brightness and force full screen brightness
        try {
            if(android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE) == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                // Refused on Android 6 and later without the user's WRITE_SETTINGS grant
                try { Settings.System.putInt(getContentResolver(),android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL); } catch (SecurityException e) {}
            }

            android.view.WindowManager.LayoutParams layout = this.getWindow().getAttributes();
            layout.screenBrightness = 1F;
            this.getWindow().setAttributes(layout);
        } catch (Settings.SettingNotFoundException ex){
        }
	    // Assigned before the first view is loaded.
	    self = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_wizard);

		_frameLayout = (FrameLayout)findViewById(R.id.wizard_framelayout);

        // SHOW_LOGIN is tested first, so an intent carrying both extras opens the login view.
        if (getIntent().getBooleanExtra(SHOW_LOGIN, false))
            loadLoginView();
        else if (getIntent().getBooleanExtra(SHOW_ACTIVATION, false))
            loadActivationView();
		else
			loadStartView();


        // android.R.id.content holds this activity's layout; the listener compares its height with
        // the height of the whole window.
        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // A large gap between root and content height means the soft keyboard is open
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                // The gap is in raw pixels. For example, a 1920 window with 1100 of content gives
                // 820, read as keyboard shown, while 1920 against 1850 gives 70, read as hidden.
                if (heightDiff > 100) {
                    _isKeyboardShown = true;
                } else {
                    if (_isKeyboardShown)
                        _isKeyboardShown = false;
                }

                // The login view is told on every layout pass, not only when the estimate changes.
                // Once loaded, the field keeps that view after others replace it, so it keeps
                // receiving these calls.
                if (_loginView != null)
                    _loginView.keyboardHidden(!_isKeyboardShown);
            }
        });

	}

    /**
     * Fades child 0 out and shrinks it to 90% over 250 ms, then removes it when the animation
     * ends; nothing happens while the frame holds exactly one child. v is captured before the new
     * view goes in at index 0, so the animation keeps its target after the old view moves to index
     * 1.
     */
    private void _hidePreviousView(){
        if (_frameLayout.getChildCount() != 1){
            final View v = _frameLayout.getChildAt(0);

            AnimatorSet set = new AnimatorSet();
            set.play(ObjectAnimator.ofFloat(v, "alpha", 1f, 0f))
                    .with(ObjectAnimator.ofFloat(v, "scaleX", 1f, 0.9f))
                    .with(ObjectAnimator.ofFloat(v, "scaleY", 1f, 0.9f));

            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) { }
                @Override
                public void onAnimationEnd(Animator animation) {
                    try {
                        _frameLayout.removeView(v);
                    } catch (Exception e) {}
                }
                @Override
                public void onAnimationCancel(Animator animation) { }
                @Override
                public void onAnimationRepeat(Animator animation) { }
            });

            set.setDuration(250);
            set.start();
        }
    }

	public void loadStartView(){
		loadedView = WizardViewStart.class;
        _hidePreviousView();
		
		WizardViewStart viewStart = (WizardViewStart)getLayoutInflater().inflate(R.layout.view_wizardstart, null);
		// Index 0 puts the new view under the one still fading out, because a FrameLayout draws
		// later children on top.
		_frameLayout.addView(viewStart, 0);
	}
	
	public void loadLoginView(){
        loadedView = WizardViewLogin.class;
        _hidePreviousView();

		// Kept in a field, unlike the other views, so the keyboard listener and getLoginView can
		// reach it.
		_loginView = (WizardViewLogin)getLayoutInflater().inflate(R.layout.view_wizardlogin, null);
		_frameLayout.addView(_loginView, 0);
	}

    public WizardViewLogin getLoginView() {
        return _loginView;
    }

	public void loadRegisterView(){
        loadedView = WizardViewRegister.class;
        _hidePreviousView();

		WizardViewRegister viewRegister = (WizardViewRegister)getLayoutInflater().inflate(R.layout.view_wizardregister, null);
		_frameLayout.addView(viewRegister, 0);
	}
	
	public void loadActivationView(){
        loadedView = WizardViewActivation.class;
        _hidePreviousView();
		
		WizardViewActivation viewActivation = (WizardViewActivation)getLayoutInflater().inflate(R.layout.view_wizardactivate, null);
		_frameLayout.addView(viewActivation, 0);
	}
	
	@Override
	public void onBackPressed() {
	    // Register and activation both step back to login, and login steps back to start; from any
	    // other view Back asks whether to close the app.
	    if (loadedView.equals(WizardViewRegister.class)){
            loadLoginView();
	    }else if (loadedView.equals(WizardViewLogin.class)){
	        loadStartView();
	    }else if (loadedView.equals(WizardViewActivation.class)){
            loadLoginView();
	    }else{

	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.close_app);
	        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                // Confirming finishes this activity, and the main activity too when one is
	                // running.
	                finish();
                    if (MainActivity.self != null)
                        MainActivity.self.finish();
	            }
	        });
	        builder.setNegativeButton(android.R.string.cancel, null);
	        builder.create().show();
	    }
	}
}
