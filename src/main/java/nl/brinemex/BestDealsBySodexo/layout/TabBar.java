/*
 * Shows a two-tab bar for deals and my deals, a savings amount split over a euro and a cent text
 * view, and a badge that counts the current customer's claimed coupons that have not yet ended.
 * onFinishInflate binds every child view, so setCustomerSavings and resetBadge depend on it having
 * run first. A tab click changes which of the two buttons is selected and asks MainActivity.self
 * to load the matching fragment class.
 */
package nl.brinemex.BestDealsBySodexo.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telnetro.brinemex.toolkit.BOXService;
import com.telnetro.brinemex.toolkit.models.BOXCoupon;
import com.telnetro.brinemex.toolkit.models.BOXCustomerSavings;
import com.telnetro.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.Calendar;

import nl.brinemex.BestDealsBySodexo.MainActivity;
import nl.brinemex.BestDealsBySodexo.R;
import nl.brinemex.BestDealsBySodexo.fragments.DealsFragment;
import nl.brinemex.BestDealsBySodexo.fragments.MyDealsFragment;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;

public class TabBar extends FrameLayout implements View.OnClickListener {
	
	public Button dealsButton;
	public Button myDealsButton;
	private Button _badge;
	
	private TextView _priceLeftTextView;
	private TextView _priceRightTextView;
	
    public TabBar(Context context) {
        super(context);
    }

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * The badge is refreshed on every call, even when savings is null, but only a non-null savings
     * updates the price text.
     */
    public void setCustomerSavings(BOXCustomerSavings savings) {
    	resetBadge();
    	
    	if(savings!=null) {
	    	int cents = savings.getCleared();
	    	// For example, 1234 cents gives 12 euros and 34 cents.
	    	int euros = cents / 100;
	    	cents = cents - (euros * 100);
	    	
	    	_priceLeftTextView.setText("€ "+euros+",");
	    	// Single-digit cents get a leading zero, so 1205 cents shows as "€ 12," and "05".
	    	_priceRightTextView.setText((cents<10 ? "0" : "")+cents);
    	}
    }
    
    /**
     * The count comes from the service's cached claimed coupons for the preferred location.
     */
    public void resetBadge() {
    	// check claimed coupons
    	ArrayList<BOXCoupon> claimedCoupons = BOXService.getInstance().getCachedClaimedCouponsForCurrentCustomerForLocation(BOXService.getInstance().getPreferedLocation());

    	// check if any not expired
		final Calendar now = Calendar.getInstance();
		// CollectionUtils.filter removes, in place, each coupon whose end date is not after the
		// moment captured above, so only coupons still running are counted.
		CollectionUtils.filter(claimedCoupons, new Predicate() {

			@Override
			public boolean evaluate(Object object) {
				BOXCoupon coupon = (BOXCoupon) object;
				return coupon.getEndDate().after(now.getTime());
			}
		});
		
    	if(claimedCoupons.size()==0) {
    		_badge.setVisibility(View.GONE);
    	} else {
	    	_badge.setVisibility(View.VISIBLE);
	    	_badge.setText(claimedCoupons.size()+"");
	    	
	    	// The badge width in dp grows from 22 to 27 once the count has two digits, e.g. 9
	    	// gives 22 and 12 gives 27, and requestLayout applies the new width.
	    	int w = 22;
	    	if(claimedCoupons.size()>=10) {
	    		w = 27;
	    	}
	    	_badge.getLayoutParams().width = DisplayUtils.dpToPx(w, getContext());
	    	_badge.requestLayout();
    	}
    }
    
    protected void onFinishInflate() {
    	dealsButton = (Button) findViewById(R.id.tabbar_deals);
    	myDealsButton = (Button) findViewById(R.id.tabbar_mydeals);
    	
    	dealsButton.setOnClickListener(this);
    	myDealsButton.setOnClickListener(this);
    	
    	_priceLeftTextView = (TextView) findViewById(R.id.tabbar_price_left);
    	_priceRightTextView = (TextView) findViewById(R.id.tabbar_price_right);
    	_badge = (Button) findViewById(R.id.tabbar_mydeals_badge);
    	
    	try {
		    // If the font asset cannot be loaded, the exception is dropped and both price views
		    // keep their default typeface.
		    _priceLeftTextView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Stag Sans-Semibold.otf"));
		    _priceRightTextView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Stag Sans-Semibold.otf"));
    	} catch (Exception ex) {
    		
    	}
    	
    	// The deals tab starts out selected.
    	dealsButton.setSelected(true);
    	
    }

	@Override
	public void onClick(View v) {
		// Exactly one of the two buttons ends up selected, and clicks from any other view are
		// ignored.
		if(v.equals(myDealsButton) || v.equals(dealsButton)) { 
			dealsButton.setSelected(v.equals(dealsButton));
			myDealsButton.setSelected(v.equals(myDealsButton));
			
			if(v.equals(myDealsButton)) {
				MainActivity.self.loadView(MyDealsFragment.class);
			} else if(v.equals(dealsButton)) {
				MainActivity.self.loadView(DealsFragment.class);
			}
		}
	}
	
}
