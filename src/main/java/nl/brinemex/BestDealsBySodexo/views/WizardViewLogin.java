/*
 * Login screen of the wizard: it reads email and password from two input fields, checks them
 * locally, then asks BOXService to log the customer in while a non-cancelable spinner is shown.
 * Failed local checks and service error codes both go through _parseError, which turns a code into
 * a message shown in an alert. On success the main activity loads its main view and the wizard
 * activity is finished. A second button switches the wizard to registration, and callers can
 * prefill the fields or report whether the keyboard is visible.
 */
package nl.brinemex.BestDealsBySodexo.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnetro.brinemex.toolkit.BOXErrors;
import com.telnetro.brinemex.toolkit.BOXService;
import com.telnetro.brinemex.toolkit.exceptions.WebserviceException;
import com.telnetro.brinemex.toolkit.interfaces.customer.OnWebserviceCustomerLoginListener;
import com.telnetro.brinemex.toolkit.models.BOXCustomer;
import com.telnetro.utils.StringUtils;
import com.google.analytics.tracking.android.EasyTracker;

import nl.brinemex.BestDealsBySodexo.MainActivity;
import nl.brinemex.BestDealsBySodexo.R;
import nl.brinemex.BestDealsBySodexo.WizardActivity;
import nl.brinemex.BestDealsBySodexo.widgets.CTAButton;
import nl.brinemex.BestDealsBySodexo.widgets.InputField;

@SuppressLint("NewApi")
public class WizardViewLogin extends LinearLayout  {
	
    /**
     * Created anew for each attempt that passes the local checks, and dismissed from the service
     * callbacks.
     */
    private ProgressDialog _loadingDialog;
	
    public WizardViewLogin(Context context) {
        super(context);
    }

    public WizardViewLogin(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WizardViewLogin(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
	
	protected void onFinishInflate() {
		
        // GA
        EasyTracker.getTracker().sendView("/login/");
        
        TextView lbl = (TextView) findViewById(R.id.wizard_login_header);
        lbl.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Stag Sans-Semibold.otf"));
        
        ((CTAButton) findViewById(R.id.wizardlogin_create)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WizardActivity.self.loadRegisterView();
			}
		});
        ((CTAButton) findViewById(R.id.wizardlogin_button)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				login();
			}
		});
		
	}
	
	/**
	 * The create-account button is shown only while the soft keyboard is hidden; for example,
	 * hidden == false sets it to GONE.
	 */
	public void keyboardHidden(boolean hidden) {
		findViewById(R.id.wizardlogin_create).setVisibility(hidden ? View.VISIBLE : View.GONE);
	}
	
	public void setEmail(String email) {
	    ((InputField) findViewById(R.id.wizard_login_email)).setText(email);
	}
	
    public void setPassword(String pass) {
        ((InputField) findViewById(R.id.wizard_login_password)).setText(pass);
    }
	
    /**
     * Checks run in a fixed order: both fields non-empty, then a valid email format, and only then
     * the service call. Each failed check shows its own error and sends no request.
     */
    public void login() {
        String email = ((InputField) findViewById(R.id.wizard_login_email)).getText().toString();
        String pass = ((InputField) findViewById(R.id.wizard_login_password)).getText().toString();
        
        // unfocus fields
        ((InputField) findViewById(R.id.wizard_login_email)).clearFocus();
        ((InputField) findViewById(R.id.wizard_login_password)).clearFocus();
        
        // Focus is cleared and the keyboard hidden before any check, so this happens whether or
        // not the input is accepted.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
        
        if(email.length()!=0 && pass.length()!=0) {
            if(!StringUtils.isValidEmail(email)) {
                _parseError(BOXErrors.BOX_EXCEPTION_CUSTOMER_INVALID_EMAIL);
            } else {
                _loadingDialog = new ProgressDialog(getContext());
                _loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Because the spinner is not cancelable, the user cannot dismiss it until one of
                // the listener callbacks does.
                _loadingDialog.setCancelable(false);
                _loadingDialog.setMessage(getContext().getString(R.string.loading_login));
                _loadingDialog.show();
                
                BOXCustomer customer = new BOXCustomer(email, pass);
                
                BOXService.getInstance().loginCustomer(customer, new OnWebserviceCustomerLoginListener() {

					@Override
					public void onWebserviceCustomerLoggedOut() {
					}
					
					@Override
					public void onWebServiceError(WebserviceException exception) {
						Log.e("bestdeals", "Login error: "+exception.toString());
						_parseError(exception.getCode());
						_loadingDialog.dismiss();
					}
					
					@Override
					public void onWebserviceCustomerLoggedIn(BOXCustomer customer) {
					    // The main activity loads its main view before the wizard activity is
					    // finished.
					    MainActivity.self.loadMain();
					    _loadingDialog.dismiss();
					    WizardActivity.self.finish();
					}
				});
                
            }
        } else {
            _parseError(BOXErrors.BOX_EXCEPTION_CUSTOMER_EMPTY_FIELDS);
        }
    }
	
    /**
     * Maps a local or service error code to a string resource; the incorrect-credentials and
     * incorrect-password codes share the same message.
     */
    private void _parseError(int errorCode) {
        String msg = "";
        
        switch (errorCode) {
            case BOXErrors.BOX_EXCEPTION_NO_NETWORK_CONNECTION:
                msg = getContext().getString(R.string.error_nonetwork);
                break;
            case BOXErrors.BOX_EXCEPTION_HOST_NOT_REACHABLE:
                msg = getContext().getString(R.string.error_hostnotreachable);
                break;
            case BOXErrors.BOX_EXCEPTION_CUSTOMER_INCORRECT_CREDENTIALS:
                msg = getContext().getString(R.string.error_incorrectpassword);
                break;
            case BOXErrors.BOX_EXCEPTION_CUSTOMER_NOT_ACTIVATED:
                msg = getContext().getString(R.string.error_accountnotactivated);
                break;
            case BOXErrors.BOX_EXCEPTION_CUSTOMER_EMPTY_FIELDS:
                msg = getContext().getString(R.string.error_missingfields);
                break;
            case BOXErrors.BOX_EXCEPTION_CUSTOMER_INVALID_EMAIL:
                msg = getContext().getString(R.string.error_invalidemail);
                break;
            case BOXErrors.BOX_EXCEPTION_VALUE_INCORRECT_PASSWORD:
                msg = getContext().getString(R.string.error_incorrectpassword);
                break;
            default:
                // An unmatched code shows the generic text with the code appended, e.g. code 42
                // gives the unknown-error text followed by " (errorcode: 42)".
                msg = getContext().getString(R.string.error_unknown) + " (errorcode: "+errorCode+")";
                break;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.error);
        builder.setMessage(msg);
        // The OK button has no listener, so it only closes the alert.
        builder.setPositiveButton(android.R.string.ok, null);
        AlertDialog alert = builder.create();
        alert.show();
    }
}
