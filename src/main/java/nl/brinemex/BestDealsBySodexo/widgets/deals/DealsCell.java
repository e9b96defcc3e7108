/*
 * A list cell that renders one coupon and lets the user claim it. onFinishInflate looks up the
 * child views and must run before setCoupon. setCoupon fills title, promotion flag, date range,
 * times, price block and retailer names, hiding the optional price views first. _reloadClaimed
 * sets the call-to-action button and price colours from the coupon's cleared, claimed and visible
 * flags. A click either opens the coupon in My Deals or asks BOXService to reserve and claim it;
 * on success the returned coupon is swapped in, the button is redrawn and My Deals opens.
 */
package nl.brinemex.BestDealsBySodexo.widgets.deals;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnetro.brinemex.toolkit.BOXErrors;
import com.telnetro.brinemex.toolkit.BOXService;
import com.telnetro.brinemex.toolkit.exceptions.WebserviceException;
import com.telnetro.brinemex.toolkit.interfaces.OnWebserviceCouponListener;
import com.telnetro.brinemex.toolkit.models.BOXCoupon;
import com.telnetro.brinemex.toolkit.models.BOXCoupon.PromotionType;
import com.telnetro.brinemex.toolkit.models.BOXCouponDiscount;
import com.telnetro.brinemex.toolkit.models.BOXRetailer;
import com.telnetro.utils.StringUtils;
import com.google.analytics.tracking.android.EasyTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import nl.brinemex.BestDealsBySodexo.MainActivity;
import nl.brinemex.BestDealsBySodexo.R;
import nl.brinemex.BestDealsBySodexo.fragments.MyDealsFragment;
import nl.brinemex.BestDealsBySodexo.helpers.AppHelper;
import nl.brinemex.BestDealsBySodexo.widgets.CTAButton;

@SuppressLint("NewApi")
public class DealsCell extends LinearLayout implements View.OnClickListener {
    private CTAButton _button;
    /**
     * The coupon being shown; set by setCoupon and replaced by the coupon returned from a
     * successful claim.
     */
    private BOXCoupon _coupon;
    private ImageView _couponImage;

    /**
     * Corner flag image, shown only for social, fresh and combi promotions.
     */
    private ImageView _priceFlag;

    private TextView _dateTextView;
    private TextView _timeTextView;
    private TextView _titleTextView;
    private TextView _retailersTextView;

    /**
     * Original price, struck through in onFinishInflate and made visible only for the from-to
     * discount type.
     */
    private TextView _priceFrom;
    private TextView _priceFromPostfix;
    private TextView _priceFromPrefix;

    /**
     * Big price split across two views: whole euros, a free label or a percentage value on the
     * left; cents or a percent sign on the right.
     */
    private TextView _priceLeftTextView;
    private TextView _priceRightTextView;

    public DealsCell(Context context) {
        super(context);
    }

    public DealsCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DealsCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        // Lookups happen here because the children exist only after the layout has been inflated;
        // setCoupon and _reloadClaimed assume these fields are set.
        _titleTextView = (TextView) findViewById(R.id.dealscell_title);

        _priceFromPrefix = (TextView) findViewById(R.id.dealscell_pricefromPrefix);
        _priceFrom = (TextView) findViewById(R.id.dealscell_pricefrom);
        _priceFromPostfix = (TextView) findViewById(R.id.dealscell_pricefromPostfix);

        _priceLeftTextView = (TextView) findViewById(R.id.dealscell_price_left);
        _priceRightTextView = (TextView) findViewById(R.id.dealscell_price_right);

        _dateTextView = (TextView) findViewById(R.id.dealscell_date);
        _timeTextView = (TextView) findViewById(R.id.dealscell_time);

        _couponImage = (ImageView) findViewById(R.id.dealscell_image);
        _button = (CTAButton) findViewById(R.id.dealscell_button);
        // The cell handles its own button clicks in onClick.
        _button.setOnClickListener(this);

        _priceFlag = (ImageView) findViewById(R.id.dealscell_flag);

        _retailersTextView = (TextView) findViewById(R.id.dealscell_location);

        // set stag sans font; keep the default font if it can't be loaded
        try {
            _titleTextView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Stag Sans-Semibold.otf"));
            _priceLeftTextView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Stag Sans-Semibold.otf"));
            _priceRightTextView.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Stag Sans-Semibold.otf"));
        } catch (Exception e) {
        }

        // strike through the original price
        _priceFrom.setPaintFlags(_priceFrom.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

    }

