package com.telnetro.brinemex.toolkit.models;

import android.text.TextUtils;
import android.util.Log;

import com.telnetro.brinemex.toolkit.internal.helpers.WebserviceHelper;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store information about a customer.
 * 
 *
 */
public class BOXCustomer
{
	private String _name;
	private String _email;
	private String _password;
	/**
	 * Starts as an empty array so toString can join it before any keys are set.
	 */
	private String[] _locationKeys = new String[0];
	private CustomerGender _gender;
	private Date _dateOfBirth;
	private boolean _profileFull = false;
	private boolean _receiveNewsletter = false;
	
	/**
	 * The possible gender values a customer can have.
	 *
	 */
	public enum CustomerGender
	{
		CUSTOMER_GENDER_UNDEFINED,
		CUSTOMER_GENDER_MALE,
		CUSTOMER_GENDER_FEMALE
	}
	
	/**
	 * Creates customer object with only an email address.
	 * @param email email address of customer.
	 */
	public BOXCustomer(String email)
	{
		_email = email;
	}
	
	/**
	 * Creates customer object with an email address and password.
	 * @param email email address of customer.
	 * @param password password of customer.
	 */
	public BOXCustomer(String email, String password)
	{
		_email = email;
		_password = password;
	}
	
	/**
	 * Returns an empty customer object, the email address is not yet provided.
	 * @return empty BOXCustomer object.
	 */
	public static BOXCustomer emptyCustomer()
	{
		// Empty strings, not null, so getAreRequiredFieldsValid reports false for this customer
		// until email and password are set.
		return new BOXCustomer("", "");
	}

	/**
	 * Sets the name of the customer.
	 * @param name string containting name value.
	 * @return BOXCustomer object.
	 */
	public BOXCustomer name(String name)
	{
		setName(name);
		return this;
	}

	/**
	 * Sets the password for the customer.
	 * @param password string containing password.
	 * @return BOXCustomer object.
	 */
	public BOXCustomer password(String password)
	{
		setPassword(password);
		return this;
	}

	/**
	 * Sets the email address for the customer.
	 * @param email string containing email address.
	 * @return BOXCustomer object.
	 */
	public BOXCustomer email(String email)
	{
		this.setEmail(email);
		return this;
	}

	/**
	 * Sets boolean whether customer receives a newsletter.
	 * @param receive boolean whether customer receives a newsletter.
	 * @return BOXCustomer object.
	 */
	public BOXCustomer receiveNewsletter(boolean receive)
	{
		this.setReceiveNewsletter(receive);
		return this;
	}

	/**
	 * Sets the CustomerGender for the customer.
	 * @param gender gender of customer.
	 * @return BOXCustomer object.
	 */
	public BOXCustomer gender(CustomerGender gender)
	{
		this.setGender(gender);
		return this;
	}

	/**
	 * Sets the birth date for the customer.
	 * @param date birth date of customer.
	 * @return BOXCustomer object.
	 */
	public BOXCustomer birthDate(Date date)
	{
		this.setBirthDate(date);
		return this;
	}

	/**
	 * Sets the location keys for the customer.
	 * @param keys array containing location keys.
	 * @return BOXCustomer object.
	 */
	public BOXCustomer locationKeys(String[] keys)
	{
		this.setLocationKeys(keys);
		return this;
	}

	/**
	 * Returns the email address of customer.
	 * @return string containing email address.
	 */
	public String getEmail()
	{
		return _email;
	}

	/**
	 * Return the password of customer.
	 * @return string containing password.
	 */
	public String getPassword()
	{
		return _password;
	}

	/**
	 * Returns the location keys of customer.
	 * @return array containing LocationKeys.
	 */
	public String[] getLocationKeys()
	{
		return _locationKeys;
	}

	/**
	 * Sets the location keys of customer.
	 * @param keys LocationKeys.
	 */
	public void setLocationKeys(String[] keys)
	{
		_locationKeys = keys;
	}

	/**
	 * Sets the email address of customer.
	 * @param email string containing email address.
	 */
	public void setEmail(String email)
	{
		_email = email;
	}

	/**
	 * Sets the password of customer.
	 * @param password string containing password.
	 */
	public void setPassword(String password)
	{
		_password = password;
	}

