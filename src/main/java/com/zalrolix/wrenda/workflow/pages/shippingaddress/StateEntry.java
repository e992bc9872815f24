/*
 * Supplies the regions offered in the shipping-address form, each with a code, a display name and
 * a list of cities. The regions are built once into a static cache: statesUSA first calls
 * loadStates, which reads a JSON object from DeveloperPreferences, and only if that leaves the
 * cache empty does it fill the cache from a hard-coded table for the US, Italy or India. A
 * completed JSON load and each hard-coded table put a "STATE" entry with null cities at index 0 as
 * a selection prompt, and renewStateList puts it back when it is missing. Callers get either the
 * cached list or the non-empty subset that MyDealsNavigator returns for it.
 */
package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import android.util.Log;

import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.workflow.pages.upsell.mydeals.MyDealsNavigator;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One selectable region. The constructor is private, so entries come only from loadStates,
 * statesUSA and renewStateList.
 */
public class StateEntry {

    /**
     * Display text shown to the user; loadStates sets it to "" when the JSON entry has no usable
     * "name".
     */
    public String name;
    /**
     * Region key. The placeholder uses "STATE", and renewStateList checks for that value to tell
     * whether the prompt is at index 0.
     */
    public String code;
    /**
     * Null only for the "STATE" placeholder. In each hard-coded table all ordinary entries hold
     * the same list object, so code that adds a city to one entry's list adds it to all of them.
     */
    public ArrayList<String> cities;
    /**
     * Orders entries by name ignoring case. For example, "alabama" comes before "Alaska" because
     * 'b' is less than 's' once case is ignored.
     */
    static class StateNameComparator implements Comparator<StateEntry> {
        @Override
        public int compare(StateEntry lhs, StateEntry rhs) {
            return lhs.name.compareToIgnoreCase(rhs.name);
        }
    }

    /**
     * Case-insensitive string order for city names, so "boston" sorts after "Albany" and before
     * "Chicago".
     */
    static class CityNameComparator implements Comparator<String> {
        @Override
        public int compare(String lhs, String rhs) {
            return lhs.compareToIgnoreCase(rhs);
        }
    }

    /**
     * Stores the given list reference as it is, so the entry and the caller share one list.
     */
    private StateEntry(String code, String name, ArrayList<String> cities) {
        this.name = name;
        this.code = code;
        this.cities = cities;
    }

    /**
     * Cache shared by every caller. It is null until statesUSA first runs, and statesUSA can
     * return this object itself.
     */
    private static ArrayList<StateEntry> states;

