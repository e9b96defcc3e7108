/*
 * A swipeable card view that shows one coupon: its title, conditions, barcode, validity times,
 * retailers and price badge, with a share button and a tap-to-enlarge barcode. After inflating
 * with createMyDealsCard and adding the card to a RelativeLayout, init must run before setCoupon,
 * because init fills the view fields that setCoupon writes to. onTouch sorts each gesture into
 * vertical scrolling of the inner ScrollView or horizontal dragging of the whole card. On release,
 * _moveBack or moveOut animates the card and reports each stage to the OnMyDealsCardListener.
 */
package nl.brinemex.BestDealsBySodexo.widgets.deals;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.telnetro.brinemex.toolkit.BOXService;
import com.telnetro.brinemex.toolkit.models.BOXCoupon;
import com.telnetro.brinemex.toolkit.models.BOXCoupon.PromotionType;
import com.telnetro.brinemex.toolkit.models.BOXCouponDiscount;
import com.telnetro.brinemex.toolkit.models.BOXRetailer;
import com.telnetro.utils.DisplayUtils;
import com.telnetro.utils.StringUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import nl.brinemex.BestDealsBySodexo.MainActivity;
import nl.brinemex.BestDealsBySodexo.R;
import nl.brinemex.BestDealsBySodexo.helpers.AppHelper;
import nl.brinemex.BestDealsBySodexo.tasks.ImageLoader;

/**
 * One view handles the card's own touches, its ScrollView's touches and clicks on the share button
 * and barcode; the touch, animation and listener state below is shared by all of them.
 */
@SuppressLint("NewApi")
public class MyDealsCard extends FrameLayout implements View.OnTouchListener, View.OnClickListener {
	/**
	 * Release threshold as a fraction of half the screen width: a drag within ±0.4 snaps back, a
	 * longer one throws the card out.
	 */
	private static final float OFFSET = 0.4f;

	/**
	 * Kept so the anonymous animator listeners can reach the card itself.
	 */
	private MyDealsCard _self;
	private ScrollView _scrollview;

	private boolean _animatingCancel = false;
	private boolean _animatingOut = false;

	private Point _startTouchPoint;
	private Point _beginLocation;
	/**
	 * Resting position captured in init; both snap-back and the reset after moveOut animate to it.
	 */
	private Point _defaultLocation;

	private boolean _draggingStarted = false;

	private int _scrollY = 0;

	/**
	 * Gesture mode for the current touch: 0 undecided, 1 vertical scrolling, 2 horizontal
	 * dragging. It is cleared on release or cancel.
	 */
	private int _touchState = 0;

	/**
	 * Set while an animation runs; onTouch then returns false and ignores every event.
	 */
	public boolean disableTouch = false;

	private OnMyDealsCardListener _listener;
	
	private RelativeLayout _barcodeEnlargeView;

	public MyDealsCard(Context context) {
		super(context);
	}