	/**
	 * Returns if the provided required fields are valid.
	 * @return true if the required fields are valid, false if not valid.
	 */
	public boolean getAreRequiredFieldsValid()
	{
		// getBirthDate never returns null, so the birth date test always holds. A gender never set
		// is null, which counts as undefined too.
		return (this.getEmail() != null
			&& this.getEmail().length() > 0
			&& this.getGender() != null
			&& this.getGender() != CustomerGender.CUSTOMER_GENDER_UNDEFINED
			&& this.getBirthDate() != null
			&& this.getPassword() != null
			&& this.getPassword().length() > 0);
	}

	/**
	 * Sets boolean whether customer receives a newsletter.
	 * @param n boolean whether customer receives a newsletter.
	 */
	public void setReceiveNewsletter(boolean n)
	{
		_receiveNewsletter = n;
	}

	/**
	 * Gets boolean whether customer receives a newsletter.
	 * @return boolean whether customer receives a newsletter.
	 */
	public boolean getReceiveNewsletter()
	{
		return _receiveNewsletter;
	}

	/**
	 * Sets the name of the customer.
	 * @param name string containting name value.
	 */
	public void setName(String name)
	{
		_name = name;
	}

	/**
	 * Gets the name of the customer.
	 * @return string containing name value.
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * Sets the CustomerGender for the customer.
	 * @param gender gender of customer.
	 */
	public void setGender(CustomerGender gender)
	{
		_gender = gender;
	}

	/**
	 * Gets the CustomerGender for the customer.
	 * @return gender of customer.
	 */
	public CustomerGender getGender()
	{
		return _gender;
	}

	/**
	 * Sets the birth date for the customer.
	 * @param d birth date of customer.
	 */
	public void setBirthDate(Date d)
	{
		_dateOfBirth = d;
	}

	/**
	 * Returns the birth date for the customer.
	 * If the date hasn't been set yet, return the current date.
	 * @return birth date of customer.
	 */
	public Date getBirthDate()
	{
		// The current time is stored on first call, so later calls return the same instant.
		if (_dateOfBirth == null)
			_dateOfBirth = Calendar.getInstance().getTime();
		
		return _dateOfBirth;
	}
	
	/**
	 * Returns description of customer object.
	 * @return customer description.
	 */
	@Override
	public String toString()
	{
		return "<BOXCustomer> " + getName() + " (email: " + getEmail() + ", retailerKeys: " + TextUtils.join(", ", getLocationKeys()) + ")";
	}

	/**
	 * Returns whether the profile information has been filled
	 * through setProfileData.
	 * @return
	 */
	public boolean getIsProfileFull()
	{
		return _profileFull;
	}

	/**
	 * Helper method to go through customer's profile data and populate this
	 * object with retrieved values.
	 * 
	 * @param profileData JSONObject containing the profile data.
	 */
	public void setProfileData(JSONObject profileData)
	{
		// A null profile is ignored and leaves every current value in place.
		if (profileData == null) return;

		try
		{
			// The full flag is set before the fields are read. A missing later field keeps the
			// earlier values applied and clears the flag again, so the profile is read anew.
			JSONObject fields = profileData.getJSONObject("Result").getJSONObject("ProfileFieldValues");
			this._profileFull = true;

			this.setName(fields.getString("FirstName"));
			this.setBirthDate(WebserviceHelper.getDateFromJSONPresentation(fields.getString("Birthday")));
			// Only the exact string "Yes" turns the newsletter on.
			this.setReceiveNewsletter((fields.getString("Newsletter").equals("Yes")));
			// Any value other than "Male" sets female.
			if (fields.getString("Gender").equals("Male"))
				this.setGender(CustomerGender.CUSTOMER_GENDER_MALE);
			else
				this.setGender(CustomerGender.CUSTOMER_GENDER_FEMALE);
			// Locations are newline separated: "a\nb" gives two keys, and an empty string gives
			// one empty key.
			this.setLocationKeys(fields.getString("Locations").split("\n"));

			Log.i("boxplosivetoolkit", "customer: " + toString());
		}
		catch (JSONException e)
		{
			Log.e("boxplosivetoolkit", "BOXCustomer setprofiledata error: " + e);
			e.printStackTrace();
			this._profileFull = false;
		}
	}
}
