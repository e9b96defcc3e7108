package com.telnetro.brinemex.toolkit.models;

import org.json.JSONException;

/**
 * This class is an helper to get the right
 * price for the specified coupon.
 * 
 *
 */
public class BOXCouponDiscount
{
	private BOXCoupon _coupon;
	private BOXLocation _location;
	private String _locationValue1;
	private String _locationValue2;
	
	/**
	 * Creates and initializes a new BOXCouponDiscount object.
	 * @param coupon
	 * @param location
	 */
	public BOXCouponDiscount(BOXCoupon coupon, BOXLocation location)
	{
		_coupon = coupon;
		_location = location;
		
		// The location's values are keys into the coupon's Attributes. A key the coupon lacks
		// leaves its value null; without Attributes both stay null.
		try
		{
			_locationValue1 = _coupon.getAttributes().optString(_location.getValue1(), null);
			_locationValue2 = _coupon.getAttributes().optString(_location.getValue2(), null);
		}
		catch (Exception e) { }
	}
	
	/**
	 * Returns the DiscountType of the retrieved discount data.
	 * @return A DiscountType value.
	 */
	public DiscountType getDiscountType()
	{
		try
		{
			// The type is re-read on every call. Any unlisted or missing DiscountForm yields
			// TYPE_NONE.
			String t = _coupon.getAttributes().getString("DiscountForm");
			
			if (t.equals("free")) return DiscountType.TYPE_FREE;
			if (t.equals("now")) return DiscountType.TYPE_NOW;
			if (t.equals("xplusy")) return DiscountType.TYPE_XPLUSY;
			if (t.equals("from-to")) return DiscountType.TYPE_FROMTO;
			if (t.equals("pctdiscount")) return DiscountType.TYPE_PERCENTAGEDISCOUNT;
			if (t.equals("discount")) return DiscountType.TYPE_DISCOUNT;
			if (t.equals("only")) return DiscountType.TYPE_ONLY;
		}
		catch (JSONException e) { }
		
		return DiscountType.TYPE_NONE;
	}
	
	/**
	 * Returns the string value for location determine placeholder 1.
	 * @return string value.
	 */
	public String getLocationValue1()
	{
		return _locationValue1;
	}
	
	/**
	 * Returns the string value for location determine placeholder 2.
	 * @return string value.
	 */
	public String getLocationValue2()
	{
		return _locationValue2;
	}
	
	/**
	 * Returns the x plus y value for the coupon.
	 * This method only works when the DiscountType is TYPE_XPLUSY.
	 * @return location value 1, or null for other discount types.
	 */
	public String getXPlusY()
	{
		return (getDiscountType() == DiscountType.TYPE_XPLUSY) ? _locationValue1 : null;
	}
	
	/**
	 * Returns the discount price.
	 * @return amount in cents.
	 */
	public int getDiscountPrice()
	{
		// Null or empty gives 0; e.g. "250" gives 250 cents. Non-numeric text throws
		// NumberFormatException.
		return (_locationValue2 == null || _locationValue2.length() == 0) ? 0 : Integer.parseInt(_locationValue2);
	}
	
	/**
	 * Returns the original price.
	 * @return amount in cents.
	 */
	public int getOriginalPrice()
	{
		return (_locationValue1 == null || _locationValue1.length() == 0) ? 0 : Integer.parseInt(_locationValue1);
	}
	
	/**
	 * Returns the percentage (if there's any),
	 * use getDiscountType to check for the discount type.
	 * @return percentage amount.
	 */
	public int getPercentage()
	{
		// Parses value 1 only for percentage discounts, so that value must then be numeric and
		// non-null.
		return (getDiscountType() == DiscountType.TYPE_PERCENTAGEDISCOUNT) ? Integer.parseInt(_locationValue1) : 0;
	}
	
	/**
	 * The discount type value.
	 * The coupon objects contains attributes (JSON).
	 * The key '<i>DiscountForm</i>' could contain the following values:<br/><br/>
	 * free<br/>
	 * now<br/>
	 * xplusy<br/>
	 * from-to<br/>
	 * pctdiscount<br/>
	 * discount<br/>
	 * only
	 *
	 */
	public enum DiscountType
	{
		TYPE_NONE,
		TYPE_FREE,
		TYPE_XPLUSY,
		TYPE_PERCENTAGEDISCOUNT,
		TYPE_DISCOUNT,
		TYPE_NOW,
		TYPE_ONLY,
		TYPE_FROMTO
	}
}
