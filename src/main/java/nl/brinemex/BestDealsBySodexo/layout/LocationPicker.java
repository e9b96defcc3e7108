/*
 * Collapsible panel that shows the customer's preferred location and, once expanded with the edit
 * button, lets the user choose a location and then a sublocation from dialogs. Pressing the button
 * again stores that choice as the preferred location through BOXService, tells the listener and
 * collapses. toggle animates the view's height between its layout height and 160dp while fading
 * MainActivity's overlay and the locations list. After a collapse, reloadLocations refreshes the
 * dropdowns from the service and tells the visible fragment when the preferred location differs
 * from its own. The static self field points at the most recently inflated instance.
 */
package nl.brinemex.BestDealsBySodexo.layout;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnetro.brinemex.toolkit.BOXService;
import com.telnetro.brinemex.toolkit.models.BOXLocation;
import com.telnetro.utils.ArrayUtils;
import com.telnetro.utils.DisplayUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;

import nl.brinemex.BestDealsBySodexo.MainActivity;
import nl.brinemex.BestDealsBySodexo.R;
import nl.brinemex.BestDealsBySodexo.widgets.CTAButton;
import nl.brinemex.BestDealsBySodexo.widgets.DropdownButton;

@TargetApi(11)
public class LocationPicker extends RelativeLayout implements View.OnClickListener {
	
	/************************************* FIELDS ***************************************/
	private boolean _expanded;
	/**
	 * Guards toggle so a tap during a running fade is ignored instead of starting overlapping
	 * animations.
	 */
	private boolean _animating;
	
	/**
	 * Layout height captured when expanding, used as the target height when collapsing.
	 */
	private int	_defaultHeight;
	
	private CTAButton 		_editButton;
	private DropdownButton 	_locDropdown;
	private DropdownButton 	_sublocDropdown;
	
	/**
	 * Pending choice for this expansion: null until a dropdown picks something and cleared on
	 * collapse, so pressing done without choosing changes nothing.
	 */
	private BOXLocation	_selectedLocation;
	private ArrayList<BOXLocation>	_locations;
	/**
	 * Index into _locations from the location dialog; -1 means no location was picked during this
	 * expansion.
	 */
	private int _currentLocationIndex;
	/**
	 * Index into the chosen location's sublocations; -1 when none is chosen or the location has
	 * none.
	 */
	private int _currentSublocationIndex;
	
	private OnLocationPickerListener	_listener;
	
	public static LocationPicker self;
	
	/************************************* CONSTRUCTOR **********************************/
	public LocationPicker(Context context) {
		super(context);
	
		_expanded = false;
		_animating = false;
		_selectedLocation = null;
		_currentLocationIndex = _currentSublocationIndex = -1;
	}
	
	public LocationPicker(Context context, AttributeSet attrs) {
		super(context, attrs);

		_expanded = false;
		_animating = false;
		_selectedLocation = null;
		_currentLocationIndex = _currentSublocationIndex = -1;
	}
	
