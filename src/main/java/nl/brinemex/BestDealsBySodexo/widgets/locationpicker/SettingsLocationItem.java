/*
 * A row of the settings location list: setLocation shows a BOXLocation's name and keeps the
 * location, and a tap on the clear button asks settingsActivity to remove that location.
 */
package nl.brinemex.BestDealsBySodexo.widgets.locationpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnetro.brinemex.toolkit.models.BOXLocation;

import nl.brinemex.BestDealsBySodexo.R;
import nl.brinemex.BestDealsBySodexo.SettingsActivity;
import nl.brinemex.BestDealsBySodexo.widgets.CTAButton;

/**
 * One of the customer's locations in the settings list, with a control that removes it.
 */
public class SettingsLocationItem extends LinearLayout implements View.OnClickListener {

    public SettingsActivity settingsActivity;

    private BOXLocation _location;
    private CTAButton _clearButton;

    public SettingsLocationItem(Context context) {
        super(context);
    }

    public SettingsLocationItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs only when the row is inflated from a layout, which must hold
        // settings_location_clear; setClearEnabled and clicks rely on the button found here.
        _clearButton = (CTAButton) findViewById(R.id.settings_location_clear);
        _clearButton.setOnClickListener(this);
    }

    public void setLocation(BOXLocation location) {
        // Needs the settings_location_name text view from the same layout.
        _location = location;
        ((TextView) findViewById(R.id.settings_location_name)).setText(location.getName());
    }

    public void setClearEnabled(boolean enabled) {
        _clearButton.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        // settingsActivity must be set before the first click, and setLocation must be called
        // first, or a null location is passed.
        settingsActivity.removeLocation(_location);
    }
}
