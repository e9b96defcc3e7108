/*
 * Drives the registration step of the wizard. Once inflated, it starts an asynchronous fetch of
 * the location list behind a non-cancelable spinner and wires the buttons and pickers. The gender,
 * location and birthdate pickers store their choices in fields that _register later checks.
 * _register then either resolves a typed activation code to a location or takes the chosen listed
 * location, and hands off to _continueRegistration. A successful customer creation goes through
 * _registerGCM to _loadActivation, which switches the wizard view and closes the shared
 * _loadingDialog, and every failure code is turned into a message by _parseError.
 */
package nl.brinemex.BestDealsBySodexo.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnetro.brinemex.toolkit.BOXErrors;
import com.telnetro.brinemex.toolkit.BOXService;
import com.telnetro.brinemex.toolkit.exceptions.WebserviceException;
import com.telnetro.brinemex.toolkit.interfaces.OnWebserviceLocationListener;
import com.telnetro.brinemex.toolkit.interfaces.customer.OnWebserviceCustomerCreateListener;
import com.telnetro.brinemex.toolkit.models.BOXCustomer;
import com.telnetro.brinemex.toolkit.models.BOXCustomer.CustomerGender;
import com.telnetro.brinemex.toolkit.models.BOXLocation;
import com.telnetro.utils.ArrayUtils;
import com.telnetro.utils.StringUtils;
import com.google.analytics.tracking.android.EasyTracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import nl.brinemex.BestDealsBySodexo.R;
import nl.brinemex.BestDealsBySodexo.WizardActivity;
import nl.brinemex.BestDealsBySodexo.helpers.GCMHelper;
import nl.brinemex.BestDealsBySodexo.widgets.CTAButton;
import nl.brinemex.BestDealsBySodexo.widgets.DropdownButton;
import nl.brinemex.BestDealsBySodexo.widgets.InputField;

@SuppressLint("NewApi") public class WizardViewRegister extends LinearLayout {
	/**
	 * Filled only by the asynchronous location callback and null until it arrives; its size is
	 * also the index of the extra other-location entry in the picker.
	 */
	private ArrayList<BOXLocation> _locations;	
	/**
	 * Shared spinner, created and shown both in onFinishInflate and in _register; since it is not
	 * cancelable, each asynchronous path must dismiss it.
	 */
	private ProgressDialog _loadingDialog;
	/**
	 * -1 means nothing picked yet, 0 to size-1 is a listed location, and a value equal to the list
	 * size means the other-location entry, which needs a typed code.
	 */
	private int _currentLocationIndex = -1;
	private DropdownButton _locationsButton;
	private DropdownButton _genderButton;
	private InputField _birthdateInput;
	/**
	 * -1 until a gender is picked; otherwise it is the index into R.array.gender_labels, where 1
	 * becomes female and any other index male in _register.
	 */
	private int _genderValue = -1;

	public WizardViewRegister(Context context) {
		super(context);
	}
	