	public MyDealsCard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyDealsCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	
	/**
	 * Must run after the card has RelativeLayout.LayoutParams, because the inflater gets a null
	 * root and the cast below needs a parent. Any exception is logged and swallowed, which can
	 * leave the view fields null.
	 */
	public void init() {
		try {
			_self = this;

			_scrollview = (ScrollView) findViewById(R.id.dealcard_scrollview);
			setFocusable(true);
			setEnabled(true);
			requestFocus();

			((RelativeLayout.LayoutParams) getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL);
			// Card width is the screen width minus 100dp; e.g. a 1080px screen at density 3 gives
			// 1080 - 300 = 780px.
			getLayoutParams().width = AppHelper.getScreenSize().x - DisplayUtils.dpToPx(100, getContext());
			requestLayout();

			_titleTextView = (TextView) findViewById(R.id.dealcard_title);
			_dateTimeTextView = (TextView) findViewById(R.id.dealcard_datetime);
			_summaryTextView = (TextView) findViewById(R.id.dealcard_description);
			_imageView = (ImageView) findViewById(R.id.dealscell_image);
			_barcodeView = (BarcodeView) findViewById(R.id.barcodeview);
			_locationsTextView = (TextView) findViewById(R.id.dealcard_location);

			_priceFlag = (ImageView) findViewById(R.id.dealscell_flag);
			_priceFromPrefix = (TextView) findViewById(R.id.dealscell_pricefromPrefix);
			_priceFrom = (TextView) findViewById(R.id.dealscell_pricefrom);
			_priceFromPostfix = (TextView) findViewById(R.id.dealscell_pricefromPostfix);
			_priceLeftTextView = (TextView) findViewById(R.id.dealscell_price_left);
			_priceRightTextView = (TextView) findViewById(R.id.dealscell_price_right);

			_priceFrom.setPaintFlags(_priceFrom.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

			findViewById(R.id.dealscard_share_button).setOnClickListener(this);
			_barcodeView.setOnClickListener(this);

			// If the font asset cannot be loaded, the text views keep their default typeface.
			try {
				_titleTextView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Stag Sans-Semibold.otf"));
				_priceLeftTextView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Stag Sans-Semibold.otf"));
				_priceRightTextView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Stag Sans-Semibold.otf"));
			} catch (Exception e) {

			}

			// Dragging relies on getX/setX, so touch listeners are only attached from Honeycomb
			// on. Older devices get a static card whose background height is the screen height
			// minus 150dp.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				_defaultLocation = new Point((int) getX(), (int) getY());
				setOnTouchListener(this);
				_scrollview.setOnTouchListener(this);
			} else {
				_defaultLocation = new Point(getLeft(), getTop());
				findViewById(R.id.card_background).getLayoutParams().height = AppHelper.getScreenSize().y - DisplayUtils.dpToPx(150, getContext());
				findViewById(R.id.card_background).requestLayout();
			}
		} catch (Exception e) {
			Log.e("bestdeals", "error: " + e);
			e.printStackTrace();
		}
	}

	public static MyDealsCard createMyDealsCard(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The card is not attached yet and has no layout params until a caller adds it to a
		// parent.
		MyDealsCard result = (MyDealsCard) inflater.inflate(R.layout.view_dealcard, null);

		return result;
	}

	public static MyDealsCard createMyDealsCardAndShow(Context context) {
		MyDealsCard result = createMyDealsCard(context);
		result.show();

		return result;
	}

	public void show() {
		// Fades alpha from 0 to 1 over 500 ms using the compatibility animator library.
		ObjectAnimator fadeInAnimator = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
		fadeInAnimator.setDuration(500);
		fadeInAnimator.start();
	}

	// Touch logic
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean result = false;

