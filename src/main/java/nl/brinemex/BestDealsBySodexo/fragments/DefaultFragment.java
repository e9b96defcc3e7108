/*
 * Base for the deals screens: subclasses inflate their layout into _view before calling
 * onCreateView, override reload to rebuild their content after this version refreshes the current
 * location, and use the shared date filter to drop coupons outside a time range. A change in the
 * location picker reloads the screen with the scroll reset.
 */
package nl.brinemex.BestDealsBySodexo.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnetro.brinemex.toolkit.BOXService;
import com.telnetro.brinemex.toolkit.models.BOXCoupon;
import com.telnetro.brinemex.toolkit.models.BOXLocation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

import nl.brinemex.BestDealsBySodexo.layout.LocationPicker;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

@SuppressLint("ValidFragment")
public class DefaultFragment extends Fragment implements LocationPicker.OnLocationPickerListener {

	/**
	 * Cleared by subclasses after their first complete load.
	 */
	protected boolean _firstLoad = true;
	protected View _view;
	protected BOXLocation _currentLocation;
	protected Bundle _bundle = null;
	
	public final static String TAG = "bestdeals";
	
	public DefaultFragment() {}
	
	public DefaultFragment(Bundle bundle) {
		this._bundle = bundle;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns whatever the subclass stored in _view beforehand; nothing is inflated here.
		return _view;
	}
	
	public void viewDidAppear() {}

	// clear the support library's private child fragment manager after detaching
	@Override
	public void onDetach() {
	    super.onDetach();
	    try {
	        Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
	        childFragmentManager .setAccessible(true);
	        childFragmentManager .set(this, null);

	    } catch (NoSuchFieldException e) {
	        // Reflection failures are rethrown unchecked, so a missing field crashes rather than
	        // being ignored.
	        throw new RuntimeException(e);
	    } catch (IllegalAccessException e) {
	        throw new RuntimeException(e);
	    }
	}
	
	// make sure outState is never empty
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
	    super.onSaveInstanceState(outState);
	}
	
	protected ArrayList<BOXCoupon> _filterCoupons(ArrayList<BOXCoupon> coupons) {
		// Without a range end, keeps only coupons whose end date lies after now.
		return _filterCoupons(coupons, Calendar.getInstance(), null);
	}
	
	protected ArrayList<BOXCoupon> _filterCoupons(ArrayList<BOXCoupon> coupons, final Calendar begin, final Calendar end) {
		// CollectionUtils.filter removes rejected items from the given list itself, and that same
		// list is returned.
		CollectionUtils.filter(coupons, new Predicate() {
			@Override
			public boolean evaluate(Object object) {
				BOXCoupon coupon = (BOXCoupon)object;

				if(end != null) {
					// Keeps coupons overlapping the range; e.g. for today's range a coupon running
					// from yesterday to next week matches the middle clause. All comparisons are
					// strict, so a date equal to begin or end counts as outside.
					return	(coupon.getEndDate().after(begin.getTime()) && coupon.getEndDate().before(end.getTime())) || // coupon ends within range
							(coupon.getStartDate().before(begin.getTime()) && coupon.getEndDate().after(end.getTime()))|| // coupon starts before range but ends after it
							(coupon.getStartDate().after(begin.getTime()) && coupon.getStartDate().before(end.getTime())); // coupon starts within range
				}
				
				return coupon.getEndDate().after(begin.getTime());
			}
		});
		
		return coupons;
	}
	
	@Override
	public void onLocationPickerLocationChanged(BOXLocation location) {
		reload(true);
	}
	
	public void reload(boolean resetScroll) {
		// Subclasses call this first so their reload uses the fresh location.
		_currentLocation = BOXService.getInstance().getPreferedLocation();
	}
	
	public void notifyDataSetChanged() { }
	public void animationFinished() { }
	public void viewWillDisappear() { }
	
	public BOXLocation getCurrentLocation() {
		return _currentLocation;
	}
	
	
}
