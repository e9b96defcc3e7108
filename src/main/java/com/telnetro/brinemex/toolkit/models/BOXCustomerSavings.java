/*
 * Reads the claimed, cleared and reserved savings counts once, from the response's Result object,
 * when constructed; the getters only return them.
 */
package com.telnetro.brinemex.toolkit.models;

import android.util.Log;

import org.json.JSONObject;

/**
 * Contains savings of customer.
 * 
 *
 */
public class BOXCustomerSavings
{
	private int _cleared = 0;
	private int _claimed = 0;
	private int _reserved = 0;
	
	public BOXCustomerSavings(JSONObject json)
	{
		try
		{
			// A missing key stops the reading at that point; counts read before it keep their
			// values and the rest stay 0, so a missing ClearedSavings leaves only claimed set.
			JSONObject result = json.getJSONObject("Result");
			
			this._claimed = result.getInt("ClaimedSavings");
			this._cleared = result.getInt("ClearedSavings");
			this._reserved = result.getInt("ReservedSavings");
		}
		catch (Exception e)
		{
			Log.e("boxplosivetoolkit", "BOXCustomerSavings error: " + e.toString());
			e.printStackTrace();
		}
	}
	
	public int getCleared() { return this._cleared; }
	public int getClaimed() { return this._claimed; }
	public int getReserved() { return this._reserved; }
}
