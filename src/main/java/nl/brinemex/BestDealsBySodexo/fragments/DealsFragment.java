/*
 * Shows the coupons for the preferred location in a list, narrowed by three tab buttons to all
 * current deals, those running today or those running this week. A tab click restyles the buttons,
 * sends an analytics page view and reloads; reload fetches the cached coupons, filters them by the
 * selected tab's range, hands them to the adapter and sizes the list against its placeholder or
 * empty-state view. The filter reads the buttons' selected state, so they must be found before any
 * reload gets that far.
 */
package nl.brinemex.BestDealsBySodexo.fragments;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.telnetro.brinemex.toolkit.BOXService;
import com.telnetro.brinemex.toolkit.models.BOXCoupon;
import com.telnetro.utils.DisplayUtils;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.Calendar;

import nl.brinemex.BestDealsBySodexo.MainActivity;
import nl.brinemex.BestDealsBySodexo.R;
import nl.brinemex.BestDealsBySodexo.adapters.DealsAdapter;
import nl.brinemex.BestDealsBySodexo.helpers.AppHelper;

@SuppressLint("ValidFragment")
public class DealsFragment extends DefaultFragment {

	private ListView _listview;
	private DealsAdapter _dealsAdapter;

	public Button tabbarbtn1, tabbarbtn2, tabbarbtn3;
	
	/**
	 * Points at the most recently constructed instance.
	 */
	public static DealsFragment self;
	
	public DealsFragment() {
		self = this;
	}
	
	public DealsFragment(Bundle bundle) {
		super(bundle);
		self = this;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_view = inflater.inflate(R.layout.fragment_deals, null);
		super.onCreateView(inflater, container, savedInstanceState);

		Log.v("bestdeals", "DealsFragment onCreateView");
		
		_listview = (ListView)_view.findViewById(R.id.deals_listview);
		_listview.setScrollingCacheEnabled(false);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) { _listview.setCacheColorHint(0); }

		tabbarbtn1 = (Button)_view.findViewById(R.id.deals_segmentcontrol_1);
		tabbarbtn2 = (Button)_view.findViewById(R.id.deals_segmentcontrol_2);
		tabbarbtn3 = (Button)_view.findViewById(R.id.deals_segmentcontrol_3);
		
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabbarbtn1.setSelected(v.equals(tabbarbtn1));
				tabbarbtn2.setSelected(v.equals(tabbarbtn2));
				tabbarbtn3.setSelected(v.equals(tabbarbtn3));
				
				ArrayList<Button> btns = new ArrayList<Button>();
				btns.add(tabbarbtn1);
				btns.add(tabbarbtn2);
				btns.add(tabbarbtn3);
				
				// Selection is kept on the buttons themselves and is what _filterCoupons reads
				// later.
				for(Button btn : btns) {
					btn.setSelected(v.equals(btn));
					
					if(btn.isSelected()) {
						btn.setTextColor(getResources().getColor(R.color.bestdeals_orange));
						btn.setTypeface(Typeface.DEFAULT_BOLD);
					} else {
						btn.setTextColor(Color.parseColor("#777777"));
						btn.setTypeface(Typeface.DEFAULT);
					}
				}
				
				if(v.equals(tabbarbtn1)) {
					EasyTracker.getTracker().sendView("/all-deals/all/");
				} else if(v.equals(tabbarbtn2)) {
					EasyTracker.getTracker().sendView("/all-deals/today/");					
				} else if(v.equals(tabbarbtn3)) {
					EasyTracker.getTracker().sendView("/all-deals/this-week/");
				}
				
