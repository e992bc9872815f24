/*
 * Declares the contract for an address record. Subclasses convert it to and from JSON, copy its
 * fields into a string map for a form post, report whether it is valid, and render it as one
 * display string. Getters and setters cover the name, two street lines, city, state, zip, phone
 * and county, plus an integer referred-from id.
 */
package com.alnoro.wrenda.commonlibrary.base;

import java.util.HashMap;

import org.json.JSONObject;

public abstract class AddressBase {
    public abstract JSONObject jsonExport();
    public abstract void loadByJson(JSONObject jsonObject);
    
    /**
     * Returns nothing, so entries go into the map the caller passes in, and the caller keeps
     * ownership of that map.
     */
    public abstract void writeToPostData(HashMap<String, String> data);
    public abstract boolean isValid();
    
    public abstract String toAddressString();
    
    public abstract int getReferredFromId();
    public abstract void setReferredFromId(int referredFromId);
    
    public abstract String getFirstName();
    public abstract String getLastName();
    public abstract String getAddress1();
    public abstract String getAddress2();
    public abstract String getCity();
    public abstract String getState();
    public abstract String getZipCode();
    public abstract String getPhone();
    public abstract String getCounty();
    
    public abstract void setFirstName(String firstName);
    public abstract void setLastName(String lastName);
    public abstract void setAddress1(String address1);
    public abstract void setAddress2(String address2);
    public abstract void setCity(String city);
    public abstract void setState(String state);
    public abstract void setZipCode(String zipCode);
    public abstract void setPhone(String phone);
    public abstract void setCounty(String county);
}
