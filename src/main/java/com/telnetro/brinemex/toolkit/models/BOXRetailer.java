/*
 * Holds one retailer as an integer id and a name; the static factory fills both through the
 * setters, and BOXLocation builds each store-map entry into a retailer this way.
 */
package com.telnetro.brinemex.toolkit.models;

public class BOXRetailer {
	
	private String 	_name;
	private int 	_id;
	
	public static BOXRetailer create(int id, String name) {
		
		BOXRetailer r = new BOXRetailer();
		
		r.setName(name);
		r.setID(id);
		
		return r;
	}
	
	public String 	getName() 	{ return this._name; }
	public int 		getID() 	{ return this._id; }
	
	public void 	setName(String _name) 	{ this._name = _name; }
	public void 	setID(int id) 			{ this._id = id; }
	
	@Override
	public String toString() {
		return "<BOXRetailer> ["+this.getID()+"] "+this.getName();
	}
}
