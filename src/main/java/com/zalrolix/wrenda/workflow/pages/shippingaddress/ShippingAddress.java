/*
 * Holds one shipping address as public string fields and converts it between the server JSON form
 * (loadByJson and jsonExport), form post parameters (writeToPostData), a reduced log JSON, and
 * several display strings. Parsing and formatting branch on CountryLocale checks, so the same
 * fields are read and laid out differently for Italy, the Netherlands, Belgium, France, Poland,
 * the UK, India and the US. Unset fields stay null, and most exporters skip null fields instead of
 * writing empty values. A list cell view is built on demand, cached in a transient field, and
 * linked back to this object.
 */
package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import android.content.Context;
import android.text.TextUtils;

import com.alnoro.wrenda.commonlibrary.base.AddressBase;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper.AddressOptionEnum;
import com.zalrolix.wrenda.workflow.pages.addressbook.AddressCellView;
import com.zalrolix.wrenda.workflow.pages.addressbook.AddressCellViewWithButtons;
import com.zalrolix.wrenda.workflow.pages.addressbook.AddressOptionItemSectionInfo;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ShippingAddress extends AddressBase implements Serializable, Cloneable {
	/**
	 * Null until it is loaded or assigned, and exported under the key "id" only when it is set.
	 */
	public String id = null;

	public String firstName = null;
	public String lastName = null;
	public String address1 = null;
	/**
	 * Sent under its own key, and under "numero_civico" for streetNumber. For IT, NL and BE,
	 * loadByJson joins the two into address1 when both are non-empty.
	 */
	public String via = null;
	public String streetNumber = null;
	public String address2 = null;
	public String address3 = null;
	public String address4 = null;
	public String city = null;
    public String county = null;
	public String state = null;
	public String zipCode = null;
	public String phone = null;
	public String referredFromOtherText = null;
	public String country = null;
	public String inmate = null;
	/**
	 * The value -1 means unset. Only writeToPostData sends this field; jsonExport and loadByJson
	 * never read or write it.
	 */
	public int finishCorrectionalFacility = -1;


	/**
	 * The value -1 is a sentinel that keeps this field out of both exports. loadByJson also falls
	 * back to -1 when the incoming text is not an integer.
	 */
	public int referredFromId = -1;
	public boolean isDefault = false;
	public boolean isFlagged = false;
	public boolean isSelected = false;

	/**
	 * Filled from "last_used" by loadByJson, which resets it to 0 on a parse failure. No exporter
	 * in this class writes it.
	 */
	public int lastUsed = 0;
	/**
	 * Kept as a string flag. isPrisonAddress counts only the exact text "1" as true, and
	 * setIsPrison writes that value.
	 */
	public String isPrison = null;

	/**
	 * Transient, so it is never serialized. After deserialization it starts as null, and
	 * getAddressCellView rebuilds it on the next call.
	 */
	private transient AddressCellView cellView = null;

	/**
	 * Uses long key names such as address1 and zipCode, where jsonExport uses addr1 and zip. It
	 * leaves out name, phone and id. It returns null only when a put throws JSONException.
	 */
	public JSONObject jsonExportForLog() {
		try {
			JSONObject addr = new JSONObject();
			if (this.address1 != null) {
				addr.put("address1", this.address1);
			}
			if (this.address2 != null) {
				addr.put("address2", this.address2);
			}
			if (this.address3 != null) {
				addr.put("address3", this.address3);
			}
			if (this.address4 != null) {
				addr.put("address4", this.address4);
			}

			if (this.city != null) {
				addr.put("city", this.city);
			}

			if (this.country != null) {
				addr.put("country", this.country);
			}
			if (this.state != null) {
				addr.put("state", this.state);
			}
			if (this.zipCode != null) {
				addr.put("zipCode", this.zipCode);
			}
			return addr;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public JSONObject jsonExport() {
		try {
			JSONObject addr = new JSONObject();
			if (this.id != null) {
				addr.put("id", this.id);
			}
			if (this.firstName != null) {
				addr.put("first_name", this.firstName);
			}
			if (this.lastName != null) {
				addr.put("last_name", this.lastName);
			}
			if (this.address1 != null) {
				addr.put("addr1", this.address1);
			}
			if (this.via != null) {
				addr.put("via", this.via);
			}
			if (this.streetNumber != null) {
				addr.put("numero_civico", this.streetNumber);
			}
			if (this.country != null) {
				addr.put("country", this.country);
			}
			if (this.address2 != null) {
				addr.put("addr2", this.address2);
			}
			if (this.address3 != null) {
				addr.put("addr3", this.address3);
			}
			if (this.address4 != null) {
				addr.put("addr4", this.address4);
			}

			if (this.city != null) {
				addr.put("city", this.city);
			}
            if (this.county != null) {
                addr.put("county", this.county);
            }
			if (this.state != null) {
				addr.put("state", this.state);
			}
			if (this.zipCode != null) {
				addr.put("zip", this.zipCode);
			}
			if (this.phone != null) {
				addr.put("phone", this.phone);
			}
			// Concatenating with "" sends the number as text. loadByJson reads it back with
			// getString and Integer.parseInt.
			if (this.referredFromId != -1) {
				addr.put("referredFromId", "" + this.referredFromId);
			}
			if (this.referredFromOtherText != null) {
				addr.put("referredFromOtherText", this.referredFromOtherText);
			}
			addr.put("is_default", this.isDefault ? "1" : "0");
			if (this.inmate != null) {
				addr.put("inmate", this.inmate);
			}
			if (this.isPrison != null) {
				addr.put("is_prison", this.isPrison);
			}

			return addr;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public void loadByJson(JSONObject json) {
		try {
			if (!json.isNull("id")) {
				this.id = json.getString("id");
			}
			if (!json.isNull("first_name")) {
				this.firstName = json.getString("first_name");
			}
			if (!json.isNull("last_name")) {
				this.lastName = json.getString("last_name");
			}
			if (!json.isNull("addr1")) {
				this.address1 = json.getString("addr1");
			}
			if (!json.isNull("via")) {
				this.via = json.getString("via");
			}
			if (!json.isNull("numero_civico")) {
				this.streetNumber = json.getString("numero_civico");
			}
			if (!json.isNull("country")) {
				this.country = json.getString("country");
			}
			if (!json.isNull("addr2")) {
				this.address2 = json.getString("addr2");
			}
			if (!json.isNull("addr3")) {
				this.address3 = json.getString("addr3");
			}
			// The second read of addr3 also requires non-empty text. In the UK, an empty or
			// missing addr3 is filled from county. For example, addr3 "" with county "Kent" gives
			// address3 "Kent".
			boolean hasAddr3 = json.isNull("addr3") ? false : !TextUtils.isEmpty(json.getString("addr3"));
			if(hasAddr3){
				this.address3 = json.getString("addr3");
			}else if(CountryLocale.isUK() && !json.isNull("county") && !hasAddr3){
				this.address3 = json.getString("county");
			}
			if (!json.isNull("addr4")) {
				this.address4 = json.getString("addr4");
			}

			if (!json.isNull("city")) {
				this.city = json.getString("city");
			}
			// For these locales, state falls back to county and then to "". For example, with no
			// state and county "MI", both state and county end up as "MI".
			if(CountryLocale.isIT() || CountryLocale.isNL() || CountryLocale.isBE()) {
				if (!json.isNull("state")) {
					this.state = json.optString("state");
				} else if (!json.isNull("county")) {
					this.state = json.optString("county");
				} else {
					this.state = "";
				}
				if (!json.isNull("state")) {
					this.state = json.getString("state");
				}
				// County becomes "" rather than null when it is absent, in both branches. The
				// formatters test it with TextUtils.isEmpty, so an empty county takes their
				// no-county path.
				if(!json.isNull("county")) {
					this.county = json.getString("county");
				}else{
					this.county = "";
				}
				// Has to run after via and numero_civico have been read above. For example, via
				// "Via Roma" and streetNumber "10" give address1 "Via Roma, 10". If either is
				// empty, address1 keeps its addr1 value.
				if(!TextUtils.isEmpty(via) && !TextUtils.isEmpty(streetNumber)){
					this.address1 = via + ", " + streetNumber;
				}
			}else {
				if (!json.isNull("state")) {
					this.state = json.getString("state");
				}
				if(!json.isNull("county")) {
					this.county = json.getString("county");
				}else{
					this.county = "";
				}
			}
			if (!json.isNull("zip")) {
				this.zipCode = json.getString("zip");
			}
			if (!json.isNull("phone")) {
				this.phone = json.getString("phone");
			}
			if (!json.isNull("referredFromId")) {
				try {
					this.referredFromId = Integer.parseInt(json.getString("referredFromId"));
				} catch (Exception e) {
					this.referredFromId = -1;
				}
			}

			if (!json.isNull("referredFromOtherText")) {
				this.referredFromOtherText = json.getString("referredFromOtherText");
			}
			if (!json.isNull("is_default")) {
				try {
					// Only the exact string "1" marks the address as default. Any other text makes
					// it false.
					this.isDefault = json.getString("is_default").equals("1");
				} catch (Exception e) {
					this.isDefault = false;
				}
			}
			if (!json.isNull("last_used")) {
				try {
					this.lastUsed = json.getInt("last_used");
				} catch (Exception e) {
					this.lastUsed = 0;
				}
			}
			
			// optString returns "" for a missing key, so after a full pass these two fields are ""
			// rather than null. Both exporters then send them as empty strings.
			this.inmate = json.optString("inmate");
			this.isPrison = json.optString("is_prison");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void writeToPostData(HashMap<String, String> params) {
		if (params == null) {
			return;
		}
		try {
			if (this.id != null) {
				params.put("id", this.id);
			}
			if (this.firstName != null) {
				params.put("first_name", this.firstName);
			}
			if (this.lastName != null) {
				params.put("last_name", this.lastName);
			}
			if (this.inmate != null) {
				params.put("inmate", this.inmate);
			}
            if (this.finishCorrectionalFacility != -1) {
                params.put("finish_correctional_facility", String.valueOf(this.finishCorrectionalFacility));
            }
			if (this.address1 != null) {
				params.put("addr1", this.address1);
			}
			if (this.via != null) {
				params.put("via", this.via);
			}
			if (this.streetNumber != null) {
				params.put("numero_civico", this.streetNumber);
			}
			if (this.country != null) {
				params.put("country", this.country);
			}
			// Each of addr2, addr3 and addr4 is always sent, as an empty string when the field is
			// null. Every other field is skipped when it is null.
			String tempAddress = this.address2==null ? "" : this.address2;
			params.put("addr2", tempAddress);

			tempAddress = this.address3==null ? "" : this.address3;
			params.put("addr3", tempAddress);

			tempAddress = this.address4==null ? "" : this.address4;
			params.put("addr4", tempAddress);

			if (this.city != null) {
				params.put("city", this.city);
			}

            if (this.county != null) {
                params.put("county", this.county);
            }


			if (this.state != null) {
				params.put("state", this.state);
			}
			if (this.zipCode != null) {
				params.put("zip", this.zipCode);
			}
			if (this.phone != null) {
				params.put("phone", this.phone);
			}
			if (this.referredFromId != -1) {
				params.put("referredFromId", "" + this.referredFromId);
			}
			if (this.referredFromOtherText != null) {
				params.put("referredFromOtherText", this.referredFromOtherText);
			}
			if (this.isPrison != null) {
				params.put("is_prison", this.isPrison);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Maps each address part to a start and end character offset in a rendered address text. Only
	 * the final branch of each county case puts entries in the map; the FR/BE and IT branches
	 * build a string and return an empty map. In that final branch, address1, city, state and
	 * zipCode must be non-null, because their length() is read.
	 */
	public HashMap<AddressOptionEnum, AddressOptionItemSectionInfo> analysisOptionItemInfo() {
		HashMap<AddressOptionEnum, AddressOptionItemSectionInfo> result = new HashMap<AddressOptionEnum, AddressOptionItemSectionInfo>();
		AddressOptionItemSectionInfo sectionInfo;
		if(!TextUtils.isEmpty(county)) {
			String allTowns = "";
			if (CountryLocale.isFR() || CountryLocale.isBE()) {
				allTowns = this.address1 + (this.address2 !=null && !this.address2.isEmpty() ? "\n" + this.address2 : "") + "\n" + this.zipCode + " " + this.city + ", " + this.county;
				if(!TextUtils.isEmpty(this.state)){
				}
			} else if (CountryLocale.isIT()) {
				allTowns = this.address1 +
						(this.address2 != null && !this.address2.isEmpty() ? "\n" + this.address2 : "") +
						"\n" + this.zipCode + " " + this.city + " " + this.county + " " + this.state;
			} else {
				//address1
				allTowns = this.address1 +
						(this.address2 != null && !this.address2.isEmpty() ? "\n" + this.address2 : "") +
						"\n";
				sectionInfo = new AddressOptionItemSectionInfo(AddressOptionEnum.OPTION_INDEX_ADDRESS1, 0, this.address1.length());
				result.put(AddressOptionEnum.OPTION_INDEX_ADDRESS1, sectionInfo);

				//address2
				if(!TextUtils.isEmpty(this.address2)) {
					sectionInfo = new AddressOptionItemSectionInfo(AddressOptionEnum.OPTION_INDEX_ADDRESS2, this.address1.length(), (this.address1 + this.address2).length());
					result.put(AddressOptionEnum.OPTION_INDEX_ADDRESS2, sectionInfo);
				}

				//city
				allTowns = this.address1 +
						(this.address2 != null && !this.address2.isEmpty() ? "\n" + this.address2 : "") +
						"\n";
				// Offsets follow the layout "address1[\naddress2]\ncity, [county, ]state zip" used
				// by the last branch of correctionToAddressString. For example, address1 "12 Elm
				// St", no address2 and city "Austin" give a city range of 10 to 16.
				sectionInfo = new AddressOptionItemSectionInfo(AddressOptionEnum.OPTION_INDEX_CITY, allTowns.length(), allTowns.length() + this.city.length());
				result.put(AddressOptionEnum.OPTION_INDEX_CITY, sectionInfo);

				//state
				allTowns = this.address1 +
						(this.address2 != null && !this.address2.isEmpty() ? "\n" + this.address2 : "") +
						"\n" +
						this.city + ", " +
						this.county + ", ";
				sectionInfo = new AddressOptionItemSectionInfo(AddressOptionEnum.OPTION_INDEX_STATE, allTowns.length(), allTowns.length() + this.state.length());
				result.put(AddressOptionEnum.OPTION_INDEX_STATE, sectionInfo);

				//zipcode
				allTowns = this.address1 +
						(this.address2 != null && !this.address2.isEmpty() ? "\n" + this.address2 : "") +
						"\n" +
						this.city + ", " +
						this.county + ", " +
						this.state + " ";
				sectionInfo = new AddressOptionItemSectionInfo(AddressOptionEnum.OPTION_INDEX_ZIPCODE, allTowns.length(), allTowns.length() + this.zipCode.length());
				result.put(AddressOptionEnum.OPTION_INDEX_ZIPCODE, sectionInfo);
			}
		}else{
			String allTowns = "";
			if (CountryLocale.isFR() || CountryLocale.isBE()) {
				allTowns = this.address1 + (this.address2 !=null && !this.address2.isEmpty() ? "\n" + this.address2 : "") + "\n" + this.zipCode + " " + this.city;
				if(!TextUtils.isEmpty(this.state)){
				}
			} else if (CountryLocale.isIT()) {
				allTowns = this.address1 +
						(this.address2 != null && !this.address2.isEmpty() ? "\n" + this.address2 : "") +
						"\n" + this.zipCode + " " + this.city + " "  + this.state;
			} else {
				//address1
				allTowns = this.address1 +
						(this.address2 != null && !this.address2.isEmpty() ? "\n" + this.address2 : "") +
						"\n";
				sectionInfo = new AddressOptionItemSectionInfo(AddressOptionEnum.OPTION_INDEX_ADDRESS1, 0, this.address1.length());
				result.put(AddressOptionEnum.OPTION_INDEX_ADDRESS1, sectionInfo);

				//address2
				if(!TextUtils.isEmpty(this.address2)) {
					sectionInfo = new AddressOptionItemSectionInfo(AddressOptionEnum.OPTION_INDEX_ADDRESS2, this.address1.length(), (this.address1 + this.address2).length());
					result.put(AddressOptionEnum.OPTION_INDEX_ADDRESS2, sectionInfo);
				}

				//city
				allTowns = this.address1 +
						(this.address2 != null && !this.address2.isEmpty() ? "\n" + this.address2 : "") +
						"\n";
				sectionInfo = new AddressOptionItemSectionInfo(AddressOptionEnum.OPTION_INDEX_CITY, allTowns.length(), allTowns.length() + this.city.length());
				result.put(AddressOptionEnum.OPTION_INDEX_CITY, sectionInfo);

				//state
				allTowns = this.address1 +
						(this.address2 != null && !this.address2.isEmpty() ? "\n" + this.address2 : "") +
						"\n" +
						this.city + ", ";
				// Continuing the example with no county, "12 Elm St\nAustin, " is 18 characters
				// long, so state "TX" covers 18 to 20 and zip "78701" covers 21 to 26.
				sectionInfo = new AddressOptionItemSectionInfo(AddressOptionEnum.OPTION_INDEX_STATE, allTowns.length(), allTowns.length() + this.state.length());
				result.put(AddressOptionEnum.OPTION_INDEX_STATE, sectionInfo);

				//zipcode
				allTowns = this.address1 +
						(this.address2 != null && !this.address2.isEmpty() ? "\n" + this.address2 : "") +
						"\n" +
						this.city + ", " +
						this.state + " ";
				sectionInfo = new AddressOptionItemSectionInfo(AddressOptionEnum.OPTION_INDEX_ZIPCODE, allTowns.length(), allTowns.length() + this.zipCode.length());
				result.put(AddressOptionEnum.OPTION_INDEX_ZIPCODE, sectionInfo);
			}
		}
		return result;
	}

	/**
	 * Builds a multi-line address whose layout depends on the locale and on whether county is
	 * non-empty. Parts that are concatenated without a TextUtils guard appear as the text null
	 * when they are null.
	 */
	public String correctionToAddressString(){
		String allTowns = "";
		if(!TextUtils.isEmpty(county)){
			if (CountryLocale.isFR() || CountryLocale.isBE() || CountryLocale.isPL()) {
				// For example, "1 Rue Neuve" with zip "75001" and city "Paris" gives "1 Rue
				// Neuve\n75001 Paris, <county>". A non-empty state adds ", <state>" at the end.
				allTowns = this.address1 + (this.address2 !=null && !this.address2.isEmpty() ? "\n" + this.address2 : "") + "\n" + this.zipCode + " " + this.city + ", " + this.county;
				if(!TextUtils.isEmpty(this.state)){
					allTowns = allTowns + ", " + this.state;
				}
			} else if (CountryLocale.isIT()) {
				allTowns = this.address1 +
						(this.address2 != null && !this.address2.isEmpty() ? "\n" + this.address2 : "") +
						"\n" + this.zipCode + " " + this.city + " " +  this.county + " " + this.state;
			} else if (CountryLocale.isUK()) {
				// address3 is appended to the address2 line, and then "city, state zip" goes on
				// the next line. This branch is the same in both county cases, so the UK output
				// never shows county.
				allTowns = this.address1 +
						(this.address2 != null && !this.address2.isEmpty() ? "\n" + this.address2 : "") +
						(this.address3 != null && !this.address3.isEmpty() ? "，" + this.address3 : "") +
						"\n" + (TextUtils.isEmpty(this.city) ? "" : this.city) + ", " +
						(!TextUtils.isEmpty(this.state) ? this.state : "") + " " + this.zipCode;
			} else{
				allTowns = this.address1 +
						(this.address2 != null && !this.address2.isEmpty() ? "\n" + this.address2 : "") +
						"\n" + this.city + ", " + this.county + ", " + this.state + " " + this.zipCode;
			}
		}else{
			if (CountryLocale.isFR() || CountryLocale.isBE() || CountryLocale.isPL()) {
				allTowns = this.address1 + (this.address2 !=null && !this.address2.isEmpty() ? "\n" + this.address2 : "") + "\n" + this.zipCode + " " + this.city;
				if(!TextUtils.isEmpty(this.state)){
					allTowns = allTowns + ", " + this.state;
				}
			} else if (CountryLocale.isIT()) {
				allTowns = this.address1 +
						(this.address2 != null && !this.address2.isEmpty() ? "\n" + this.address2 : "") +
						"\n" + this.zipCode + " " + this.city + " " + this.state;
			} else if (CountryLocale.isUK()) {
				allTowns = this.address1 +
						(this.address2 != null && !this.address2.isEmpty() ? "\n" + this.address2 : "") +
						(this.address3 != null && !this.address3.isEmpty() ? "，" + this.address3 : "") +
						"\n" + (TextUtils.isEmpty(this.city) ? "" : this.city) + ", " +
						(!TextUtils.isEmpty(this.state) ? this.state : "") + " " + this.zipCode;
			} else {
				allTowns = this.address1 +
						(this.address2 != null && !this.address2.isEmpty() ? "\n" + this.address2 : "") +
						"\n" + this.city + ", " + this.state + " " + this.zipCode;
			}
		}

		return allTowns;
	}

	@Override
	public String toAddressString() {
		String addr = this.address1;
		if (CountryLocale.isIT()) {
			addr = (TextUtils.isEmpty(this.address1) ? "" : this.address1) + " " + (TextUtils.isEmpty(this.address2) ? "" : this.address2);
		}
		return addr.replace("\n", " ");
	}

	/**
	 * Returns "" for IT because toAddressString already includes address2 there.
	 */
	public String toAddressTwoString() {
		if (CountryLocale.isIT()) {
			return "";
		}
		return this.address2;
	}

	/**
	 * address3 is shown only for India and the UK. For the UK, loadByJson may have filled it from
	 * county.
	 */
	public String toAddressThreeString(){
		if(CountryLocale.isIN() || CountryLocale.isUK()){
			return this.address3;
		}

		return "";
	}

	/**
	 * An empty county still leaves its separators in place. For example, the default layout with
	 * city "Austin", no county, state "TX" and zip "78701" gives "Austin,  TX 78701", with two
	 * spaces.
	 */
	public String toTownCountryPostcode() {
		if (CountryLocale.isFR() || CountryLocale.isBE()) {
			return this.zipCode + " " + (TextUtils.isEmpty(this.city) ? "" : this.city) + " " + (TextUtils.isEmpty(this.county) ? "" : this.county) + " " + (!TextUtils.isEmpty(this.state) ? this.state : "");
		} else if (CountryLocale.isIT() || CountryLocale.isPL()) {
			return this.zipCode + " " + (TextUtils.isEmpty(this.city) ? "" : this.city) + " " + (!TextUtils.isEmpty(this.state) ? this.state : "");
		} else if(CountryLocale.isUK()){
			return (TextUtils.isEmpty(this.city) ? "" : this.city) + ",  " + (!TextUtils.isEmpty(this.state) ? this.state : "") + " " + this.zipCode;
		}

		return (TextUtils.isEmpty(this.city) ? "" : this.city) + ", " + (TextUtils.isEmpty(this.county) ? "" : this.county) + " " + (!TextUtils.isEmpty(this.state) ? this.state : "") + " " + this.zipCode;
	}

	/**
	 * Replaces the cached view every time, whereas getAddressCellView builds one only when the
	 * cache is empty. If the constructor throws, the old cache is kept. If setAddress throws, the
	 * new view stays cached anyway.
	 */
	public void renewCellView(Context context) {
		try {
			this.cellView = new AddressCellViewWithButtons(context);
			this.cellView.addressContext = this;
			this.cellView.setAddress(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Built on first use and reused after that. Returns null if building the view threw and
	 * nothing was cached before.
	 */
	public AddressCellView getAddressCellView(Context context) {
		try {
			if (this.cellView == null) {
				this.cellView = new AddressCellViewWithButtons(context);
				this.cellView.addressContext = this;
				this.cellView.setAddress(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return this.cellView;
	}

	/**
	 * The next getAddressCellView call then builds a new view from whatever Context it is given.
	 */
	public void clearCellView() {
		this.cellView = null;
	}

	public String getFirstName() {
		return this.firstName;
	}

	public String getLastName() {
		return this.lastName;
	}

	public String getAddress1() {
		return this.address1;
	}

	public String getAddress2() {
		return this.address2;
	}

	public String getCity() {
		return this.city;
	}

    public String getCounty() {return  this.county; }

	public String getZipCode() {
		return this.zipCode;
	}

	public String getState() {
		return this.state;
	}

	public String getPhone() {
		return this.phone;
	}

	public int getReferredFromId() {
		return this.referredFromId;
	}

	public void setFirstName(String s) {
		this.firstName = s;
	}

	public void setLastName(String s) {
		this.lastName = s;
	}

	public void setAddress1(String s) {
		this.address1 = s;
	}

	public void setAddress2(String s) {
		this.address2 = s;
	}

	public void setCity(String s) {
		this.city = s;
	}

    public void setCounty(String s) {this.county = s;}

	public void setZipCode(String s) {
		this.zipCode = s;
	}

	public void setState(String s) {
		this.state = s;
	}

	public void setPhone(String s) {
		this.phone = s;
	}

	public void setReferredFromId(int s) {
		this.referredFromId = s;
	}

	/**
	 * The comparison ignores case. Apart from address2, the fields of other must be non-null or
	 * equalsIgnoreCase throws. A null field on this side just makes the result false.
	 */
	public boolean isEqual(ShippingAddress other) {
		if (other == null) {
			Logger.error("FBYShippingAddress", "isEqual--->address==null");
			return false;
		}
		// Both branches compare first and last name, address1, address2, city, zip and
		// referredFromId. Only the US branch also compares state. County, address3, address4,
		// phone and id are never compared.
		boolean isEqual = false;
		if (CountryLocale.isUS()) {
			isEqual = other.firstName.equalsIgnoreCase(this.firstName) &&
					other.lastName.equalsIgnoreCase(this.lastName) &&
					other.address1.equalsIgnoreCase(this.address1) &&
					(other.address2 == null ? this.address2 == null : other.address2.equalsIgnoreCase(this.address2)) &&
					other.city.equalsIgnoreCase(this.city) &&
					other.state.equalsIgnoreCase(this.state) &&
					other.zipCode.equalsIgnoreCase(this.zipCode) &&
					other.referredFromId == this.referredFromId;
		} else {
			isEqual = other.firstName.equalsIgnoreCase(this.firstName) &&
					other.lastName.equalsIgnoreCase(this.lastName) &&
					other.address1.equalsIgnoreCase(this.address1) &&
					(other.address2 == null ? this.address2 == null : other.address2.equalsIgnoreCase(this.address2)) &&
					other.city.equalsIgnoreCase(this.city) &&
					other.zipCode.equalsIgnoreCase(this.zipCode) &&
					other.referredFromId == this.referredFromId;
		}
		return isEqual;
	}

	public boolean isPrisonAddress() {
		// The "" that loadByJson stores for a missing is_prison key reads as false here.
		return "1".equals(this.isPrison);
	}

	public void setIsPrison() {
		this.isPrison = "1";
	}

	/**
	 * Writes a name line, then each non-empty address line, then "state zip". For example: "Ann
	 * Lee\n1 Main\nReno\nNV 89501". The newline before state is always added, so the text ends
	 * with "\n" when state and zip are both empty. An empty firstName leaves a leading space
	 * before lastName.
	 */
	public String getFormatedString() {
		StringBuffer sb = new StringBuffer();
		if (!TextUtils.isEmpty(this.firstName)) {
			sb.append(this.firstName);
		}
		if (!TextUtils.isEmpty(this.lastName)) {
			sb.append(" ").append(this.lastName);
		}
		if (!TextUtils.isEmpty(this.address1)) {
			sb.append("\n").append(this.address1);
		}
		if (!TextUtils.isEmpty(this.address2)) {
			sb.append("\n").append(this.address2);
		}
        if (!TextUtils.isEmpty(this.address3)) {
            sb.append("\n").append(this.address3);
        }
		if (!TextUtils.isEmpty(this.city)) {
			sb.append("\n").append(this.city);
		}
		sb.append("\n");
		if (!TextUtils.isEmpty(this.state)) {
			sb.append(this.state).append(" ");
		}
		if (!TextUtils.isEmpty(this.zipCode)) {
			sb.append(this.zipCode);
		}
		return sb.toString();
	}

	@Override
	public ShippingAddress clone() {
		try {
			return (ShippingAddress) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean isValid() {
		return false;
	}
}
