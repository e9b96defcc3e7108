/*
 * Main screen of the app: on creation it decides whether to build the signed-in deals screen or
 * hand off to the wizard activity, and it handles account activation links that arrive by intent.
 * Fragments live in a single container whose back stack entries are tagged "tag_N" by depth, and
 * getVisibleFragment and _back find them by those tags. loadView swaps fragments in two phases: it
 * slides the current one out by animation, then calls itself again to clear the back stack and
 * commit the replacement. The BOXService syncer reports progress through the OnSyncerListener
 * callbacks, which drive a blocking progress dialog during the first sync and the status bar
 * afterwards. loadMain must run before anything that touches _menu, _tabBar or the location
 * picker.
 */
package nl.brinemex.BestDealsBySodexo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.telnetro.brinemex.toolkit.BOXErrors;
import com.telnetro.brinemex.toolkit.BOXService;
import com.telnetro.brinemex.toolkit.exceptions.WebserviceException;
import com.telnetro.brinemex.toolkit.interfaces.OnWebserviceSessionListener;
import com.telnetro.brinemex.toolkit.interfaces.customer.OnWebserviceCustomerActivationListener;
import com.telnetro.brinemex.toolkit.models.BOXCustomer;
import com.telnetro.brinemex.toolkit.models.BOXLocation;
import com.telnetro.events.UITimerEvent;
import com.telnetro.utils.DisplayUtils;
import com.telnetro.utils.UITimer;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import java.lang.reflect.Constructor;

import nl.brinemex.BestDealsBySodexo.fragments.DealsFragment;
import nl.brinemex.BestDealsBySodexo.fragments.DefaultFragment;
import nl.brinemex.BestDealsBySodexo.fragments.MyDealsFragment;
import nl.brinemex.BestDealsBySodexo.helpers.AppHelper;
import nl.brinemex.BestDealsBySodexo.helpers.GCMHelper;
import nl.brinemex.BestDealsBySodexo.layout.LocationPicker;
import nl.brinemex.BestDealsBySodexo.layout.Statusbar;
import nl.brinemex.BestDealsBySodexo.layout.TabBar;
import nl.brinemex.BestDealsBySodexo.widgets.deals.MyDealsCard;

/**
 * Implements both listener interfaces, so this instance receives location picker changes and
 * syncer progress directly.
 */
public class MainActivity extends DefaultActivity implements LocationPicker.OnLocationPickerListener,BOXService.OnSyncerListener {

	/*
	 * VARIABLES
	 */
	public static final boolean 				DISTRIBUTION_ENVIRONMENT = true;
	
	/**
	 * Set in onCreate and again on every direct fragment load, so other classes can reach the
	 * current instance statically; the most recently created instance wins.
	 */
	public static MainActivity 					self;
	
	private BOXService                          _service;   
	/**
	 * Non-null only after loadMain; showWizard removes it from its parent and nulls _tabBar and
	 * _menu with it.
	 */
	private FrameLayout 						_mainContainer;
	private SlidingMenu							_menu;
	private FrameLayout							_fragmentContainer;
	
	/**
	 * Tapping this overlay toggles the location picker.
	 */
	public Button								overlayView;
	
	/**
	 * True from the start of the swipe-out animation in loadView until animateBack; the re-entered
	 * loadView call relies on it to take the direct-load branch while a fragment is still visible.
	 */
	private boolean								_animating = false;
	/**
	 * True until the first sync finishes; it decides whether sync progress goes to the loading
	 * dialog or to the status bar, and onSyncerFinished clears it.
	 */
	private boolean								_firstSync = false;
	/**
	 * Set false in onResume and true in onPause.
	 */
	private boolean								_paused    = false;

	/**
	 * Created on each resume; when its 1500 ms run out it restarts the syncer and clears itself.
	 */
	public UITimer resumeTimer = null;
	
	/*
	 * COMPONENTS
	 */
	private Statusbar 							_statusbar;
	private TabBar 								_tabBar;
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private _ConnectionMonitor					_connectionMonitor;
	/**
	 * At most one dialog exists at a time; null means none is shown, which onBackPressed and the
	 * GetCouponRaw branch test.
	 */
	private ProgressDialog						_loadingDialog;
	
