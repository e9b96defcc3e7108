/*
 * Shows the claimed coupons for the preferred location as a stack of five reusable cards, of which
 * only the top card shows a coupon at first. A card callback or the left or right button starts a
 * switch: the card under the top one gets the next or previous coupon and is shown, and when the
 * top card disappears the coupon index and the active card index both step, wrapping at each end.
 * The flags _switched and _nextCoupon carry the switch's state between these callbacks.
 */
package nl.brinemex.BestDealsBySodexo.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.telnetro.brinemex.toolkit.BOXService;
import com.telnetro.brinemex.toolkit.models.BOXCoupon;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;

import nl.brinemex.BestDealsBySodexo.MainActivity;
import nl.brinemex.BestDealsBySodexo.R;
import nl.brinemex.BestDealsBySodexo.widgets.deals.MyDealsCard;

@SuppressLint("ValidFragment")
public class MyDealsFragment extends DefaultFragment implements MyDealsCard.OnMyDealsCardListener, View.OnClickListener {
	/**
	 * Built once, on the first reload, and reused by later reloads.
	 */
	private ArrayList<MyDealsCard> _cards = null;
	private boolean _animationFinished = false;
	/**
	 * Index into _cards of the card on top; counts down as cards leave, wrapping from 0 to the
	 * last.
	 */
	private int _activeCardIndex = 0;
	private int _couponIndex = 0;
	/**
	 * Set once the under card is prepared, so repeated callbacks within one switch do not change
	 * its coupon again.
	 */
	private boolean _switched = false;
	private boolean _nextCoupon = false;
	private RelativeLayout _container;
	private ArrayList<BOXCoupon> _coupons;
	private ImageButton _btnRight;
	private ImageButton _btnLeft;
	
	public MyDealsFragment() {}
	
	@SuppressLint("ValidFragment")
	public MyDealsFragment(Bundle bundle) {
		super(bundle);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		EasyTracker.getTracker().sendView("/my-deals/");
		
		_view = inflater.inflate(R.layout.fragment_mydeals, null);
		super.onCreateView(inflater, container, savedInstanceState);
		
		_container = (RelativeLayout)_view.findViewById(R.id.mydeals_container);

		_btnLeft = (ImageButton)_view.findViewById(R.id.mydeals_button_left);
		_btnRight = (ImageButton)_view.findViewById(R.id.mydeals_button_right);
		_btnRight.setOnClickListener(this);
		_btnLeft.setOnClickListener(this);
		
		reload(false);

		MainActivity.self.animateBack();
		
		return _view;
	}
	
	@Override
	public void animationFinished() {
		_btnRight.setVisibility(_coupons != null && _coupons.size() > 1 ? View.VISIBLE : View.GONE);
		_btnLeft.setVisibility(_coupons != null && _coupons.size() > 1 ? View.VISIBLE : View.GONE);
		_animationFinished = true;
	}
	
