/*
 * Mutable holder for a package's name, id and price as strings; each is null until its setter
 * runs, and the getters return the fields as stored.
 */
package net.mellato.app;

public class Package {

	String package_name = null;
	String package_id = null;
    String package_price = null;
	
	public void SetName(String name){
		package_name = name;
	}	
	
	public String GetName(){
		return package_name;
	}
	
	public void SetId(String id){
		package_id = id;
	}
	
	public String GetId(){
		return package_id;
	}
	
	public void SetPrice(String price){
		package_price = price;
	}
	
	public String GetPrice(){
		return package_price;
	}

}