	public WizardViewRegister(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WizardViewRegister(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Runs once the layout's children exist, so the findViewById lookups succeed; an exception
	 * anywhere in this setup ends it at the empty catch, leaving later listeners unattached.
	 */
	@Override
	protected void onFinishInflate() {
		try
		{
			EasyTracker.getTracker().sendView("/register/");
			
			TextView agreeText = (TextView) this.findViewById(R.id.wizard_register_agree_text);
			agreeText.setLinkTextColor(Color.parseColor("#FFB800"));
			// The terms string is rendered as HTML, and LinkMovementMethod makes its links
			// tappable.
			agreeText.setText(Html.fromHtml(this.getContext().getResources().getString(R.string.agree_terms)));
			agreeText.setMovementMethod(LinkMovementMethod.getInstance());
			
			// Blocks the form until the location list request finishes; both the error and the
			// list callbacks dismiss it.
			this._loadingDialog = new ProgressDialog(this.getContext());
			this._loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this._loadingDialog.setCancelable(false);
			this._loadingDialog.setMessage(this.getContext().getString(R.string.loading_registrationform));
			this._loadingDialog.show();
			
			// Loading locations
			
			BOXService.getInstance().getLocationsAsync(new OnWebserviceLocationListener() {
				// On failure the list stays null and only the spinner is closed; no message is
				// shown here.
				@Override public void onWebServiceError(WebserviceException exception) {
					_loadingDialog.dismiss();
				}

				// The single-location callback is not used by the list request.
				@Override public void onWebServiceLocation(BOXLocation location) {}
				@Override public void onWebServiceLocations(ArrayList<BOXLocation> locations) {
					_locations = locations;
					_loadingDialog.dismiss();
				}
			});
			
			// Registerbutton
			
			TextView lbl = (TextView) this.findViewById(R.id.wizard_register_header);
			// The header typeface is loaded from the bundled font asset on every inflation.
			lbl.setTypeface(Typeface.createFromAsset(this.getContext().getAssets(), "fonts/Stag Sans-Semibold.otf"));
			
			CTAButton registerButton = (CTAButton) this.findViewById(R.id.wizardregister_button);
			registerButton.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View view) {
					_register();
				}
			});
						
			// Gobackbutton
			
			CTAButton goBackButton = (CTAButton) this.findViewById(R.id.wizardregister_goback);
			goBackButton.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View view) {
					// WizardActivity.self is reached through the class, so going back switches the
					// wizard view without needing this view's context.
					WizardActivity.self.loadLoginView();
				}
			});
			
			this._genderButton = (DropdownButton) this.findViewById(R.id.wizard_register_gender_picker);
			this._genderButton.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View view) {
					_pickGender();
				}
				
			});
			
			this._locationsButton = (DropdownButton) this.findViewById(R.id.wizard_register_locations_picker);
			this._locationsButton.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View view) {
					_pickLocation();
				}
			});
			
			this._birthdateInput = (InputField) this.findViewById(R.id.wizard_register_birthdate);
			this._birthdateInput.setOnTouchListener(new OnTouchListener() {
				@Override public boolean onTouch(View v, MotionEvent event) {
					// Opens the date dialog on finger lift and returns true for every event, so
					// the field's own touch handling never runs and the date can only be set
					// through the dialog.
					if(event.getAction() == MotionEvent.ACTION_UP) _pickDate();
					return true;
				}
			});
		}
		catch(Exception e){}
	}
	
	/**
	 * Entries are the loaded location names plus one final other-location entry; with three
	 * locations, indices 0 to 2 are locations and 3 is other.
	 */
	private void _pickLocation()
	{
		if(this.isInEditMode()) return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		builder.setTitle(R.string.select_location);
		String[] items = new String[0];
		
		for(BOXLocation location : _locations) items = ArrayUtils.addElementToStringArray(items, location.getName());
		items = ArrayUtils.addElementToStringArray(items, this.getContext().getString(R.string.other_location));
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				_currentLocationIndex = which;
				
				// which equals the list size only for the appended other-location entry, which
				// reveals the code field and its info text; any other pick hides them again.
				if(_currentLocationIndex == _locations.size())
				{
					_locationsButton.setDropdownValue(getContext().getString(R.string.other_location));
					WizardViewRegister.this.findViewById(R.id.wizard_register_locationcode).setVisibility(View.VISIBLE);
					WizardViewRegister.this.findViewById(R.id.wizard_register_locationcode_info).setVisibility(View.VISIBLE);
				}
				else
				{
					_locationsButton.setDropdownValue(_locations.get(_currentLocationIndex).getName());
					WizardViewRegister.this.findViewById(R.id.wizard_register_locationcode).setVisibility(View.GONE);
					WizardViewRegister.this.findViewById(R.id.wizard_register_locationcode_info).setVisibility(View.GONE);
				}
				
				dialog.dismiss();
			}
		});
		
		Dialog locationsDialog = builder.create();
		locationsDialog.show();
	}
	
	@SuppressLint("SimpleDateFormat")
	private void _pickDate()
	{
		if(this.isInEditMode()) return;
		
		// The same dd-MM-yyyy format parses the field here and builds the customer's birth date in
		// _register.
		final SimpleDateFormat sf = new SimpleDateFormat("dd-MM-yyyy");
		final Calendar cal = Calendar.getInstance(Locale.getDefault());
		
		// A 10-character value such as 05-03-1990 is parsed to preset the dialog; otherwise, or if
		// parsing fails, the dialog opens on today's date.
		if(_birthdateInput.getText().length() == 10)
		{
			try
			{
				cal.setTime(sf.parse(_birthdateInput.getText().toString()));
			}
			catch(ParseException e){}
		}
		
		DatePickerDialog dialog = new DatePickerDialog(this.getContext(), new DatePickerDialog.OnDateSetListener() {
			// monthOfYear is zero-based like Calendar.MONTH, so it is set directly without
			// adjustment.
			@Override public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {				
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, monthOfYear);
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				
				_birthdateInput.setText(sf.format(cal.getTime()));
			}
			
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		
    	// Future birth dates are blocked only on API levels where DatePicker offers setMaxDate.
    	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
    	{
    		dialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
    	}
		
		dialog.show();
	}
	
	private void _pickGender()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
		builder.setTitle(R.string.select_gender);
		builder.setItems(R.array.gender_labels, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				// The labels are read from the same array resource, so which maps back to the text
				// that was shown.
				String[] items = getResources().getStringArray(R.array.gender_labels);
				_genderButton.setDropdownValue(items[which]);
				_genderValue = which;
				dialog.dismiss();
			}
		});
		
		Dialog genderDialog = builder.create();
		genderDialog.show();
	}
	
	/**
	 * Checks the form in a fixed order and reports only the first failing rule: empty fields, then
	 * email format, then password match, then the terms checkbox.
	 */
	@SuppressLint("SimpleDateFormat") private void _register()
	{
		if(this.isInEditMode()) return;
		
		// Hide keyboard
		InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Closes the soft keyboard before any error or progress dialog appears.
		imm.hideSoftInputFromWindow(this.getWindowToken(), 0);		
		
		String name = ((InputField) this.findViewById(R.id.wizard_register_name)).getText().toString();
		String email = ((InputField) this.findViewById(R.id.wizard_register_email)).getText().toString();
		String birthDate = _birthdateInput.getText().toString();
		String pass1 = ((InputField) this.findViewById(R.id.wizard_register_password1)).getText().toString();
		String pass2 = ((InputField) this.findViewById(R.id.wizard_register_password2)).getText().toString();
		String code = ((InputField) this.findViewById(R.id.wizard_register_locationcode)).getText().toString();
		int errorCode = 0;
		
		// The location code counts as required only when the other-location entry is chosen, that
		// is, when the index equals the list size.
		if(this._genderValue == -1 || name.length() == 0 || email.length() == 0 || birthDate.length() == 0 || (pass1.length() == 0 || pass2.length() == 0) || _currentLocationIndex == -1 || (code.length() == 0 && _currentLocationIndex == _locations.size())) errorCode = BOXErrors.BOX_EXCEPTION_CUSTOMER_EMPTY_FIELDS; // Missing form fields
		else if(!StringUtils.isValidEmail(email)) errorCode = BOXErrors.BOX_EXCEPTION_CUSTOMER_INVALID_EMAIL; // Invalid email address
		else if(!pass1.equals(pass2)) errorCode = BOXErrors.BOX_EXCEPTION_CUSTOMER_INCORRECT_PASSWORD; // Passwords don't match
		else if (!((CheckBox) this.findViewById(R.id.wizard_register_agree)).isChecked()) errorCode = BOXErrors.BOX_EXCEPTION_CUSTOMER_PROFILE_FIELD_INVALID; // Terms
		
		// errorCode stays 0 when every check passes; any code set above goes to _parseError, and
		// no request is sent.
		if(errorCode > 0)
		{
			_parseError(errorCode);
		}
		else
		{
			try
			{
				// Create customer object.
				CustomerGender gender = CustomerGender.CUSTOMER_GENDER_MALE;
				// Only label index 1 maps to female; any other picked index falls back to male.
				if(_genderValue == 1) gender = CustomerGender.CUSTOMER_GENDER_FEMALE;
				SimpleDateFormat sf = new SimpleDateFormat("dd-MM-yyyy");
				// parse throws ParseException for a birth date not in dd-MM-yyyy form, and the
				// catch below reports that as an unknown error.
				final BOXCustomer customer = new BOXCustomer(email, pass1).name(name).gender(gender).birthDate(sf.parse(birthDate));										
							
				this._loadingDialog = new ProgressDialog(this.getContext());
				this._loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				this._loadingDialog.setCancelable(false);
				this._loadingDialog.setMessage(this.getContext().getString(R.string.loading));
				this._loadingDialog.show();
						
				// Get location object.
				if(_currentLocationIndex == _locations.size())
				{
					BOXService.getInstance().getLocationByActivationCodeAsync(code, new OnWebserviceLocationListener() {
						@Override public void onWebServiceError(WebserviceException exception) {
							_parseError(exception.getCode());
							_loadingDialog.dismiss();
						}
	
						@Override public void onWebServiceLocation(BOXLocation location) {
							_continueRegistration(customer, location);
						}
						@Override public void onWebServiceLocations(ArrayList<BOXLocation> locations) {}
					});
				}
				else
				{
					// A listed location is already in memory, so registration continues at once.
					_continueRegistration(customer, _locations.get(_currentLocationIndex));
				}
			}
			catch(Exception e){
				Log.e("bestdeals", "error: " + e);
				_loadingDialog.dismiss();
				_parseError(BOXErrors.BOX_EXCEPTION_UNKNOWN_ERROR);
			}			
		}
	}

	/**
	 * Sends the create request. The spinner stays up on success and is closed either in the error
	 * callback here or later in _loadActivation.
	 */
	private void _continueRegistration(BOXCustomer customer, BOXLocation location)
	{
		if(this.isInEditMode()) return;
		
		BOXService.getInstance().createCustomer(customer, location, new OnWebserviceCustomerCreateListener() {
			@Override public void onWebServiceError(WebserviceException exception) {
				Log.e("bestdeals", "error: " + exception);
				_parseError(exception.getCode());
				_loadingDialog.dismiss();
			}
			@Override
			public void onWebserviceCustomerCreated(BOXCustomer customer,
					BOXLocation activeLocation) {
				
				// Remember password
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
				// Stores the password returned on the created customer under the remember:password
				// key; commit writes it synchronously.
				pref.edit().putString("remember:password", customer.getPassword()).commit();
				
				_registerGCM(customer);
			}
		});
	}
	
	/**
	 * Registers for push messages only when not yet registered. Either way the activation view
	 * follows, and the registration callback continues even when it passes an exception.
	 */
	private void _registerGCM(BOXCustomer customer)
	{
		if(!GCMHelper.getInstance().getIsRegistered())
		{
			GCMHelper.getInstance().register(new GCMHelper.OnGCMHelperListener() {
				@Override
				public void onGCMHelperRegistered(Exception exception) {
					_loadActivation();
				}
			});
		}
		else
		{
			_loadActivation();
		}
	}
	
	/**
	 * Last step of a successful registration: switches the wizard to the activation view and
	 * closes the spinner left open since _register.
	 */
	private void _loadActivation()
	{
		WizardActivity.self.loadActivationView();
		this._loadingDialog.dismiss();		
	}
	
	/**
	 * Maps service and validation codes to localized text and shows it with a plain OK button. The
	 * empty-fields and field-invalid codes share the missing-fields text, and the
	 * profile-field-invalid code stands for the unchecked terms box.
	 */
	private void _parseError(int errorCode)
	{
		if(this.isInEditMode()) return;
		
	    String msg;
	    
	    switch(errorCode)
	    {
	    	case BOXErrors.BOX_EXCEPTION_HOST_NOT_REACHABLE:
	    		msg = this.getContext().getString(R.string.error_hostnotreachable);
	    		
	    		break;
	    	
	    	case BOXErrors.BOX_EXCEPTION_NO_NETWORK_CONNECTION:
	    		msg = this.getContext().getString(R.string.error_nonetwork);
	    		
	    		break;
	    	
	        case BOXErrors.BOX_EXCEPTION_CUSTOMER_EMPTY_FIELDS:
	        	msg = this.getContext().getString(R.string.error_missingfields);
	        	
	        	break;
	        	
	        case BOXErrors.BOX_EXCEPTION_CUSTOMER_INVALID_EMAIL:
	        	msg = this.getContext().getString(R.string.error_invalidemail);
	        	
	        	break;
	        	
	        case BOXErrors.BOX_EXCEPTION_CUSTOMER_EMAIL_ALREADY_IN_USE:
	        	msg = this.getContext().getString(R.string.error_emailinuse);
	        	
	        	break;
	        	
	        case BOXErrors.BOX_EXCEPTION_CUSTOMER_PROFILE_FIELD_INVALID:
	        	msg = this.getContext().getString(R.string.error_termsagree);
	        	
	        	break;
	        	
	        case BOXErrors.BOX_EXCEPTION_VALUE_INCORRECT_PASSWORD:
	        	msg = this.getContext().getString(R.string.error_invalidpassword);
	        	break;
	        	
	        case BOXErrors.BOX_EXCEPTION_CUSTOMER_INCORRECT_PASSWORD:
	        	msg = this.getContext().getString(R.string.error_passwordsmismatch);
	        	break;
	        	
	        case BOXErrors.BOX_EXCEPTION_LOCATION_CODE_INVALID:
	        	msg = this.getContext().getString(R.string.error_invalidlocation);
	        	break;
	        	
	        case BOXErrors.BOX_EXCEPTION_CUSTOMER_FIELD_INVALID:
	        	msg = this.getContext().getString(R.string.error_missingfields);
	        	break;
	        	
	        default:
	        	// Unmapped codes show the generic text with the number appended; for example, code
	        	// 999 yields the unknown-error text followed by (errorcode: 999).
	        	msg = this.getContext().getString(R.string.error_unknown) + " (errorcode: " + errorCode + ")";	        		        		        		       
	    }
	    
		// Show error
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
	    builder.setTitle(R.string.error);
	    builder.setMessage(msg);		
	    builder.setPositiveButton(android.R.string.ok, null);
	    
	    Dialog errorDialog = builder.create();
	    errorDialog.show();
	}
}
