/*
 * Builds the settings screen as a list whose rows come from two parallel static arrays: a type
 * code per row, and a string-array resource holding that row's text. buildRows fills both arrays
 * from the country list, the current country's languages, the photo-source configuration and
 * feature switches. SettingsAdapter picks a layout for each type code and wires web-page links,
 * gallery sign-out buttons and the country and language spinners. Picking a country in its spinner
 * adds or removes the two language rows and refreshes the list. The Done menu item reads both
 * spinners, applies any locale change through CountryManager and sends the host activity back
 * home.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnoro.freeprints.workflow.pages.home.BaseStartActivity;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.CountryLocaleManager;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.GalleryLoginManager;
import com.zalrolix.wrenda.tools.GalleryLoginManager.GallerySource;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsActivity;
import com.zalrolix.wrenda.workflow.pages.shippingaddress.Country;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class SettingsFragment extends BaseFragment
{
	private ListView listView;
	/**
	 * Parallel to rowTypes: each entry is a string-array resource whose first item is the row
	 * title, and for some types the second item is a body. Both arrays are static, so every
	 * instance shares them; buildRows and the country listener replace them wholesale, and the two
	 * must stay the same length.
	 */
	private	static int	rowTitles[]	= null;
	/**
	 * Type code for each row. getView and sourceForRow branch on these codes, and insertBefore and
	 * removeValue search for them by value. buildRows adds each code at most once, and
	 * insertBefore refuses a code that is already present.
	 */
	private	static int	rowTypes[]	= null;
	private	Context		context;
	/**
	 * Index of the last row before the About block: the final gallery row, or the sign-out row
	 * when no gallery row was added. getView puts a divider under that row.
	 */
	private int lastRowIndex;
	/**
	 * Position picked in the country spinner, or -1 when none is picked yet. buildRows resets it,
	 * the country row sets it on first bind, and the language row uses it to choose which
	 * country's languages to list.
	 */
	private int selectedCountryIndex = -1;
	
	/**
	 * Assigned when the country row (type 19) is bound and null until then; onOptionsItemSelected
	 * checks for null before reading its position.
	 */
	Spinner countrySpinner;
	protected ShippingAddressSpinnerAdapter countryAdapter;
	/**
	 * Assigned when the language row (type 21) is bound; the country listener pushes new languages
	 * into languageAdapter only when one exists.
	 */
	Spinner languageSpinner;
	protected LanguageSpinnerAdapter languageAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Rows must exist before the adapter is created, because getCount reads the static title
		// array.
		buildRows();
		
		context = getActivity();
		
		View view = inflater.inflate(R.layout.activity_about_list, container, false);
		
		listView = (ListView) view.findViewById(R.id.about_list);
				
		SettingsAdapter adapter = new SettingsAdapter();
		listView.setAdapter(adapter);
		
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called.
		setHasOptionsMenu(true);
		
		return view;
	}
	
	/**
	 * Spacer row, 10 dp high, converted to pixels through the application instance and drawn with
	 * the card background; several row types are wrapped with one of these underneath.
	 */
	private TextView createDivider()
	{
		TextView dividerView = new TextView(context);
		dividerView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.back_card_metro));
		PurpleRainApp app = PurpleRainApp.getLastInstance();
		dividerView.setHeight(CommonUtils.dipToPixels(app, 10));
		return dividerView;
	}
	
	/**
	 * Recomputes both row arrays from scratch. Fixed rows are appended in display order, then the
	 * country and language pairs are spliced in before the About row (code 9). Example: US, two
	 * countries, one language, conduct policy on, sweepstake off and no gallery sources give types
	 * 13,14,15,16,17,0,18,19,9,10,11.
	 */
	private void buildRows()
	{
		boolean multiCountries = false;
		boolean multiLanguages = false;
		
		CountryManager countrymgr = CountryManager.sharedManager();
		List<CountryLocaleManager.Country> countries = countrymgr.getCountryList();
		
		int numberOfCountries = countries.size();
		if (numberOfCountries > 1) {
			multiCountries = true;
		}
		
		// Languages are counted for the current country only; the country listener re-checks when
		// another country is picked.
		List<Locale> languages = countrymgr.getCurrentCountry().getSupportLanguages();
		int numberOfLanguages = languages.size();
		if (numberOfLanguages > 1) {
			multiLanguages = true;
		}
		
		// Cleared so that the country row, when first bound, selects the current country again.
		selectedCountryIndex = -1;
		
		JSONArray photoSources = DeveloperPreferences.getPhotoSources();
        // Live developer preferences come first, with the cached copy as the fallback when they
        // are missing or empty.
        if (photoSources == null || photoSources.length() < 1) // none
        	photoSources = DeveloperPreferences.getCachedPhotoSources();
		// Last resort is the bundled default array; if building it fails, the error is only logged
		// and photoSources keeps its earlier value.
		if (photoSources == null || photoSources.length() < 1) { // Use default hardcoded values
			try {
				String[] defaultPhotoSources = PurpleRainApp.getLastInstance().getResources().getStringArray(R.array.default_photo_sources);
				photoSources = new JSONArray(defaultPhotoSources);
			} catch (Exception e) {
				PhotoBookLogger.error(e.toString());
			}
		}
		List <GalleryLoginManager.GallerySource> gallerySources = new ArrayList <GalleryLoginManager.GallerySource> ();
		if (null != photoSources && photoSources.length() > 1) {
			for (int i = 0; i < photoSources.length(); i++) {
				try {
					// Each entry is matched case-insensitively against the known source names;
					// unknown names are ignored and an entry that cannot be read is skipped after
					// its stack trace is printed.
					String lastPhotoSource = photoSources.getString(i);
					if (lastPhotoSource.compareToIgnoreCase("Local") == 0)
						gallerySources.add(GallerySource.Local);
					else if (lastPhotoSource.compareToIgnoreCase("Facebook") == 0)
						gallerySources.add(GallerySource.Facebook);
					else if (lastPhotoSource.compareToIgnoreCase("Instagram") == 0)
						gallerySources.add(GallerySource.Instagram);
					else if (lastPhotoSource.compareToIgnoreCase("Dropbox") == 0)
						gallerySources.add(GallerySource.Dropbox);
					else if (lastPhotoSource.compareToIgnoreCase("Picasa") == 0)
						gallerySources.add(GallerySource.Picasa);
					else if (lastPhotoSource.compareToIgnoreCase("OneDrive") == 0)
						gallerySources.add(GallerySource.OneDrive);
					else if (lastPhotoSource.compareToIgnoreCase("GoogleDrive") == 0)
						gallerySources.add(GallerySource.GoogleDrive);
					else if (lastPhotoSource.compareToIgnoreCase("FreePrints") == 0) {
						// This source is added only while an account is signed in.
						if (Account.hasLogin())
							gallerySources.add(GallerySource.FreePrints);
					} else if (lastPhotoSource.compareToIgnoreCase("SnapFish") == 0)
						gallerySources.add(GallerySource.SnapFish);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		// Every append below allocates a new array, so the order of these calls is the display
		// order.
		rowTypes = new int[0];
		rowTitles = new int[0];
		
		// Legal
		rowTypes = appendValue(rowTypes, 13);
		// Each type append is paired with a title append so that index i means the same row in
		// both arrays.
		rowTitles = appendValue(rowTitles, R.array.settings_legal);
		
		// Privacy Policy
		rowTypes = appendValue(rowTypes, 14);
		rowTitles = appendValue(rowTitles, R.array.settings_privacy_policy);
		
		// California Privacy Rights
		if (CountryLocale.isUS()) {
			rowTypes = appendValue(rowTypes, 15);
			rowTitles = appendValue(rowTitles, R.array.settings_california_privacy_rights);
		}
		
		// Terms of Use
		rowTypes = appendValue(rowTypes, 16);
		rowTitles = appendValue(rowTitles, R.array.settings_terms_use);
		
		// The conduct-policy row is added only for the US and only while its developer switch is
		// on.
		if (CountryLocale.isUS() && DeveloperPreferences.isConductPolicyOn())
		{
			rowTypes = appendValue(rowTypes, 17);
			rowTitles = appendValue(rowTitles, R.array.settings_conduct_policy);
		}

		// The sweepstake row needs the US or UK locale and its developer switch; being appended
		// last among the legal rows matters for the divider logic in getView.
		if ((CountryLocale.isUS() || CountryLocale.isUK()) && DeveloperPreferences.iskSweepStakeSwitchOn())
		{
			rowTypes = appendValue(rowTypes, 22);
			rowTitles = appendValue(rowTitles, R.array.settings_sweet_stake);
		}

		// Sign out
		rowTypes = appendValue(rowTypes, 0);
		// The sign-out row uses type code 0.
		rowTitles = appendValue(rowTitles, R.array.settings_signout);
		
		// Gallery sources
		{
			// Gallery rows appear in this fixed order, whatever order the configuration lists them
			// in. Their codes 1 to 6 and 12 are the ones sourceForRow maps back to a source.
			if (gallerySources.contains(GalleryLoginManager.GallerySource.Facebook)) {
				rowTypes = appendValue(rowTypes, 1);
				rowTitles = appendValue(rowTitles, R.array.settings_facebook);
			}
		
			if (gallerySources.contains(GallerySource.Instagram)) {
				{
					rowTypes = appendValue(rowTypes, 2);
					rowTitles = appendValue(rowTitles, R.array.settings_instagram);
				}
			}
			
			if (gallerySources.contains(GallerySource.SnapFish)) {
				rowTypes = appendValue(rowTypes, 12);
				rowTitles = appendValue(rowTitles, R.array.settings_snapfish);
			}
			
			if (gallerySources.contains(GallerySource.Picasa)) {
				rowTypes = appendValue(rowTypes, 3);
				rowTitles = appendValue(rowTitles, R.array.settings_picasa);
			}
			
			if (gallerySources.contains(GallerySource.Dropbox)) {
				rowTypes = appendValue(rowTypes, 4);
				rowTitles = appendValue(rowTitles, R.array.settings_dropbox);
			}
			
			if (gallerySources.contains(GallerySource.GoogleDrive)) {
				rowTypes = appendValue(rowTypes, 5);
				rowTitles = appendValue(rowTitles, R.array.settings_googledrive);
			}
			
			if (gallerySources.contains(GallerySource.OneDrive)) {
				rowTypes = appendValue(rowTypes, 6);
				rowTitles = appendValue(rowTitles, R.array.settings_onedrive);
			}
		}
		
		// Taken before the About rows are appended, so it points at the last gallery row, or at
		// sign-out when no gallery row exists.
		lastRowIndex = rowTitles.length - 1;
		
		// About
		rowTypes = appendValue(rowTypes, 9);
		rowTitles = appendValue(rowTitles, R.array.about_about);
		
		rowTypes = appendValue(rowTypes, 10);
		rowTitles = appendValue(rowTitles, R.array.about_freeprints);
		
		// Version
		rowTypes = appendValue(rowTypes, 11);
		rowTitles = appendValue(rowTitles, R.array.about_version);
		
		if (multiCountries) {
			// insertBefore places each value just ahead of the first 9, so 18 then 19 gives
			// ...,18,19,9. The language pair below lands after them: ...,18,19,20,21,9,10,11.
			// Titles use the About title id as the anchor to keep the same shape.
			rowTypes = insertBefore(rowTypes, 18, 9);
			rowTypes = insertBefore(rowTypes, 19, 9);
			rowTitles = insertBefore(rowTitles, R.array.settings_country, R.array.about_about);
			rowTitles = insertBefore(rowTitles, R.array.settings_country_detail, R.array.about_about);
		}
		
		if (multiLanguages) {
			rowTypes = insertBefore(rowTypes, 20, 9);
			rowTypes = insertBefore(rowTypes, 21, 9);
			rowTitles = insertBefore(rowTitles, R.array.settings_language, R.array.about_about);
			rowTitles = insertBefore(rowTitles, R.array.settings_language_detail, R.array.about_about);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Records a screen-enter event tagged with the working start activity's name and a value
		// of 1.
		TrackerHelper.sendEvent(getActivity(), BaseStartActivity.getWorkingStartActivity().getName(), "Android-Screen-Settings", "enter", 1l);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
		// Recomputes the same country and language counts as buildRows, so Done appears exactly
		// when a country or language row was built.
		boolean multiCountries = false;
		boolean multiLanguages = false;
		
		CountryManager countrymgr = CountryManager.sharedManager();
		List<CountryLocaleManager.Country> countries = countrymgr.getCountryList();
		
		int numberOfCountries = countries.size();
		if (numberOfCountries > 1) {
			multiCountries = true;
		}
		
		List<Locale> languages = countrymgr.getCurrentCountry().getSupportLanguages();
		int numberOfLanguages = languages.size();
		if (numberOfLanguages > 1) {
			multiLanguages = true;
		}
		
		if (multiCountries || multiLanguages) {
			NavigationHelper.CommonMenuCreation(menu, R.string.TXT_DONE, -1);
		}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handles Done: it resolves the chosen country and language, applies them if they differ
		// from the current ones, and routes back to the host activity's home.
		Locale targetLanguage = null;
		boolean countrychanged = false;
		boolean localechanged = false;
		boolean multiCountries = false;
		boolean multiLanguages = false;

		CountryManager countrymgr = CountryManager.sharedManager();
		List<CountryLocaleManager.Country> countries = countrymgr.getCountryList();
		
		int numberOfCountries = countries.size();
		if (numberOfCountries > 1) {
			multiCountries = true;
		}
		
		List<Locale> languages = countrymgr.getCurrentCountry().getSupportLanguages();
		int numberOfLanguages = languages.size();
		if (numberOfLanguages > 1) {
			multiLanguages = true;
		}
		
        // Only the next/Done item is acted on, but every item is reported as handled by the final
        // return.
        if (item.getItemId() == R.id.navigate_next)
        {
        	if (multiCountries || multiLanguages)
        	{
        		// Country IDs are 1-based and list positions 0-based, so ID 3 maps to index 2. The
        		// spinner's position wins once the country row has been bound.
        		int countryID = Country.getCurrentCountryID() - 1;
        		if (null != countrySpinner)
        			countryID = countrySpinner.getSelectedItemPosition();
    			CountryLocaleManager.Country cm = countries.get(countryID);
    			// Defaults to the country's first language. With several languages, the spinner
    			// position or the current language ID minus one is used instead.
    			targetLanguage = cm.getSupportLanguages().get(0);
    			if (cm.getSupportLanguages().size() > 1)
    			{
        			int languageID = LanguageOption.getCurrentLanguageID(cm) - 1;
        			if (null != languageSpinner)
        				languageID = languageSpinner.getSelectedItemPosition();
            		targetLanguage = cm.getSupportLanguages().get(languageID);
    			}
    			
        		// A different country counts as both a country change and a locale change; a
        		// different language alone is only a locale change.
        		if (!cm.getCountryName().equalsIgnoreCase(countrymgr.getCurrentCountry().getCountryName())) {
        			countrychanged = true;
        			localechanged = true;
        		}
        		
        		if (!targetLanguage.getLanguage().equalsIgnoreCase(countrymgr.getCurrentLanguageName())) {
        			localechanged = true;
        		}
          		
        		if (localechanged == true)
        		{
        			// Signing out happens before the locale is forced, and only when the country
        			// itself changed.
        			if (countrychanged == true)
        				Account.logoutByUserByLocale();
        			countrymgr.forceUpdateCountryLocaleByUser(cm, targetLanguage);
        		}
        		
        		// Each known host exposes backToHome and backToHomeFromSettings; the latter is
        		// used after a locale change. Other hosts get no navigation.
        		if (getActivity() != null)
        		{
        			if (getActivity() instanceof StartActivity)
        			{
        				StartActivity activity = (StartActivity) getActivity();
        				if (localechanged == true) {
        					// Set only on the StartActivity path, before leaving the screen.
        					BaseStartActivity.pendingSettingsReturn = true;
                			activity.backToHomeFromSettings();
        				}
        				else {
        					activity.backToHome();
        				}
        			}
        			else if (getActivity() instanceof WDMyProjectsActivity)
        			{
        				WDMyProjectsActivity activity = (WDMyProjectsActivity) getActivity();
        				if (localechanged == true)
                			activity.backToHomeFromSettings();
        				else
                			activity.backToHome();
        			}
        			else if (getActivity() instanceof WDDesignPhotoBookActivity)
        			{
        				WDDesignPhotoBookActivity activity = (WDDesignPhotoBookActivity) getActivity();
        				if (localechanged == true)
                			activity.backToHomeFromSettings();
        				else
        					activity.backToHome();
        			}
        		}
        	}
        }

		return true;
	}
	
	/**
	 * Takes a list position, not a type code; sourceForRow looks up the code stored at that
	 * position.
	 */
	private boolean isSourceLoggedIn(int type) {
		return GalleryLoginManager.getInstance().getLoginStatusBySource(sourceForRow(type));
	}
	
	private void signOutSource(int type) {
		GalleryLoginManager.getInstance().signoutBySource(sourceForRow(type), this);
	}
	
	/**
	 * Codes without a gallery source, including sign-out, legal and About codes, give
	 * GallerySource.Unknown.
	 */
	private GallerySource sourceForRow(int row) {
		GallerySource source = GallerySource.Unknown;
		switch (rowTypes[row]) {
		case 1:
			source = GallerySource.Facebook;
			break;
		case 2:
			source = GallerySource.Instagram;
			break;
		case 3:
			source = GallerySource.Picasa;
			break;
		case 4:
			source = GallerySource.Dropbox;
			break;
		case 5:
			source = GallerySource.GoogleDrive;
			break;
		case 6:
			source = GallerySource.OneDrive;
			break;
		case 12:
			source = GallerySource.SnapFish;
			break;
		}
		return source;
	}
	
	/**
	 * Copies every element not equal to element, so all occurrences are dropped. An absent value
	 * yields a same-length copy. Values are boxed into a raw list and read back by parsing their
	 * text.
	 */
	private static int[] removeValue(int[] original, int element) 
	{
		ArrayList list = new ArrayList();

	    for (int i = 0; i < original.length; i++)
	    {
	       if (original[i] != element)
	       {
	           list.add(original[i]);
	       }
	    }
				
		int l = list.size();
        int[] s = new int[l];
		for (int i = 0; i < l; i++)
		{
		    s[i] = Integer.parseInt(list.get(i).toString());
		}
		
		return s;   
	}
	
	/**
	 * Returns the input unchanged when value is already present, so the country listener can
	 * insert repeatedly without duplicates. Otherwise it copies up to the first match of before,
	 * adds value, then copies from before onward. Example: [0,9,10,11], value 18, before 9 gives
	 * [0,18,9,10,11]. If before is absent, value is not added.
	 */
	private static int[] insertBefore(int original[], int value, int before) 
	{
		ArrayList list = new ArrayList();
		int index = original.length;
		for (int i = 0; i < original.length; i++)
		{
		    if (original[i] == value)
		        return original;
		}
		    
		for (int i = 0; i < original.length; i++)
		{
		    if (original[i] == before)
		    {
		        list.add(value);
		        index = i;
		        break;
		    }

		    list.add(original[i]);
		}

		if (index < original.length - 1)
		    for (int i = index; i < original.length; i++)
		        list.add(original[i]);
		    
		int l = list.size();
		int s[] = new int[l];
		for (int i = 0; i < l; i++)
		{
		    s[i] = Integer.parseInt(list.get(i).toString());
		}
		    
		return s;
	}
	
	/**
	 * Builds a new array one longer than original; for example, [13,14] with 16 gives [13,14,16].
	 * The input array is not modified.
	 */
	private static int[] appendValue(int original[], int value)
	{
		ArrayList list = new ArrayList();
		for (int i = 0; i < original.length; i++)
		    list.add(original[i]);
		list.add(value);
		
		int l = list.size();
		int s[] = new int[l];
		for (int i = 0; i < l; i++)
		{
		    s[i] = Integer.parseInt(list.get(i).toString());
		}
		
		return s;
	}

	@Override
	protected void release() {
	}
	
	/**
	 * Renders the row arrays by type code. The list length follows rowTitles, so both arrays must
	 * be updated before notifyDataSetChanged is called.
	 */
	class SettingsAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			return rowTitles.length;
		}

		@Override
		public Object getItem(int position) {
			// The item is the row's string-array resource id, not its text.
			return rowTitles[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = convertView;
			// Legal rows are inflated fresh on every bind; convertView is not reused for them.
			if (14 == rowTypes[position] || 15 == rowTypes[position] || 16 == rowTypes[position] || 17 == rowTypes[position] || 22 == rowTypes[position])
			{
				view = LayoutInflater.from(context).inflate(R.layout.setting_legal_item, parent, false);
					
				TextView title = (TextView) view.findViewById(R.id.item_header);
				if (title != null)
				{
					String[] titles = context.getResources().getStringArray(rowTitles[position]);
					title.setText(titles[0]);
				}
				
				// Handle onClick event
				view.setTag(Integer.valueOf(position));   
				view.setOnClickListener(new View.OnClickListener() {
				                             
				    @Override
				    public void onClick(View view) 
				    {
				    	int position = (Integer) view.getTag(); // Get clicked row index from its tag
				        
				        if (rowTypes[position] == 14)
				        {
				        	// The privacy, California and terms rows open static pages through
				        	// Preference.urlForStaticPage. The conduct and sweepstake rows take
				        	// their URLs from developer preferences.
				        	String url = Preference.urlForStaticPage("privacy_policy.php");
				        	NavigationHelper.StartCommonWebViewActivity(getActivity(), url, CountryLocale.getString(R.string.TXT_TAB_PRIVACY));
				        }
				        else if (rowTypes[position] == 15)
				        {
				        	String url = Preference.urlForStaticPage("cpr.php");
				        	NavigationHelper.StartCommonWebViewActivity(getActivity(), url, CountryLocale.getString(R.string.TXT_CALIFORNIA_PRIVACY_RIGHTS));
				        }
				        else if (rowTypes[position] == 16)
				        {
				        	String url = Preference.urlForStaticPage("terms.php");
				        	NavigationHelper.StartCommonWebViewActivity(getActivity(), url, CountryLocale.getString(R.string.TXT_TAB_TERMS));
				        }
				        else if (rowTypes[position] == 17)
				        {
				        	String url = DeveloperPreferences.getConductPolicyUrl();
				        	NavigationHelper.StartCommonWebViewActivity(getActivity(), url, CountryLocale.getString(R.string.TXT_TAB_CONDUCT_POLICY));
				        }
				        else if (rowTypes[position] == 22)
				        {
				        	String url = DeveloperPreferences.getSweepStakeTermsUrl();
				        	NavigationHelper.StartCommonWebViewActivity(getActivity(), url, CountryLocale.getString(R.string.TXT_TAB_SWEET_STAKE));
				        }
				    }
				});
				
				// The last legal row gets a divider below it
				if ((CountryLocale.isUK() || CountryLocale.isUS()) && DeveloperPreferences.iskSweepStakeSwitchOn()) {
					// These checks mirror buildRows: the sweepstake row is last among legal rows
					// when present, otherwise the conduct row, otherwise terms. Example: US with
					// conduct on and sweepstake off puts the divider under type 17. Every other
					// legal row returns early without a wrapper.
					if (22 == rowTypes[position]) {
						LinearLayout wrap = new LinearLayout(context);
						wrap.setOrientation(LinearLayout.VERTICAL);
						wrap.addView(view);
						wrap.addView(createDivider());
						
						view = wrap;
					}
					else {
						return view;
					}
				}
				else if (CountryLocale.isUS() && DeveloperPreferences.isConductPolicyOn()) {
					if (17 == rowTypes[position]) {
						LinearLayout wrap = new LinearLayout(context);
						wrap.setOrientation(LinearLayout.VERTICAL);
						wrap.addView(view);
						wrap.addView(createDivider());
						
						view = wrap;
					}
					else {
						return view;
					}
				} else {
					if (16 == rowTypes[position]) {
						LinearLayout wrap = new LinearLayout(context);
						wrap.setOrientation(LinearLayout.VERTICAL);
						wrap.addView(view);
						wrap.addView(createDivider());
						
						view = wrap;
					} else {
						return view;
					}
				}
			}
			else if (13 == rowTypes[position])
			{
				// View id 1 marks the subject layout; a recycled view is reused only if it was
				// built as that kind.
				if (view == null || view.getId() != 1)
				{
					view = LayoutInflater.from(context).inflate(R.layout.activity_about_list_subject, parent, false);
					view.setId(1);
				}
				
				TextView item = (TextView) view.findViewById(R.id.list_subject);
				if (item != null)
				{
					String[] titles = context.getResources().getStringArray(rowTitles[position]);
					item.setText(titles[0]);
				}
			}
			else if (13 == rowTypes[position] || 18 == rowTypes[position] || 20 == rowTypes[position])
			{
				if (view == null || view.getId() != 1)
				{
					view = LayoutInflater.from(context).inflate(R.layout.activity_about_list_subject, parent, false);
					view.setId(1);
				}
				
				TextView item = (TextView) view.findViewById(R.id.list_subject);
				if (item != null)
				{
					String[] titles = context.getResources().getStringArray(rowTitles[position]);
					item.setText(titles[0]);
				}
			}
			else if (19 == rowTypes[position])
			{
				{
					// The country row is inflated anew on each bind, so its spinner, adapter and
					// listener are rebuilt every time it scrolls into view.
					view = LayoutInflater.from(context).inflate(R.layout.setting_select_country_item, parent, false);
					
					TextView title = (TextView) view.findViewById(R.id.item_header);
					if (title != null)
					{
						String[] titles = context.getResources().getStringArray(rowTitles[position]);
						title.setText(titles[0]);
					}
					
					List<Country> countries = Country.CountryList("");
					countrySpinner = (Spinner) view.findViewById(R.id.setting_country_spinner);
		    		// With no countries the spinner gets no adapter, but the row is still wrapped
		    		// with its divider.
		    		if (countries.size() > 0)
		    		{
		    			// Create the country adapter
		    			countryAdapter = new ShippingAddressSpinnerAdapter(getActivity(), R.layout.sp_item_edit_text, countries, countrySpinner);
		    			countryAdapter.setListener(new ShippingAddressSpinnerAdapter.OnTextClickListener() {
	    					public void onTextClick(EditText editText) {
	    						// Tapping the adapter's text field opens the spinner's dropdown.
	    						countrySpinner.performClick();
	    					}
		    			});
		    			
		    			// Wire the spinner to the new adapter
		    			try {
		    				countrySpinner.setAdapter(countryAdapter);
		    				
		    				countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    						// Returns early when the reported item id equals the stored
		    						// index, so a re-bind that lands on the same country does not
		    						// edit the rows again.
		    						if (id == selectedCountryIndex)
		    							return;
		    						selectedCountryIndex = position;
		    						
		    						CountryManager countrymgr = CountryManager.sharedManager();
		    						List<CountryLocaleManager.Country> countries = countrymgr.getCountryList();
		    						// The spinner position is used directly as an index into
		    						// CountryManager's country list.
		    						CountryLocaleManager.Country cm = countries.get(position);
		    						
		    						// Show the language rows only when the selected country has several languages
		    						List<LanguageOption> languages = LanguageOption.LanguageList(cm);
		    						// Because insertBefore skips codes already present, picking
		    						// one multi-language country after another leaves the rows as
		    						// they are and only refreshes the language adapter.
		    						if (languages.size() > 1) {
				    					rowTypes = SettingsFragment.insertBefore(rowTypes, 20, 9);
				    					rowTypes = SettingsFragment.insertBefore(rowTypes, 21, 9);
				    					rowTitles = SettingsFragment.insertBefore(rowTitles, R.array.settings_language, R.array.about_about);
				    					rowTitles = SettingsFragment.insertBefore(rowTitles, R.array.settings_language_detail, R.array.about_about);
				    					SettingsAdapter.this.notifyDataSetChanged();
				    					
				    					if (null != languageAdapter)
				    						languageAdapter.updateLanguages(languages);
		    						}
		    						else {
		    							// Title rows are removed by their resource id, the same
		    							// way type codes are removed.
		    							rowTypes = SettingsFragment.removeValue(rowTypes, 20);
				    					rowTypes = SettingsFragment.removeValue(rowTypes, 21);
				    					rowTitles = SettingsFragment.removeValue(rowTitles, R.array.settings_language);
				    					rowTitles = SettingsFragment.removeValue(rowTitles, R.array.settings_language_detail);
				    					SettingsAdapter.this.notifyDataSetChanged();
		    						}
		    					}

		    					public void onNothingSelected(AdapterView<?> parent) {
		    						// Do nothing
		    					}
		    				});
		    				
		    				// The listener is attached before the selection is set. The first bind
		    				// selects the current country (ID minus one), and later binds restore
		    				// the picked index.
		    				if (selectedCountryIndex == -1) {
		    					countrySpinner.setSelection(Country.getCurrentCountryID() - 1);
		    					selectedCountryIndex = Country.getCurrentCountryID() - 1;
		    				}
		    				else {
		    					countrySpinner.setSelection(selectedCountryIndex);
		    				}
		    			} catch (Exception x) {
		    				x.printStackTrace();
		    			}
		    		}
					
					LinearLayout wrap = new LinearLayout(context);
					wrap.setOrientation(LinearLayout.VERTICAL);
					wrap.addView(view);
					wrap.addView(createDivider());
					
					view = wrap;
				}
			}
			else if (21 == rowTypes[position])
			{
				{
					view = LayoutInflater.from(context).inflate(R.layout.setting_select_country_item, parent, false);
					
					TextView title = (TextView) view.findViewById(R.id.item_header);
					if (title != null)
					{
						String[] titles = context.getResources().getStringArray(rowTitles[position]);
						title.setText(titles[0]);
					}
					
					languageSpinner = (Spinner) view.findViewById(R.id.setting_country_spinner);
		    		
		    		CountryManager manager = CountryManager.sharedManager();
		    		CountryLocaleManager.Country cm = manager.getCurrentCountry();
		    		// After a country is picked, its languages are listed instead of the current
		    		// country's.
		    		if (selectedCountryIndex != -1) {
		    			List<CountryLocaleManager.Country> countries = manager.getCountryList();
						cm = countries.get(selectedCountryIndex);
		    		}
		    				    		
		    		List<LanguageOption> languages = LanguageOption.LanguageList(cm);
		    		// With no languages the bare row is returned, with no adapter and no divider.
		    		if (languages.size() < 1) {
		    			return view;
		    		}
		    		
		    		// Create the language adapter
		    		languageAdapter = new LanguageSpinnerAdapter(getActivity(), R.layout.sp_item_edit_text, languages, languageSpinner);
		    		languageAdapter.setListener(new ShippingAddressSpinnerAdapter.OnTextClickListener() {
    					@SuppressWarnings("unchecked")
						public void onTextClick(EditText editText) {
    						languageSpinner.performClick();
    					}
	    			});
		    		
		    		// Wire the spinner to the new adapter
		    		try {
		    			if (null != languageSpinner) {
		    				languageSpinner.setAdapter(languageAdapter);
		    				
		    				// Selection events are ignored here; the chosen language is read from
		    				// the spinner only when Done is pressed.
		    				languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    					@SuppressWarnings("unchecked")
								public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    					}

		    					public void onNothingSelected(AdapterView<?> parent) {
		    						// Do nothing
		    					}
		    				});
		    				
		    				// Language IDs are 1-based, so one is subtracted to get the spinner
		    				// position.
		    				languageSpinner.setSelection(LanguageOption.getCurrentLanguageID(cm) - 1);
		    			}
		    		} catch (Exception x) {
		    			x.printStackTrace();
		    		}
					
					LinearLayout wrap = new LinearLayout(context);
					wrap.setOrientation(LinearLayout.VERTICAL);
					wrap.addView(view);
					wrap.addView(createDivider());
					
					view = wrap;
				}
			}
			else if (rowTypes[position] == 0 || 9 == rowTypes[position])
			{
				if (view == null || view.getId() != 1)
				{
					view = LayoutInflater.from(context).inflate(R.layout.activity_about_list_subject, parent, false);
					view.setId(1);
				}
				
				TextView item = (TextView) view.findViewById(R.id.list_subject);
				if (item != null)
				{
					String[] titles = context.getResources().getStringArray(rowTitles[position]);
					item.setText(titles[0]);
				}
			}
			else if (10 == rowTypes[position])
			{
				// View id 2 marks the header-and-body layout shared by types 10 and 11.
				if (view == null || view.getId() != 2)
				{
					view = LayoutInflater.from(context).inflate(R.layout.activity_about_list_item, parent, false);
					view.setId(2);
				}
				
				String[] titles = context.getResources().getStringArray(rowTitles[position]);
				
				TextView title = (TextView) view.findViewById(R.id.item_header);
				if (title != null)
					title.setText(titles[0]);
				
				TextView body = (TextView) view.findViewById(R.id.item_body);
				if (body != null)
				{
					body.setMovementMethod(LinkMovementMethod.getInstance());
					// The array's second string is formatted with a fixed integer and rendered as
					// HTML; LinkMovementMethod makes its links tappable.
					body.setText(Html.fromHtml(String.format(titles[1], 2021)));
				}
			}
			else if (11 == rowTypes[position])
			{
				if (view == null || view.getId() != 2)
				{
					view = LayoutInflater.from(context).inflate(R.layout.activity_about_list_item, parent, false);
					view.setId(2);
				}
				
				String[] titles = context.getResources().getStringArray(rowTitles[position]);
				
				TextView title = (TextView) view.findViewById(R.id.item_header);
				if (title != null)
					title.setText(titles[0]);
				
				TextView body = (TextView) view.findViewById(R.id.item_body);
				if (body != null)
				{
					body.setMovementMethod(LinkMovementMethod.getInstance());
					body.setText(Html.fromHtml(String.format(titles[1], 2021)));
				}
				
				// For the version row the formatted body is replaced by the app's full version,
				// and the divider is swapped for the shadow view.
				if (11 == rowTypes[position])
				{
					body.setText(CommonUtils.getAppFullVersion(context));
					
					// Hide the divider and show the shadow on the version row
					View viewDivider = view.findViewById(R.id.item_divider);
					viewDivider.setVisibility(View.INVISIBLE);

					TextView dividerView = (TextView) view.findViewById(R.id.item_shdow);
					if (dividerView != null)
						dividerView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				// Id 3 marks a switch row; a recycled one is returned as is only when it was built
				// for this same position.
				if (view != null && view.getId() == 3 && position != lastRowIndex
						&& Integer.valueOf(position).equals(view.findViewById(R.id.ctrl_switch).getTag()))
					return view;
				
				// The last gallery or sign-out row is wrapped with a divider and rebuilt on every
				// bind.
				if (position == lastRowIndex)
				{
					LinearLayout wrap = new LinearLayout(context);
					wrap.setOrientation(LinearLayout.VERTICAL);
					
					view = wrap;
					
					View switchView = createSwitchRow(position, parent);
					wrap.addView(switchView);
					wrap.addView(createDivider());
				}
				else
				{
					view = createSwitchRow(position, parent);
				}
			}

			return view;
		}
		
		/**
		 * Inflates a fresh switch row, marks it with id 3 and tags the button with its list
		 * position. The button is enabled only while its source is logged in. A click disables it
		 * before signing out, so repeated taps do not trigger another sign-out; signOutSource is
		 * given this fragment.
		 */
		private View createSwitchRow(int position, ViewGroup parent)
		{
			View view = null;
			
			view = LayoutInflater.from(context).inflate(R.layout.activity_about_list_item_switch, parent, false);
			view.setId(3);
					
			String[] titles = context.getResources().getStringArray(rowTitles[position]);
			
			TextView title = (TextView) view.findViewById(R.id.item_header);
			title.setText(titles[0]);
	
			Button switchControl = (Button) view.findViewById(R.id.ctrl_switch);
			switchControl.setTag(Integer.valueOf(position));
			switchControl.setEnabled(isSourceLoggedIn(position));
			switchControl.setOnClickListener(new View.OnClickListener() {
												public void onClick(View view) {
													Button button = (Button) view;
													if (button.isEnabled()) {
														button.setEnabled(false);
														signOutSource(((Integer) button.getTag()).intValue());
												}
											}
			});
					
			if (position == 1)
			{				
				LinearLayout viewDivider = (LinearLayout) view.findViewById(R.id.item_divider);
				if (viewDivider != null) {
					viewDivider.setVisibility(View.INVISIBLE);
				}
			}
			
			return view;
		}
	}
}