    /**
     * Derives the button and price colours from the current _coupon, which must be set first.
     * Cleared takes precedence: gray selected button, cleared label, disabled button, and white
     * price text on the cleared background. Otherwise a coupon that is both claimed and visible
     * shows the added label; any other combination shows the black scan label.
     */
    private void _reloadClaimed() {
        // Re-enabled first because only the cleared branch disables it, so a cell that last showed
        // a cleared coupon becomes clickable again for the next one.
        _button.setEnabled(true);

        ImageView bgImg = (ImageView) this.findViewById(R.id.cell_price_background);
        if (_coupon.isCleared()) {
            _button.setSelected(true);
            _button.setTextColor(Color.parseColor("#777777"));
            _button.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.img_cell_icon_claimed), null, null, null);
            _button.setText(R.string.coupon_cleared);
            _button.setEnabled(false);

            bgImg.setImageResource(R.drawable.img_cell_price_cleared);

            _priceFromPostfix.setTextColor(Color.WHITE);
            _priceFromPrefix.setTextColor(Color.WHITE);
            _priceLeftTextView.setTextColor(Color.WHITE);
            _priceRightTextView.setTextColor(Color.WHITE);
            _priceFrom.setTextColor(Color.WHITE);

        } else {
            if (_coupon.getClaimed() && _coupon.getVisible()) {
                _button.setSelected(true);
                _button.setTextColor(Color.parseColor("#777777"));
                _button.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.img_cell_icon_claimed), null, null, null);
                _button.setText(R.string.coupon_added);
            } else {
                _button.setSelected(false);
                _button.setTextColor(Color.BLACK);
                _button.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(R.drawable.img_cell_scan_icon), null, null, null);
                _button.setText(R.string.scan_direct);
            }

            _priceFromPostfix.setTextColor(Color.BLACK);
            _priceFrom.setTextColor(Color.BLACK);
            _priceFromPrefix.setTextColor(Color.BLACK);
            _priceLeftTextView.setTextColor(Color.BLACK);
            _priceRightTextView.setTextColor(Color.BLACK);
            bgImg.setImageResource(R.drawable.img_cell_price);
        }

        // Label and icon change per state, so the button is asked to lay out again.
        _button.requestLayout();
    }

    public void setCoupon(BOXCoupon coupon) {
        // Expects onFinishInflate to have run; coupon must not be null, since its fields are read
        // straight away.
        _coupon = coupon;

        // begin by resetting the image
        _couponImage.setImageBitmap(null);
        _titleTextView.setText(_coupon.getTitle());

        _reloadClaimed();

        if (_coupon.getPromotionType() == PromotionType.PROMOTION_TYPE_SOCIALDEAL) {
            _priceFlag.setImageResource(R.drawable.img_cell_flag_socialdeal);
            _priceFlag.setVisibility(View.VISIBLE);
        } else if (_coupon.getPromotionType() == PromotionType.PROMOTION_TYPE_FRESH) {
            _priceFlag.setImageResource(R.drawable.img_cell_flag_freshdeal);
            _priceFlag.setVisibility(View.VISIBLE);
        } else if (_coupon.getPromotionType() == PromotionType.PROMOTION_TYPE_COMBI) {
            _priceFlag.setImageResource(R.drawable.img_cell_flag_combideal);
            _priceFlag.setVisibility(View.VISIBLE);
        } else {
            _priceFlag.setVisibility(View.GONE);
        }

        // Month and day are formatted separately in the app locale to build the range label. With
        // an English locale, 3 Mar to 3 Mar gives "3 Mar"; 3 to 7 Mar gives "3 untill 7 Mar" using
        // the untill string; 28 Feb to 3 Mar gives "28 Feb untill 3 Mar".
        SimpleDateFormat formatter = new SimpleDateFormat("MMM", AppHelper.getLocale());
        String beginMonth = formatter.format(_coupon.getStartDate());
        String endMonth = formatter.format(_coupon.getEndDate());
        formatter = new SimpleDateFormat("d", AppHelper.getLocale());
        String startDay = formatter.format(_coupon.getStartDate());
        String endDay = formatter.format(_coupon.getEndDate());

        if (startDay.equals(endDay) && beginMonth.equals(endMonth)) {
            _dateTextView.setText(startDay + " " + beginMonth);
        } else {
            if (beginMonth.equals(endMonth)) {
                _dateTextView.setText(startDay + " " + getResources().getString(R.string.untill) + " " + endDay + " " + endMonth);
            } else {
                _dateTextView.setText(startDay + " " + beginMonth + " " + getResources().getString(R.string.untill) + " " + endDay + " " + endMonth);
            }
        }

        // Pattern kk counts hours 1 to 24, and the zone is fixed to Europe/Amsterdam rather than
        // the device zone; for example 09:00 to 17:30 shows "09:00 - 17:30".
        formatter = new SimpleDateFormat("kk:mm", AppHelper.getLocale());
        formatter.setTimeZone(TimeZone.getTimeZone("Europe/Amsterdam"));
        String startTime = formatter.format(_coupon.getStartDate());
        String endTime = formatter.format(_coupon.getEndDate());
        _timeTextView.setText(startTime + " - " + endTime);

        // Hide the optional price parts so that each discount case below turns on only the ones it
        // uses.
        _priceFromPrefix.setVisibility(View.GONE);
        _priceFrom.setVisibility(View.GONE);
        _priceFromPostfix.setVisibility(View.GONE);
        _priceRightTextView.setVisibility(View.GONE);

        // The discount is looked up for the preferred location held by BOXService.
        BOXCouponDiscount discount = _coupon.getDiscount(BOXService.getInstance().getPreferedLocation());
        // Amount in cents. It stays 0 for the free, x-plus-y and percentage cases, so the euro
        // formatting below is skipped and their own texts stay.
        int price = 0;
        switch (discount.getDiscountType()) {
            case TYPE_FREE:
                _priceFromPostfix.setVisibility(View.VISIBLE);
                _priceFromPostfix.setText(discount.getLocationValue1());
                _priceLeftTextView.setText(getContext().getString(R.string.price_free));
                price = 0;
                break;
            // For example, location values 2 and 1 show "2 + 1" beside the free label.
            case TYPE_XPLUSY:
                _priceFromPostfix.setVisibility(View.VISIBLE);
                _priceFromPostfix.setText(discount.getLocationValue1() + " + " + discount.getLocationValue2());
                _priceLeftTextView.setText(getContext().getString(R.string.price_free));
                break;
            // Left shows the location value and right a percent sign, so 25 reads as "25" and "%".
            case TYPE_PERCENTAGEDISCOUNT:
                _priceFromPrefix.setText(getContext().getString(R.string.discount));
                _priceFromPrefix.setVisibility(View.VISIBLE);
                _priceRightTextView.setVisibility(View.VISIBLE);
                _priceLeftTextView.setText(discount.getLocationValue1());
                _priceRightTextView.setText("%");
                break;
            // The discount, now-for and only cases differ just in the prefix word; each formats
            // the original price below.
            case TYPE_DISCOUNT:
                _priceFromPrefix.setText(getContext().getString(R.string.discount));
                _priceFromPrefix.setVisibility(View.VISIBLE);

                price = discount.getOriginalPrice();
                break;
            case TYPE_NOW:
                _priceFromPrefix.setText(getContext().getString(R.string.now_for));
                _priceFromPrefix.setVisibility(View.VISIBLE);

                price = discount.getOriginalPrice();
                break;
            case TYPE_ONLY:
                _priceFromPrefix.setText(getContext().getString(R.string.only));
                _priceFromPrefix.setVisibility(View.VISIBLE);

                price = discount.getOriginalPrice();
                break;
            // Shows the prefix, the struck-through original price via AppHelper.getPrice and the
            // postfix, then puts the discount price in the large digits; for example, a discount
            // price of 999 gives "€ 9," and "99".
            case TYPE_FROMTO:
                _priceFromPrefix.setText(getContext().getString(R.string.price_from));
                _priceFromPostfix.setText(getContext().getString(R.string.price_for));
                _priceFrom.setText(AppHelper.getPrice(discount.getOriginalPrice()));

                _priceFromPrefix.setVisibility(View.VISIBLE);
                _priceFrom.setVisibility(View.VISIBLE);
                _priceFromPostfix.setVisibility(View.VISIBLE);

                price = discount.getDiscountPrice();
                break;

            default:
                break;
        }

        // price is in cents. Example: 1295 gives "€ 12," and "95", and 1205 gives "€ 12," and
        // "05".
        if (price > 0) {

            // Integer division gives whole euros; for example, 99 gives left 0 and right 99, shown
            // as "€ 0," and "99".
            int left = price / 100;
            int right = price - (left * 100);

            _priceLeftTextView.setVisibility(View.VISIBLE);
            _priceLeftTextView.setText("€ " + left + ",");

            _priceRightTextView.setVisibility(View.VISIBLE);
            _priceRightTextView.setText((right < 10 ? "0" : "") + right);
        }

        // Retailers also come from the preferred location; their names go to
        // StringUtils.specialJoin with ", " and the localized and word as the two separators.
        ArrayList<String> retailerNames = new ArrayList<String>();
        for (BOXRetailer retailer: _coupon.getRetailers(BOXService.getInstance().getPreferedLocation())){
            retailerNames.add(retailer.getName());
        }
        _retailersTextView.setText(StringUtils.specialJoin(retailerNames, ", ", " " + getContext().getString(R.string.and) + " "));
    }

    public ImageView getCouponImageView() {
        return _couponImage;
    }

    /**
     * setCoupon clears the bitmap each time, so an image set here must come after setCoupon.
     */
    public void setCouponImage(Bitmap bmp) {
        _couponImage.setImageBitmap(bmp);
    }

    public BOXCoupon getCoupon() {
        return _coupon;
    }

    @Override
    public void onClick(View v) {
        // A coupon that is already visible goes straight to My Deals; otherwise the click starts a
        // reserve-and-claim request.
        if (getCoupon().getVisible()) {
            _showMyDealsCoupon();
        } else {
            Log.i("bestdeals", "Claim coupon: " + this.getCoupon());
            // The loading dialog appears only with a network connection and no serial number yet,
            // but both callbacks call hideLoadingDialog.
            if (BOXService.getInstance().getHasNetworkConnection() && this.getCoupon().getSerialNumber() == null){
                // Show progress bar
                MainActivity.self.showLoadingDialog(R.string.loading);
            }
            // The anonymous listener reads and writes this cell's _coupon field as it stands when
            // each callback runs.
            BOXService.getInstance().requestReserveAndClaimCoupon(this.getCoupon(), new OnWebserviceCouponListener() {
                @Override
                public void onWebServiceError(WebserviceException exception) {
                    MainActivity.self.hideLoadingDialog();
                    Log.e("bestdeals", "Claim coupon error: " + exception.toString());

                    // The unknown-error text is the default; the two network codes and the limit
                    // code each map to their own string, shown in a dialog with an OK button.
                    String msg = getContext().getString(R.string.error_unknown);
                    // Network failures, or the claim limit was reached
                    if (exception.getCode() == BOXErrors.BOX_EXCEPTION_HOST_NOT_REACHABLE || exception.getCode() == BOXErrors.BOX_EXCEPTION_NO_NETWORK_CONNECTION){
                        msg = getContext().getString(R.string.error_nonetwork);
                    } else if (exception.getCode() == BOXErrors.BOX_EXCEPTION_COUPON_LIMIT_REACHED){
                        msg = getContext().getString(R.string.error_limitreached);
                    }
                    if (msg != null){
                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                        alert.setTitle(R.string.error);
                        alert.setMessage(msg);
                        alert.setPositiveButton(android.R.string.ok, null);
                        alert.create().show();
                    }
                }

                @Override
                public void onWebServiceCouponClaimed(BOXCoupon coupon) {

                    // Tracks the page with the URL-safe title of _coupon as it was before the
                    // returned coupon replaces it a few lines down.
                    EasyTracker.getTracker().sendView("/all-deals/claim/" + _coupon.getURLSafeTitle() + "/");

                    MainActivity.self.hideLoadingDialog();

                    MainActivity.self.getTabBar().resetBadge();

                    Log.i("bestdeals", "coupon claimed: " + coupon);
                    // The returned coupon replaces the old one so that _reloadClaimed and
                    // _showMyDealsCoupon see its claimed state and code.
                    _coupon = coupon;
                    _reloadClaimed();
                    _showMyDealsCoupon();
                }
            });
        }
    }

    /**
     * Opens MyDealsFragment with the coupon code under the "coupon" key, then marks the My Deals
     * tab selected and the deals tab unselected so the tab bar matches the shown view.
     */
    private void _showMyDealsCoupon(){
        Bundle args = new Bundle();
        args.putString("coupon", this.getCoupon().getCode());
        MainActivity.self.loadView(MyDealsFragment.class, args);

        MainActivity.self.getTabBar().myDealsButton.setSelected(true);
        MainActivity.self.getTabBar().dealsButton.setSelected(false);
    }
}