	/*
	 * VARIABLES FOR ASSISTANTS
	 */
	private String								_activationEmail = null;
	/**
	 * Held from the moment a link is parsed until activation succeeds or fails; while both are
	 * non-null, _newIntent routes to the wizard even for a logged-in customer.
	 */
	private String								_activationToken = null;

	/**
	 * While non-null, a back press goes to this card's onClick(null) instead of navigating.
	 */
	public MyDealsCard enlargeMyDealsBarcodeViewCard;
	
	/* ****************************************************************************************************************
	 * 
	 * 
	 * ACTIVITY METHODS
	 * 
	 * 
	 **************************************************************************************************************** */

	@Override
	protected void onNewIntent(Intent intent) {
		 // An activation link delivered to the running activity arrives here rather than in
		 // onCreate, so both paths share _newIntent.
		 super.onNewIntent(intent);

		 // react to web activation link
		 _newIntent(intent);	 
	 }
	
	 
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        
        // OBSERVE CONNECTION MONITOR
        _connectionMonitor = new _ConnectionMonitor();
		// Registered first, so connectivity broadcasts are received from creation until onDestroy
		// unregisters the receiver.
		IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(_connectionMonitor, networkFilter);
        
        // show
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Startup layout; loadMain later replaces it with the deals layout.
        setContentView(R.layout.activity_main);

        _service = BOXService.getInstance();    		
		// The argument is the negation of DISTRIBUTION_ENVIRONMENT, so with the constant true the
		// service is initialised with testEnvironment(false).
		_service.init( this ).testEnvironment(!DISTRIBUTION_ENVIRONMENT);

		// set the client on init
		_service.setClient(9, "CLIENT_KEY_PLACEHOLDER");

         self = this;
         
         // init AppHelper
         AppHelper.init(this);
         
         // get original brightness value
         try {
             // Records the starting brightness for setBrightness(false): in automatic mode only
             // the flag is set; otherwise the window's own screenBrightness is saved, which is
             // BRIGHTNESS_OVERRIDE_NONE (-1) unless something changed it. If the mode setting
             // can't be read, the flag stays false.
             _automaticBrightness = false;
             int brightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
             if(brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            	 _automaticBrightness = true;
             }else{
	             WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
	             _defaultBrightness = layoutParams.screenBrightness;
             }
         }catch (SettingNotFoundException e){
             /* do nothing */
         }
         
         // NEW INTENT
         _newIntent(getIntent());
         
