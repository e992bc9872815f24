/*
 * Shows an endlessly scrolling gallery of ink stamp templates with a banner, a preview of the
 * selected stamp, a purchase button and a "no thanks" / "save for later" link. onCreateView wires
 * the views and starts loadBanner. Every branch of the banner load, except the image path, which
 * relies on its completion callback, ends in initPageView. initPageView builds templateIds from
 * the template cache and the cart, attaches the gallery adapter, selects a start position and
 * sizes pages from the gallery's measured height. templateIds, currentIndex and pageWidth are
 * shared between the fragment and TemplatePagerAdapter: selection changes write currentIndex, and
 * image binding reads pageWidth.
 */
package com.zalrolix.screens.mydeals.upsell.ink_stamp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Paint;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.google.android.gms.common.util.CollectionUtils;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.CountryUtils;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.account.AbTestUtils;
import com.zalrolix.common.ImageCacheManager;
import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.MDActivity;
import com.zalrolix.screens.mydeals.upsell.MyDealsUpsellManager;
import com.zalrolix.screens.mydeals.upsell.UpsellMode;
import com.zalrolix.screens.mydeals.upsell.UpsellPlacement;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.layout.InkStampTemplateCache;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.layout.StampTemplate;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.InkStampUpsellManager;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.model.MDSelfInkStampCart;
import com.zalrolix.screens.mydeals.upsell.ink_stamp.pricing.PriceTable;
import com.zalrolix.views.LiveBannerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class InkStampTemplateListFragment extends ImageFragment {

    private final static String TAG = InkStampTemplateListFragment.class.getSimpleName();

    /**
     * Its positions run up to Integer.MAX_VALUE; the adapter maps each one back onto templateIds,
     * so the gallery can scroll in either direction without end.
     */
    protected Gallery pager;
    protected ImageView bannerImage;
    protected LiveBannerView bannerView;
    protected TemplatePagerAdapter adapter;
    /**
     * Real index into templateIds, not a gallery position; setCurrentItem writes it and
     * getCurrentTemplateID reads it.
     */
    protected int currentIndex = 0;
    /**
     * Only ids not already present are ever added, so repeated initDatas calls keep one entry per
     * id; the adapter is given this same list object.
     */
    protected List<String> templateIds = new ArrayList<>();
    /**
     * Side length in pixels of the square each template image is loaded into; 0 until initPageView
     * derives it, then lowered to the gallery's measured height whenever that is smaller.
     */
    private int pageWidth = 0;
    protected RelativeLayout pagerContainer;

    private TextView priceText;
    private TextView noThanksText;
    private Button purchaseButton;

    private ImageButton leftButton;
    private ImageButton rightButton;

    private ImageView stampImage;
    private ProgressBar stampProgress;

    private FrameLayout bannerContainer;

    private MDSelfInkStampActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other kind of
        // activity.
        activity = (MDSelfInkStampActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onOptionsItemSelected is not invoked, so the home button would not
        // reach the back handling below.
        setHasOptionsMenu(true);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // Only the post-holiday-card flow keeps the up arrow and title; every other entry
            // point hides both.
            if (MDSelfInkStampActivity.getComeFrom() != UpsellPlacement.POST_HOLIDAY_CARD) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
            }
            actionBar.setDisplayShowCustomEnabled(true);
            CountryUtils.isUS();
            if (getActivity() instanceof MDActivity) {
                String myTitle = String.format("    %s", CountryUtils.getString(AppResources.DialogTextId.TXT_MAKE_MY_STAMP));
                ((MDActivity) getActivity()).setTitle(myTitle);
            }
        }

        // contentView and displayMetrics used below are fields this class does not declare itself.
        contentView = inflater.inflate(AppResources.Layout2.md_fragment_ink_stamp_template_list_layout, container, false);
        pager = (Gallery) contentView.findViewById(AppResources.Id.pager);
        bannerImage = (ImageView) contentView.findViewById(AppResources.Id.ImageView_banner);
        bannerContainer = (FrameLayout) contentView.findViewById(AppResources.Id.FrameLayout_banner_container);
        // The banner is requested before the other views are looked up, but the pager is only
        // built later, from the banner load's callbacks or directly when there is no banner URL.
        loadBanner();
        rightButton = (ImageButton) contentView.findViewById(AppResources.Id.rightButton);
        rightButton.setOnClickListener(this::onRightButtonClick);
        leftButton = (ImageButton) contentView.findViewById(AppResources.Id.leftButton);
        leftButton.setOnClickListener(this::onLeftButtonClick);

        pagerContainer = (RelativeLayout) contentView.findViewById(AppResources.Id.container_pager);

        // The stamp preview exists only for the US; loadStampImage applies the same country check,
        // so nothing is loaded into a hidden preview.
        if (CountryUtils.isUS()) {
            contentView.findViewById(AppResources.Id.ConstraintLayout_selfink_preview).setVisibility(View.VISIBLE);
        } else {
            contentView.findViewById(AppResources.Id.ConstraintLayout_selfink_preview).setVisibility(View.GONE);
        }
        stampImage = (ImageView) contentView.findViewById(AppResources.Id.ImageView_stamp);
        stampProgress = (ProgressBar) contentView.findViewById(AppResources.Id.Progressbar_stamp);

        priceText = (TextView) contentView.findViewById(AppResources.Id.txt_price);
        // At 240 dpi (high density) or lower the price line is dropped.
        if (this.displayMetrics.densityDpi <= 240) {
            priceText.setVisibility(View.GONE);
        }

        noThanksText = (TextView) contentView.findViewById(AppResources.Id.txt_nothanks);
        noThanksText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        noThanksText.getPaint().setAntiAlias(true);//抗锯齿
        // The action depends on the label refreshBottomText last set: the save-for-later label
        // opens a confirm dialog. Otherwise the post-holiday-card flow marks no card as selected
        // ("-1") and goes to the cart, and every other flow leaves the upsell.
        noThanksText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof MDSelfInkStampActivity) {
                    if (noThanksText.getText().toString().equals(CountryUtils.getString(AppResources.DialogTextId.TXT_HC_SAVEFORLATER))) {
                        ((MDSelfInkStampActivity)getActivity()).showSaveForLaterConfirmDlg();
                    } else if (MDSelfInkStampActivity.getComeFrom() == UpsellPlacement.POST_HOLIDAY_CARD) {
                        MDSelfInkStampCart.getInstance().setSelectedCardItem("-1");
                        ((MDSelfInkStampActivity)getActivity()).jumpToShoppingCart();
                    } else {
                        ((MDSelfInkStampActivity)getActivity()).exitUpsell();
                    }
                }
            }
        });

        purchaseButton = (Button) contentView.findViewById(AppResources.Id.button_purchase);
        // Button background tint and text color come from the price table as hex strings; an empty
        // value keeps the layout's own color.
        if (!TextUtils.isEmpty(PriceTable.getPcu_welcome_btn_color())) {
            int intColor = CommonUtils.colorWithHexString(PriceTable.getPcu_welcome_btn_color());
            ViewCompat.setBackgroundTintList(purchaseButton, ColorStateList.valueOf(intColor));
        }
        if (!TextUtils.isEmpty(PriceTable.getPcu_welcome_btn_text_color())) {
            int intColor = CommonUtils.colorWithHexString(PriceTable.getPcu_welcome_btn_text_color());
            purchaseButton.setTextColor(intColor);
        }
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<StampTemplate> cardTemplateList = InkStampTemplateCache.getInstance().getAllHolidayCardTemplates();
                // Ignores taps until the cache is ready and templateIds holds at least as many ids
                // as there are cached templates, that is, until initDatas has run on the current
                // cache.
                if (!InkStampTemplateCache.getInstance().isReady()
                        || templateIds == null
                        || cardTemplateList == null
                        || templateIds.size()<cardTemplateList.size()) {
                    return;
                }
                ((MDSelfInkStampActivity) getActivity()).jumpToPersonalize(getCurrentTemplateID());
            }
        });

        return contentView;
    }

    private void onRightButtonClick(View view){
        onClickRightButton();
    }

    private void onLeftButtonClick(View view){
        onClickLeftButton();
    }

    private String getBannerUrl() {
        String bannerUrl;
        // The baseline variation of the "stamp_price" test gets banner A and every other variation
        // gets banner B.
        if ((AbTestUtils.isVariationBaseline("stamp_price"))) {
            bannerUrl = PriceTable.getBannerAUrl();
        }else {
            bannerUrl = PriceTable.getBannerBUrl();
        }
        if (bannerUrl == null || TextUtils.isEmpty(bannerUrl)) {
            return "";
        }

        // A "%@" placeholder in the URL becomes "_designer" for every upsell mode.
        if (bannerUrl.contains("%@")) {
            if (MyDealsUpsellManager.getInstance().getMdUpsellFrom() != UpsellMode.NORMAL_DEALS
            && MyDealsUpsellManager.getInstance().getMdUpsellFrom() != UpsellMode.NORMAL_POST_PCU) {
                bannerUrl = bannerUrl.replace("%@", "_designer");
            }
            else {
                bannerUrl = bannerUrl.replace("%@", "_designer");
            }
        }

        return bannerUrl;
    }

    private void loadBanner() {
        String url = getBannerUrl();

        // With no banner URL the pager is set up right away.
        if ((!TextUtils.isEmpty(url))) {
            // The extension picks the path: an image URL is shown directly, and any other URL is
            // fetched as JSON describing a live banner.
            if (url.endsWith("jpg") || url.endsWith("jpeg") || url.endsWith("png")) {
                ImageCacheManager.getInstance().loadImage(url, bannerImage, new ImageCacheManager.ImageLoadListener() {
                    @Override
                    public void onLoadingCompleted(String imageUri, View view, Bitmap loadedImage) {
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        if (loadedImage != null) {
                            // Stretches the banner to the screen width and keeps its aspect ratio:
                            // on a 1080-pixel-wide screen a 750x250 bitmap becomes 1080x360.
                            layoutParams.width = CommonUtils.getScreenWidth(getActivity());
                            layoutParams.height = CommonUtils.getScreenWidth(getActivity()) * loadedImage.getHeight() / loadedImage.getWidth();
                        }
                        view.setLayoutParams(layoutParams);
                        ((ImageView) view).setScaleType(ImageView.ScaleType.FIT_XY);
                        initPageView();
                    }
                });
            } else {
                // A JSON banner replaces the static image with a LiveBannerView built from the
                // response's "value" object; success and failure both go on to initPageView, so
                // the pager appears even without a banner.
                ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(url), new ApiObserver<JSONObject>() {

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // getContext() is null once the fragment is detached; the banner view is
                        // then skipped, but initPageView still runs.
                        if (getContext() != null) {
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            bannerView = new LiveBannerView(getContext());
                            if (jsonObject != null) {
                                JSONObject object = jsonObject.optJSONObject("value");
                                if (object != null) {
                                    bannerImage.setVisibility(View.GONE);
                                    bannerView.updateBannerTitle(object);
                                    bannerView.setLayoutParams(layoutParams);
                                    bannerContainer.addView(bannerView);
                                }
                            }
                        }
                        initPageView();
                    }

                    @Override
                    public void onFailure(String message) {
                        initPageView();
                    }

                    @Override
                    public void onFinish() {

                    }
                });
            }
        }
        else {
            initPageView();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        refreshBottomText();
        // Once the gallery has been measured, the page size is capped at its height, the same rule
        // the layout listener in initPageView applies.
        if (pageWidth >= pager.getMeasuredHeight()) {
            if (pager.getMeasuredHeight() > 0) {
                pageWidth = pager.getMeasuredHeight();
                Logger.d("HolidayCard_Size", "onResume, page_width: " + pageWidth);
            }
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true for every item consumes all menu selections here; only home has an
        // effect, and it is forwarded to the activity's back handling.
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
        }
        return true;
    }

    protected void initPageView() {
        // A stale index beyond the current list is reset before the pager is rebuilt.
        if (currentIndex >= templateIds.size()) {
            setCurrentItem(0);
        }
        setupPager();
        updateLeftRightBtnVisibility();
        // First estimate of the page size: screen width minus 40dp and 100dp. If those come to 120
        // and 300 pixels, a 1080-pixel-wide screen gives 660.
        if (pageWidth <= 0) {
            pageWidth = (int) (((float) displayMetrics.widthPixels) - CommonUtils.dipToPixels(AppConfig.getApplication(), 40.0F) - CommonUtils.dipToPixels(AppConfig.getApplication(), 100.0F));
            Logger.d("HolidayCard_Size", "initPageView, page_width: " + pageWidth);
        }
        // The listener removes itself, so it runs once on the next layout pass. It then caps
        // pageWidth at the measured gallery height, so the square pages fit vertically, and
        // refreshes the adapter.
        pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (pageWidth > pager.getMeasuredHeight() || pageWidth <= 0) {
                    if (pager.getMeasuredHeight() > 0) {
                        pageWidth = pager.getMeasuredHeight();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    // Collects template IDs: cart items whose templates are not cached come first, then the cached templates.
    protected List<String> initDatas() {
        // The first pass only collects the cached ids into stampList, so cart items can be checked
        // against it.
        List<StampTemplate> templates = InkStampTemplateCache.getInstance().getAllHolidayCardTemplates();
        Logger.d("zzzzz","initDatas--->templates.size = " + ((templates == null) ? 0 : templates.size()));
        Logger.d("zzzzz","initDatas--->templates = " + templates);
        List<String> stampList = new ArrayList<>();
        if ((templates != null) && (templates.size() > 0)) {
            for (int i = 0; i < templates.size(); i++) {
                StampTemplate template = templates.get(i);
                if (template.getTemplateID() != null && template.getTemplateID().length() > 0) {
                    stampList.add(template.getTemplateID());
                }
            }
        }

        List<MDSelfInkStampCart.CardItem> selectedItems = MDSelfInkStampCart.getInstance().getItems();
        if ((selectedItems != null) && (selectedItems.size() > 0)) {
            for (int i = 0; i < selectedItems.size(); i++) {
                MDSelfInkStampCart.CardItem item = selectedItems.get(i);
                // Cart ids already in templateIds are skipped, and so are ids present in the
                // cache, because the last loop adds those in cache order.
                if (item.getTemplateId() != null && item.getTemplateId().length()>0 && !templateIds.contains(item.getTemplateId())) {
                    // ensure to not join selected template in cache
                    if (!stampList.contains(item.getTemplateId())) {
                        templateIds.add(item.getTemplateId());
                    }
                }
            }
        }
        if ((templates != null) && (templates.size() > 0)) {
            for (int i = 0; i < templates.size(); i++) {
                StampTemplate template = templates.get(i);
                if (template.getTemplateID() != null && template.getTemplateID().length()>0 && !templateIds.contains(template.getTemplateID())) {
                    templateIds.add(template.getTemplateID());
                }
            }
        }

        return templateIds;
    }

    private void setupPager() {
        initDatas();

        // Each call builds a fresh adapter over the shared list and keeps it in the field, so the
        // layout listener refreshes the current one.
        TemplatePagerAdapter adapter = new TemplatePagerAdapter(templateIds);
        pager.setAdapter(this.adapter = adapter);
        pager.setBackgroundColor(0xff0000);
        pager.setBackgroundResource(AppResources.DiecutResources.empty);

        pager.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // id comes from getItemId and is already the real index, so it is compared with
                // currentIndex directly.
                if (currentIndex != id) {
                    setCurrentItem((int) id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // A tap opens personalization for that template; id maps the endless position back to the
        // list.
        pager.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MDSelfInkStampActivity) getActivity()).jumpToPersonalize(templateIds.get((int) id));
            }
        });

        // If user already edit the template, ensure the last edited template is selected.
        String last_edit_template_id = MDSelfInkStampCart.getInstance().getLastEditTemplateId();
        // With no ids there is nothing to select or preview.
        if (templateIds.isEmpty()) {
            return;
        }
        if (!TextUtils.isEmpty(last_edit_template_id)) {
                // The gallery opens near the middle of its Integer.MAX_VALUE range so the user can
                // scroll both ways. Subtracting pos % size moves the start onto real index 0, and
                // adding the index selects the template. For example, 4 ids: 1073741823 - 3 =
                // 1073741820, and with index 2 the selection is 1073741822, which maps back to 2.
                // templateIds is not empty here, so the modulo never divides by zero.
                int currentItem = templateIds.indexOf(last_edit_template_id);
                int pos = Integer.MAX_VALUE / 2;
                currentItem = pos - pos % templateIds.size() + currentItem;
                pager.setSelection(currentItem);
        } else {
                // For example, 3 ids: 1073741823 % 3 is 0, so the selection starts at 1073741823,
                // which maps to index 0.
                int middle = Integer.MAX_VALUE / 2;
                int startItemIndex = middle - middle % templateIds.size();
                pager.setSelection(startItemIndex);
         }

        StampTemplate inkStampTemplate = null;
        // The preview shows the first template, or else the last edited one. If the last edited
        // template is not in the cache map, the cart items are cleared and no preview is loaded.
        if (TextUtils.isEmpty(last_edit_template_id)) {
            inkStampTemplate = InkStampTemplateCache.getInstance().getInkStampTemplate(templateIds.get(0));
        } else {
            if (InkStampTemplateCache.isContainInTemplateMap(last_edit_template_id)) {
                inkStampTemplate = InkStampTemplateCache.getInstance().getInkStampTemplate(last_edit_template_id);
            }
            else {
                InkStampUpsellManager.clearCardItems();
            }
        }
        // With no template resolved there is no photo to preview.
        if (inkStampTemplate == null && CollectionUtils.isEmpty(templateIds)) return;
        if (inkStampTemplate==null) return;
        loadStampImage(inkStampTemplate.getHolidayCardTemplatePhotoURL());
    }

    private void loadStampImage(String photoURL) {
        if (!CountryUtils.isUS()){
            return;
        }
        // Displays the photo in stampImage with a 100 ms fade-in; the listener hides stampProgress
        // once loading completes or fails.
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder().displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(100)).build();
        ImageLoader.getInstance().displayImage(photoURL, stampImage, displayImageOptions, new SimpleImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                view.setVisibility(View.VISIBLE);
                stampImage.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                stampProgress.setVisibility(View.GONE);
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                view.setVisibility(View.VISIBLE);
                stampProgress.setVisibility(View.GONE);
            }
        });

    }

    /**
     * The try matters: an index beyond templateIds makes getCurrentTemplateID throw, and the catch
     * then resets currentIndex to 0 without loading a preview.
     */
    protected void setCurrentItem(int currentIndex) {
        try {
            if (currentIndex >= templateIds.size()) {
                this.currentIndex = templateIds.size() - 1;
            }
            this.currentIndex = currentIndex;
            // A template missing from the cache leaves the current preview unchanged.
            StampTemplate inkStampTemplate = InkStampTemplateCache.getInstance().getInkStampTemplate(getCurrentTemplateID());
            if (inkStampTemplate != null) {
                loadStampImage(inkStampTemplate.getHolidayCardTemplatePhotoURL());
            }
        } catch (Exception e) {
            // fall back to the first template
            this.currentIndex = 0;
        }
    }

    protected String getCurrentTemplateID() {
        // Throws IndexOutOfBoundsException when currentIndex is outside templateIds;
        // setCurrentItem relies on that to fall back.
        return templateIds.get(currentIndex);
    }

    /**
     * Reports Integer.MAX_VALUE items, so the gallery scrolls without end, and caches one view for
     * each template.
     */
    protected class TemplatePagerAdapter extends BaseAdapter {

        private List<String> templates;
        private View[] views;

        TemplatePagerAdapter(List<String> templateIDs) {
            templates = templateIDs;
            // The cache array is sized once, from the list length at construction; setupPager
            // builds a new adapter each time the list is rebuilt.
            views = new View[templateIDs.size()];
        }

        @Override
        public int getCount() {
            if (templates == null || templates.size() <= 0) {
                return 0;
            }

            // Any non-empty list gives the endless count; an empty or null list gives 0, so the
            // gallery shows nothing.
            return Integer.MAX_VALUE;
        }

        @Override
        public Object getItem(int position) {
            return templates.get(toRealPosition(position));
        }

        @Override
        public long getItemId(int position) {
            return toRealPosition(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            int realIdx = toRealPosition(position);
            // A cached view that already has a parent is on screen at another position, as when
            // few templates repeat in view. A new one is inflated so one view is not attached
            // twice.
            if (views[realIdx] == null || views[realIdx].getParent() != null) {

                View view = LayoutInflater.from(getContext()).inflate(AppResources.Layout2.md_adapter_ink_stamp, container, false);
                ImageView imageView = (ImageView) view.findViewById(AppResources.Id.ImageView);
                ProgressBar progressBar = (ProgressBar) view.findViewById(AppResources.Id.Progressbar);

                StampTemplate inkStampTemplate = InkStampTemplateCache.getInstance().getInkStampTemplate(templates.get(realIdx));
                bindTemplate(imageView, progressBar, inkStampTemplate);
                views[realIdx] = view;
            }

            // Also prepares the next template's view so it is ready before it scrolls in; past the
            // last index it wraps to 0: with 3 templates, index 2 prepares index 0.
            int bufferIdx = toRealPosition(realIdx + 1);
            if (views[bufferIdx] == null) {
                View view = LayoutInflater.from(getContext()).inflate(AppResources.Layout2.md_adapter_ink_stamp, container, false);
                ImageView imageView = (ImageView) view.findViewById(AppResources.Id.ImageView);
                ProgressBar progressBar = (ProgressBar) view.findViewById(AppResources.Id.Progressbar);

                StampTemplate inkStampTemplate = InkStampTemplateCache.getInstance().getInkStampTemplate(templates.get(bufferIdx));
                bindTemplate(imageView, progressBar, inkStampTemplate);
                views[bufferIdx] = view;
            }

            return views[realIdx];
        }

        // maps the endless gallery position onto the template list
        private int toRealPosition(int position) {
            // For example, with 4 templates position 1073741822 maps to 2; positions below the
            // list size pass through unchanged.
            return position >= templates.size() ? position % templates.size() : position;
        }

        private void bindTemplate(final ImageView imageView, final ProgressBar progressBar, StampTemplate inkStampTemplate) {
            if (inkStampTemplate == null) {
                return;
            }

            String holidayCardTemplatePhotoURL = inkStampTemplate.getHolidayCardTemplatePhotoURL();

            // The load is requested at pageWidth x pageWidth, so its size follows whatever
            // pageWidth is when the view is bound.
            ImageLoader.getInstance().loadImage(holidayCardTemplatePhotoURL,new ImageSize(pageWidth, pageWidth), new SimpleImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    progressBar.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                    layoutParams.width = pageWidth;
                    // Width is pageWidth and the height keeps the bitmap's aspect ratio: with
                    // pageWidth 600, a 400x300 bitmap is shown at 600x450.
                    layoutParams.height = (int) (pageWidth * ((float) loadedImage.getHeight() / (float) loadedImage.getWidth()));

                    imageView.setLayoutParams(layoutParams);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(loadedImage);

                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Does nothing before onCreateView has created the link. After the activity reports edits, the
     * link offers "save for later"; otherwise it reads "no thanks". The click handler dispatches
     * on this label.
     */
    public void refreshBottomText(){
        if (noThanksText==null) {
            return;
        }
        if (getActivity() != null && ((MDSelfInkStampActivity)getActivity()).hasEdited()) {
            noThanksText.setText(CountryUtils.getString(AppResources.DialogTextId.TXT_HC_SAVEFORLATER));
        } else {
            noThanksText.setText(CountryUtils.getString(AppResources.DialogTextId.TXT_NO_THANKS));
        }
    }
    /**
     * Empty hooks: the arrow buttons call the first two, and initPageView calls the visibility one
     * after each pager setup.
     */
    protected void onClickLeftButton() {}

    protected void onClickRightButton() {}

     protected void updateLeftRightBtnVisibility() {}

}
