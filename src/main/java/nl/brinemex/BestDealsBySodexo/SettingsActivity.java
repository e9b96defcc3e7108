/*
 * Settings screen where the user turns push notifications on or off and manages which locations
 * belong to the current customer. onCreate wires the notification checkbox, the location dropdown,
 * the activation-code field and the Add button, then calls reloadLocations to build the customer's
 * rows and compute _addLocations, the cached locations the customer does not have yet.
 * _pickLocation stores the chosen dialog position in _currentLocationIndex, where a value equal to
 * _addLocations.size() means "enter a code", and _addLocation reads that index, resolving a code
 * first and then re-entering itself with the found location. Adding and removing both edit the
 * customer's location keys in place, send a profile update, roll the keys back on error, and
 * reload both this list and the main activity's location picker. One _loadingDialog field is
 * shared by these flows and set to null when each one finishes.
 */
package nl.brinemex.BestDealsBySodexo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnetro.brinemex.toolkit.BOXErrors;
import com.telnetro.brinemex.toolkit.BOXService;
import com.telnetro.brinemex.toolkit.exceptions.WebserviceException;
import com.telnetro.brinemex.toolkit.interfaces.OnWebserviceLocationListener;
import com.telnetro.brinemex.toolkit.interfaces.OnWebserviceResponseListener;
import com.telnetro.brinemex.toolkit.models.BOXCustomer;
import com.telnetro.brinemex.toolkit.models.BOXLocation;
import com.telnetro.brinemex.toolkit.models.BOXResponse;
import com.telnetro.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;

import nl.brinemex.BestDealsBySodexo.helpers.GCMHelper;
import nl.brinemex.BestDealsBySodexo.widgets.CTAButton;
import nl.brinemex.BestDealsBySodexo.widgets.DropdownButton;
import nl.brinemex.BestDealsBySodexo.widgets.InputField;
import nl.brinemex.BestDealsBySodexo.widgets.locationpicker.SettingsLocationItem;

@SuppressLint("SimpleDateFormat")
public class SettingsActivity extends DefaultActivity {
    /**
     * Position picked in the location dialog: an index into _addLocations, or exactly
     * _addLocations.size() for the appended "other location" entry that asks for an activation
     * code. It stays 0 until a pick is made, and an error while saving sets it back to 0.
     */
    private int _currentLocationIndex;
    /**
     * Customer's own locations as last read from the cache by reloadLocations; one list row is
     * built for each entry.
     */
    private ArrayList<BOXLocation> _locations;
    /**
     * Cached locations whose key is not among the customer's keys. The dialog items in
     * _pickLocation follow its order, so a dialog position maps straight into this list.
     */
    private ArrayList<BOXLocation> _addLocations;
    /**
     * Spinner shared by adding and removing. It is created only when null and set back to null
     * once a request finishes, so the next flow builds a fresh one with its own message.
     */
    private ProgressDialog _loadingDialog;
    private CheckBox _settingsCheckbox;
    
    private DropdownButton _locationsDropdown;
    private InputField _locationCode;
    private CTAButton _addButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        _screenName = "/settings/";

        // Switch off automatic brightness and force full screen brightness
        try {
            if(android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE) == android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                // Refused on Android 6 and later without the user's WRITE_SETTINGS grant
                try { Settings.System.putInt(getContentResolver(),android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE,android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL); } catch (SecurityException e) {}
            }

