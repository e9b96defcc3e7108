/*
 * Account screen that fills its fields from BOXService's current customer and lets the user edit
 * them, picking gender from a list dialog and birthday from a date picker. Saving validates the
 * form, then chains web service calls. The profile update goes first, then an email change if the
 * email differs, then a password change if a new password was typed. Each callback starts the next
 * step, and the last step dismisses the loading dialog and shows the outcome. _originalEmail
 * tracks the email the server is known to hold, so each save compares against it. One
 * AlertDialog.Builder per save is reused for every error and success message.
 */
package nl.brinemex.BestDealsBySodexo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import com.telnetro.brinemex.toolkit.BOXErrors;
import com.telnetro.brinemex.toolkit.BOXService;
import com.telnetro.brinemex.toolkit.interfaces.OnWebserviceResponseListener;
import com.telnetro.brinemex.toolkit.models.BOXCustomer;
import com.telnetro.brinemex.toolkit.models.BOXResponse;
import com.telnetro.utils.StringUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import nl.brinemex.BestDealsBySodexo.widgets.DropdownButton;
import nl.brinemex.BestDealsBySodexo.widgets.InputField;

@SuppressLint("SimpleDateFormat")
public class MyAccountActivity extends DefaultActivity {
    
	private InputField _emailField;
	private InputField _nameField;
	private InputField _currentPassword;
	private InputField _newPass1;
	private InputField _newPass2;
	private DropdownButton _genderButton;
	private InputField _birthdayField;
	
	/**
	 * Index into gender_labels. On save, 1 becomes female and any other value becomes male.
	 */
	private int _genderValue = 0;
	
	/**
	 * Loaded in onCreate. _save writes the form values into it before sending the requests.
	 */
	private BOXCustomer _customer;
	/**
	 * Email the server holds. The profile update sends this value, so a new email only goes out
	 * through its own request.
	 */
	private String _originalEmail = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_screenName = "/myaccount/";
		