				reload(true);
			}
		};
		
		// Selects the first tab at start; the reload it triggers stops at the null-adapter check,
		// so the real first load is the reload(false) below.
		listener.onClick(tabbarbtn1);
		tabbarbtn1.setOnClickListener(listener);
		tabbarbtn2.setOnClickListener(listener);
		tabbarbtn3.setOnClickListener(listener);
		
		_dealsAdapter = new DealsAdapter(_view.getContext());
		_listview.setAdapter(_dealsAdapter);
		
		reload(false);
		
		return _view;
	}

	@Override
	public void animationFinished() {
		// The filter bar appears only once the screen's animation ends, and is made invisible,
		// keeping its space, when the screen is leaving.
		_view.findViewById(R.id.deals_filter).setVisibility(View.VISIBLE);
	}
	
	@Override
	public void viewWillDisappear() {
		_view.findViewById(R.id.deals_filter).setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void reload(boolean resetScroll) {
		super.reload(resetScroll);

		// Guards calls made before onCreateView has built the list and adapter; super.reload has
		// already refreshed the location by then.
		if(_listview == null || _dealsAdapter == null) {
			return;
		}
		
		ArrayList<BOXCoupon> coupons = BOXService.getInstance().getCachedCouponsForLocation(_currentLocation); 
		coupons = _filterCoupons(coupons);
		_dealsAdapter.setCoupons(coupons);
		_dealsAdapter.notifyDataSetChanged();
		
		// Estimates the list height at 125dp per coupon row. E.g. 3 coupons at a density of 2 give
		// 750px; on a 1280px-tall screen the limit is 1280 - 400 = 880, so the list wraps its
		// content and the placeholder shows.
		int totalSize = coupons.size() * DisplayUtils.dpToPx(125, _view.getContext());
		
		if(totalSize < AppHelper.getScreenSize().y - DisplayUtils.dpToPx(200, _view.getContext())) {
			_listview.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			_view.findViewById(R.id.deals_background_placeholder).setVisibility(View.VISIBLE);
		} else {
			_listview.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
			_view.findViewById(R.id.deals_background_placeholder).setVisibility(View.GONE);
		}

		// This block runs after the height check: without coupons it hides the placeholder,
		// otherwise the height check's choice stands.
		if(coupons.size() == 0) {
			_view.findViewById(R.id.deals_nodeals).setVisibility(View.VISIBLE);
			_view.findViewById(R.id.deals_listview).setVisibility(View.GONE);
			_view.findViewById(R.id.deals_background_placeholder).setVisibility(View.GONE);
		} else {
			_view.findViewById(R.id.deals_nodeals).setVisibility(View.GONE);
			_view.findViewById(R.id.deals_listview).setVisibility(View.VISIBLE);
		}
		
		_listview.requestLayout();
		
		// Starts the activity's back animation once, on the first reload that gets past the guard.
		if(_firstLoad) {
			MainActivity.self.animateBack();
			_firstLoad = false;
		}
		
		if(resetScroll) {
			_listview.setSelection(0);
		}
	}
	
	@Override
	protected ArrayList<BOXCoupon> _filterCoupons(ArrayList<BOXCoupon> coupons) {
		// Every range starts now; end stays null for the first tab, which keeps only coupons not
		// yet ended.
		Calendar begin = Calendar.getInstance();
		Calendar end = null;
		
		if(tabbarbtn2.isSelected()) {
			// Today ends at 23:59:59: this morning's midnight plus a day minus a second.
			end = Calendar.getInstance();
			end.set(Calendar.HOUR_OF_DAY, 0);
			end.set(Calendar.MINUTE, 0);
			end.set(Calendar.SECOND, 0);
			end.set(Calendar.MILLISECOND, 0);
			end.add(Calendar.DATE, 1);
			end.add(Calendar.SECOND, -1);
		} else if(tabbarbtn3.isSelected()) {
			end = Calendar.getInstance();
			end.set(Calendar.HOUR_OF_DAY, 0);
			end.set(Calendar.MINUTE, 0);
			end.set(Calendar.SECOND, 0);
			end.set(Calendar.MILLISECOND, 0);
			// With a Monday-first week, from a Wednesday: midnight plus a week minus a second
			// gives next Tuesday 23:59:59, setting Monday within that week gives next Monday
			// 23:59:59, and minus a day gives Sunday 23:59:59, the end of this week. The result
			// follows the Calendar's first day of week.
			end.add(Calendar.WEEK_OF_YEAR, 1);
			end.add(Calendar.SECOND, -1);
			end.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			end.add(Calendar.DATE, -1); // sunday
			
			Log.i("bestdeals", "endcal: " + end.getTime());
		}
		
		if(begin != null || end != null) {
			return _filterCoupons(coupons, begin, end);
		}
		
		return coupons;
	}
	
	@Override
	public void notifyDataSetChanged() {
		_dealsAdapter.notifyDataSetChanged();
	}
}