            // Full brightness is applied to this window only. If reading the brightness mode
            // throws SettingNotFoundException, the outer catch skips this step as well.
            android.view.WindowManager.LayoutParams layout = this.getWindow().getAttributes();
            layout.screenBrightness = 1F;
            this.getWindow().setAttributes(layout);
        } catch (Settings.SettingNotFoundException ex){
        }

        // The no-title feature must be requested before setContentView; Android throws if a window
        // feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_settings);

        _settingsCheckbox = (CheckBox)findViewById(R.id.settings_enable_notifications);
        // The box starts from the helper's current registration state.
        _settingsCheckbox.setChecked(GCMHelper.getInstance().getIsRegistered());
        _settingsCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs the checkbox has already toggled, so isChecked gives
                // the state the user asked for. Every branch below hides this loading dialog
                // again, either directly or in a backend callback.
                MainActivity.self.showLoadingDialog(getResources().getString(R.string.loading_save), SettingsActivity.this);
                
                if (_settingsCheckbox.isChecked()) {
                    // Switching on takes two steps: register with the push helper, then send its
                    // registration ID to the backend. A failure at either step unchecks the box.
                    GCMHelper.getInstance().register(new GCMHelper.OnGCMHelperListener() {
                        public void onGCMHelperRegistered(Exception exception) {

                            if (exception != null) {
                                Log.e("bestdeals", "register GCM: "+exception.toString());
                                MainActivity.self.hideLoadingDialog();
                                
                                String text = getString(R.string.error_unknown)+":\n"+exception.getLocalizedMessage();
                                String title = getString(R.string.error);

                                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                builder.setPositiveButton(android.R.string.ok, null);
                                builder.setTitle(title);
                                builder.setMessage(text);
                                builder.create().show();
                                // Unchecks the box so it matches the failed registration.
                                _settingsCheckbox.setChecked(false);
                            }else{
                                // The ID is stored on the service before the backend has confirmed
                                // it.
                                BOXService.getInstance().setDeviceRegistrationID(GCMHelper.getInstance().getRegistrationID());
                                BOXService.getInstance().requestRegisterDeviceRegistration(GCMHelper.getInstance().getRegistrationID(), new OnWebserviceResponseListener() {
                                    @Override
                                    public void onWebserviceResponse(BOXResponse response) {
                                        // Closes the loading dialog whatever the backend answers. An
                                        // error is shown and undoes the registration, box included.
                                        MainActivity.self.hideLoadingDialog();

                                        if (response.hasError()) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                            builder.setPositiveButton(android.R.string.ok, null);
                                            builder.setTitle(getString(R.string.error));
                                            builder.setMessage(getString(R.string.error_unknown)+":\n"+response.getError().getMessage());
                                            builder.create().show();
                                            _settingsCheckbox.setChecked(false);
                                            BOXService.getInstance().setDeviceRegistrationID(null);
                                            GCMHelper.getInstance().unregister();
                                        }
                                    }
                                });
                                
                            }

                        }
                    });
                }else{
                    // Switching off asks the backend first and unregisters locally only after it
                    // succeeds; on error the box is set back to checked, so it still shows the
                    // registered state.
                    BOXService.getInstance().requestUnregisterDeviceRegistration(new OnWebserviceResponseListener() {
                        @Override
                        public void onWebserviceResponse(BOXResponse response) {
                            MainActivity.self.hideLoadingDialog();
                            
                            if (response.hasError()){
                                Log.e("bestdeals", "unregister GCM: "+response.getError());
                                
                                String text = getString(R.string.error_unknown)+":\n"+response.getError().getMessage();
                                String title = getString(R.string.error);

                                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                                builder.setPositiveButton(android.R.string.ok, null);
                                builder.setTitle(title);
                                builder.setMessage(text);
                                builder.create().show();
                                _settingsCheckbox.setChecked(true);
                            }else{
                                GCMHelper.getInstance().unregister();
                            }
                            
                        }
                    });
                }
            }
        });

        ((ImageButton)findViewById(R.id.header_hamburger)).setImageResource(R.drawable.img_header_close);
        ((TextView)findViewById(R.id.header_title)).setText(getString(R.string.settings));

        ((ImageButton)findViewById(R.id.header_hamburger)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // On Honeycomb (API 11) and older the page background view is hidden.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            findViewById(R.id.page_background).setVisibility(View.GONE);
        }

        _locationCode = (InputField)findViewById(R.id.settings_locations_code);
        _locationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Add is enabled only while the code field holds text. The watcher uses
                // _addButton, which is assigned below; it fires only on later edits, after
                // onCreate has set it.
                _addButton.setEnabled(_locationCode.getText().length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        _addButton = (CTAButton)findViewById(R.id.settings_location_add_button);
        _addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null makes _addLocation take the location from the dialog pick or from
                // the entered code.
                _addLocation(null);
            }
        });
        
        _locationCode.setBackgroundResource(R.drawable.shape_edittext2);

        _locationsDropdown = (DropdownButton)findViewById(R.id.settings_locations_add);
        _locationsDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _pickLocation();
            }
        });
        
        ((TextView)findViewById(R.id.settings_header)).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Stag Sans-Semibold.otf"));
        ((TextView)findViewById(R.id.settings_header_notifications)).setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Stag Sans-Semibold.otf"));

        
        // Fills _addLocations, which _pickLocation needs before the dropdown is first opened.
        reloadLocations();
    }

    /**
     * Rebuilds the location rows from scratch and recomputes _addLocations. Adding and removing
     * call it after every response, error or not, so the screen follows the cache.
     */
    public void reloadLocations(){
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout ll = (LinearLayout)findViewById(R.id.settings_locations_container);
        // Clearing first keeps rows from piling up on repeated reloads.
        ll.removeAllViews();

        _locations = BOXService.getInstance().getCachedLocationsForCurrentCustomer(false);
        String[] customerKeys = new String[]{};

        for (BOXLocation location : _locations) {
            SettingsLocationItem item = (SettingsLocationItem) inflater.inflate(R.layout.view_settings_location, null);
            item.setLocation(location);
            item.settingsActivity = this;
            // The clear control is enabled only while more than one location is listed; with a
            // single location, size() > 1 is false for its row.
            item.setClearEnabled(_locations.size() > 1);
            ll.addView(item);
            // Keys collected here filter the full cache below. For example, customer keys {A, B}
            // and cached locations {A, B, C} leave _addLocations = [C].
            customerKeys = ArrayUtils.addElementToStringArray(customerKeys, location.getKey());
        }
        
        // Locations the customer has not added yet
        _addLocations = new ArrayList<BOXLocation>();
        for (BOXLocation loc : BOXService.getInstance().getCachedLocations(false)) {
            // Each cached location is checked against the customer's keys with a linear search.
            if (!Arrays.asList(customerKeys).contains(loc.getKey()))
                _addLocations.add(loc);
        }

    }
    
    /**
     * Removes the location's key from the current customer and saves the profile. The original key
     * array stays in locationKeys so the callback can restore it if the update fails.
     */
    public void removeLocation(BOXLocation location){
        final BOXCustomer customer = BOXService.getInstance().getCurrentCustomer();
        
        final String[] locationKeys = customer.getLocationKeys();
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and throws on
        // remove.
        ArrayList<String> keys = new ArrayList<String>(Arrays.asList(locationKeys));
        // remove(Object) drops only the first matching key; a key that is not present leaves the
        // list unchanged.
        keys.remove(location.getKey());
        
        // The customer object is changed before the request, so it already lacks the key while the
        // update is in flight.
        customer.setLocationKeys(ArrayUtils.arrayListStringToArray(keys));
        
        if (_loadingDialog == null){
            _loadingDialog = new ProgressDialog(this);
            _loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            _loadingDialog.setCancelable(false);
            _loadingDialog.setMessage(getString(R.string.loading));
        }
        _loadingDialog.show();
        
        // Both the location picker and this list are reloaded on any response, error or not; an
        // error gives the customer the location back.
        BOXService.getInstance().requestUpdateCustomerProfile(customer, new OnWebserviceResponseListener() {
            @Override
            public void onWebserviceResponse(BOXResponse response) {
                if (response.hasError())
                    customer.setLocationKeys(locationKeys);
            	MainActivity.self.getLocationPicker().reloadLocations();
                SettingsActivity.this.reloadLocations();
                
                // Dismissed and cleared only after both lists have been reloaded.
                _loadingDialog.dismiss();
                _loadingDialog = null;
            }
        });
    }

    /**
     * Shows a list dialog of the names in _addLocations plus a final "other location" entry; the
     * chosen position sets up the form. For example, with two addable locations the items are
     * [first, second, other], and picking position 2 equals _addLocations.size() and opens the
     * code field.
     */
    private void _pickLocation(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_location);

        String[] items = new String[]{};

        for (BOXLocation location : _addLocations)
            items = ArrayUtils.addElementToStringArray(items, location.getName());

        // Last item lets the user enter an activation code
        items = ArrayUtils.addElementToStringArray(items, getString(R.string.other_location));
        
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                _currentLocationIndex = which;
                
                // A position equal to the size is the appended entry. It shows the code field and
                // its info text and ties Add to whether a code has been typed.
                if (_currentLocationIndex == _addLocations.size()){
                    _locationsDropdown.setDropdownValue(getString(R.string.other_location));
                    _locationCode.setVisibility(View.VISIBLE);
                    findViewById(R.id.settings_locations_code).setVisibility(View.VISIBLE);
                    findViewById(R.id.settings_location_code_info).setVisibility(View.VISIBLE);
                    
                    _addButton.setEnabled(_locationCode.getText().length() > 0);
                }else{
                    // Any lower position names a listed location, which needs no code.
                    _locationsDropdown.setDropdownValue(_addLocations.get(_currentLocationIndex).getName());
                    _locationCode.setVisibility(View.GONE);
                    findViewById(R.id.settings_locations_code).setVisibility(View.GONE);
                    findViewById(R.id.settings_location_code_info).setVisibility(View.GONE);
                    
                    // Add is enabled at once, since a listed location needs no further input.
                    _addButton.setEnabled(true);
                }

                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Adds a location to the current customer in one of two passes. With aLocation null and the
     * code entry picked, it looks the code up and re-enters itself with the result; otherwise it
     * uses aLocation or the picked entry and saves the profile. Both passes report errors through
     * the same builder.
     */
    private void _addLocation(final BOXLocation aLocation){
        
        // On the second pass the dialog usually still exists, because a successful lookup leaves
        // it open, and this check then reuses it.
        if (_loadingDialog == null){
            _loadingDialog = new ProgressDialog(this);
            _loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            _loadingDialog.setCancelable(false);
            _loadingDialog.setMessage(getString(R.string.adding_location));
        }
        
        // Built up front and shown by whichever error branch runs, possibly from inside a
        // callback.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.error);
        builder.setPositiveButton(android.R.string.ok, null);
        
        // Resolve the location from the entered activation code first
        if (_currentLocationIndex == _addLocations.size() && aLocation == null){
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_locationCode.getWindowToken(), 0);
            
            BOXService.getInstance().getLocationByActivationCodeAsync(_locationCode.getText().toString(), new OnWebserviceLocationListener() {
                @Override
                public void onWebServiceError(WebserviceException exception) {
                    _loadingDialog.dismiss();
                    _loadingDialog = null;
                    
                    String text = "";
                    
                    // Maps known lookup error codes to messages; an invalid code has its own
                    // message here, unlike the profile-update errors below.
                    switch (exception.getCode()) {
                        case BOXErrors.BOX_EXCEPTION_HOST_NOT_REACHABLE:
                            text = getString(R.string.error_hostnotreachable);
                            break;
                        case BOXErrors.BOX_EXCEPTION_LOCATION_CODE_INVALID:
                            text = getString(R.string.error_invalidlocation);
                            break;
                        case BOXErrors.BOX_EXCEPTION_NO_NETWORK_CONNECTION:
                            text = getString(R.string.error_nonetwork);
                            break;
                        default:
                            text = getString(R.string.error_unknown);
                            break;
                    }
                    
                    builder.setMessage(text);
                    builder.create().show();
                }

                @Override
                public void onWebServiceLocations(ArrayList<BOXLocation> locations) { }

                @Override
                public void onWebServiceLocation(BOXLocation location) {
                    // Re-enters with the found location, which takes the save branch while the
                    // loading dialog stays shown.
                    _addLocation(location);
                }
            });
            _loadingDialog.show();
        }else{
            BOXLocation location;
            // A location passed in takes priority over the picker index.
            if (aLocation != null)
                location = aLocation;
            else
                location = _addLocations.get(_currentLocationIndex);


            final BOXCustomer customer = BOXService.getInstance().getCurrentCustomer();
            String[] locationKeys = customer.getLocationKeys();

            // Duplicate check by key: a code that resolves to a location the customer already has
            // is refused without sending a request.
            if (Arrays.asList(locationKeys).contains(location.getKey())){
                Log.e("bestdeals", "Location already added");
                builder.setMessage(R.string.location_already_added);
                builder.create().show();

                // On the code path the spinner is showing here; for a listed pick it was created
                // but never shown. Dismissing and clearing covers both.
                _loadingDialog.dismiss();
                _loadingDialog = null;
            }else{
                // The key is appended to the customer object before the request is sent, and taken
                // off again when the request fails.
                final String[] previousKeys = locationKeys;
                // Java arrays cannot grow, so adding a key needs a longer array. For example, keys
                // {A} plus B gives {A, B}, while previousKeys still holds {A} for the rollback.
                locationKeys = ArrayUtils.addElementToStringArray(locationKeys, location.getKey()); 
                customer.setLocationKeys(locationKeys);
                
                // Final copy so the anonymous callback can read the chosen location.
                final BOXLocation finalLocation = location;

                _loadingDialog.show();
                BOXService.getInstance().requestUpdateCustomerProfile(customer, new OnWebserviceResponseListener() {
                    @Override
                    public void onWebserviceResponse(BOXResponse response) {
                        _loadingDialog.dismiss();
                        _loadingDialog = null;
                        
                        if (response.hasError()){
                            String text = "";
                            
                            // Unlike the lookup errors, an unmatched code here adds the numeric
                            // error code to the message.
                            switch (response.getError().getCode()) {
                                case BOXErrors.BOX_EXCEPTION_HOST_NOT_REACHABLE:
                                    text = getString(R.string.error_hostnotreachable);
                                    break;
                                case BOXErrors.BOX_EXCEPTION_NO_NETWORK_CONNECTION:
                                    text = getString(R.string.error_nonetwork);
                                    break;
                                default:
                                    text = getString(R.string.error_unknown)+" (errorcode: "+response.getError().getCode()+")";
                                    break;
                            }
                            
                            builder.setMessage(text);
                            builder.create().show();
                            customer.setLocationKeys(previousKeys);
                            // Resets the picker index to the first listed location, and the form
                            // with it, so Add waits for a new pick.
                            _currentLocationIndex = 0;
                            _locationCode.setVisibility(View.GONE);
                            _locationsDropdown.clear();
                            _addButton.setEnabled(false);
                        }else{
                            // A location with sublocations makes its first sublocation the
                            // preferred one; otherwise the location itself is preferred.
                            if (finalLocation.getSubLocations() != null && finalLocation.getSubLocations().size() > 0)
                                BOXService.getInstance().setPreferedLocation(finalLocation.getSubLocations().get(0));
                            else
                                BOXService.getInstance().setPreferedLocation(finalLocation);

                            // The syncer is restarted only after a successful save, once the
                            // preferred location has been set.
                            BOXService.getInstance().getSyncer().restart();
                            
                            // Clears the form; the reloads below move the new location from the
                            // dropdown choices into the customer's rows.
                            _locationCode.setText("");
                            _locationCode.setVisibility(View.GONE);
                            
                            _locationsDropdown.clear();

                            _addButton.setEnabled(false);
                            MainActivity.self.getLocationPicker().reloadLocations();
                            reloadLocations();
                        }
                        
                    }
                });
            }
        }
    }


}