	@Override
	public void viewWillDisappear() {
		if(_btnLeft != null) { // check if the view has been created
			_btnLeft.setVisibility(View.GONE);
			_btnRight.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void reload(boolean resetScroll) {
		super.reload(resetScroll);

		Log.i(TAG, "MyDealsFragment.reload("+resetScroll+")");
		
		_activeCardIndex = 0;
		_couponIndex = 0;
		_coupons = BOXService.getInstance().getCachedClaimedCouponsForCurrentCustomerForLocation(BOXService.getInstance().getPreferedLocation());
		_coupons = _filterCoupons(_coupons);
		
		int total = 5;
		
		boolean first = _cards == null;

		if(first) {
			_cards = new ArrayList<MyDealsCard>();
		}

		// The last-added card starts as the active one, as it is drawn above its siblings in the
		// container.
		_activeCardIndex = total - 1;


		if(_bundle != null) {
			// A coupon code passed in picks the first coupon shown; if no code matches, the first
			// coupon is used. The bundle is then cleared so later reloads start from the first
			// coupon.
			if(_bundle.containsKey("coupon")) {
				int i = 0;
				for(BOXCoupon coupon : _coupons) {
					if(coupon.getCode().equals(_bundle.getString("coupon"))) {
						_couponIndex = i;
						break;
					}
					i++;
				}
			}

			_bundle = null;
		}
		
		for(int i = 0; i < total; i++) {
			MyDealsCard card = null;
			
			if(first) {
				card = MyDealsCard.createMyDealsCardAndShow(_view.getContext());
				_container.addView(card);
				card.setOnMyDealsCardListener(this);
				card.init();
				_cards.add(card);
			} else {
				card = _cards.get(i);
			}
			
			
			// show current card
			if(i == _activeCardIndex && _coupons.size() != 0) {
				card.setVisibility(View.VISIBLE);
				card.setCoupon(_coupons.get(_couponIndex));
				
				EasyTracker.getTracker().sendView("/my-deals/" + card.getCoupon().getURLSafeTitle() + "/");
			} else {
				card.setVisibility(View.GONE);
			}

			// disable touch if there is only one coupon
			card.disableTouch = _coupons.size() == 1;
		}
		
		// Before the screen's animation ends, animationFinished sets these buttons instead.
		if(_animationFinished) {
			_btnRight.setVisibility(_coupons != null && _coupons.size() > 1 ? View.VISIBLE : View.GONE);
			_btnLeft.setVisibility(_coupons != null && _coupons.size() > 1 ? View.VISIBLE : View.GONE);
		}
		
		if(_coupons.size() > 0) {
			 _view.findViewById(R.id.mydeals_nodeals_text).setVisibility(View.GONE);
		} else {
			_view.findViewById(R.id.mydeals_nodeals_text).setVisibility(View.VISIBLE);
		}
	}
	

	private void _changeCoupon(int index) {
		// Wraps one step past either end, e.g. with 3 coupons 3 becomes 0 and -1 becomes 2; the
		// card under the top one only gets the coupon when it differs from what that card holds.
		if(index == -1) {
			index = _coupons.size() - 1;
		} else if(index == _coupons.size()) {
			index = 0;
		}
		
		BOXCoupon coupon = _coupons.get(index);
		if(_getPreviousCard().getCoupon() == null || !_getPreviousCard().getCoupon().equals(coupon)) {
			_getPreviousCard().setCoupon(coupon);
		}
	}
	
	@Override
	public void onMyDealsCardNext() {
		if(!_switched) {
			_switched = true;
			_getPreviousCard().setVisibility(View.VISIBLE);
			_nextCoupon = true;
			_changeCoupon(_couponIndex + 1);
		}
	}

	@Override
	public void onMyDealsCardPrevious() {
		if(!_switched) {
			_switched = true;
			_getPreviousCard().setVisibility(View.VISIBLE);
			_nextCoupon = false;
			_changeCoupon(_couponIndex - 1);
		}
	}
	
	private MyDealsCard _getCurrentCard() {
		return _cards.get(_activeCardIndex);
	}
	
	/**
	 * The card under the active one is the one before it in _cards, wrapping: active 0 gives 4
	 * with five cards.
	 */
	private MyDealsCard _getPreviousCard() {
		int cardIndex = _activeCardIndex - 1;
		
		if(cardIndex == -1) {
			cardIndex = _cards.size() - 1;
		}
		
		return _cards.get(cardIndex);
	}
	
	@Override
	public void onAnimationFinished(MyDealsCard card) {
		// iterate cached cards to move the "invisible" ones to the front
		for(int i = _cards.size() - 1; i >= 0; i--) {
			MyDealsCard c = _cards.get(i);
			if(!c.equals(card)) {
				c.bringToFront();
				if(c.equals(_getCurrentCard())) {
					EasyTracker.getTracker().sendView("/my-deals/" + c.getCoupon().getURLSafeTitle() + "/");
				}
			}
            card.invalidate();
		}
		
		_container.invalidate();
		_container.requestLayout();
	}
	

	@Override
	public void onMyDealsAnimationCancelled(MyDealsCard card) {
		// Ends the switch and hides every card but the one that stayed, undoing the reveal of the
		// card beneath.
		_switched = false;
		for(MyDealsCard c : _cards) {
			if(!c.equals(card)) {
				c.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onMyDealsCardWillDisappear(MyDealsCard card) {
		// A card leaving without an earlier next or previous call counts as a move to the next
		// coupon.
		if(!_switched) {
			onMyDealsCardNext();
		}
		
		_switched = false;
		
		// increase or decrease coupon index 
		if(_nextCoupon) {
			_couponIndex++;
		} else {
			_couponIndex--;
		}

		if(_couponIndex == -1) {
			_couponIndex = _coupons.size() - 1;
		} else if(_couponIndex == _coupons.size()) {
			_couponIndex = 0;
		}

		// The card beneath becomes the active one; e.g. with 3 coupons, moving next from index 2
		// gives 0, and active card 0 becomes 4.
		_activeCardIndex--;
		if(_activeCardIndex == -1) {
			_activeCardIndex = _cards.size() - 1;
		}
	}

	@Override
	public void onClick(View v) {
		// The current card is raised and laid out again first so it slides out above the others,
		// and the card beneath is prepared before moveOut starts.
		if(v.equals(_btnRight)) {
			_getCurrentCard().bringToFront();
			_getCurrentCard().invalidate();
			_getCurrentCard().requestLayout();
			_container.invalidate();
			_container.requestLayout();
			
			onMyDealsCardNext();
			_getCurrentCard().moveOut(true);
		} else if(v.equals(_btnLeft)) {
			_getCurrentCard().bringToFront();
			_getCurrentCard().invalidate();
			_getCurrentCard().requestLayout();
			_container.invalidate();
			_container.requestLayout();
			
			onMyDealsCardPrevious();
			_getCurrentCard().moveOut(false);
		}
	}
}
