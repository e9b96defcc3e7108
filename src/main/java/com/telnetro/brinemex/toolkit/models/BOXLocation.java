/*
 * Models a location that can sit under a parent, forming a tree. addSubLocation links a child to
 * its parent and keeps the siblings sorted. The key, name, value and visibility getters then walk
 * up that parent chain rather than returning only the object's own fields. The fluent methods wrap
 * the setters so a location can be set up in one chained expression. Retailer stores come from a
 * JSON map given to setStores and are turned into BOXRetailer objects on first request.
 */
package com.telnetro.brinemex.toolkit.models;

import android.text.TextUtils;

import com.telnetro.utils.ArrayUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONObject;

public class BOXLocation {
	
	private String _key, _name, _value1, _value2;
	private ArrayList<BOXLocation> _subLocations;
	
	private ArrayList<BOXRetailer> _retailerStores = null;
	private JSONObject _stores = null;
	
	private int[] _ids;
	
	private boolean _public = true;
	
	private BOXLocation _parentLocation = null;
	
	public BOXLocation(String key) {
		this._key = key;
	}
	
	public BOXLocation key(String key) {
		this.setKey(key);
		return this;
	}
	
	public BOXLocation name(String name) {
		this.setName(name);
		return this;
	}
	
	public BOXLocation value1(String v) {
		this.setValue1(v);
		return this;
	}
	
	public BOXLocation value2(String v) {
		this.setValue2(v);
		return this;
	}
	
	public BOXLocation ids(int[] ids) {
		this.setIds(ids);
		return this;
	}
	
	public BOXLocation publicVisible(boolean publicVisible) {
		this.setPublicVisible(publicVisible);
		return this;
	}
	
	public JSONObject getStores() {
		return this._stores;
	}
	
	public void setStores(JSONObject jsn) {
		this._stores = jsn;
	}
	
	/**
	 * The list is built once, on the first call, from the keys of the stores map. Each key is
	 * parsed as the retailer id and its string value is used as the name. Entries that fail either
	 * step are skipped, and later setStores calls do not rebuild the cached list.
	 */
	public ArrayList<BOXRetailer> getRetailerStores() {
		
		if( this._retailerStores == null ) {
			this._retailerStores = new ArrayList<BOXRetailer>();
			Iterator<String> iter = this.getStores().keys();
			while (iter.hasNext()) {
				String storeID = iter.next();
				try {
					this._retailerStores.add(BOXRetailer.create(Integer.parseInt(storeID), this.getStores().getString(storeID)));
				} catch( Exception e ) { }
			}
		}
		
		return this._retailerStores;
	}
	
	public ArrayList<BOXLocation> getSubLocations() {
		return this._subLocations;
	}
	
	public void setParentLocation(BOXLocation location) {
		this._parentLocation = location;
	}
	
	public BOXLocation getParentLocation() {
		return this._parentLocation;
	}
	
	/**
	 * The parent is set before the sort because the comparator orders by getName, which includes
	 * the parent's name once the link exists.
	 */
	public void addSubLocation(BOXLocation subLocation) {
		
		if( this._subLocations == null ) this._subLocations = new ArrayList<BOXLocation>();
		
		subLocation.setParentLocation(this);
		this._subLocations.add(subLocation);
		
		Collections.sort(this._subLocations, new Comparator<BOXLocation>() {
			@Override
			public int compare(BOXLocation a, BOXLocation b) {
				return a.getName().compareTo(b.getName());
			}
		});
	}
	
	public String getKey() {
		// Keys are joined from the root down, so a child "ber" under "de" yields "de_ber".
		return this.getParentLocation() != null ? this.getParentLocation().getKey() + "_" + this._key : this._key;
	} public void 		setKey(String k) 		{ this._key = k; }
	
	public String getValue2() {
		// While a parent exists, the root ancestor's value is returned and this object's own value
		// is ignored; value1 and visibility follow the same rule.
		return this.getParentLocation() != null ? this.getParentLocation().getValue2() : this._value2;
	}
	
	public void 		setValue2(String v) { this._value2 = v; }
	
	public String getValue1() {
		return this.getParentLocation() != null ? this.getParentLocation().getValue1() : this._value1;
	}
	
	public void 		setValue1(String v) 	{ this._value1 = v; }
	public int[] 	getIds() 				{ return this._ids; } 
	public void 	setIds(int[] e) 		{ this._ids = e; }
	public String 	getName() {
		
		// Each ancestor adds a nested suffix, so "Mitte" under "Berlin" under "Germany" gives
		// "Mitte (Berlin (Germany))"; getShortName returns only the own name.
		return this.getParentLocation() != null ? this._name + " (" + this.getParentLocation().getName() + ")" : this._name;
	}
	
	public String getShortName() {
		return this._name;
	}
	
	public void 	setName(String n) 	{ this._name = n; }
	
	public void 	setPublicVisible(boolean e) { this._public = e; }
	public boolean getPublicVisible() { return this.getParentLocation() != null? this.getParentLocation().getPublicVisible() : this._public; }
	
	@Override
	public String toString() {
		
		return "<BOXLocation> ["+this.getKey()+"] "+this.getName()+" (storeIDs = "+TextUtils.join(", ", ArrayUtils.integerArrayToStringArray( this.getIds() ) )+", value1 = "+this.getValue1()+", value2 = "+this.getValue2()+", public = "+this.getPublicVisible()+")";
	}
	
}
