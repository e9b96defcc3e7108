/*
 * Feeds a list with one fixed header image followed by one row per coupon, so each position after
 * the first maps to the coupon one index lower. Coupon rows reuse a recycled DealsCell when one is
 * offered and start a fresh image load for the coupon each time a row is bound.
 */
package nl.brinemex.BestDealsBySodexo.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telnetro.brinemex.toolkit.models.BOXCoupon;
import com.telnetro.utils.DisplayUtils;

import java.util.ArrayList;

import nl.brinemex.BestDealsBySodexo.R;
import nl.brinemex.BestDealsBySodexo.tasks.ImageLoader;
import nl.brinemex.BestDealsBySodexo.widgets.deals.DealsCell;

@SuppressLint("NewApi")
public class DealsAdapter extends BaseAdapter {

	private Context _context;
	/**
	 * Null until setCoupons is called; the list then shows only the header row.
	 */
	private ArrayList<BOXCoupon> _coupons;
	
	public void setCoupons(ArrayList<BOXCoupon> coupons) {
		_coupons = coupons;
	}
	
	public DealsAdapter(Context context) {
		_context = context;
	}
	
	@Override
	public int getCount() {
		// Counts the header row too, e.g. 4 coupons give 5 rows and a null list gives 1.
		return _coupons == null ? 1 : _coupons.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		
		// The header is rebuilt on every call and the recycled view is ignored; it is disabled so
		// taps on it do nothing.
		if(pos == 0) {
			FrameLayout layout = new FrameLayout(_context);
			view = layout;
			layout.setClickable(false);
			layout.setEnabled(false);
			ImageView img = new ImageView(_context);
			img.setImageResource(R.drawable.img_deals_background_top);
			img.setScaleType(ImageView.ScaleType.FIT_XY);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.topMargin = DisplayUtils.dpToPx(10, _context);
			layout.addView(img, lp);
		} else {
			// A recycled header FrameLayout is not a DealsCell and must not be cast, so a fresh
			// cell is inflated instead.
			if(view == null || !(view instanceof DealsCell)) {
				LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.view_dealscell, null);
			}
			DealsCell cell = (DealsCell)view;
			BOXCoupon coupon = _coupons.get(pos - 1); // -1 because of the first item
			cell.setCoupon(coupon);
			ImageLoader imageLoader = new ImageLoader();
			imageLoader.load(coupon, cell.getCouponImageView());
		}
		
		return view;
	}

}
