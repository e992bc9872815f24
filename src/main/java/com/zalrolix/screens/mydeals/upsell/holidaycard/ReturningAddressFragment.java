/*
 * Lets the user pick a returning-address envelope design from a horizontally scrolling Gallery, or
 * skip that step, in the holiday card flow. onCreateView loads the template ids and starts the
 * banner load. Each banner outcome that calls back then runs initPageView, which sets the page
 * size and installs a TemplatePagerAdapter through setupPager. The adapter reports a near-endless
 * count when there are several templates and maps each position back to a template index, caching
 * one page per template. currentIndex and templateIds are shared by the selection listeners and
 * getCurrentTemplateID. The chosen id goes to MDHolidayCardActivity and is kept in
 * MDHolidayCardCart, so the next setup starts on it.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.holidaycard.cardview.CardViewFactory;
import com.zalrolix.screens.mydeals.upsell.holidaycard.cardview.EnvelopeFrameView;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.sync.PriceTable;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardAddressDesignTemplate;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.views.LiveBannerView;
import com.zalrolix.views.PromoWebDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ReturningAddressFragment extends HolidayCardFragment {
    protected static String TAG = ReturningAddressFragment.class.getSimpleName();

    protected ImageView         bannerImage;
    protected TextView          noThanksView;
    protected Button            makeEnvelopeButton;
    protected Gallery            pager;
    protected RelativeLayout    pagerContainer;

    protected TemplatePagerAdapter adapter;
    protected LiveBannerView bannerView;
    private FrameLayout bannerContainer;

    /**
     * Side length in pixels of each square template page; 0 means not computed yet. Pages read it
     * when inflated, so later changes only reach pages built afterwards or refreshed in
     * initPageView.
     */
    private int pageWidth = 0;

    /**
     * Index into templateIds, not a raw Gallery position; getCurrentTemplateID reads it directly.
     */
    protected int currentIndex      = 0;
    /**
     * Replaced by a fresh list on every initDates call, so an adapter built earlier keeps the list
     * it was given.
     */
    protected List<String> templateIds        = new ArrayList<String>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Enables the options menu so the action bar's up arrow reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
        }
        // Reset so a recreated view recomputes the page size in initPageView.
        pageWidth = 0;
        initDates();
        view = inflater.inflate(AppResources.Layout2.fragment_holidaycard_select_address_design, container, false);
        bannerImage = (ImageView) view.findViewById(AppResources.Id.ImageView_banner);
        bannerContainer = (FrameLayout) view.findViewById(AppResources.Id.FrameLayout_banner_container);
        noThanksView = (TextView) view.findViewById(AppResources.Id.txt_nothanks);
        makeEnvelopeButton = (Button) view.findViewById(AppResources.Id.button_make_envelope);

        pagerContainer = (RelativeLayout) view.findViewById(AppResources.Id.container_pager);
        pager =  (Gallery) view.findViewById(AppResources.Id.pager);

        // The pager is only set up from loadBanner's outcomes, so the Gallery stays empty until
        // the banner resolves.
        loadBanner();

        bannerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new PromoWebDialog(getActivity(), false) {
                    @Override
                    protected String getUrl() {
                        return PriceTable.getPromoOverlayUrl();
                    }
                }.show();
            }
        });

        noThanksView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        noThanksView.getPaint().setAntiAlias(true);
        noThanksView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops any returning address already stored in the cart so the order continues
                // without one.
                if(MDHolidayCardCart.getInstance().getReturningAddressJSON() != null ) {
                    MDHolidayCardCart.getInstance().putReturningAddressJSON(null);
                }
                // Skip the returning address and go on to the stamp overlay
                if(getActivity() instanceof MDHolidayCardActivity){
                    ((MDHolidayCardActivity) getActivity()).jumpToStampOverlay();
                }
            }
        });
        makeEnvelopeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jump to edit ra
                if (templateIds.isEmpty()) {
                    // With no templates getCurrentTemplateID would throw on templateIds.get(0), so
                    // the tap is ignored.
                    return;
                }
                ((MDHolidayCardActivity)getActivity()).jumpToEditReturningAddresss(getCurrentTemplateID());
            }
        });
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Only the up arrow acts, as a back press; true is returned for every item, so each
        // selection counts as handled here.
        switch(item.getItemId()){
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            default:
                break;
        }
        return true;
    }

    private String getBannerUrl() {
        // Example: a configured URL ending hc_ios%@.png becomes hc_android_designer.png. Note that
        // replace swaps every "ios" in the string. The %@ placeholder becomes _designer in both
        // upsell-mode branches.
        String url = PriceTable.getHCRABannerUrl().replace("ios", "android");
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        if (url.contains("%@")) {
            if (MyDealsUpsellManager.getInstance().getMdUpsellFrom() == UpsellMode.NORMAL_DEALS
                    || MyDealsUpsellManager.getInstance().getMdUpsellFrom() == UpsellMode.NORMAL_POST_PCU) {
                url = url.replace("%@", "_designer");  // designer
            } else {
                url = url.replace("%@", "_designer");
            }
        }
        return url;
    }

    private void loadBanner() {
        String bannerUrl = getBannerUrl();
        if(!TextUtils.isEmpty(bannerUrl)) {
            // URLs with an image extension are shown as a plain picture; any other URL is fetched
            // as a JSON banner description.
            if(bannerUrl.endsWith("jpg") || bannerUrl.endsWith("jpeg") || bannerUrl.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(bannerUrl, bannerImage, new ImageCacheManager.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View v, Bitmap loadedImage) {
                        bannerContainer.setVisibility(View.VISIBLE);
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)v.getLayoutParams();
                        if(loadedImage != null) {
                            // Fits the banner to screen width while keeping its aspect ratio.
                            // Example: a 750×300 image on a 1080 px screen gets 1080 × 300 / 750 =
                            // 432 px height. The multiply comes before the integer divide to keep
                            // precision.
                            params.width =CommonUtils.getScreenWidth(getActivity());
                            params.height = CommonUtils.getScreenWidth(getActivity()) * loadedImage.getHeight()/loadedImage.getWidth();
                        }

                        v.setLayoutParams(params);
                        ((ImageView)v).setScaleType(ImageView.ScaleType.FIT_XY);
                        initPageView();
                    }
                });
            } else {
                ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(bannerUrl), new ApiObserver<JSONObject>() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        // The fragment may be detached when the reply arrives, so views are only
                        // touched while a context exists, yet initPageView still runs below.
                        if(getContext() != null) {
                            bannerContainer.setVisibility(View.VISIBLE);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            bannerView = new LiveBannerView(getContext());
                            if (data != null) {
                                // When a "value" object is present, the live banner is built from
                                // it and replaces the static image.
                                JSONObject item = data.optJSONObject("value");
                                if (item != null) {
                                    bannerImage.setVisibility(View.GONE);
                                    bannerView.updateBannerTitle(item);
                                    bannerView.setLayoutParams(params);
                                    bannerContainer.addView(bannerView);
                                }
                            }
                        }
                        initPageView();
                    }

                    @Override
                    public void onFailure(String errorMsg) {
                        // A failed banner request still sets up the pager, so templates appear
                        // without a banner.
                        initPageView();

                    }

                    @Override
                    public void onFinish() {

                    }
                });
            }
        } else {
            initPageView();
        }
     }
    /**
     * The adapter made here is replaced inside setupPager, which also reloads templateIds.
     */
    protected void initPageView() {
        adapter = new TemplatePagerAdapter(templateIds);
        // Brings a stale index back to 0 when the template list has shrunk below it.
        if(currentIndex >= templateIds.size()){
            setCurrentItem(0); // Keep scene in range
        }
        // Init template scroller
        setupPager();
        if(pageWidth <= 0) {
            // Page side = screen width − 40 dp − 60 dp; on a 1080 px screen at density 3 that is
            // 1080 − 120 − 180 = 780 px.
            pageWidth = displayMetrics.widthPixels- CommonUtils.dipToPixels(AppConfig.getApplication(), 40) - CommonUtils.dipToPixels(
                    AppConfig.getApplication(), 60);
            Logger.d("HolidayCard_Size", "initPageView, page_width: " + pageWidth);
        }
        // A one-shot listener: it removes itself on the first layout pass, using the older removal
        // method before Jelly Bean.
        pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    pager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // The measured gallery height becomes the page side only if the width computed
                // above came out zero or negative. Every cached page's EnvelopeFrameView is then
                // redrawn at that size.
                if( pageWidth <= 0 && pager.getMeasuredHeight() > 0  ) {
                    pageWidth = pager.getMeasuredHeight();
                    try {
                        View[] views = adapter.getListViews();
                        for(int i=0; i< views.length; i++) {
                            if (views[i] != null) {
                                ViewGroup root = (ViewGroup) views[i].findViewById(AppResources.Id.template_container);
                                // The frame view is child 0 because TemplateHolder inserts it at
                                // index 0 of template_container.
                                EnvelopeFrameView envelopeFrameView = (EnvelopeFrameView) root.getChildAt(0);
                                if( null != envelopeFrameView)
                                    envelopeFrameView.refreshAfterScreenRotate(pageWidth, pageWidth);
                                Logger.d("HolidayCard_Size", "index: "+i+" page_width: " + pageWidth);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }
    private void setupPager() {
        try{
            initDates();
            adapter = new TemplatePagerAdapter(templateIds);

            pager.setAdapter(adapter);
            pager.setBackgroundColor(0x00FF0000);
            pager.setBackgroundResource(AppResources.DiecutResources.empty);

            pager.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // id is the wrapped template index from getItemId, so it matches
                    // currentIndex's range; the choice is also stored in the cart for the next
                    // setup.
                    if(currentIndex != id) {
                        setCurrentItem((int)id);
                        MDHolidayCardCart.getInstance().setLastEditRATemplateId(getCurrentTemplateID());
                    }
                }

                @Override public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            pager.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tap selects the item if needed and opens the editor for that template
                    // straight away.
                    if(currentIndex != id) {
                        setCurrentItem((int)id);
                    }
                    ((MDHolidayCardActivity) getActivity()).jumpToEditReturningAddresss(getCurrentTemplateID());
                }
            });
            // Start in the middle of the endless gallery so it can be scrolled both ways
            String lastID = MDHolidayCardCart.getInstance().getLastEditRATemplateId();
            if(!TextUtils.isEmpty(lastID)) {
                int index = templateIds.indexOf(lastID);
                if(templateIds.size() > 1) {
                    // Integer.MAX_VALUE / 2 is 1073741823. Subtracting its remainder by the
                    // template count gives a position that wraps to index 0. With 4 templates:
                    // 1073741823 − 3 = 1073741820, and adding index 2 gives 1073741822, which
                    // wraps to 2. An id no longer in the list gives −1 and lands on the last
                    // template.
                    pager.setSelection(Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % templateIds.size() + index);
                }
            }else {
                // With one template or none, no selection is set.
                if (templateIds.size() > 1) {
                    pager.setSelection(Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % templateIds.size());
                }
            }
        }catch(Exception e){
            Logger.d(TAG, e.toString());
        }
    }
    /**
     * Ids that are null or empty are skipped; a null or empty manager list leaves templateIds
     * empty.
     */
    protected List<String> initDates(){
        // Collect the ids of all returning address design templates
        List<MDHolidayCardAddressDesignTemplate> templateArray = MDHolidayCardTemplateManager.getInstance().getAllReturningAddressDesignTemplates();
        List<String> templateIDArray = new ArrayList<String>();
        if (templateArray != null && templateArray.size() > 0 ) {
            for(int i=0; i<templateArray.size(); i++){
                MDHolidayCardAddressDesignTemplate template = templateArray.get(i);
                if (template.getTemplateID() != null && template.getTemplateID().length() > 0) {
                    templateIDArray.add(template.getTemplateID());
                }
            }

        }

        templateIds = templateIDArray;
        return templateIDArray;
    }
    // Update current selected scene index
    protected void setCurrentItem(int position){
        // Callers pass 0 or an id already wrapped by the adapter; any exception resets the index
        // to 0.
        try {
            if (position >= templateIds.size())
                currentIndex = templateIds.size()-1;
            currentIndex = position;
        } catch (Exception e) {
            currentIndex = 0;
        }
    }

    protected String getCurrentTemplateID(){
        // Throws IndexOutOfBoundsException on an empty list, which is why the make-envelope
        // handler checks isEmpty first.
        return templateIds.get(currentIndex);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Once the gallery is measured, a page side taller than the gallery is cut down to its
        // height. Example: 780 px with a 600 px tall gallery becomes 600. Pages already built keep
        // their size.
        if(pageWidth >= pager.getMeasuredHeight() && pager.getMeasuredHeight() > 0 ) {
            pageWidth = pager.getMeasuredHeight();
            Logger.d("HolidayCard_Size", "onResume, page_width: " + pageWidth);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void release() {

    }

    /**
     * Builds one page for a template id: a square EnvelopeFrameView of side pageWidth inside
     * template_container, with a spinner shown while its image loads.
     */
    class TemplateHolder {
        View            itemView;
        ViewGroup       templateContainer;
        RelativeLayout  templateRoot;
        TextView       captionView;

        ProgressBar loadingView;

        String             templateId;

        public TemplateHolder(String templateId) {
            this.templateId = templateId;
        }

        public View instantiateItem(LayoutInflater layoutInflater, ViewGroup container, int position){
            // A new holder is made for every page, so itemView is null here and a fresh layout is
            // inflated each time.
            if(itemView == null){
                itemView = layoutInflater.inflate(AppResources.Layout2.item_holidaycard_envelope_template, container, false);
            }
            // The tag carries the template index, not the Gallery position.
            itemView.setTag("returning_address_template_container"+position);
            templateRoot = (RelativeLayout)itemView.findViewById(AppResources.Id.template_root);
            int width_tmp = pageWidth;
            int height_tmp = pageWidth;
            templateContainer   = (ViewGroup)itemView.findViewById(AppResources.Id.template_container);
            loadingView = (ProgressBar)itemView.findViewById(AppResources.Id.loading);
            captionView = (TextView)itemView.findViewById(AppResources.Id.template_caption);
            try{
                if (templateId != null && templateId.length() > 0) {
                    MDHolidayCardTemplateManager templateManager = MDHolidayCardTemplateManager.getInstance();
                    MDHolidayCardAddressDesignTemplate addressTemplate = templateManager.getReturningAddressTemplate(templateId);
                    // The caption text is set when present, yet every loading callback below
                    // leaves captionView invisible.
                    if(captionView != null && addressTemplate != null && !TextUtils.isEmpty(addressTemplate.getCaption())) {
                        captionView.setText(addressTemplate.getCaption());
                    }
                    // Size is fixed from pageWidth at creation; later changes reach this view only
                    // through refreshAfterScreenRotate in initPageView.
                    EnvelopeFrameView frameView = CardViewFactory.getInstance().getEnvelopFrameView(getActivity(), addressTemplate, width_tmp, height_tmp, true,
                            new EnvelopeFrameView.ImageLoadingListener() {
                                @Override public void onImageLoadingStarted(EnvelopeFrameView frameView) {
                                    if (null != loadingView)
                                        loadingView.setVisibility(View.VISIBLE);
                                    if (null != templateContainer)
                                        templateContainer.setVisibility(View.INVISIBLE);
                                    if (null != captionView)
                                        captionView.setVisibility(View.INVISIBLE);
                                }

                                // On failure the page is still shown, without the spinner.
                                @Override public void onImageLoadingFailed(EnvelopeFrameView frameView) {
                                    if (null != loadingView)
                                        loadingView.setVisibility(View.GONE);
                                    if (null != templateContainer)
                                        templateContainer.setVisibility(View.VISIBLE);
                                    if (null != captionView)
                                        captionView.setVisibility(View.INVISIBLE);
                                }

                                @Override public void onImageLoadingComplete(EnvelopeFrameView frameView) {
                                    if (null != loadingView)
                                        loadingView.setVisibility(View.GONE);
                                    if (null != templateContainer)
                                        templateContainer.setVisibility(View.VISIBLE);
                                    if (null != captionView)
                                        captionView.setVisibility(View.INVISIBLE);
                                }
                            });
                    templateContainer.addView(frameView, 0);
                }
            } catch(Exception e){
                e.printStackTrace();
            }
            return itemView;
        }
    }
    /**
     * listViews holds one page per template, sized to the list when the adapter is built.
     */
    protected class TemplatePagerAdapter extends BaseAdapter {
        private List<String> templateIds;
        private View[] listViews;

        TemplatePagerAdapter(List<String> ids) {
            templateIds = ids;
            listViews = new View[ids.size()];
        }
        public View[] getListViews(){
            return listViews;
        }

        // More than one template scrolls endlessly
        @Override public int getCount() {
            // Several templates report Integer.MAX_VALUE items so the Gallery scrolls without end;
            // one template gives a single page, and none gives an empty gallery.
            if (templateIds != null && templateIds.size() > 1) {
                return 0x7fffffff;
            } else if(templateIds != null && templateIds.size() == 1){
                return 1;
            }
            return 0;
        }

        @Override
        public Object getItem(int position){
            return templateIds.get(wrapPosition(position));
        }

        @Override
        public long getItemId(int position){
            return wrapPosition(position);
        }

        private int wrapPosition(int position){
            // Example with 3 templates: position 1073741824 maps to 1073741824 % 3 = 1; positions
            // below the size are returned unchanged.
            if(position >= templateIds.size())
                return position % templateIds.size();
            else
                return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            int templatePosition = wrapPosition(position);
            // A cached page is rebuilt when it is still attached to a parent, as when one template
            // fills two visible slots; the new view replaces the cache entry. convertView is never
            // reused.
            if (listViews[templatePosition] == null || listViews[templatePosition].getParent() != null) {
                TemplateHolder holder = new TemplateHolder(templateIds.get(templatePosition));
                view = holder.instantiateItem(getLayoutInflater(), parent, templatePosition);
                listViews[templatePosition] = view;
            }
            // Prepare the next page in advance
            int nextPosition = wrapPosition(templatePosition + 1);
            // The next template's page is built ahead when missing; wrapping turns the last
            // index's successor into 0. The cached page for templatePosition is what gets
            // returned.
            if(listViews[nextPosition] == null){
                TemplateHolder holder = new TemplateHolder(templateIds.get(nextPosition));
                view = holder.instantiateItem(getLayoutInflater(), parent, nextPosition);
                listViews[nextPosition] = view;
            }
            convertView = listViews[templatePosition];
            return convertView;
        }
    }
}
