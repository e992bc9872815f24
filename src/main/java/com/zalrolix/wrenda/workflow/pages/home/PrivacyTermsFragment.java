/*
 * Shows help pages as a ViewPager of WebViewFragment children; the adapter gets a single FAQ page,
 * and the pager starts at the page index passed in the arguments. The adapter sets this fragment
 * as each child's PrivacyNavigator, so a privacy link tapped inside a child page comes back
 * through NavigateToPrivacy. The current page index is written to SecurePreferenceManager on pause
 * and on stop. The activity toolbar has no elevation while the fragment is resumed and gets 5 dp
 * back on stop.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;

public class PrivacyTermsFragment extends BaseFragment implements ViewPager.OnPageChangeListener, PrivacyNavigator {

    protected ViewPager                                    pager;
    protected PrivacyTermsFragment.TermsPagerAdapter       pagerAdapter;
    private ActionBar actionBar;
    /**
     * Last page index handed in by a child WebViewFragment through NavigateToPrivacy.
     */
    private int                                            privacyPage;
    /**
     * Index read from the "SelectPage" argument; it is also the value stored on pause and stop.
     */
    private int                                            selectedPage;
    private Context context;

    public static PrivacyTermsFragment newInstacne(Context context, int page){
        PrivacyTermsFragment fragment = new PrivacyTermsFragment();
        Bundle bundle=new Bundle();
        // Read back in onCreateView; a missing key yields 0, and a fragment with no arguments
        // bundle at all also falls back to 0 through the catch there.
        bundle.putInt("SelectPage",page);
        fragment.setArguments(bundle);
        fragment.context = context;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle savedInstanceState) {
        View  view = paramLayoutInflater.inflate(R.layout.fragment_privacy_terms, paramViewGroup, false);
        // The layout's own action bar view is hidden, and the activity's support action bar is
        // configured instead.
        view.findViewById(R.id.actionbar).setVisibility(View.GONE);
        pager  = (ViewPager) view.findViewById(R.id.privacyterms_viewpager);
        actionBar  = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            // Hides the activity's home button and its parent container when the activity has a
            // view under android.R.id.home.
            View backButton = getActivity().findViewById(android.R.id.home);
            if (backButton != null) {
                if (backButton.getParent() != null) {
                    ((View) backButton.getParent()).setVisibility(View.GONE);
                }

                backButton.setVisibility(View.GONE);
            }
        }

        this.setHasOptionsMenu(true);
        // The child fragment manager ties the lifecycle of the pages to this fragment rather than
        // to the activity.
        pagerAdapter  = new PrivacyTermsFragment.TermsPagerAdapter(getActivity(), getChildFragmentManager());
        pagerAdapter.addPage(CountryLocale.getString(R.string.FAQs), Preference.urlFAQ());
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        pager.setAdapter(pagerAdapter);

        try {
            // getArguments() is null when the fragment was built without newInstacne; the
            // resulting NullPointerException is caught and page 0 is used.
            Bundle bundle = getArguments();
            selectedPage = bundle.getInt("SelectPage");

        }
        catch(Exception e){
            selectedPage = 0;
            PhotoBookLogger.error(e.toString());
        }
        pager.setCurrentItem(selectedPage);
        return view;
    }

    @Override
    public void onPause() {
        // Both onPause and onStop write the same key, so after either callback the stored index
        // matches selectedPage.
        SecurePreferenceManager.instance().putInt("PrivacyTerms_page_number", selectedPage);
        super.onPause();
    }

    @Override
    public void onStop() {
        SecurePreferenceManager.instance().putInt("PrivacyTerms_page_number", selectedPage);
        super.onStop();
        // Restores a 5 dp elevation, converted to pixels with the application instance, on the
        // BaseActivity toolbar that onResume set to 0.
        if (getActivity() != null && getActivity() instanceof BaseActivity
                && ((BaseActivity) getActivity()).getmToolbar() != null) {
            ((BaseActivity) getActivity()).getmToolbar().setElevation(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 5));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SecurePreferenceManager.instance().getInt("PrivacyTerms_page_number", selectedPage);

        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
        }
        if (getActivity() != null && getActivity() instanceof BaseActivity
                && ((BaseActivity) getActivity()).getmToolbar() != null) {
            ((BaseActivity) getActivity()).getmToolbar().setElevation(0);
        }

    }

    @Override
    public void NavigateToPrivacy(int newPage) {
        // The pager is null before onCreateView runs, so a call that early only records the page
        // index.
        privacyPage = newPage;
        if(pager != null){
            pager.setCurrentItem(1);
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {

    }

    @Override
    public void onPageScrollStateChanged(int arg0) {

    }

    @Override
    public void onPageSelected(int position) {
        AppCompatActivity activity = (AppCompatActivity)getActivity();
        // Keeps the action bar's navigation selection in step with the pager position; this relies
        // on the activity being an AppCompatActivity with a support action bar.
        activity.getSupportActionBar().setSelectedNavigationItem(position);
    }

    /**
     * Each page is a title and URL pair kept at the same index in two parallel lists; addPage
     * appends to both lists and notifies the pager.
     */
    private class TermsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {
        private Context context;
        private ArrayList<String> urls = new java.util.ArrayList();
        private ArrayList<String> titles = new java.util.ArrayList();

        public TermsPagerAdapter(FragmentActivity context, FragmentManager fm)
        {
            super(fm);
            this.context= context;
        }

        public void addPage(String title, String url){
            urls.add(url);
            titles.add(title);
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position)
        {
            // FragmentPagerAdapter calls getItem only when no fragment exists yet for a position,
            // so the navigator and index are set once for each created page; the index lets the
            // child report which page sent a privacy jump.
            WebViewFragment fragment = WebViewFragment.newInstacne(context, 0, urls.get(position));
            fragment.privacyNavigator  = PrivacyTermsFragment.this;
            fragment.pageIndex = position;
            return fragment;
        }

        @Override
        public int getCount()
        {
            return urls.size();
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Titles are upper-cased; the modulo maps any position into the list, so with one
            // title every position returns that title.
            return titles.get(position % titles.size()).toUpperCase();
        }
    }

    @Override
    protected void release() {
    }
}