		if (!disableTouch) {
			if (event.getPointerCount() == 1) {
				Point current = new Point((int) event.getRawX(), (int) event.getRawY());

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Remembers the scroll offset and the finger and card positions so later moves
					// can be measured against them. The sliding menu is turned off so it does not
					// take the horizontal drag.
					_scrollY = _scrollview.getScrollY();

					_startTouchPoint = new Point((int) event.getRawX(), (int) event.getRawY());
					_beginLocation = new Point((int) _self.getX(), (int) _self.getY());
					MainActivity.self.getSlidingMenu().setSlidingEnabled(false);
					_self.bringToFront();
					_draggingStarted = false;

					break;
				case MotionEvent.ACTION_MOVE:
					// Fallbacks for a move that arrives without a preceding down on this listener;
					// the gesture is then measured from the current point.
					if (_startTouchPoint == null) {
						_startTouchPoint = new Point((int) event.getRawX(), (int) event.getRawY());
					}

					if (_beginLocation == null) {
						_beginLocation = new Point((int) _self.getX(), (int) _self.getY());
					}

					// Both distances are start minus current, so distanceX is positive when the
					// finger moves left and distanceY is positive when it moves up.
					int distanceX = _startTouchPoint.x - current.x;
					int distanceY = _startTouchPoint.y - current.y;

					// Vertical scrolling wins when the vertical movement exceeds both the
					// horizontal one and 5dp, or once scrolling has begun, unless a horizontal
					// drag already owns the gesture.
					if (((Math.abs(distanceY) > Math.abs(distanceX) && Math.abs(distanceY) > DisplayUtils.dpToPx(5, getContext())) || _touchState == 1)
							&& _touchState != 2) {
						// Scrolls relative to the offset saved at touch down; e.g. saved 200 with
						// the finger moved up 50px gives scrollTo(0, 250).
						_scrollview.scrollTo(0, _scrollY + distanceY);
						_touchState = 1;
						return false;
					} else if (Math.abs(distanceX) < DisplayUtils.dpToPx(5, getContext()) && !_draggingStarted) {
						result = false; // this will allow user to click even if
										// he did a slight move
					} else {
						// Horizontal drag. The first time through, the ScrollView is told not to
						// intercept, so it cannot take the gesture back.
						_draggingStarted = true;
						
						if (_touchState == 0) {
							_scrollview.requestDisallowInterceptTouchEvent(true);
							_touchState = 2;
						}
						_self.bringToFront();
						_self.invalidate();

						((RelativeLayout) _self.getParent()).invalidate();
						((RelativeLayout) _self.getParent()).requestLayout();

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							// The card follows the finger horizontally from where it was at touch
							// down; the vertical position is left as it was.
							_self.setX(_beginLocation.x + (current.x - _startTouchPoint.x));
						}

						// Drag as a fraction of half the screen width; e.g. 270px left on a 1080px
						// screen gives 270/540 = 0.5 and a rotation of -7.5 degrees.
						float posXRelative = (float) distanceX / (float) (AppHelper.getScreenSize().x / 2);
						_self.setRotation(-15f * posXRelative);

						// Each move event notifies the listener. Next fires when the card is
						// dragged left, and Previous when it is dragged right or is back at the
						// start.
						if (_listener != null) {
							if (posXRelative > 0f) {
								_listener.onMyDealsCardNext();
							} else {
								_listener.onMyDealsCardPrevious();
							}
						}

					}
					break;
				case MotionEvent.ACTION_UP:
					// A scroll gesture ends here without snapping the card or moving it out; the
					// sliding menu is enabled again.
					if (_touchState == 1) {
						_touchState = 0;
						MainActivity.self.getSlidingMenu().setSlidingEnabled(true);
						return false;
					}
					_touchState = 0;

					if (_startTouchPoint == null) {
						_startTouchPoint = new Point((int) event.getRawX(), (int) event.getRawY());
					}

					int releaseDistanceX = _startTouchPoint.x - current.x;
					// Same measure as during the drag; e.g. 300px left on a 1080px screen gives
					// 0.56, beyond 0.4, so the card flies out with left = true. 100px gives 0.19
					// and the card snaps back.
					float releasePosXRelative = (float) releaseDistanceX / (float) (AppHelper.getScreenSize().x / 2);
					MainActivity.self.getSlidingMenu().setSlidingEnabled(true);
					if (releasePosXRelative >= -OFFSET && releasePosXRelative <= OFFSET) {
						_moveBack();
					} else {
						moveOut(releasePosXRelative > 0f);
					}

					break;
				// Falls through as the last case. A cancelled gesture always snaps back and ends
				// as a release does.
				case MotionEvent.ACTION_CANCEL:
					_touchState = 0;
					MainActivity.self.getSlidingMenu().setSlidingEnabled(true);
					_moveBack();
				}

				// Every single-pointer event that gets here is also passed to the FrameLayout's
				// own handling and then consumed. Multi-pointer events are not consumed.
				super.onTouchEvent(event);