         /*
          * NOTIFICATIONS
          */
         GCMHelper.getInstance().init(this);
	}
	
	/**
	 * Parses an activation link, starts a session and activates the customer asynchronously, then
	 * synchronously chooses between the main screen and the wizard.
	 */
	private void _newIntent(Intent intent) {
		// USED BY: assisted account activation
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri		paramUri = intent.getData();
            
        	if (paramUri.getScheme().equals("http") && paramUri.getPath().startsWith("/drupal/user/activate")){
        		_activationEmail  = paramUri.getQueryParameter("email");
        		_activationToken  = paramUri.getQueryParameter("token");
        	}else if(paramUri.getScheme().equals("bestdeals") && paramUri.getPathSegments().size()>1 && paramUri.getHost().equals("activate")){
        		_activationEmail  = paramUri.getPathSegments().get(0);
        		_activationToken  = paramUri.getPathSegments().get(1);
        	}
        }
        
        // Activation runs only when both values arrived; an http link missing either query
        // parameter leaves one null and skips it.
        if (_activationEmail!=null && _activationToken!=null) {
        	// activateCustomer is only called from the session-created callback, so it always runs
        	// after the session exists.
        	_service.startSession(true, new OnWebserviceSessionListener() {
        		
        		@Override
        		public void onWebServiceError(WebserviceException exception) {
        		}
        		
        		@Override
        		public void onWebserviceSessionCreated() {
        			
        			// Checked again because the fields are shared and may have been cleared before
        			// the session callback fires.
        			if (_activationEmail!=null && _activationToken!=null) {
                		// The dialog and alerts belong to the wizard activity, the screen that
                		// showWizard below launches while activation values are pending.
                		showLoadingDialog(getString(R.string.loading), WizardActivity.self);
                		
	        			BOXCustomer customer = new BOXCustomer(_activationEmail);
	        			_service.activateCustomer(customer, _activationToken, new OnWebserviceCustomerActivationListener() {
	        				
	        				@Override
	        				public void onWebServiceError(WebserviceException exception) {
	        					hideLoadingDialog();
	        					
	        					// Generic text with the error code appended, replaced by a
	        					// specific message only for an invalid token.
	        					String message = getString(R.string.error_unknown) +" (errorcode: "+exception.getCode()+")";
	        					
	        					switch(exception.getCode()){
	        						case BOXErrors.BOX_EXCEPTION_VALIDATION_INVALID_TOKEN:
	        							message = getString(R.string.error_activationtoken);
	        							break;
	        					}
	        					
	        					AlertDialog.Builder builder = new AlertDialog.Builder(WizardActivity.self);
	        					builder.setTitle(R.string.error);
	        					builder.setMessage(message);
	        					builder.setPositiveButton(android.R.string.ok, null);
	        					builder.create().show();

	        					// Cleared so a later intent or restart is not treated as a pending
	        					// activation.
	        					_activationToken = null;
	        					_activationEmail = null;
	        				}
	        				
	        				@Override
	        				public void onWebserviceCustomerActivationSuccesful(BOXCustomer customer) {
	        					// The login view is created on demand so the activated email can
	        					// be filled in.
	        					if (WizardActivity.self.getLoginView()==null) WizardActivity.self.loadLoginView();
	        					WizardActivity.self.getLoginView().setEmail(_activationEmail);
	        					hideLoadingDialog();
	        					
	        					AlertDialog.Builder builder = new AlertDialog.Builder(WizardActivity.self);
	        					builder.setTitle(R.string.activate_account);
	        					builder.setMessage(R.string.activation_succesful);
	        					builder.setPositiveButton(android.R.string.ok, null);
	        					builder.create().show();
	        					  
	        					_activationEmail = null;
	        					_activationToken = null;
	        					
	        					// remember and login?
	        					String password = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("remember:password", null);
	        					if (password!=null) {

	        						// enter password
	        						WizardActivity.self.getLoginView().setPassword(password);
	        						
	        						// remove saved password
	        						PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().remove("remember:password").commit();
 
	        						// login
	        						WizardActivity.self.getLoginView().login();
	        					}
	        				}
	        			});
                	}
        		}
        	});
        }
        
        
        // do we have any customer?
        if (_service.isLoggedIn() && (_activationEmail==null || _activationToken==null)) {
        	loadMain();
        }else{
        	showWizard();
        }
	}
	
	public void showWizard() {
		FragmentManager	sm = super.getSupportFragmentManager();

		int count = sm.getBackStackEntryCount();
		// Each popBackStack call queues the removal of one entry, so count calls empty the stack.
		for (int i=0; i<count; i++) sm.popBackStack();
		
		// Tears down the deals screen; the nulled fields tell later callbacks such as
		// onSyncerMethodFinished that it is gone.
		if (_mainContainer!=null){
			((ViewGroup)_mainContainer.getParent()).removeView(_mainContainer);
			_mainContainer = null;
			_tabBar		   = null;
			_menu		   = null;
		}
		
		Intent wizardIntent = new Intent(this,WizardActivity.class);
		// CLEAR_TOP reuses an existing wizard instance in the task and finishes the activities
		// above it; NO_ANIMATION suppresses the transition.
		wizardIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(wizardIntent);
	}  
	
	 public void loadMain() {
		
		// Replaces the startup layout; every view looked up below belongs to this layout.
		setContentView(R.layout.activity_bestdeals);
		
		// get views
		_mainContainer 		   = ((FrameLayout) findViewById(R.id.main_container));
		_tabBar	   		   	   = (TabBar) findViewById(R.id.tabbar);
		// Seeded now and refreshed each time GetCustomerProfile finishes syncing.
		_tabBar.setCustomerSavings(BOXService.getInstance().getCustomerClearedSavingsForCurrentCustomer());
		
		overlayView     	   = (Button)findViewById(R.id.overlay);
		
		overlayView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getLocationPicker().toggle();
			}
		});
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { // older OS: extra bottom margin for the tabbar background
			((LinearLayout.LayoutParams)findViewById(R.id.tabbar_back).getLayoutParams()).bottomMargin = DisplayUtils.dpToPx(32, this);
			findViewById(R.id.tabbar_back).requestLayout();
		}				
		
		// attach menu
		_menu	 = new SlidingMenu(this);
		_menu.setMode(SlidingMenu.RIGHT);
		_menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		_menu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
		// The menu opens from the right; the content can be dragged anywhere while closed, the
		// menu only at its margin, and 65 dp of content stays visible when it is open.
		_menu.setBehindOffset(DisplayUtils.dpToPx(65,this));
		// Opening the menu collapses the location picker so both are never expanded together.
		_menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			@Override
			public void onOpened() {
				// close location picker
				if (getLocationPicker().isExpanded()) getLocationPicker().toggle();
				
				_menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			}
		});
		
		_menu.setOnCloseListener(new SlidingMenu.OnCloseListener() {
			@Override
			public void onClose() {
				// Uses the same rule as loadView: margin-only dragging while MyDealsFragment is
				// visible, full-screen otherwise.
				if (getVisibleFragment()!=null && getVisibleFragment().getClass().equals(MyDealsFragment.class)) {
					_menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
				}else{
					_menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
				}
			}
		});
		 
		// SLIDING_CONTENT wraps the current content view, so this must follow setContentView;
		// views can still be found by id afterwards.
		_menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		_menu.setMenu(R.layout.layout_sidepanel);

		_fragmentContainer = (FrameLayout)findViewById(R.id.fragment_container);
		// Location changes are routed to onLocationPickerLocationChanged.
		getLocationPicker().setOnLocationPickerListener(this);
		
		// menu button
		((ImageButton)findViewById(R.id.header_hamburger)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (getLocationPicker().isExpanded()) {
					getLocationPicker().toggle();
				}
				
				_menu.toggle(true);
			}
		});
		
		// load statusbar
		if (_statusbar==null) _statusbar = (Statusbar)findViewById(R.id.statusbar);
		
		// sync already in progress.. use startListener
		if (BOXService.getInstance().getHasNetworkConnection()) onSyncerStarted();
		
		// start listening for sync updates
		BOXService.getInstance().setOnSyncerListener(this);
	
		// not synced yet: show the first sync loader, otherwise load the deals
		if (!BOXService.getInstance().hasSynced()) {
			// Before the first sync no deals fragment is loaded here; onSyncerMethodFinished loads
			// DealsFragment once GetCustomerProfile finishes and nothing is visible.
			Log.w("bestdeals", "!!!!! Show first sync loader!");

			showLoadingDialog(R.string.first_sync_loading);
			
			_firstSync = true;
		}else{
			loadView(DealsFragment.class);
		}
	}
	
	@Override
	protected void onResume() {
		
		_paused = false;
		
		// Each resume schedules a syncer restart 1500 ms later.
		resumeTimer = new UITimer(new UITimerEvent() {
			
			@Override
			public void onFinished(UITimer $timer) {
				BOXService.getInstance().getSyncer().restart();
				
				resumeTimer = null;
			}
		},1500);
		 
    	// try to register GCM first
    	if (!GCMHelper.getInstance().getIsRegistered()) {
    		// Registers for push messages only when needed; the registration ID reaches BOXService
    		// only on success, or directly when already registered.
    		Log.w("bestdeals", "GCM not registered: register");
    		
    		GCMHelper.getInstance().register(new GCMHelper.OnGCMHelperListener() {
				
				@Override
				public void onGCMHelperRegistered(Exception error) {
					// update variables
					if (error==null) BOXService.getInstance().setDeviceRegistrationID(GCMHelper.getInstance().getRegistrationID());
				}
			});
    	}else{
    		BOXService.getInstance().setDeviceRegistrationID(GCMHelper.getInstance().getRegistrationID());
    	}

		// Called last, after the timer and registration have been started.
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		 super.onPause();
		 
		 _paused = true;
		 
		 // hide status bar
		 hideStatusBar();
    }
	
	/**
	 * true sets this window to full brightness; false restores the state recorded in onCreate.
	 */
	public void setBrightness(boolean on) {
		 // on: maximum brightness, off: restore the original brightness
		 if(on) {
			 try {
	             int brightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
	             if(brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
	                 // disable auto-brightness to get control back; Android 6 and later refuse it
	                 // without the user's WRITE_SETTINGS grant
	                 try { Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL); } catch (SecurityException e) {}
	             }
	             
	            // set max
	            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
	            // screenBrightness ranges from 0 to 1, so 1F is full brightness; it affects only
	            // this window.
	            layoutParams.screenBrightness = 1F;
	            getWindow().setAttributes(layoutParams);
	         }catch (SettingNotFoundException e){
	             /* cannot access system brightness */
	         }
         }else{
        	 // Undoes the switch to manual mode that setBrightness(true) makes; a
        	 // SecurityException is ignored just as it is there.
        	 if(_automaticBrightness) try { Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC); } catch (SecurityException e) {}
        	 // the window gives up its maximum too; with automatic brightness it sets none
        	 WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        	 // BRIGHTNESS_OVERRIDE_NONE hands control back to the system; otherwise the window
        	 // value saved in onCreate is restored.
        	 layoutParams.screenBrightness = _automaticBrightness ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : _defaultBrightness;
        	 getWindow().setAttributes(layoutParams);
         }
	}
	 
	/**
	 * Puts a fixed entry into the bundle before calling super, so the saved state is never empty.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

	    // Workaround for bug 19917
	    outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
	            "WORKAROUND_FOR_BUG_19917_VALUE");
	    
	    super.onSaveInstanceState(outState);
	}
	 
	/**
	 * Second half of a fragment swap: slides the container back from below the mask into place
	 * over 250 ms, then tells the visible fragment its animation finished.
	 */
	public void animateBack() {
		FrameLayout		mask = (FrameLayout) findViewById(R.id.fragment_mask_container);
		
		// Starts at the mask height, where the swipe-out in loadView ended; with a 700 px mask,
		// translationY runs 700 → 0.
		ObjectAnimator anim = ObjectAnimator.ofFloat(_fragmentContainer, "translationY", new float[]{mask.getHeight(),0});
		anim.setDuration(250);
		anim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator){}
				
			@Override
			public void onAnimationRepeat(Animator animator){}
				
			@Override    
			public void onAnimationEnd(Animator animator) {
				if (getVisibleFragment()!=null) getVisibleFragment().animationFinished();
			}
				
			@Override
			public void onAnimationCancel(Animator animator){}
			});
		anim.start();
		
		// Cleared as soon as the animation starts, not when it ends.
		_animating = false;
	}
	
	public void loadView(Class<?> cls) {
		// Loads the class with a null bundle.
		loadView(cls,null);
	}
	
	/**
	 * With a fragment visible, it first animates it out and calls itself again from the animation
	 * end; that call, with _animating true, clears the back stack and commits the new fragment.
	 */
	public void loadView(final Class<?> cls, final Bundle bundle) {
			
		// Asking for the class already visible does nothing.
		if (getVisibleFragment()!=null && getVisibleFragment().getClass().equals(cls)) {
			return;
		}
		
		// when changing the view, sometimes sidepanel touchmode is locked. Fix that!
		if (cls.equals(MyDealsFragment.class)) {
			_menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		}else{
			_menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}
		
		// Direct load when nothing is visible yet or when re-entered after the swipe-out
		// animation.
		if (getVisibleFragment()==null || _animating) {
			
			// hide keyboard
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// Any view's window token works here; the picker's is used to close the soft keyboard.
			imm.hideSoftInputFromWindow(getLocationPicker().getWindowToken(), 0);
			
			self = this;
			
			DefaultFragment 		fragment 	= null;
			FragmentManager 		fm 			= null;
			FragmentTransaction 	transaction	= null;
			int 					count		= 0;
			
			try {
				// The fragment class must declare a constructor taking one Bundle; the bundle,
				// possibly null, is passed through. If reflection fails, the error is only logged
				// and fragment stays null.
				Constructor<?> constructor = cls.getDeclaredConstructor(Bundle.class);
				
				fm			= super.getSupportFragmentManager();
				transaction = fm.beginTransaction();
				fragment 	= (DefaultFragment)constructor.newInstance(bundle);
				
				// find backstack
				count = fm.getBackStackEntryCount();
			
			}catch (Exception e){
				Log.e("bestdeals", "[1] loadView error: "+e.toString());
				e.printStackTrace();
			}
			
			// remove backstack
			for (int i=0; i<count; i++) {
				
				try {
					fm.popBackStack();
				}catch(Exception e){
					Log.e("bestdeals", "[2] loadView error: "+e.toString());
					e.printStackTrace();
					break;
				}
			}
	
			// backstack is cleared, so the new fragment is the first entry
			count = 0;
			
			// add transaction
			String tag = "tag_"+count;
			transaction.replace(_fragmentContainer.getId(), fragment, tag);
			// After this transaction the stack holds one entry, so getVisibleFragment computes 1-1
			// = 0 and finds "tag_0".
			transaction.addToBackStack(null);		
			
			Log.d("bestdeals", "add ("+tag+"): "+fragment);
			
			
			try{
				// Commits even after onSaveInstanceState, for example when a sync callback loads a
				// view while the activity is paused; that change may be lost if state is restored.
				transaction.commitAllowingStateLoss();
			}catch(Exception e){
				Log.e("bestdeals", "[3] loadView error: "+e.toString());
				e.printStackTrace();
			}
			
		}else{
			// The fragment being replaced is notified before it slides out.
			getVisibleFragment().viewWillDisappear();
			
			// swipe out, then load the new view
			FrameLayout	mask			  = (FrameLayout) findViewById(R.id.fragment_mask_container);
			
			_animating = true;
			// Slides from 0 down to the mask height over 250 ms, moving the container out of view.
			ObjectAnimator anim = ObjectAnimator.ofFloat(_fragmentContainer, "translationY", new float[]{0,mask.getHeight()});
			anim.setDuration(250);
			anim.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator){}
				
				@Override
				public void onAnimationRepeat(Animator animator){}
				
				@Override    
				public void onAnimationEnd(Animator animator) {
					// Re-entry; _animating is still true, so the direct-load branch runs.
					loadView(cls,bundle);
				}
				
				@Override
				public void onAnimationCancel(Animator animator){}
			});
			anim.start(); 
		}
	}
	
	/**
	 * Pops the top entry and notifies the fragment that becomes visible.
	 */
	public void goBack() {
		FragmentManager fm 	= super.getSupportFragmentManager();
			
		fm.popBackStack();
		_back(true);
	}
	
	private void _back(boolean forward) {
		// notify the fragment that becomes visible
		FragmentManager	sm  = super.getSupportFragmentManager();
		// popBackStack is queued, so the count still includes the entry being popped; with forward
		// true and 3 entries, 3-2 = 1 selects "tag_1". The result is clamped at 0.
		int 			last = sm.getBackStackEntryCount()-(forward?2:1);
		if (last<0) last = 0;
		
		String tag = "tag_"+last;
		
		Log.i("legacyapp", "last fragment: ("+tag+"): "+sm.findFragmentByTag(tag));
			    
		DefaultFragment df = (DefaultFragment)sm.findFragmentByTag(tag);
		
		if (df!=null) {
			 df.viewDidAppear();
		}
	}
	
	 
	/**
	 * Looks up the top entry by tag "tag_<count-1>"; with an empty stack that is "tag_-1", which
	 * matches nothing, so null is returned, as it is for a fragment that is not a DefaultFragment.
	 */
	public DefaultFragment getVisibleFragment() {
		 FragmentManager	sm 	= super.getSupportFragmentManager();
		 
		 int count = sm.getBackStackEntryCount()-1;
		 String tag = "tag_"+count;
		 
		 Fragment frag = sm.findFragmentByTag(tag);
		 
		 return frag instanceof DefaultFragment ? ((DefaultFragment)frag) : null;
	}
	
	/**
	 * Back press priority: close the enlarged barcode, then collapse the picker, then at depth 1
	 * or less ask to close the app, otherwise go back one fragment.
	 */
	public void onBackPressed() {
		
		// close barcode enlarge screen
		if (enlargeMyDealsBarcodeViewCard!=null) {
			enlargeMyDealsBarcodeViewCard.onClick(null);
			return;
		}
		
		// close locationPicker
		if (getLocationPicker()!=null && getLocationPicker().isExpanded()) {
			getLocationPicker().toggle();
		}else{
		
			FragmentManager fm = super.getSupportFragmentManager();
			
			// BACK OR CLOSE APP
			if (fm.getBackStackEntryCount()<=1 ){
				
				// While a loading dialog exists the close prompt is skipped, so the back press
				// does nothing.
				if (_loadingDialog==null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.close_app);
					
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					
					builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Cancelling the prompt shows the status bar.
							showStatusBar();
						}
					});
					
					builder.create().show();
				}
			}else{
				goBack();
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is handled here: it collapses the picker and toggles the sliding menu;
		// every other key goes to the superclass.
		boolean handled = true;
		
		switch (keyCode){
			case	KeyEvent.KEYCODE_MENU : 
				// close location picker if shown
				if (getLocationPicker().isExpanded()) {
					getLocationPicker().toggle();
				}
				
				 _menu.toggle(true);
				 break;
			default: handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	
	@Override
	protected void onDestroy() { 
		 hideStatusBar();
		 // Pairs with registerReceiver in onCreate.
		 unregisterReceiver(_connectionMonitor);

		 super.onDestroy();
	}
	
	/* ****************************************************************************************************************
	 * 
	 * 
	 * ACCESSORS
	 * 
	 * 
	 **************************************************************************************************************** */
	
	public Statusbar getStatusbar() { return _statusbar; }
	/**
	 * These lookups run on every call against the current content view, so their result depends on
	 * which layout is set.
	 */
	public FrameLayout getMainFrameLayout() { return ((FrameLayout) findViewById(R.id.main_frame_layout)); }
	public FrameLayout getMainContainer()   { return _mainContainer;   		}
	public SlidingMenu getSlidingMenu() 	{ return _menu;					}
	public TabBar getTabBar()				{ return _tabBar;				}
	public LocationPicker getLocationPicker(){ return (LocationPicker) findViewById(R.id.locationpicker);}
	
	/* ****************************************************************************************************************
	 * 
	 * 
	 * IMPLEMENTS
	 * 
	 * 
	 **************************************************************************************************************** */
	
	/*
	 *LOCATIONPICKER
	 */
	@Override
	public void onLocationPickerLocationChanged(BOXLocation location) {
		// reset badge
		getTabBar().resetBadge();
		
		// A location change resets the tab badge and is forwarded to the visible fragment.
		getVisibleFragment().onLocationPickerLocationChanged(location);
		
	}
	
	/*
	 * 
	 * SYNCER
	 * 
	 */
	@Override
	public void onSyncerStarted() {
		Log.i("bestdeals ", "### onSyncerStarted");
		
		// not synced yet: treat this sync as the first sync
		if (!BOXService.getInstance().hasSynced() && !_firstSync) {
			Log.w("bestdeals", "()()() show loading dialog");
			_firstSync = true;
			
		}
		
		// During the first sync the dialog is created if missing, with an empty message that is
		// replaced at once; later syncs only update the status bar.
		if (_firstSync) {
			if (_loadingDialog==null) showLoadingDialog("");
			_loadingDialog.setMessage(getString(R.string.first_sync_loading));
		}else if (getStatusbar()!=null) {
			showStatusBar();
			getStatusbar().setText(getString(R.string.sync_started));
		}
	}
	
	@Override
	public void onSyncerError(WebserviceException exception) {
		Log.e("bestdeals", "onSyncerError: "+exception.toString());
		
		hideLoadingDialog();
		hideStatusBar();
		
		switch (exception.getCode()) {
			// Rejected credentials log the customer out, which sends them to the wizard.
			case BOXErrors.BOX_EXCEPTION_CUSTOMER_INCORRECT_CREDENTIALS : logout(); break;
		}
	}
	
	@Override
	public void onSyncerFinished() {
		Log.i("bestdeals ", "### onSyncerFinished");
		// Ends first-sync mode, refreshes the visible fragment, shows the finished text and hides
		// the status bar after 2000 ms.
		_firstSync = false;
		hideLoadingDialog();
		
		if (getVisibleFragment()!=null) getVisibleFragment().notifyDataSetChanged();
		
		if (getStatusbar()==null) {
			Log.e("bestdeals", "No statusbar in onSyncerFinished()");
			return;
		}
		getStatusbar().setText(getString(R.string.sync_finished));
		getStatusbar().hideAfterDelay(2000);
	}
	
	@Override
	public void onSyncerMethodFinished(String method) {
		// Each finished sync method moves progress on: the dialog message set here names the step
		// that follows it during the first sync.
		Log.d("bestdeals","&&&&& Sync method finished: "+method);
		
		if (method!=null) {
			if (method.equals("GetCustomerProfile")) {
				// A null tab bar means the deals screen is not built, so savings and the first
				// DealsFragment load are skipped.
				if (_tabBar!=null) {
					getTabBar().setCustomerSavings(BOXService.getInstance().getCustomerClearedSavingsForCurrentCustomer());
					if (getVisibleFragment()==null) loadView(DealsFragment.class);
				}
				
				if (_firstSync){		
                    if (_loadingDialog==null) showLoadingDialog("");
                    _loadingDialog.setMessage(getString(R.string.sync_locations));
                }else{
                	showStatusBar();
                }
			}else if (method.equals("SearchLocation")) {
				if (_firstSync){		
                    if (_loadingDialog==null) showLoadingDialog("");
                    _loadingDialog.setMessage(getString(R.string.sync_deals));
                }else{
                	showStatusBar();
                }
				if (getLocationPicker()!=null) getLocationPicker().reloadLocations();
			}else if (method.equals("GetCouponRaw")) {
				// The status bar is shown here only when no dialog exists; otherwise
				// hideLoadingDialog below shows it if the syncer is still running.
				if (_loadingDialog==null) {
					showStatusBar();
				}
				
				hideLoadingDialog();
				
				// Only a visible DealsFragment is reloaded.
				if (getVisibleFragment()!=null && getVisibleFragment() instanceof DealsFragment) getVisibleFragment().reload(false);
				
				if (getStatusbar()==null) return;
				getStatusbar().setText(getString(R.string.sync_images));
			}else if (method.equals("SearchCoupons")) {
				if (_firstSync){		
					if (_loadingDialog==null) showLoadingDialog("");
                     _loadingDialog.setMessage(getString(R.string.sync_barcodes));
                 }else{
                	 showStatusBar();
                	 getStatusbar().show();
                 }
				
				// The tab badge is reset once coupons are synced.
				getTabBar().resetBadge();
			}
		}
	}
	
	public void showStatusBar() {
		if (_statusbar!=null) _statusbar.show();
	}
	
	public void hideStatusBar() {
		if (_statusbar!=null) _statusbar.hide();
	}
	
	public void logout() {
		// Logging out unregisters push messages, closes any dialog and returns to the wizard.
		GCMHelper.getInstance().unregister();
		hideLoadingDialog();
		showWizard();
	}
	
	
	/*
	 * LOADING DIALOG
	 */
	
	public void showLoadingDialog(int resID) {
		showLoadingDialog(getString(resID));
	}
	
	public void showLoadingDialog(String message) {
		showLoadingDialog(message,this);
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
	}
	
	/**
	 * Replaces any existing dialog with a non-cancelable spinner owned by activity a. Exceptions
	 * are logged and swallowed; if show() throws, _loadingDialog still holds the new instance.
	 */
	public void showLoadingDialog(String message, Activity a) {  
		try{
			if (_loadingDialog!=null) _loadingDialog.dismiss();
			
			Log.i("bestdeals", "+++ showLoadingDialog()");
			
			_loadingDialog = new ProgressDialog(a);
			_loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_loadingDialog.setCancelable(false);
			_loadingDialog.setMessage(message);
	        _loadingDialog.show();
        }catch(Exception ex){
        	Log.e("bestdeals", "showLoadingDialog error: "+ex);
        	ex.printStackTrace();
        }
	}
	
	/**
	 * Dismisses and clears the dialog, then shows the status bar while the syncer is still running
	 * so progress stays visible; any exception is ignored.
	 */
	public void hideLoadingDialog() {	
		try{
			Log.i("bestdeals", "--- hideLoadingDialog()");
			
			if (_loadingDialog!=null) {
				_loadingDialog.dismiss();
				_loadingDialog = null;
			}
			
			if (BOXService.getInstance().getSyncer().getIsSyncing()) showStatusBar();
		}catch(Exception ex){}
	}
	
	/* ****************************************************************************************************************
	 * 
	 * 
	 * LISTENER
	 * 
	 * 
	 **************************************************************************************************************** */
	 private class _ConnectionMonitor extends BroadcastReceiver {
		 
		 /**
		  * -1 until the first connectivity broadcast, then the network type from that broadcast's
		  * NetworkInfo extra; it is only logged.
		  */
		 private int 		_recentType = -1;
		 
		 @Override
		 public void onReceive(final Context context, final Intent intent) {
			 
			 if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			
				NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

				 _recentType = info.getType();
				 Log.d("bestdeals", "+++++ changed connectivity to: "+_recentType);
			 }
		 }
		 
	 }
	
}