	public LocationPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		_expanded = false;
		_animating = false;
		_selectedLocation = null;
		_currentLocationIndex = _currentSublocationIndex = -1;
	}
	
	/************************************** GETTER **************************************/
	public boolean isExpanded() { return _expanded; }
	
	/************************************** EVENTS **************************************/
	protected void onFinishInflate() {
		// Runs once the child views exist, so the findViewById lookups below can succeed.
		self = this;
		
		_editButton = (CTAButton)findViewById(R.id.locationpicker_edit);
		_editButton.setOnClickListener(this);
		_locDropdown = (DropdownButton)findViewById(R.id.locationpicker_location_selection);
		_locDropdown.setOnClickListener(this);
		_sublocDropdown = (DropdownButton)findViewById(R.id.locationpicker_sublocation_selection);
		_sublocDropdown.setOnClickListener(this);
		
		// Any exception thrown while loading is swallowed, so inflation finishes with the
		// dropdowns as the layout defines them.
		try {
			reloadLocations();
		} catch(Exception e) { }
	}
	
	public void reloadLocations() {
		_locations = BOXService.getInstance().getCachedLocationsForCurrentCustomer(false);
		
		BOXLocation loc = BOXService.getInstance().getPreferedLocation();
		// A location with sublocations or a parent is shown as parent plus sublocation; otherwise
		// only the location dropdown shows. A location with sublocations has no parent and names
		// itself.
		if(loc.getSubLocations() != null && loc.getSubLocations().size() != 0 || loc.getParentLocation() != null) {
			_locDropdown.setDropdownValue(loc.getParentLocation() != null ? loc.getParentLocation().getName() : loc.getName());
			_sublocDropdown.setDropdownValue(loc.getShortName());
			_sublocDropdown.setVisibility(View.VISIBLE);
		} else {
			_locDropdown.setDropdownValue(loc.getName());
			_sublocDropdown.setVisibility(View.INVISIBLE);
		}
		
		((TextView)findViewById(R.id.locationpicker_current_title)).setText(loc.getName());
		
		// The fragment is notified only when it has a current location whose key differs, so a
		// reload with an unchanged preference triggers no refresh.
		if(MainActivity.self.getVisibleFragment() != null && MainActivity.self.getVisibleFragment().getCurrentLocation() != null) {
			if(!MainActivity.self.getVisibleFragment().getCurrentLocation().getKey().equals(loc.getKey())) {
				MainActivity.self.getVisibleFragment().onLocationPickerLocationChanged(loc);
			}
		}
	}
	
	public void onClick(View v) {
		if(v.equals(_editButton)) {
			// Saving happens only when collapsing with a pending choice; an unexpanded tap or a
			// tap without a choice just toggles.
			if(_expanded && _selectedLocation != null) {
				// Switch selected location
				BOXService.getInstance().setPreferedLocation(_selectedLocation);
				
				if(_listener != null)
					_listener.onLocationPickerLocationChanged(_selectedLocation);
				
				((TextView)findViewById(R.id.locationpicker_current_title)).setText(_selectedLocation.getName());
			}
			
			// Called after saving because collapsing clears _selectedLocation, which would
			// otherwise discard the choice.
			toggle();
			
		} else if(v.equals(_locDropdown)) {
			// Both dropdowns react only while expanded.
			if(_expanded) {
				AlertDialog.Builder b = new AlertDialog.Builder(getContext());
				b.setTitle(R.string.select_location);
				
				// Names are appended in list order, so the dialog's which index is also the index
				// into _locations.
				String[] items = new String[0];
				for(BOXLocation location : _locations) {
					items = ArrayUtils.addElementToStringArray(items, location.getName());
				}
				
				b.setItems(items, new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						_locDropdown.setDropdownValue(_locations.get(which).getName());
						_currentLocationIndex = which;
						// Runs after the index is set, because _populateSublocations reads
						// _currentLocationIndex.
						_populateSublocations();
						
						dialog.dismiss();
					}
				});
				
				b.create().show();
			}
		} else if(v.equals(_sublocDropdown)) {
			if(_expanded) {
				AlertDialog.Builder b = new AlertDialog.Builder(getContext());
				b.setTitle(R.string.select_location);
				
				String[] items = new String[0];
				BOXLocation loc = BOXService.getInstance().getPreferedLocation();
				
				// Sublocations come from the location picked in this expansion, else from the
				// preferred location's parent, else from the preferred location itself.
				if(_currentLocationIndex > -1) {
					loc = _locations.get(_currentLocationIndex);
				} else {
					if(loc.getParentLocation() != null)
						loc = loc.getParentLocation();
				}
				
				for(BOXLocation location : loc.getSubLocations()) {
					items = ArrayUtils.addElementToStringArray(items, location.getShortName());
				}
				
				// Same list and order as the dialog items, so which indexes into it directly.
				final ArrayList<BOXLocation> sublocs = loc.getSubLocations();
				
				b.setItems(items, new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						_sublocDropdown.setDropdownValue(sublocs.get(which).getShortName());
						
						_currentSublocationIndex = which;
						_selectedLocation = sublocs.get(which);
						
						dialog.dismiss();
					}
				});
				
				b.create().show();
			}
		}
	}

	/**
	 * Needs a valid _currentLocationIndex. Example: a picked location with three sublocations
	 * preselects index 0, shows its short name and makes it the selection; a location without
	 * sublocations becomes the selection itself, with index -1 and the sublocation dropdown
	 * hidden.
	 */
	private void _populateSublocations() {
		BOXLocation loc = _locations.get(_currentLocationIndex);
		if(loc.getSubLocations() != null && loc.getSubLocations().size() != 0) {
			_currentSublocationIndex = 0;
			_selectedLocation = loc.getSubLocations().get(_currentSublocationIndex);
			
			_sublocDropdown.setVisibility(View.VISIBLE);
			_sublocDropdown.setDropdownValue(loc.getSubLocations().get(0).getShortName());
		} else {
			_selectedLocation = loc;
			_currentSublocationIndex = -1;
			
			// INVISIBLE, unlike GONE, keeps the dropdown's space in the layout.
			_sublocDropdown.setVisibility(View.INVISIBLE);
		}
	}
	
	/************************************* METHODS **************************************/
	public void toggle() {
		if(!_animating) {
			_animating = true;
			
			// Expanding remembers the current height; collapsing throws away any unsaved choice
			// and the picked indices.
			if(!_expanded) {
				_editButton.setText(getContext().getString(R.string.done));
				_defaultHeight = getLayoutParams().height;
			} else {
				_selectedLocation = null;
				_currentLocationIndex = _currentSublocationIndex = -1;
				
				_editButton.setText(getContext().getString(R.string.edit));
			}
			
			LinearLayout ll = (LinearLayout)findViewById(R.id.locationpicker_locations);
			
			AnimatorSet set = new AnimatorSet();
			// The overlay is shown before the fade so fading in is visible; on collapse it stays
			// visible until the fade ends.
			MainActivity.self.overlayView.setVisibility(View.VISIBLE);
			
			set.play(ObjectAnimator.ofFloat(MainActivity.self.overlayView, "alpha", _expanded ? 0 : 1))
			.with(ObjectAnimator.ofFloat(ll, "alpha", _expanded ? 0 : 1));
			set.setDuration(250);
			set.addListener(new Animator.AnimatorListener() {
				public void onAnimationStart(Animator animator) { }
				public void onAnimationRepeat(Animator animator) { }
				public void onAnimationEnd(Animator animator) {
					_animating = false;
					
					// _expanded was already flipped when toggle returned, so false here means a
					// collapse just finished: hide the overlay and reload the shown locations.
					if(!_expanded) {
						MainActivity.self.overlayView.setVisibility(View.GONE);
						MainActivity.self.overlayView.clearAnimation();
						
						reloadLocations();
					}
					
				}
				public void onAnimationCancel(Animator animator) { }
			});
			set.start();
			
			// Expanded height: 160dp
			int h = DisplayUtils.dpToPx(160, getContext());
			// Collapsing goes back to the height saved when the panel expanded.
			if(_expanded)
				h = _defaultHeight;
			
			_ShowAnim ani = new _ShowAnim(this, h);
			// Expanding takes 350 ms and collapsing 175 ms, while the fades take 250 ms either
			// way.
			ani.setDuration(!_expanded ? 350 : 175);
			startAnimation(ani);
			
			// Flipped right after starting the animations, so the end listener and later clicks
			// see the new state.
			_expanded = !_expanded;
		}
	}
	
	public void setOnLocationPickerListener(OnLocationPickerListener listener) {
		_listener = listener;
	}
	
	/************************************ INTERFACES ************************************/
	public interface OnLocationPickerListener {
		
		public void onLocationPickerLocationChanged(BOXLocation location);
		
	}
	
	/************************************** CLASS ***************************************/
	private class _ShowAnim extends Animation {
		
		/**
		 * Starting height, read from the view's layout params when the animation is created.
		 */
		int beginHeight;
		int targetHeight;
		
		View view;
		
		public _ShowAnim(View view, int targetHeight) {
			this.view = view;
			beginHeight = view.getLayoutParams().height;
			this.targetHeight = targetHeight;
		}
		
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Linear in the interpolated time: from 100 px to 300 px, a time of 0.5 gives 100 +
			// 200 × 0.5 = 200 px.
			int newHeight = beginHeight + (int)((targetHeight - beginHeight) * interpolatedTime);
			view.getLayoutParams().height = newHeight;
			view.requestLayout();
		}
		
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}
		
		/**
		 * Tells the animation framework that this animation changes the view's bounds, since it
		 * resizes the view through its layout params.
		 */
		public boolean willChangeBounds() {
			return true;
		}
		
	}
	
}