				result = true;
			} else {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Animates translation back to the default location and rotation to 0 over 500 ms. Touch is
	 * blocked and the card's listener is detached until the animation ends.
	 */
	private void _moveBack() {
		disableTouch = true;
		_animatingCancel = true;
		AnimatorSet back = new AnimatorSet();
		back.play(ObjectAnimator.ofFloat(this, "translationX", _defaultLocation.x)).with(ObjectAnimator.ofFloat(this, "translationY", _defaultLocation.y)).with(ObjectAnimator.ofFloat(this, "rotation", 0f));
		setOnTouchListener(null);
		back.setDuration(500);
		back.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Re-enables touch, lets the ScrollView intercept again and re-attaches the card's
				// own touch listener. The cancel callback fires only while _animatingCancel is
				// still set, and the flag is cleared first.
				disableTouch = false;
				_scrollview.requestDisallowInterceptTouchEvent(false);
				_self.setOnTouchListener(_self);
				if (_listener != null && _animatingCancel) {
					_animatingCancel = false;
					_listener.onMyDealsAnimationCancelled(_self);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

		back.start();
	}

	/**
	 * Throws the card off screen over 500 ms. It then returns the card to its default position and
	 * hides it, so the same card can be shown again later. The listener hears WillDisappear before
	 * the animation and onAnimationFinished after it.
	 */
	public void moveOut(boolean left) {
		disableTouch = true;
		_animatingOut = true;

		// The target is past the screen edge by the card's measured height. Going right, it ends
		// at rotation 40; going left, at -getMeasuredHeight() with rotation -40.
		int finalPos = AppHelper.getScreenSize().x + getMeasuredHeight();
		float rotVal = -40f;

		if (left) {
			finalPos = -getMeasuredHeight();
			rotVal = -rotVal;
		}

		if (_listener != null) {
			_listener.onMyDealsCardWillDisappear(this);
		}
		setOnTouchListener(null);

		AnimatorSet back = new AnimatorSet();
		back.play(ObjectAnimator.ofFloat(this, "translationX", finalPos)).with(ObjectAnimator.ofFloat(this, "rotation", -rotVal));

		back.addListener(new AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				_animatingOut = false;
				_self.setOnTouchListener(_self);
				_scrollview.requestDisallowInterceptTouchEvent(false);
				disableTouch = false;

				// Scroll and position are reset instantly with a zero-length animation while the
				// card is still out of view, and then it is set to GONE.
				_scrollview.scrollTo(0, 0);
				AnimatorSet move = new AnimatorSet();
				move.play(ObjectAnimator.ofFloat(_self, "translationX", _defaultLocation.x)).with(ObjectAnimator.ofFloat(_self, "rotation", 0f)).with(ObjectAnimator.ofFloat(_self, "translationY", _defaultLocation.y));
				move.setDuration(0);
				move.start();
				_self.setVisibility(View.GONE);

				if (_listener != null) _listener.onAnimationFinished(_self);

			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		back.setDuration(500);
		back.start();
	}

	/**
	 * True from the start of moveOut until its animation ends.
	 */
	public boolean getIsAnimatingOut() {
		return _animatingOut;
	}

	public void setOnMyDealsCardListener(OnMyDealsCardListener listener) {
		_listener = listener;
	}
	
	
	private BOXCoupon _coupon;

	private TextView _titleTextView;
	private TextView _dateTimeTextView;
	private TextView _summaryTextView;
	private ImageView _imageView;
	private BarcodeView _barcodeView;
	private TextView _locationsTextView;

	private TextView _priceFromPrefix;
	private TextView _priceFrom;
	private TextView _priceFromPostfix;
	private TextView _priceLeftTextView;
	private TextView _priceRightTextView;
	private ImageView _priceFlag;
	
	/**
	 * Requires init to have run. Fills every part of the card from the coupon and resets the
	 * optional price views first, so that values left by an earlier coupon on the same card do not
	 * show.
	 */
	public void setCoupon(BOXCoupon coupon) {
		_coupon = coupon;

		Log.w("bestdeals", "coupon: "+coupon.toString());
		
		_titleTextView.setText(coupon.getTitle());
		_summaryTextView.setText(coupon.getConditions());
		_barcodeView.setCode(coupon.getBarcodeValue());

		
		SimpleDateFormat sf = new SimpleDateFormat("MMM", AppHelper.getLocale());
		String beginMonth = sf.format(_coupon.getStartDate());
		String endMonth = sf.format(_coupon.getEndDate());

		SimpleDateFormat sf1 = new SimpleDateFormat("d", AppHelper.getLocale());
		String startDay = sf1.format(_coupon.getStartDate());
		String endDay = sf1.format(_coupon.getEndDate());

		// prepare the date String
		String date = startDay + " " + beginMonth;
		// Example outputs: 3 Mar to 3 Mar gives "3 Mar"; 3 to 9 Mar gives "3 <untill> 9 Mar"; 28
		// Feb to 2 Mar gives "28 Feb <untill> 2 Mar".
		if (!startDay.equals(endDay) || !beginMonth.equals(endMonth)) {
			// it's not one day. So, we need to add the "till" string..
			if (beginMonth.equals(endMonth)) {
				date = startDay + " " + getResources().getString(R.string.untill) + " " + endDay + " " + endMonth;
			} else {
				date = startDay + " " + beginMonth + " " + getResources().getString(R.string.untill) + " " + endDay + " " + endMonth;
			}
		}

		// Create the time string
		SimpleDateFormat sf2 = new SimpleDateFormat("kk:mm", AppHelper.getLocale());
		// Times use a fixed time zone. The "kk" pattern gives hours 01 to 24.
		sf2.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
		String startTime = sf2.format(_coupon.getStartDate());
		String endTime = sf2.format(_coupon.getEndDate());

		String txt = startTime + " - " + endTime + " " + "\u00B7" + " " + date;

		SpannableString spannableText = new SpannableString(txt);
		// The span offsets assume two five-character times: "09:00 - 17:30" fills characters 0 to
		// 13, " · " fills 13 to 16, and the date fills the rest.
		spannableText.setSpan(new TextAppearanceSpan(getContext(), R.style.DealsCardTimeStyle), 0, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableText.setSpan(new TextAppearanceSpan(getContext(), R.style.DealsCardSeperatorStyle), 13, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableText.setSpan(new TextAppearanceSpan(getContext(), R.style.DealsCardDateStyle), 16, txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		_dateTimeTextView.setText(spannableText, BufferType.SPANNABLE);

		ImageLoader ldr = new ImageLoader();
		ldr.load(coupon, _imageView);
		
		ArrayList<String> retailers = new ArrayList<String>();

		// Only retailers for the preferred location are listed, joined by StringUtils.specialJoin
		// with a comma and the localized "and" word.
		for (BOXRetailer retailer : _coupon.getRetailers(BOXService.getInstance().getPreferedLocation())) {
			retailers.add(retailer.getName());
		}

		_locationsTextView.setText(StringUtils.specialJoin(retailers, ", ", " " + getContext().getString(R.string.and) + " "));
		
		// _priceLeftTextView is not hidden here; every branch below, or the euro block, gives it
		// new text.
		_priceFromPrefix.setVisibility(View.GONE);
		_priceFrom.setVisibility(View.GONE);
		_priceFromPostfix.setVisibility(View.GONE);
		_priceRightTextView.setVisibility(View.GONE);
		
		
		// Price in cents to show as euros; it stays 0 for the free, X+Y and percentage cases, so
		// their switch text is not overwritten.
		int euro = 0;
		

		BOXCouponDiscount discount = _coupon.getDiscount(BOXService.getInstance().getPreferedLocation());
		switch(discount.getDiscountType()) {
		case TYPE_NOW:
			_priceFromPrefix.setText(getContext().getString(R.string.now_for));
			_priceFromPrefix.setVisibility(View.VISIBLE);
			
			euro = discount.getOriginalPrice();
			
			break;
		case TYPE_ONLY:
			_priceFromPrefix.setText(getContext().getString(R.string.only));
			_priceFromPrefix.setVisibility(View.VISIBLE);

			euro = discount.getOriginalPrice();
			break;
		case TYPE_DISCOUNT:
			_priceFromPrefix.setText(getContext().getString(R.string.discount));
			_priceFromPrefix.setVisibility(View.VISIBLE);
			
			euro = discount.getOriginalPrice();
			
			break;
		case TYPE_FREE:
			_priceFromPostfix.setVisibility(View.VISIBLE);
			_priceFromPostfix.setText(discount.getLocationValue1());
			_priceLeftTextView.setText(getContext().getString(R.string.price_free));
			
			euro = 0;

			break;
		case TYPE_FROMTO:
			_priceFromPrefix.setText(getContext().getString(R.string.price_from));
			_priceFromPostfix.setText(getContext().getString(R.string.price_for));
			// The original price goes into _priceFrom, which has strike-through set in init; the
			// discount price becomes the main price.
			_priceFrom.setText(AppHelper.getPrice(discount.getOriginalPrice()));
			
			_priceFromPrefix.setVisibility(View.VISIBLE);
			_priceFrom.setVisibility(View.VISIBLE);
			_priceFromPostfix.setVisibility(View.VISIBLE);
			
			euro = discount.getDiscountPrice();
			break;
		case TYPE_PERCENTAGEDISCOUNT:
			_priceFromPrefix.setText(getContext().getString(R.string.discount));
			_priceFromPrefix.setVisibility(View.VISIBLE);

			_priceRightTextView.setVisibility(View.VISIBLE);
			_priceLeftTextView.setText(discount.getLocationValue1());
			_priceRightTextView.setText("%");
			
			
			break;
		case TYPE_XPLUSY:
			_priceFromPostfix.setVisibility(View.VISIBLE);
			_priceFromPostfix.setText(discount.getLocationValue1() + " + " + discount.getLocationValue2()); 
			_priceLeftTextView.setText(getContext().getString(R.string.price_free));
			
			euro = 0;
			
			break;
		default:
			break;
		}
		
		// Splits cents into euros and a two-digit remainder; e.g. 1295 gives "€ 12," and "95", and
		// 1205 gives "€ 12," and "05".
		if(euro > 0) {
			int left = euro / 100;
			int right = euro - (left * 100);

			_priceLeftTextView.setVisibility(View.VISIBLE);
			_priceLeftTextView.setText("\u20AC " + left + ",");
			_priceRightTextView.setVisibility(View.VISIBLE);
			_priceRightTextView.setText((right < 10 ? "0" : "") + right);
		}
		
		// The flag image depends on the promotion type and is hidden for any other type.
		if(_coupon.getPromotionType() == PromotionType.PROMOTION_TYPE_SOCIALDEAL) {
			_priceFlag.setImageResource(R.drawable.img_cell_flag_socialdeal);
			_priceFlag.setVisibility(View.VISIBLE);
		} else if(_coupon.getPromotionType() == PromotionType.PROMOTION_TYPE_FRESH) {
			_priceFlag.setImageResource(R.drawable.img_cell_flag_freshdeal);
			_priceFlag.setVisibility(View.VISIBLE);
		} else if(_coupon.getPromotionType() == PromotionType.PROMOTION_TYPE_COMBI) {
			_priceFlag.setImageResource(R.drawable.img_cell_flag_combideal);
			_priceFlag.setVisibility(View.VISIBLE);
		} else {
			_priceFlag.setVisibility(View.GONE);
		}
		
		ImageView bgImg = (ImageView) findViewById(R.id.cell_price_background);
		// Check if used
		if(_coupon.isCleared()) {
			_priceFromPostfix.setTextColor(Color.WHITE);
			_priceFromPrefix.setTextColor(Color.WHITE);
			_priceLeftTextView.setTextColor(Color.WHITE);
			_priceRightTextView.setTextColor(Color.WHITE);
			_priceFrom.setTextColor(Color.WHITE);
			
			bgImg.setImageResource(R.drawable.img_cell_price_cleared);
		} else {
			_priceFromPostfix.setTextColor(Color.BLACK);
			_priceFromPrefix.setTextColor(Color.BLACK);
			_priceFrom.setTextColor(Color.BLACK);
			_priceLeftTextView.setTextColor(Color.BLACK);
			_priceRightTextView.setTextColor(Color.BLACK);
			
			bgImg.setImageResource(R.drawable.img_cell_price);
		}
 
		
		
	}

	public BOXCoupon getCoupon() {
		return _coupon;
	}
	
	@Override
	public void onClick(View v) {
		// A null view is handled like a barcode tap, so code outside the card can toggle the
		// enlarged barcode by calling onClick(null). The barcode is detached first because a view
		// can have only one parent.
		if(v == null || v.equals(_barcodeView)) {
			ViewGroup p = (ViewGroup)_barcodeView.getParent();
			
			p.removeView(_barcodeView);

			
			int w = DisplayUtils.dpToPx(88, getContext());
			// Collapse: the barcode goes back to index 0 of its container as an 88dp square, the
			// activity's record of the enlarged card is cleared and the overlay is removed.
			if(p.equals(_barcodeEnlargeView)) {
				// Reset the size of the barcode..
				MainActivity.self.enlargeMyDealsBarcodeViewCard = null;
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, w);
				((LinearLayout)this.findViewById(R.id.mydealcard_barcode_container)).addView(_barcodeView, 0, lp);
				((ViewGroup)_barcodeEnlargeView.getParent()).removeView(_barcodeEnlargeView);
				
			} else {
				// Enlarge: the activity records this card, and a white full-screen overlay is
				// created once and reused on later taps.
				MainActivity.self.enlargeMyDealsBarcodeViewCard = _self;
				
				if(_barcodeEnlargeView == null) {
					_barcodeEnlargeView = new RelativeLayout(getContext());
					_barcodeEnlargeView.setBackgroundColor(Color.WHITE);
				}
				
				MainActivity.self.getMainFrameLayout().addView(_barcodeEnlargeView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				// Square side is the smaller screen dimension minus 40dp; e.g. a 1080x1920 screen
				// at density 3 gives 1080 - 120 = 960px.
				int min = Math.min(AppHelper.getScreenSize().x, AppHelper.getScreenSize().y);
				min = min - DisplayUtils.dpToPx(40, getContext());
				android.widget.RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(min, min);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
				_barcodeEnlargeView.addView(_barcodeView, lp);
				
			}
		} else if(v.getId() == R.id.dealscard_share_button) {
			// Shares a plain-text message with the coupon title and a shop link through the system
			// chooser.
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, _coupon.getTitle());
			
			// Only the part of the language tag before "-" is used; e.g. "en-GB" adds "en/" to the
			// link path, while "nl" adds nothing.
			String lang = BOXService.getInstance().getLanguage().split("-")[0];
			
			if(!lang.equals("nl")) {
				lang = lang + "/";
			} else {
				lang = "";
			}
			
			String url = "http://shop.example/" + lang + "?ogcode=" + _coupon.getCode();
			
			Log.v("bestdeals", "deal: "+url);
			
			sendIntent.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.share_text), _coupon.getTitle()) + " " + url);
			sendIntent.setType("text/plain");
			MainActivity.self.startActivity(Intent.createChooser(sendIntent,getResources().getText(R.string.share_to)));
		}
	}
	
	

	/**
	 * Callbacks from the card's gestures: Previous/Next during a drag, WillDisappear before a
	 * throw-out, onAnimationFinished once the card is hidden, and Cancelled after a snap-back.
	 */
	public interface OnMyDealsCardListener {
		public void onMyDealsCardPrevious();

		public void onMyDealsCardNext();

		public void onMyDealsCardWillDisappear(MyDealsCard card);

		public void onAnimationFinished(MyDealsCard card);

		public void onMyDealsAnimationCancelled(MyDealsCard myDealsCard);
	}

}
