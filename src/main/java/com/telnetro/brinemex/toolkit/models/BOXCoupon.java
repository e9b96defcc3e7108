package com.telnetro.brinemex.toolkit.models;

import android.annotation.SuppressLint;
import android.util.Log;

import com.telnetro.brinemex.toolkit.BOXService;
import com.telnetro.brinemex.toolkit.internal.helpers.ModelFactory;
import com.telnetro.brinemex.toolkit.internal.helpers.WebserviceHelper;
import com.telnetro.utils.ArrayUtils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains features and information concerning a coupon.
 * <br/><br/>
 * Barcode value determination:<br/>
 * If there's a barcode value provided in the customer coupons
 * array of the json data, that will be used as value.<br/>
 * If there isn't a barcode value, it is created by the ModelFactory.<br/>
 * If there's no serial number or code then getBarcodeValue will return null.
 */
@SuppressLint("NewApi")
public class BOXCoupon
{
	// objects
	private JSONObject _jsonObject;
	private String _code;
	private String _barcodeValue;
	private String _title;
	private String _description;
	private String _conditions;
	private int _publicationID;
	private int[] _retailerIDs = null;
	private ArrayList<BOXRetailer> _retailers;
	private BOXFile _imageFile;
	private String _serialNumber;
	private boolean _claimed;
	private Date _expireDate;
	private Date _startDate;
	private Date _endDate;
	private boolean _visible;
	private PromotionType _promotionType = PromotionType.PROMOTION_TYPE_NONE;
	private int _couponsLeft = -1;
	
	/**
	 * The promotion type can be one of the following options:
	 * <br/><br/>
	 * [empty]<br/>
	 * social<br/>
	 * limited<br/>
	 * combi<br/>
	 * fresh
	 *
	 */
	public enum PromotionType
	{
		PROMOTION_TYPE_NONE,
		PROMOTION_TYPE_REGULAR,
		PROMOTION_TYPE_SOCIALDEAL,
		PROMOTION_TYPE_LIMITED,
		PROMOTION_TYPE_COMBI,
		PROMOTION_TYPE_FRESH
	}

	/**
	 * Creates an empty BOXCoupon object.
	 */
	public BOXCoupon()
	{
		super();
		_claimed = false;
	}
	
