/*
 * Holds one address record as plain string fields and converts it to and from a flat JSON object
 * whose keys match the field names. jsonExport writes only non-null fields, and loadByJson reads
 * only keys that are present and not JSON null, so a round trip leaves absent fields null.
 * toAddressString, getReferredFromId and isValid return the fixed values null, 0 and false, and
 * writeToPostData adds nothing. getFullName and getCityStateZip build a display string from other
 * fields when their own field is empty.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.template;

import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.base.AddressBase;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MDTemplateAddressInfo extends AddressBase{
	
	protected String theCaption=null;
	protected String id=null;
	protected String firstName=null;
	protected String lastName=null;
	protected String fullName=null;
	/** address1 and address2 */
	protected String address1=null;
	protected String address2=null;
	protected String city=null;
	protected String county=null;
	protected String state=null;
	protected String zipCode=null; 
	protected String phone=null;
	/**
	 * country and address3 have no getter or setter here; only loadByJson sets them and only
	 * jsonExport reads them.
	 */
	protected String country=null;
	protected String address3=null;
	
	protected String MONOGRAM=null;
	protected String cityStateZip=null;
	
	
	public MDTemplateAddressInfo() {
		super();
	}
	
	/**
	 * Returns an empty object when every field is null; it returns null only if a put throws
	 * JSONException.
	 */
	@Override
	public JSONObject jsonExport() {
		try {
			JSONObject json=new JSONObject();
			if(id!=null)
				json.put("id",id);
			if(this.theCaption!=null)
				json.put("theCaption", theCaption);
			if(firstName!=null)
				json.put("firstName", firstName);
			if(lastName!=null)
				json.put("lastName", lastName);
			if(fullName!=null)
				json.put("fullName", fullName);
			if(address1!=null)
				json.put("address1", address1);
			if(address2!=null)
				json.put("address2", address2);
			if(address3!=null)
				json.put("address3", address3);
			if(city!=null)
				json.put("city", city);
			if(county!=null)
				json.put("county", county);
			if(state!=null)
				json.put("state", state);
			if(zipCode!=null)
				json.put("zipCode", zipCode);
			if(phone!=null)
				json.put("phone", phone);
			if(country!=null)
				json.put("country", country);
			if(MONOGRAM!=null)
				json.put("MONOGRAM",MONOGRAM);
			if(cityStateZip!=null)
				json.put("cityStateZip",cityStateZip);
			
			return json;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	

	@Override
	public void loadByJson(JSONObject jsonData) {
		try {
			if(!jsonData.isNull("id"))
			{
				this.id = jsonData.getString("id");
			}
			if(!jsonData.isNull("theCaption"))
			{
				this.theCaption =jsonData.getString("theCaption");
			}
			if(!jsonData.isNull("firstName"))
			{
				this.firstName =jsonData.getString("firstName");
			}
			if(!jsonData.isNull("lastName"))
			{
				this.lastName =jsonData.getString("lastName");
			}
			if(!jsonData.isNull("fullName"))
				fullName = jsonData.getString("fullName");
			if(!jsonData.isNull("address1"))
				{
					this.address1 = jsonData.getString("address1");
				}
			if(!jsonData.isNull("address2"))
			{
				this.address2 =jsonData.getString("address2");
			}
			
			if(!jsonData.isNull("address3"))
			{
				this.address3 =jsonData.getString("address3");
			}
			if(!jsonData.isNull("city"))
			{
				this.city =jsonData.getString("city");
			}
			if(!jsonData.isNull("county"))
			{
				this.county =jsonData.getString("county");
			}
			if(!jsonData.isNull("state"))
			{
				this.state =jsonData.getString("state");
			}
			if(!jsonData.isNull("zipCode"))
			{
				this.zipCode =jsonData.getString("zipCode");
			}
			if(!jsonData.isNull("phone"))
			{
				this.phone =jsonData.getString("phone");
			}
			if(!jsonData.isNull("country"))
			{
				this.country =jsonData.getString("country");
			}
			if(!jsonData.isNull("MONOGRAM"))
			{
				this.MONOGRAM =jsonData.getString("MONOGRAM");
			}
			if(!jsonData.isNull("cityStateZip"))
			{
				this.cityStateZip =jsonData.getString("cityStateZip");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Leaves the map untouched, so this record adds no post parameters.
	 */
	@Override
	public void writeToPostData(HashMap<String, String> data) {
		
	}

	@Override
	public String getFirstName() {
		return firstName;
	}


	@Override
	public String getLastName() {
		return lastName;
	}


	@Override
	public String getAddress1() {
		return address1;
	}


	@Override
	public String getAddress2() {
		return address2;
	}


	@Override
	public String getCity() {
		return city;
	}


	@Override
	public String getCounty() {
		return county;
	}


	@Override
	public String getZipCode() {
		return zipCode;
	}


	@Override
	public String getState() {
		return state;
	}


	@Override
	public String getPhone() {
		return phone;
	}


	@Override
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}


	@Override
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}


	@Override
	public void setAddress1(String address1) {
		this.address1 = address1;
	}


	@Override
	public void setAddress2(String address2) {
		this.address2 = address2;
	}


	@Override
	public void setCity(String city) {
		this.city = city;
	}


	@Override
	public void setCounty(String county) {
		this.county = county;
	}


	@Override
	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}


	@Override
	public void setState(String state) {
		this.state = state;
	}


	@Override
	public void setPhone(String phone) {
		this.phone = phone;
	}


	@Override
	public String toAddressString() {
		return null;
	}


	@Override
	public void setReferredFromId(int reffredId) {
	}


	@Override
	public int getReferredFromId() {
		return 0;
	}


	/**
	 * Reports false whatever the fields hold.
	 */
	@Override
	public boolean isValid() {
		return false;
	}
	
	public void setMONOGRAM(String monogram){
		this.MONOGRAM=monogram;
	}
	public void setTheCaption(String theCaption){
		this.theCaption =theCaption;
	}
	
	public void setId(String id){
		this.id = id;
	}
	public void setFullName(String fullName){
		this.fullName = fullName;
	}
	
	public void setCityStateZip(String cityStateZip){
		this.cityStateZip = cityStateZip; 
	}
	
	public String getMONOGRAM(){
		return MONOGRAM;
	}
	public String getTheCaption(){
		return theCaption ;
	}
	
	public String getId(){
		return this.id;
	}
	/**
	 * Used when fullName is null or "": firstName "Ana" and lastName "Lee" give "Ana Lee". A null
	 * part appears as the text null.
	 */
	public String getFullName(){
		if(TextUtils.isEmpty(fullName))
			return  firstName+" "+lastName;
		return fullName;
	}
	
	/**
	 * Used when cityStateZip is empty: "Austin", "TX", "78701" give "Austin, TX, 78701", and an
	 * empty city gives "TX, 78701". The comma check treats null as empty, but a null part still
	 * prints as null.
	 */
	public String getCityStateZip(){
		if(TextUtils.isEmpty(cityStateZip))			
			return city+(TextUtils.isEmpty(city)?"":", ")+state+(TextUtils.isEmpty(state)?"":", ")+zipCode;
		else
			return cityStateZip;
	}

}