    /**
     * Rebuilds the cache from a JSON object whose keys are region codes and whose values look like
     * {"name": ..., "cities": [...]}. Entries are added in key order and sorted, then the
     * placeholder is put in front.
     */
    private static void loadStates() {
        // Replacing the cache first means states is non-null after any call. A null JSON leaves it
        // empty, and statesUSA then falls back to the hard-coded tables.
        states = new ArrayList<StateEntry>();

        JSONObject json = DeveloperPreferences.getStates();
        if (json == null) {
            Log.e("StateEntry", "parseStates--->json=null!");
            return;
        }

        JSONObject jsonState;
        Iterator<?> i = json.keys();
        while (i.hasNext()) {
            String code = i.next().toString();
            // If a value is not a JSON object, the whole load stops here. Entries added so far
            // stay in the cache but are not sorted and get no placeholder. If this happens on the
            // first key, the cache stays empty and statesUSA uses its fallback.
            try {
                jsonState = json.getJSONObject(code);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // A missing name still adds the entry with "". After sorting, that entry lands right
            // after the placeholder, because "" orders before every other string.
            String name = "";
            try {
                name = jsonState.getString("name");
            } catch (Exception e) {
                e.printStackTrace();
            }

            ArrayList<String> strCities = new ArrayList<>();
            // Staying null when "cities" is missing is handled by the loop condition below, so the
            // entry gets an empty list rather than a null one.
            JSONArray jsonCities = null;
            try {
                jsonCities = jsonState.getJSONArray("cities");
            } catch (Exception e) {
                e.printStackTrace();
            }
            for (int j = 0; jsonCities != null && j < jsonCities.length(); j++) {
                // An item that getString rejects is skipped on its own, and the rest of the array
                // is still read.
                try {
                    strCities.add(jsonCities.getString(j));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Sorts each region's cities case-insensitively, so ["boston", "Albany"] becomes
            // ["Albany", "boston"].
            Collections.sort(strCities, new CityNameComparator());

            Log.d("StateEntry", "parseStates--->" + code + ", " + name);
            StateEntry entry = new StateEntry(code, name, strCities);
            states.add(entry);
        }

        // For the Spanish locale, entries keep the order in which json.keys() produced them. Every
        // other locale sorts entries by display name.
        if (!CountryLocale.isES()) {
            Collections.sort(states, new StateNameComparator());
        }

        // The prompt is inserted after sorting so it stays at index 0 whatever its localized text
        // is. Its cities are null, so callers reading cities must handle the first entry.
        states.add(0, (new StateEntry("STATE", CountryLocale.getString(R.string.shippingaddress_state), null)));
    }

    public static void renewStateList() {
        // Only re-adds the placeholder when the list exists and index 0 is not already the "STATE"
        // entry, so repeated calls never stack duplicates. An empty list is left as it is;
        // loadStates can leave the list empty when the JSON is missing.
        if (states != null && !states.isEmpty() && !states.get(0).code.equals("STATE")) {
            states.add(0, (new StateEntry("STATE", CountryLocale.getString(R.string.shippingaddress_state), null)));
        }
    }

    public static List<StateEntry> statesUSA() {
        // Loads lazily and also retries whenever the cache is empty. A locale with no hard-coded
        // table therefore rereads the JSON on every call until a load yields entries.
        if (states == null || states.size() <= 0) {
            loadStates();
        }

        // loadStates always assigns states, so this branch means the JSON was null or the load
        // stopped on its first key.
        if (states == null || states.size() <= 0) {
            // Locales are checked in the order US, Italy, India. Any other locale leaves the cache
            // empty, and the method then returns the filter result or that empty list.
            if(CountryLocale.isUS()) {
                // One empty list shared by every ordinary US entry below.
                ArrayList<String> cities = new ArrayList<String>();

                // Add a "Select a State" null entry to the start of the list.
                states = new ArrayList<StateEntry>();
                states.add((new StateEntry("STATE", CountryLocale.getString(R.string.shippingaddress_state), null)));

                // Hard-coded entries keep the order in which they are added, because this path
                // never applies StateNameComparator.
                states.add(new StateEntry("AL", "Alabama", cities));
                states.add(new StateEntry("AK", "Alaska", cities));
                states.add(new StateEntry("AZ", "Arizona", cities));
                states.add(new StateEntry("AR", "Arkansas", cities));
                states.add(new StateEntry("CA", "California", cities));
                states.add(new StateEntry("CO", "Colorado", cities));
                states.add(new StateEntry("CT", "Connecticut", cities));
                states.add(new StateEntry("DE", "Delaware", cities));
                states.add(new StateEntry("DC", "District of Columbia", cities));
                states.add(new StateEntry("FL", "Florida", cities));
                states.add(new StateEntry("GA", "Georgia", cities));
                states.add(new StateEntry("HI", "Hawaii", cities));
                states.add(new StateEntry("ID", "Idaho", cities));
                states.add(new StateEntry("IL", "Illinois", cities));
                states.add(new StateEntry("IN", "Indiana", cities));
                states.add(new StateEntry("IA", "Iowa", cities));
                states.add(new StateEntry("KS", "Kansas", cities));
                states.add(new StateEntry("KY", "Kentucky", cities));
                states.add(new StateEntry("LA", "Louisiana", cities));
                states.add(new StateEntry("ME", "Maine", cities));
                states.add(new StateEntry("MD", "Maryland", cities));
                states.add(new StateEntry("MA", "Massachusetts", cities));
                states.add(new StateEntry("MI", "Michigan", cities));
                states.add(new StateEntry("MN", "Minnesota", cities));
                states.add(new StateEntry("MS", "Mississippi", cities));
                states.add(new StateEntry("MO", "Missouri", cities));
                states.add(new StateEntry("MT", "Montana", cities));
                states.add(new StateEntry("NE", "Nebraska", cities));
                states.add(new StateEntry("NV", "Nevada", cities));
                states.add(new StateEntry("NH", "New Hampshire", cities));
                states.add(new StateEntry("NJ", "New Jersey", cities));
                states.add(new StateEntry("NM", "New Mexico", cities));
                states.add(new StateEntry("NY", "New York", cities));
                states.add(new StateEntry("NC", "North Carolina", cities));
                states.add(new StateEntry("ND", "North Dakota", cities));
                states.add(new StateEntry("OH", "Ohio", cities));
                states.add(new StateEntry("OK", "Oklahoma", cities));
                states.add(new StateEntry("OR", "Oregon", cities));
                states.add(new StateEntry("PA", "Pennsylvania", cities));
                states.add(new StateEntry("RI", "Rhode Island", cities));
                states.add(new StateEntry("SC", "South Carolina", cities));
                states.add(new StateEntry("SD", "South Dakota", cities));
                states.add(new StateEntry("TN", "Tennessee", cities));
                states.add(new StateEntry("TX", "Texas", cities));
                states.add(new StateEntry("UT", "Utah", cities));
                states.add(new StateEntry("VT", "Vermont", cities));
                states.add(new StateEntry("VA", "Virginia", cities));
                states.add(new StateEntry("WA", "Washington", cities));
                states.add(new StateEntry("WV", "West Virginia", cities));
                states.add(new StateEntry("WI", "Wisconsin", cities));
                states.add(new StateEntry("WY", "Wyoming", cities));

                // Armed forces postal regions
                ArrayList<String> armedForcesCities = new ArrayList<String>();
                armedForcesCities.add("APO");
                armedForcesCities.add("DPO");
                armedForcesCities.add("FPO");
                states.add(new StateEntry("AA", "Armed Forces Americas", armedForcesCities));

                armedForcesCities = new ArrayList<String>();
                armedForcesCities.add("APO");
                armedForcesCities.add("DPO");
                armedForcesCities.add("FPO");
                states.add(new StateEntry("AE", "Armed Forces Europe", armedForcesCities));

                armedForcesCities = new ArrayList<String>();
                armedForcesCities.add("APO");
                armedForcesCities.add("DPO");
                armedForcesCities.add("FPO");
                states.add(new StateEntry("AP", "Armed Forces Pacific", armedForcesCities));
            }else if(CountryLocale.isIT()) {
                // As in the US table, every ordinary Italian entry below holds this same empty
                // list.
                ArrayList<String> cities = new ArrayList<String>();

                // Add a "Select a State" null entry to the start of the list.
                states = new ArrayList<StateEntry>();
                states.add((new StateEntry("STATE", CountryLocale.getString(R.string.shippingaddress_state), null)));

                // Italian entries are not re-sorted, so "South Tyrol" (BZ) stays between Bologna
                // and Brescia even though its name would sort much later.
                states.add(new StateEntry("AG", "Agrigento", cities));
                states.add(new StateEntry("AL", "Alessandria", cities));
                states.add(new StateEntry("AN", "Ancona", cities));
                states.add(new StateEntry("AO", "Aosta", cities));
                states.add(new StateEntry("AR", "Arezzo", cities));
                states.add(new StateEntry("AP", "Ascoli Piceno", cities));
                states.add(new StateEntry("AT", "Asti", cities));
                states.add(new StateEntry("AV", "Avellino", cities));
                states.add(new StateEntry("BA", "Bari", cities));
                states.add(new StateEntry("BT", "Barletta-Andria-Trani", cities));
                states.add(new StateEntry("BL", "Belluno", cities));
                states.add(new StateEntry("BN", "Benevento", cities));
                states.add(new StateEntry("BG", "Bergamo", cities));
                states.add(new StateEntry("BI", "Biella", cities));
                states.add(new StateEntry("BO", "Bologna", cities));
                states.add(new StateEntry("BZ", "South Tyrol", cities));
                states.add(new StateEntry("BS", "Brescia", cities));
                states.add(new StateEntry("BR", "Brindisi", cities));
                states.add(new StateEntry("CA", "Cagliari", cities));
                states.add(new StateEntry("CL", "Caltanissetta", cities));
                states.add(new StateEntry("CB", "Campobasso", cities));
                states.add(new StateEntry("CI", "Carbonia-Iglesias", cities));
                states.add(new StateEntry("CE", "Caserta", cities));
                states.add(new StateEntry("CT", "Catania", cities));
                states.add(new StateEntry("CZ", "Catanzaro", cities));
                states.add(new StateEntry("CH", "Chieti", cities));
                states.add(new StateEntry("CO", "Como", cities));
                states.add(new StateEntry("CS", "Cosenza", cities));
                states.add(new StateEntry("CR", "Cremona", cities));
                states.add(new StateEntry("KR", "Crotone", cities));
                states.add(new StateEntry("CN", "Cuneo", cities));
                states.add(new StateEntry("EN", "Enna", cities));
                states.add(new StateEntry("FM", "Fermo", cities));
                states.add(new StateEntry("FE", "Ferrara", cities));
                states.add(new StateEntry("FI", "Florence", cities));
                states.add(new StateEntry("FG", "Foggia", cities));
                states.add(new StateEntry("FC", "Forl\u00ec-Cesena", cities));
                states.add(new StateEntry("FR", "Frosinone", cities));
                states.add(new StateEntry("GE", "Genoa", cities));
                states.add(new StateEntry("GO", "Gorizia", cities));
                states.add(new StateEntry("GR", "Grosseto", cities));
                states.add(new StateEntry("IM", "Imperia", cities));
                states.add(new StateEntry("IS", "Isernia", cities));
                states.add(new StateEntry("SP", "La Spezia", cities));
                states.add(new StateEntry("AQ", "L'Aquila", cities));
                states.add(new StateEntry("LT", "Latina", cities));
                states.add(new StateEntry("LE", "Lecce", cities));
                states.add(new StateEntry("LC", "Lecco", cities));
                states.add(new StateEntry("LI", "Livorno", cities));
                states.add(new StateEntry("LO", "Lodi", cities));
                states.add(new StateEntry("LU", "Lucca", cities));
                states.add(new StateEntry("MC", "Macerata", cities));
                states.add(new StateEntry("MN", "Mantua", cities));
                states.add(new StateEntry("MS", "Massa and Carrara", cities));
                states.add(new StateEntry("MT", "Matera", cities));
                states.add(new StateEntry("VS", "Medio Campidano", cities));
                states.add(new StateEntry("ME", "Messina", cities));
                states.add(new StateEntry("MI", "Milan", cities));
                states.add(new StateEntry("MO", "Modena", cities));
                states.add(new StateEntry("MB", "Monza and Brianza", cities));
                states.add(new StateEntry("NA", "Naples", cities));
                states.add(new StateEntry("NO", "Novara", cities));
                states.add(new StateEntry("NU", "Nuoro", cities));
                states.add(new StateEntry("OG", "Ogliastra", cities));
                states.add(new StateEntry("OT", "Olbia-Tempio", cities));
                states.add(new StateEntry("OR", "Oristano", cities));
                states.add(new StateEntry("PD", "Padua", cities));
                states.add(new StateEntry("PA", "Palermo", cities));
                states.add(new StateEntry("PR", "Parma", cities));
                states.add(new StateEntry("PV", "Pavia", cities));
                states.add(new StateEntry("PG", "Perugia", cities));
                states.add(new StateEntry("PU", "Pesaro and Urbino", cities));
                states.add(new StateEntry("PE", "Pescara", cities));
                states.add(new StateEntry("PC", "Piacenza", cities));
                states.add(new StateEntry("PI", "Pisa", cities));
                states.add(new StateEntry("PT", "Pistoia", cities));
                states.add(new StateEntry("PN", "Pordenone", cities));
                states.add(new StateEntry("PZ", "Potenza", cities));
                states.add(new StateEntry("PO", "Prato", cities));
                states.add(new StateEntry("RG", "Ragusa", cities));
                states.add(new StateEntry("RA", "Ravenna", cities));
                states.add(new StateEntry("RC", "Reggio Calabria", cities));
                states.add(new StateEntry("RE", "Reggio Emilia", cities));
                states.add(new StateEntry("RI", "Rieti", cities));
                states.add(new StateEntry("RN", "Rimini", cities));
                states.add(new StateEntry("RM", "Rome", cities));
                states.add(new StateEntry("RO", "Rovigo", cities));
                states.add(new StateEntry("SA", "Salerno", cities));
                states.add(new StateEntry("SS", "Sassari", cities));
                states.add(new StateEntry("SV", "Savona", cities));
                states.add(new StateEntry("SI", "Siena", cities));
                states.add(new StateEntry("SO", "Sondrio", cities));
                states.add(new StateEntry("SR", "Syracuse", cities));
                states.add(new StateEntry("TA", "Taranto", cities));
                states.add(new StateEntry("TE", "Teramo", cities));
                states.add(new StateEntry("TR", "Terni", cities));
                states.add(new StateEntry("TP", "Trapani", cities));
                states.add(new StateEntry("TN", "Trentino", cities));
                states.add(new StateEntry("TV", "Treviso", cities));
                states.add(new StateEntry("TS", "Trieste", cities));
                states.add(new StateEntry("TO", "Turin", cities));
                states.add(new StateEntry("UD", "Udine", cities));
                states.add(new StateEntry("VA", "Varese", cities));
                states.add(new StateEntry("VE", "Venice", cities));
                states.add(new StateEntry("VB", "Verbano-Cusio-Ossola", cities));
                states.add(new StateEntry("VC", "Vercelli", cities));
                states.add(new StateEntry("VR", "Verona", cities));
                states.add(new StateEntry("VV", "Vibo Valentia", cities));
                states.add(new StateEntry("VI", "Vicenza", cities));
                states.add(new StateEntry("VT", "Viterbo", cities));


            }else if(CountryLocale.isIN()) {
                // Every Indian entry below holds this same empty list, and the entries keep the
                // order written here.
                ArrayList<String> cities = new ArrayList<String>();

                // Add a "Select a State" null entry to the start of the list.
                states = new ArrayList<StateEntry>();
                states.add((new StateEntry("STATE", CountryLocale.getString(R.string.shippingaddress_state), null)));

                states.add(new StateEntry("AN", "Andaman and Nicobar Islands", cities));
                states.add(new StateEntry("AP", "Andhra Pradesh", cities));
                states.add(new StateEntry("AR", "Arunachal Pradesh", cities));
                states.add(new StateEntry("AS", "Assam", cities));
                states.add(new StateEntry("BR", "Bihar", cities));
                states.add(new StateEntry("CH", "Chandigarh", cities));
                states.add(new StateEntry("CG", "Chhattisgarh", cities));
                states.add(new StateEntry("DH", "Dadra and Nagar Haveli", cities));
                states.add(new StateEntry("DD", "Daman and Diu", cities));
                states.add(new StateEntry("DL", "Delhi", cities));
                states.add(new StateEntry("GA", "Goa", cities));
                states.add(new StateEntry("GJ", "Gujarat", cities));
                states.add(new StateEntry("HR", "Haryana", cities));
                states.add(new StateEntry("HP", "Himachal Pradesh", cities));
                states.add(new StateEntry("JK", "Jammu and Kashmir", cities));
                states.add(new StateEntry("JH", "Jharkhand", cities));
                states.add(new StateEntry("KA", "Karnataka", cities));
                states.add(new StateEntry("KL", "Kerala", cities));
                states.add(new StateEntry("LD", "Lakshadweep", cities));
                states.add(new StateEntry("MP", "Madhya Pradesh", cities));
                states.add(new StateEntry("MH", "Maharashtra", cities));
                states.add(new StateEntry("MN", "Manipur", cities));
                states.add(new StateEntry("ML", "Meghalaya", cities));
                states.add(new StateEntry("MZ", "Mizoram", cities));
                states.add(new StateEntry("NL", "Nagaland", cities));
                states.add(new StateEntry("OR", "Orissa", cities));
                states.add(new StateEntry("PY", "Pondicherry", cities));
                states.add(new StateEntry("PB", "Punjab", cities));
                states.add(new StateEntry("RJ", "Rajasthan", cities));
                states.add(new StateEntry("SK", "Sikkim", cities));
                states.add(new StateEntry("TN", "Tamil Nadu", cities));
                states.add(new StateEntry("TS", "Telangana", cities));
                states.add(new StateEntry("TR", "Tripura", cities));
                states.add(new StateEntry("UP", "Uttar Pradesh", cities));
                states.add(new StateEntry("UK", "Uttarakhand", cities));
                states.add(new StateEntry("WB", "West Bengal", cities));
            }
        }

        // Passes the full cache, including the placeholder, to MyDealsNavigator. A non-null,
        // non-empty result is returned instead of the cache.
        final ArrayList<StateEntry> supportedStates = MyDealsNavigator.getInstance().getFilterStates(states);
        if (supportedStates != null && !supportedStates.isEmpty()) {
            return supportedStates;
        }

        // Returns the cache object itself rather than a copy, so changes a caller makes to it are
        // seen by every later call and by renewStateList.
        return states;
    }
}