	/**
	 * Create coupon from json data.
	 * @param json JSONObject containing coupon data.
	 */
	public BOXCoupon(JSONObject json)
	{
		super();
		
		this._claimed = false;
		this._jsonObject = json;
		
		try
		{
			// Only the last entry of CustomerCoupons counts: each key found overwrites the value
			// from earlier entries. If the array is missing, the exception is logged and every
			// field keeps its default.
			JSONArray arr = _jsonObject.getJSONArray("CustomerCoupons");
			
			for (int i = 0; i < arr.length(); i++)
			{
				JSONObject o = arr.getJSONObject(i);
				
				if (o.has("SerialNumber"))
					_serialNumber = o.getString("SerialNumber");
				if (o.has("Visible"))
					_visible = o.getBoolean("Visible");
				if (o.has("CouponCode"))
					_code = o.getString("CouponCode");
				if (o.has("BarcodeRaw"))
					_barcodeValue = o.getString("BarcodeRaw");
			}
			
			// A coupon counts as claimed only when serial number, code and raw barcode were all
			// present in CustomerCoupons.
			setClaimed(_serialNumber != null
					&& _code != null
					&& _barcodeValue != null);
		}
		catch (Exception e) 
		{
			Log.e("boxplosivetoolkit", "BOXCoupon error: " + e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates BOXCoupon object by using the json data provided.
	 * @param json
	 * @return BOXCoupon object.
	 */
	public static BOXCoupon createFromJSONObject(JSONObject json)
	{
		return new BOXCoupon(json);
	}
	
	/**
	 * Returns image file for the coupon image.
	 * @return The file as a BOXFile object.
	 */
	public BOXFile getImageFile()
	{
		// ImageDetails with both FileName and LastModifiedDateUtc wins over Attributes/MainImage.
		// When neither source exists, null is returned and the lookup runs again on the next call.
		if (_imageFile == null)
		{
			try
			{
				if (_jsonObject != null
						&& _jsonObject.has("ImageDetails")
						&& _jsonObject.getJSONObject("ImageDetails").has("FileName")
						&& _jsonObject.getJSONObject("ImageDetails").has("LastModifiedDateUtc"))
				{
					_imageFile = BOXFile.create(_jsonObject.getJSONObject("ImageDetails").getString("FileName"), _jsonObject.getJSONObject("ImageDetails").getString("LastModifiedDateUtc"));
				}
				else if (_jsonObject != null && this.getAttributes().has("MainImage"))
					_imageFile = BOXFile.create(this.getAttributes().getString("MainImage"));
			}
			catch (Exception e) { }
		}
		
		return _imageFile;
	}
	
	/**
	 * Return the publication id.
	 * @return publication id.
	 */
	public int getPublicationID()
	{
		// Zero marks "not loaded yet", so a stored publication id of 0 is re-read on every call.
		if (_publicationID == 0)
		{
			try
			{
				_publicationID = _jsonObject.getInt("PublicationID");
			}
			catch (Exception e) { }
		}
		
		return _publicationID;
	}
	
	/**
	 * Returns the expire date of the coupon.
	 * @return expire date.
	 */
	public Date getExpireDate()
	{
		if (_expireDate == null)
		{
			try
			{
				_expireDate = WebserviceHelper.getDateTimeFromJSONPresentation(_jsonObject.getString("ExpireDate"));
			}
			catch (JSONException e) { }
		}
		
		return _expireDate;
	}

	/**
	 * Returns the coupon code.
	 * @return coupon code.
	 */
	public String getCode()
	{
		if (_code == null)
		{
			try
			{
				_code = _jsonObject.getString("CouponCode");
			}
			catch (Exception e) { }
		}

		return _code;
	}

	/**
	 * Gets the value for the barcode. This value is user for generating the barcode.
	 * @return barcode value.
	 */
	public String getBarcodeValue()
	{
		// Without a serial number or code this returns null and caches nothing. Otherwise
		// ModelFactory builds the value once, which needs the BOXService instance's context.
		if (_barcodeValue == null)
		{
			if (getSerialNumber() == null
					|| getCode() == null)
			{
				return null;
			}

			ModelFactory mf = new ModelFactory(BOXService.getInstance().getContext());

			_barcodeValue = mf.getBarcodeValue(this);
		}

		return _barcodeValue;
	}

	/**
	 * Sets the barcode value for the coupon.
	 * @param value raw value for the barcode.
	 */
	public void setBarcodeValue(String value)
	{
		_barcodeValue = value;
	}
	
	/**
	 * Gets the count this coupon can still be claimed.
	 * @return coupon count.
	 */
	public int getCouponsLeft()
	{
		// -1 marks "not loaded yet". A missing or non-integer CouponsLeft becomes 0, which also
		// makes an unclaimed coupon count as cleared.
		if (_couponsLeft == -1)
		{
			try
			{
				_couponsLeft = _jsonObject.getInt("CouponsLeft");
			}
			catch (Exception e)
			{
				_couponsLeft = 0;
			}
		}
		
		return _couponsLeft;
	}
	
	/**
	 * Returns if the coupon can be claimed at this moment in time.
	 * <br/>
	 * This includes counting the total amount of claims, but also the
	 * coupons can only be claimed when it's visibile in time (between
	 * start date and end date.)
	 * @return if the coupon can be claimed.
	 */
	public boolean getCanClaim()
	{
		// A start date that did not parse counts as not started yet.
		return (getCouponsLeft() > 0
				&& getStartDate() != null
				&& getStartDate().before(new Date())
				&& getIsExpired() == false);
	}
	
	/**
	 * Returns if coupon has expired.
	 * @return expire state.
	 */
	public boolean getIsExpired()
	{
		// An end date that did not parse counts as expired.
		return getEndDate() == null || getEndDate().before(new Date());
	}
	
	/**
	 * Returns time to expire in seconds. This returns 0 if the coupon has expired.
	 * @return time to expire in seconds.
	 */
	public int getTimeToExpireInSeconds()
	{
		if (getIsExpired()) return 0;
		
		// The difference is in milliseconds and the division truncates: 90,500 ms left gives 90
		// seconds.
		long diff = getEndDate().getTime() - new Date().getTime();
		
		return (int)(diff / 1000);
	}

	/**
	 * A coupon can be cleared if it's not claimed and the couponsleft = 0
	 * @return if coupon is cleared
	 */
	public boolean isCleared()
	{
		return (getClaimed() == false && getCouponsLeft() == 0);
	}

	/**
	 * Returns whether coupon has been claimed by customer.
	 * @return whether it's claimed.
	 */
	public boolean getClaimed()
	{
		return _claimed;
	}

	/**
	 * Sets whether coupon has been claimed by customer.
	 * @param c claimed state.
	 */
	public void setClaimed(boolean c)
	{
		_claimed = c;
	}
	
	/**
	 * Returns the serial number of the coupon.
	 * @return serial number.
	 */
	public String getSerialNumber()
	{
		return _serialNumber;
	}

	/**
	 * Sets the serial number of the coupon.
	 * @param s serial number.
	 */
	public void setSerialNumber(String s)
	{
		_serialNumber = s;
	}
	
	/**
	 * Gets the conditions for the coupon.
	 * @return coupon conditions.
	 */
	public String getConditions()
	{
		if (_conditions == null)
		{
			try
			{
				_conditions = getAttributes().getString("Conditions");
			}
			catch (Exception e) { }
		}

		return _conditions;
	}

	/**
	 * Sets the conditions for the coupon.
	 * @param c coupon conditions.
	 */
	public void setConditions(String c)
	{
		_conditions = c;
	}

	/**
	 * Returns the title of the coupon.
	 * @return title.
	 */
	public String getTitle()
	{
		if (_title == null)
		{
			try
			{
				_title = _jsonObject.getString("CouponTitle");
			}
			catch (Exception e) { }
		}

		return _title;
	}

	/**
	 * Returns the title that's safe to be used in a URL.
	 * @return url safe title.
	 */
	@SuppressLint("InlinedApi")
	public String getURLSafeTitle()
	{
		// Example: "Café & Bar/Shop" becomes "cafe---bar-shop" after these replacements and
		// "cafe-bar-shop" after collapsing.
		String t = getTitle().toLowerCase(Locale.ENGLISH);
		
		t = Normalizer.normalize(t, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
		
		t = t.replace(" ", "-").replace("/", "-");
		t = t.replace("&", "-");
		t = t.replace(",", "-");
		
		// Each pass turns a run of n dashes into ceil(n/2), e.g. "---" into "--" into "-". Ten
		// passes collapse runs of up to 1024 dashes.
		for (int i = 10; i > 0; i--)
			t = t.replace("--", "-"); // fix if more than 1 encountered
		
		return t;
	}
	
	/**
	 * Returns a 'readable' string containing coupon information.
	 * @return Description of coupon object.
	 */
	@Override
	public String toString()
	{
		// Calling this triggers every lazy load, including barcode generation through
		// ModelFactory.
		return "<BOXCoupon> [" + getCode() + "] " + getTitle() + " (serial: " + getSerialNumber() + ", claimed: " + getClaimed() + ", publicationID: " + getPublicationID() + ", startdate: " + getStartDate() + ", endate: " + getEndDate() + ", barcode value = " + this.getBarcodeValue() + ", visible = " + getVisible() + ")";
	}

	/**
	 * Returns the description of the coupon.
	 * @return description.
	 */
	public String getDescription()
	{
		if (_description == null)
		{
			try
			{
				_description = _jsonObject.getString("CouponDescription");
			}
			catch (Exception e) { }
		}

		return _description;
	}

	/**
	 * Returns the attribute JSONObject.
	 * @return JSONObject containing addition information to the coupon.
	 */
	public JSONObject getAttributes()
	{
		// Returns null when Attributes is missing. Callers that chain getString on the result fall
		// into their own catch blocks.
		JSONObject object = null;

		try
		{
			object = _jsonObject.getJSONObject("Attributes");
		}
		catch (JSONException e) { }

		return object;
	}

	/**
	 * Returns array containing ID's of retailers.
	 * @return array of integers containing ID of retailers.
	 */
	public int[] getRetailerIDs()
	{
		// The array is cached after the first call even if empty. A failure partway through keeps
		// the IDs read so far.
		if (_retailerIDs == null)
		{
			_retailerIDs = new int[0];

			try
			{
				JSONArray ar = _jsonObject.getJSONArray("RetailerIDs");

				for (int i = 0; i < ar.length(); i++)
					_retailerIDs = ArrayUtils.addElementToIntegerArray(_retailerIDs, ar.getInt(i));
			}
			catch (Exception e) { }
		}

		return _retailerIDs;
	}
	
	/**
	 * Returns date the coupon is available start using the coupon.
	 * @return start date.
	 */
	public Date getStartDate()
	{
		if (_startDate == null)
		{
			try
			{
				// Combines StartValidityDate with Attributes/StartTime. If either is missing, the
				// result stays null and is retried next call.
				_startDate = WebserviceHelper.getJsonDateFromDateAndTime(_jsonObject.getString("StartValidityDate"), getAttributes().getString("StartTime"));
			}
			catch (Exception e) { }
		}
		
		return _startDate;
	}
	
	/**
	 * Returns date from which it isnt't possible to redeem coupon after.
	 * @return end date.
	 */
	public Date getEndDate()
	{
		if (_endDate == null)
		{
			try
			{
				// Unlike getExpireDate, this adds Attributes/EndTime to ExpireDate. On failure it
				// logs the whole JSON and returns null.
				_endDate = WebserviceHelper.getJsonDateFromDateAndTime(_jsonObject.getString("ExpireDate"), getAttributes().getString("EndTime"));
			}
			catch (Exception e)
			{
				Log.d("boxplosivetoolkit", "json: " + _jsonObject);
				Log.e("boxplosivetoolkit", "BOXCoupon getEndDate error: " + e.toString());
				e.printStackTrace();
			}
		}
		
		return _endDate;
	}
	
	/**
	 * Returns array containing retailer objects
	 * assigned to this coupon.
	 * @param location The location where to get the dataset from.
	 * @return
	 */
	public ArrayList<BOXRetailer> getRetailers(BOXLocation location)
	{
		// The list is built on the first call only. Later calls return it regardless of the
		// location passed.
		if (_retailers == null)
		{
			_retailers = new ArrayList<BOXRetailer>();
			
			for (BOXRetailer retailer : location.getRetailerStores())
			{
				if (ArrayUtils.arrayContainsInteger(getRetailerIDs(), retailer.getID()))
				{
					_retailers.add(retailer);
				}
			}
		}
		
		return _retailers;
	}
	
	/**
	 * Sets the visibility of the coupon.
	 * @param v
	 */
	public void setVisible(boolean v)
	{
		_visible = v;
	}
	
	/**
	 * Returns the visibility of the coupon.
	 * @return
	 */
	public boolean getVisible()
	{
		// Needs both the visible flag and a coupon that is not cleared.
		return (isCleared() == false && _visible == true);
	}
	
	/**
	 * Returns the promotion type.
	 * @return A PromotionType
	 */
	public PromotionType getPromotionType()
	{
		// NONE means "not resolved yet". With no Attributes, REGULAR is returned without being
		// stored. Unknown strings map to REGULAR, while a missing PromotionType key leaves NONE.
		if (_promotionType == PromotionType.PROMOTION_TYPE_NONE)
		{
			if (getAttributes() == null) return PromotionType.PROMOTION_TYPE_REGULAR;
			
			try
			{
				String p = getAttributes().getString("PromotionType");
				
				if (p.equals("social"))
					_promotionType = PromotionType.PROMOTION_TYPE_SOCIALDEAL;
				else if (p.equals("limited"))
					_promotionType = PromotionType.PROMOTION_TYPE_LIMITED;
				else if (p.equals("fresh"))
					_promotionType = PromotionType.PROMOTION_TYPE_FRESH;
				else if (p.equals("combi"))
					_promotionType = PromotionType.PROMOTION_TYPE_COMBI;
				else
					_promotionType = PromotionType.PROMOTION_TYPE_REGULAR;
			}
			catch (Exception e) { }
		}
		
		return _promotionType;
	}

	/**
	 * Returns a BOXCouponDiscount object containing
	 * information concerning the coupon's discount type.
	 * @param location
	 * @return
	 */
	public BOXCouponDiscount getDiscount(BOXLocation location)
	{
		return new BOXCouponDiscount(this, location);
	}
}