		// modify screen brightness
		try {
	        // Throws SettingNotFoundException if the mode is absent, which also skips setting the
	        // window brightness below.
	        int brightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
	        if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
	            // Android 6 and later refuse the write unless the user granted WRITE_SETTINGS; the
	            // window's own brightness below applies either way.
	            try { Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL); } catch (SecurityException e) {}
	        }
			WindowManager.LayoutParams params = getWindow().getAttributes();
			// A value of 1 is full brightness, applied to this window only and not to the system
			// setting.
			params.screenBrightness = 1;
			getWindow().setAttributes(params);
		} catch (Settings.SettingNotFoundException e) {}
		
        // This must come before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.activity_myaccount);
        
        // header
        ((ImageButton)findViewById(R.id.header_hamburger)).setImageResource(R.drawable.img_header_close);
        ((TextView)findViewById(R.id.header_title)).setText(getString(R.string.my_account));
        ((ImageButton)findViewById(R.id.header_hamburger)).setOnClickListener(new View.OnClickListener() {  public void onClick(View v) {
        	finish();
        }});
        
        // hide the page background on old Android versions
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
	        findViewById(R.id.page_background).setVisibility(View.GONE);
        }

        _emailField = (InputField)findViewById(R.id.myaccount_email);
        _nameField = (InputField)findViewById(R.id.myaccount_firstname);
        _genderButton = (DropdownButton)findViewById(R.id.myaccount_gender_picker);
        _genderButton.setOnClickListener(new View.OnClickListener(){ public void onClick(View v) {
        	_pickGender();
        }});
        _currentPassword = (InputField)findViewById(R.id.changepassword_current);
        _newPass1 = (InputField)findViewById(R.id.changepassword_new);
        _newPass2 = (InputField)findViewById(R.id.changepassword_repeat);
        _currentPassword.setBackgroundResource(R.drawable.shape_edittext2);
        _newPass1.setBackgroundResource(R.drawable.shape_edittext2);
        _newPass2.setBackgroundResource(R.drawable.shape_edittext2);
        _birthdayField = (InputField)findViewById(R.id.myaccouny_birthdate);

        _nameField.setBackgroundResource(R.drawable.shape_edittext2);
        _emailField.setBackgroundResource(R.drawable.shape_edittext2);
        _birthdayField.setBackgroundResource(R.drawable.shape_edittext2);

        // Returning true consumes every touch, so the field never takes focus or opens the
        // keyboard. The picker opens only when the finger lifts.
        _birthdayField.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP) {
					_pickDate();
				}
				return true;
			}
        });
        
        findViewById(R.id.myaccount_save).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
        	_save();
        }});
		
        // The lines below dereference the customer, so a current customer must exist when this
        // screen opens.
        _customer = BOXService.getInstance().getCurrentCustomer();
        
        _emailField.setText(_customer.getEmail());
        _nameField.setText(_customer.getName());
        _originalEmail = _customer.getEmail();

		@SuppressWarnings("deprecation")
		SimpleDateFormat sf = new SimpleDateFormat("dd-MM-yyyy");
		 // Formats the birth date as dd-MM-yyyy; for example, 5 March 1990 becomes "05-03-1990".
		 // This is the 10-character form that _pickDate looks for.
		 _birthdayField.setText(sf.format(_customer.getBirthDate()));

		String[] items = getResources().getStringArray(R.array.gender_labels);
		
		// Any gender other than female is shown as the first label.
		if (_customer.getGender() == BOXCustomer.CustomerGender.CUSTOMER_GENDER_FEMALE) _genderValue = 1; else _genderValue = 0;
		_genderButton.setDropdownValue(items[_genderValue]);
		
    }

	private void _pickGender() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.select_gender);
	    // The tapped position is stored as-is, so label order must match the 0/1 mapping used in
	    // _save.
	    builder.setItems(R.array.gender_labels, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog,  int which) {
	    	String[] items = getResources().getStringArray(R.array.gender_labels);
	    	_genderButton.setDropdownValue(items[which]);
	    	_genderValue = which;
	    	dialog.dismiss();
	    }});
	    builder.create().show();		
		
	}
	
	@SuppressLint("NewApi")
	private void _pickDate() {
		
		@SuppressWarnings("deprecation")
		final SimpleDateFormat sf = new SimpleDateFormat("dd-MM-yyyy");
		
		final Calendar cal = Calendar.getInstance(Locale.getDefault());
		
		// Only a full 10-character date is parsed. Otherwise, or if parsing fails, the picker
		// opens on today.
		if (_birthdayField.getText().length() == 10) {
			try { cal.setTime(sf.parse(_birthdayField.getText().toString())); } catch (ParseException e) {}
		}
		
		// The callback reuses cal, so only year, month and day change and the rest of cal is kept
		// before formatting.
		DatePickerDialog datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener(){ public void onDateSet(DatePicker view, int year, int monthOfYear,  int dayOfMonth) {
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, monthOfYear);
			cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			_birthdayField.setText(sf.format(cal.getTime()));
		}},
		cal.get(Calendar.YEAR),
		cal.get(Calendar.MONTH),
		cal.get(Calendar.DAY_OF_MONTH));
		
		// On API 11 and later, dates after today cannot be picked. Older versions show the picker
		// without this limit.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			datePicker.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());	
		}
		
		datePicker.show();
		
	}
	
	private void _save() {
		
		// Hides the keyboard so the dialogs that follow are not covered.
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(_emailField.getWindowToken(), 0);
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(R.string.error);
	    // A null listener means OK just closes the dialog.
	    builder.setPositiveButton(android.R.string.ok, null);
	    
		// Checks run in order: name present, email valid, then passwords, then the email change.
		// The first failure shows its message and stops the save.
		if (_nameField.getText().length() == 0) {
			builder.setMessage(getString(R.string.error_missingfields));
		    builder.create().show();
		} else if (!StringUtils.isValidEmail(_emailField.getText())) { builder.setMessage(getString(R.string.error_invalidemail));
	        builder.create().show();
		} else {
			// The password checks apply only if either new-password field has text. Both must be
			// filled, the current password must equal the customer's stored password, and the two
			// new entries must match.
			if (_newPass1.getText().toString().length() > 0 || _newPass2.getText().toString().length() > 0) {
				if (_newPass1.getText().toString().length() == 0 || _newPass2.getText().toString().length() == 0) {
					builder.setMessage(getString(R.string.error_missingfields));
			        builder.create().show();
			        return;
				}
				if (!_currentPassword.getText().toString().equals(BOXService.getInstance().getCurrentCustomer().getPassword())) {
					builder.setMessage(getString(R.string.error_incorrectpassword));
			        builder.create().show();
			        return;
				}
				if (!_newPass1.getText().toString().equals(_newPass2.getText().toString())) {
					builder.setMessage(getString(R.string.error_passwordsmismatch));
			        builder.create().show();
			        return;
				}
			}
	    	_customer.setName(_nameField.getText().toString());
	    	// The email is reset to the stored one so the profile update never carries the typed
	    	// email.
	    	_customer.setEmail(_originalEmail);
	    	if (!_originalEmail.equals(_emailField.getText().toString())) {
	    		// Changing the email needs the current password even when no new password was
	    		// entered.
	    		if (_currentPassword.getText().toString().length() == 0) {
	    			builder.setMessage(getString(R.string.error_missingfields));
	    			builder.create().show();
	    			return;
	    		}
		    	if (!(_currentPassword.getText().toString().equals(BOXService.getInstance().getCurrentCustomer().getPassword()))) {
		    		builder.setMessage(getString(R.string.error_incorrectpassword));
    				builder.create().show();
    				return;
		    	}
	    	}
	    	@SuppressWarnings("deprecation")
	    	SimpleDateFormat sf = new SimpleDateFormat("dd-MM-yyyy");
	    	// An unparseable birthday is ignored, and the customer keeps its previous date.
	    	try { _customer.setBirthDate(sf.parse(_birthdayField.getText().toString())); } catch (Exception e) {};
	    	
	    	BOXCustomer.CustomerGender gender = BOXCustomer.CustomerGender.CUSTOMER_GENDER_MALE;
	    	if (_genderValue == 1) gender = BOXCustomer.CustomerGender.CUSTOMER_GENDER_FEMALE;
	    	_customer.setGender(gender);
	    	
	    	// Not cancellable, so the screen stays blocked until the last callback in the chain
	    	// dismisses it.
	    	final ProgressDialog loadingDialog = new ProgressDialog(this);
	    	loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	loadingDialog.setCancelable(false);
	    	loadingDialog.setMessage(getString(R.string.loading_save));
	    	loadingDialog.show();
	    	
	    	BOXService.getInstance().requestUpdateCustomerProfile(_customer, new OnWebserviceResponseListener() { public void onWebserviceResponse(BOXResponse responseObject) {
	    		if (responseObject.hasError()) {
	    			Log.e("bestdeals", "error: " + responseObject.getError());
    				// A failed profile update ends the chain here. No email or password request is
    				// sent.
    				_parseError(responseObject.getError().getCode(), builder);
    				loadingDialog.dismiss();
	    		} else {
	    			if (_originalEmail.equals(_emailField.getText().toString())) {
	    				if (_newPass1.getText().toString().length() > 0) {
		    				_newPassword(builder, loadingDialog, false);
		    			} else {
		    				_showAlertDialog(builder);
		    				loadingDialog.dismiss();
		    			}
	    			} else {
	    				// The typed email is applied only after the profile update succeeded.
	    				_customer.setEmail(_emailField.getText().toString());
	    				BOXService.getInstance().requestChangeCustomerEmail(_customer, new OnWebserviceResponseListener(){ public void onWebserviceResponse(BOXResponse responseObject) {
	    					if (responseObject.hasError()) {
	    						Log.e("bestdeals", "error: " + responseObject.getError());
	    						_parseError(responseObject.getError().getCode(), builder);
	    					} else {
	    						if (_newPass1.getText().toString().length() > 0) {
	    							_newPassword(builder, loadingDialog, true);
	    							// Returns early because _newPassword dismisses the loading
	    							// dialog itself.
	    							return;
	    						} else {
	    							_showAlertDialog(builder, getString(R.string.my_account_saved) + ". " + getString(R.string.email_changed) + ".");
		    						
	    						}
	    					}
	    					// Reached on an email-change error or when no password change follows;
	    					// both end the chain here.
	    					loadingDialog.dismiss();
	    				}});
	    			}
	    		}}});
		}
		
	}
	
	/**
	 * newEmail means the email change has already succeeded, so every message mentions it.
	 */
	private void _newPassword(final AlertDialog.Builder builder, final ProgressDialog loadingDialog, final boolean newEmail) {
		BOXService.getInstance().requestChangeCustomerPassword(_currentPassword.getText().toString(), _newPass1.getText().toString(), new OnWebserviceResponseListener() { public void onWebserviceResponse(BOXResponse responseObject) {
			if (responseObject.hasError()) {
				Log.e("bestdeals", "Error: " + responseObject.getError());
				// The default message appends the error code. Only the incorrect-password code
				// gets its own text.
				String msg = getString(R.string.error_unknown) + " (errorcode: " + responseObject.getError().getCode() + ")";
				switch (responseObject.getError().getCode()) {
					case BOXErrors.BOX_EXCEPTION_CUSTOMER_INCORRECT_PASSWORD:
						msg = getString(R.string.error_invalidpassword);
						break;
				}
				if (newEmail) {
					// The email change before it went through
					_originalEmail = _emailField.getText().toString();
					// The email note goes before the password error, so the user sees that part of
					// the save went through.
					msg = getString(R.string.email_changed) + ". " + msg;
				}
			    builder.setMessage(msg);
		        builder.create().show();
			} else {
				// Clearing the fields keeps the next save from attempting the password change
				// again.
				_newPass1.setText("");
				_newPass2.setText("");
				_currentPassword.setText("");
				if (newEmail) {
					_showAlertDialog(builder, getString(R.string.my_account_saved) + ". " + getString(R.string.password_changed) + ". " + getString(R.string.email_changed) + ".");
				} else {
					_showAlertDialog(builder, getString(R.string.my_account_saved) + ". " + getString(R.string.password_changed) + ".");
				}
			}
			// Runs for both outcomes; this is always the last step of a chain that reaches it.
			loadingDialog.dismiss();
		}});
	}
	
	/**
	 * Only email-in-use gets a specific message. Every other code shows the unknown-error text
	 * with the code appended.
	 */
	private void _parseError(int code, AlertDialog.Builder builder) {
		String msg = getString(R.string.error_unknown) + " (errorcode: " + code + ")";
		// The title is set again because the builder is shared with the success dialogs, which
		// change it.
		String title = getString(R.string.error);
		
		switch (code) {
			case BOXErrors.BOX_EXCEPTION_CUSTOMER_EMAIL_ALREADY_IN_USE: msg = getString(R.string.error_emailinuse); break;
		}
		
		builder.setTitle(title);
	    builder.setMessage(msg);
        builder.create().show();
	}
	
	private void _showAlertDialog(AlertDialog.Builder builder) {
		// Success text when only the profile was saved.
		_showAlertDialog(builder, getString(R.string.my_account_saved) + ".");
	}
	
	private void _showAlertDialog(AlertDialog.Builder builder, String msg) {
	    builder.setTitle(R.string.my_account);
		// Records the email now on screen as the server's email, so the next save treats it as
		// unchanged.
		_originalEmail = _emailField.getText().toString();
	    builder.setMessage(msg);
        builder.create().show();
	}
	
}
