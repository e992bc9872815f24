/*
 * Edits the text of a photobook page's caption slots, its book spine text and its sentiment
 * choice, each in its own tab of a ViewPager, with a caption style menu and a keyboard spacer
 * below. The page comes from an activity-scoped PhotobookPageViewModel set up in onCreate, which
 * onCreateView and most callbacks then rely on. The pager adapter builds each tab's view and hands
 * EditText wiring to EditCaptionHelper, which reports typing, focus and style events back through
 * CaptionEditCallback. Edits are written to the caption and spine objects at once and announced
 * through view model LiveData. Leaving through the menu, back or the save dialog runs cover-title,
 * empty-spine and dedication checks before onClickDone, while discarding restores the backups.
 */
package com.zalrolix.wrenda.workflow.pages.designphotobook.editpage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Size;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.ItemClickSupport;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.mode.FontInfo;
import com.zalrolix.wrenda.mode.LayoutTemplate;
import com.zalrolix.wrenda.mode.LayoutTemplateManager;
import com.zalrolix.wrenda.mode.PhotoBookManager;
import com.zalrolix.wrenda.mode.WDCaption;
import com.zalrolix.wrenda.mode.WDCoverSpine;
import com.zalrolix.wrenda.mode.WDPage;
import com.zalrolix.wrenda.tools.AppUtils;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu.WDCaptionMenuManager;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuBarViews.CaptionMenu.WDCaptionMenuTabView;
import com.zalrolix.wrenda.workflow.pages.MenuBar.MenuViewAnimator;
import com.zalrolix.wrenda.workflow.pages.MenuBar.WDMenuViewBase;
import com.zalrolix.wrenda.workflow.pages.designphotobook.DeskRootView;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.designphotobook.viewmodel.PhotobookPageViewModel;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Acts as the helper's CaptionEditCallback, so EditCaptionHelper calls onDirty, onWatchResult,
 * onWatchSpineResult, onFocusSlotChanged and the others here, and as a KeyboardHeightObserver fed
 * by keyboardHeightPopup between onResume and onPause.
 */
public class EditCaptionFragment extends BaseFragment implements EditCaptionHelper.CaptionEditCallback,
        KeyboardHeightObserver {

    /**
     * Row holder for one sentiment option; it keeps only the tv_sentiment label, and the whole
     * item view carries the selected state.
     */
    private static class SentimentViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public SentimentViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.tv_sentiment);
        }
    }

    /**
     * Lists the sentiment options of the page's template and highlights the one stored as the
     * page's candidate selection.
     */
    private static class SentimentAdapter
            extends RecyclerView.Adapter<SentimentViewHolder> {

        private WDPage page;
        /**
         * May be null when the template has no sentiments; getItemCount then reports 0 rows.
         */
        private ArrayList<LayoutTemplateManager.Sentiment> sentiments;

        public SentimentAdapter(WDPage page) {
            this.page = page;
            // The list is fetched once here, while the click handler in createSentimentView
            // fetches it again by template id, so both lookups must return the same order for a
            // clicked position to map to the shown row.
            this.sentiments = LayoutTemplateManager.getInstance().getSentiments(page.getTemplateId());
        }

        @Override
        public SentimentViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rv_item_sentiment, parent, false);
            SentimentViewHolder viewHolder = new SentimentViewHolder(itemView);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(SentimentViewHolder holder, int position) {
            LayoutTemplateManager.Sentiment sentiment = sentiments.get(position);
            // Labels come from the template for the page's current layout; when there is no
            // template the text is cleared so a recycled row does not keep an older label.
            LayoutTemplate template = page.getLayoutTemplate();
            if (template != null)
            {
                String val = template.getSentimentDisplayName(page.getLayout(), sentiment.getKey());
                holder.textView.setText(val);
            }
            else
            {
                holder.textView.setText(null);
            }

            // Holders are recycled, so both branches set the selected flag on label and row and
            // the typeface; a row left bold or selected would otherwise show on a different
            // sentiment after scrolling.
            if (TextUtils.equals(sentiment.getKey(), page.getCandidateSelection())) {
                holder.textView.setSelected(true);
                holder.textView.setTypeface(null, Typeface.BOLD);
                holder.itemView.setSelected(true);
            } else {
                holder.textView.setSelected(false);
                holder.itemView.setSelected(false);
                holder.textView.setTypeface(null, Typeface.NORMAL);
            }
        }

        @Override
        public int getItemCount() {
            return sentiments == null ? 0 : sentiments.size();
        }
    }

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private CaptionPagerAdapter pagerAdapter;

    /**
     * Captions being edited, in the same order as captionEditTexts; index i of one matches index i
     * of the other throughout this class.
     */
    private ArrayList<WDCaption> captions;
    private WDPage page;
    /**
     * Vertical space the whole editor may occupy, taken from the arguments and later replaced by
     * each value of the view model's caption container height.
     */
    private int captionAreaHeight = 0;

    private PhotobookPageViewModel viewModel;
    /**
     * LiveData that receives this fragment's root view height, set 200 ms after each size change.
     */
    private MutableLiveData<Integer> editCaptionHeight;
    private WDCaptionMenuManager captionMenuManager;

    /**
     * Style menu layout mode reported by the menu manager; 0 means only the menu header is shown,
     * any other value means header plus content.
     */
    private int layoutMode = 0;
    private FrameLayout captionMenuContainer;
    private DeskRootView rootView;

    private KeyboardHeightPopup keyboardHeightPopup;
    /**
     * Latest soft keyboard height from keyboardHeightPopup; it stays 0 until the first report
     * arrives.
     */
    private int keyboardHeight = 0;
    private FrameLayout keyboardContainer;

    private int bottomOffset = 0;

    /**
     * Portrait sizes are the starting values; onCreate and onConfigurationChanged replace both
     * with the landscape sizes when the screen is landscape.
     */
    private int captionMenuHeaderHeight = AppUtils.dipToPixels(WDCaptionMenuTabView.portraitHeaderHeight);
    private int captionMenuContentHeight = AppUtils.dipToPixels(WDCaptionMenuTabView.portraitContentHeight);
    // Sometimes onCreateView need retry count.
    private int pageRetryCount = 0;
    /**
     * Snapshot of each caption keyed by slot name, cleared and refilled by the helper whenever the
     * captions tab is built; the "don't save" button restores captions from it.
     */
    private HashMap<String,WDCaption> captionBackup = new HashMap<String,WDCaption>();
    /**
     * Filled by EditCaptionHelper.addEditText; entries are read by the same index as captions.
     */
    private List<EditText> captionEditTexts = new ArrayList<>();
    private EditCaptionHelper.MyForegroundSpan[][] captionSpans = new EditCaptionHelper.MyForegroundSpan[4][2];
    /**
     * Set by onDirty; when true, back shows the unsaved changes dialog instead of going straight
     * to the save checks.
     */
    private boolean dirty = false;

    /**
     * Index into captions and captionEditTexts of the caption being edited; every style menu
     * callback acts on this index.
     */
    private int currentCaptionIndex = 0;
    /**
     * Maps tab position to localized title. Tab kinds are recognised by comparing these titles,
     * not by fixed positions, because the tab set differs between pages.
     */
    private SparseArray<String> tabTitles = new SparseArray<>();
    /**
     * Makes the initial focus request from the arguments happen once: it is set by focusSlot or by
     * onResume's default branch.
     */
    private boolean slotSelectionHandled = false;
    private String selectedSlotName = null;
    /**
     * Screen size until onCreate replaces it with the page_size argument; its width and height are
     * passed to the helper when caption views are built.
     */
    private Size pageSize = new Size((int) AppUtils.getScreenSize().width, (int) AppUtils.getScreenSize().height);

    /**
     * Callbacks for the "default cover title" warning: continuing goes on to the remaining save
     * checks, reviewing jumps to the caption still holding its placeholder.
     */
    private EditCaptionHelper.TitleWarningCallback coverTitleWarningCallback = new EditCaptionHelper.TitleWarningCallback() {
        @Override
        public boolean onContinue() {

            // The empty-spine check still applies after the title warning is accepted; its dialog
            // takes over and the save is left to emptySpineCallback.
            if (EditCaptionHelper.isNeedSpineEmptyWarning(spineEditText)) {
                EditCaptionHelper.alertEmptySpine(getContext(), emptySpineCallback);
                return true;
            }

            return EditCaptionHelper.onClickDone(page, captions, captionEditTexts,
                    getContext(), 0, 0, dirty, EditCaptionFragment.this, true, spineEditText);
        }

        @Override
        public void onReview() {

            // With no caption EditTexts built yet there is nothing to focus.
            if (captionEditTexts == null || captionEditTexts.size() <= 0) {
                return;
            }

            EditText focusEditText = null;
            for (int i = 0; i < captions.size(); i++) {
                WDCaption caption = captions.get(i);
                String captionString = EditCaptionHelper.getPlaceHolderText(page, caption.getSlotName());
                String editText = ("" + captionEditTexts.get(i).getText()).replace("\u00A0", " ");
                // Only the first caption that still shows its placeholder and has no local edit is
                // chosen, and the loop stops there.
                if (captionString.equals(editText)
                        && !caption.isLocalEdited()) {
                    focusEditText = captionEditTexts.get(i);
                    break;
                }
            }

            // The chosen field gets focus, its whole text selected so typing replaces the
            // placeholder, and its parent a highlight background.
            if (focusEditText != null) {
                focusEditText.requestFocus();
                focusEditText.selectAll();
                ((View) focusEditText.getParent()).setBackgroundResource(R.color.button_light_color);
            }
        }
    };

    /**
     * Dialog callbacks for an empty spine: proceeding saves anyway, editing moves to the spine tab
     * and focuses its field.
     */
    private EditCaptionHelper.DedicationCallback emptySpineCallback = new EditCaptionHelper.DedicationCallback() {
        @Override
        public void onProceed() {
            EditCaptionHelper.onClickDone(page, captions, captionEditTexts,
                    getContext(), 0, 0, dirty, EditCaptionFragment.this, true, spineEditText);
        }

        @Override
        public void onEdit() {
            focusSlot("spine_slot");
        }
    };

    /**
     * Dialog callbacks for an unchanged dedication: proceeding saves anyway, editing focuses the
     * dedication slot when the page has one.
     */
    private EditCaptionHelper.DedicationCallback dedicationCallback = new EditCaptionHelper.DedicationCallback() {
        @Override
        public void onProceed() {
            EditCaptionHelper.onClickDone(page, captions, captionEditTexts,
                    getContext(), 0, 0, dirty, EditCaptionFragment.this, true, spineEditText);
        }

        @Override
        public void onEdit() {
            if (page.getDedicationSlot() != null) {
                focusSlot(page.getDedicationSlot().slotName);
            }
        }
    };

    /**
     * Spine object of the current photobook; text edits are written into it and the book is saved.
     */
    private WDCoverSpine coverSpine;
    /**
     * Copy of the spine taken in onCreate before any edit; discarding puts this copy back on the
     * book.
     */
    private WDCoverSpine originalCoverSpine;
    /**
     * Created only when the spine tab view is instantiated, so it is null until then and checked
     * before use in several places.
     */
    private SpineEditText spineEditText;

    /**
     * Packs the caption area height, the slot to focus first and the page size under the keys
     * onCreate reads back.
     */
    public static EditCaptionFragment newInstance(int captionAreaHeight, String selectedSlot, Size pageSize) {

        Bundle args = new Bundle();
        args.putInt("caption_area_height", captionAreaHeight);
        args.putString("selected_slot_name", selectedSlot);
        args.putSize("page_size", pageSize);

        EditCaptionFragment fragment = new EditCaptionFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Reads the shared view model, keyboard watcher and page when hosted by
     * WDDesignPhotoBookActivity, then the arguments, the spine and its backup copy, and the
     * orientation-dependent menu sizes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        // viewModel, editCaptionHeight and keyboardHeightPopup are only assigned for this host
        // activity; onCreateView dereferences viewModel, so the fragment expects this host.
        if (getActivity() instanceof WDDesignPhotoBookActivity) {
            viewModel = new ViewModelProvider(getActivity()).get(PhotobookPageViewModel.class);
            editCaptionHeight = viewModel.getEditCaptionFragmentHeight();
            keyboardHeightPopup = new KeyboardHeightPopup(getActivity());

            page = viewModel.getPage()
                    .getValue();
            if (page != null)
            {
                // Saved so the "don't save" button can put back the sentiment chosen before
                // editing started.
                candidateSelectionBackup = page.getCandidateSelection();
            }
        }

        Bundle args = getArguments();
        if (args != null) {
            captionAreaHeight = args.getInt("caption_area_height");
            selectedSlotName = args.getString("selected_slot_name", null);
            pageSize = args.getSize("page_size");
        }

        if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null) {
            coverSpine = PhotoBookManager.getInstance().getCurrentPhotoBook().getCoverSpine();
            originalCoverSpine = new WDCoverSpine();
            // doCopy is taken before any edit, so the copy reflects the spine at fragment
            // creation.
            originalCoverSpine.doCopy(coverSpine);
        }

        if (AppUtils.isScreenLandscape(getContext())) {
            captionMenuHeaderHeight = AppUtils.dipToPixels(WDCaptionMenuTabView.landscapeHeaderHeight);
            captionMenuContentHeight = AppUtils.dipToPixels(WDCaptionMenuTabView.landscapeContentHeight);
        } else {
            captionMenuHeaderHeight = AppUtils.dipToPixels(WDCaptionMenuTabView.portraitHeaderHeight);
            captionMenuContentHeight = AppUtils.dipToPixels(WDCaptionMenuTabView.portraitContentHeight);
        }
    }

    /**
     * After a rotation the menu sizes are picked again for the new orientation and the style menu
     * is dismissed and rebuilt with the default colors for the current caption's slot, or the
     * developer defaults when there is no page.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (AppUtils.isScreenLandscape(getContext())) {
            captionMenuHeaderHeight = AppUtils.dipToPixels(WDCaptionMenuTabView.landscapeHeaderHeight);
            captionMenuContentHeight = AppUtils.dipToPixels(WDCaptionMenuTabView.landscapeContentHeight);
        } else {
            captionMenuHeaderHeight = AppUtils.dipToPixels(WDCaptionMenuTabView.portraitHeaderHeight);
            captionMenuContentHeight = AppUtils.dipToPixels(WDCaptionMenuTabView.portraitContentHeight);
        }

        if (captionMenuManager != null) {
            captionMenuManager.dissMiss(false);
        }

        FragmentActivity activity = getActivity();
        int[] captionColors = null;
        if (page == null) {
            captionColors = DeveloperPreferences.getDefaultCaptionColors();
        } else {
            String slot = null;
            // The size check keeps a stale index from reading past the list; slot stays null then.
            if (captions != null && captions.size() > currentCaptionIndex) {
                slot = captions.get(currentCaptionIndex).getSlotName();
            }
            captionColors = page.getDefaultCaptionColors(slot);
        }

        CaptionMenuCallbacks callbacks = new CaptionMenuCallbacks();
        captionMenuManager = new WDCaptionMenuManager(activity, captionColors, callbacks, true, false, false);
        captionMenuManager.setLayoutChangedListener(new WDCaptionMenuManager.LayoutChangeListener() {
            @Override
            public void onLayoutChanged(int layoutMode) {
                EditCaptionFragment.this.layoutMode = layoutMode;
                updateMenuContainerHeight(null);
            }
        });

        updateMenuContainerHeight(null);

        // The rebuilt menu is only shown when the cover tab is the one on screen.
        if (isCoverTab(viewPager.getCurrentItem())) {
            captionMenuManager.show(getActivity(), false);
        }
    }

    /**
     * Dismisses any existing style menu and shows a new one seeded with the current caption's
     * default colors; it reads page directly, so a page must be loaded.
     */
    public void showCaptionMenu() {

        if (getActivity() == null) return;

        if (captionMenuManager != null) {
            captionMenuManager.dissMiss(false);
        }

        FragmentActivity activity = getActivity();
        String slot = null;
        if (captions != null && captions.size() > currentCaptionIndex) {
            slot = captions.get(currentCaptionIndex).getSlotName();
        }
        int[] captionColors = page.getDefaultCaptionColors(slot);
        CaptionMenuCallbacks callbacks = new CaptionMenuCallbacks();

        captionMenuManager = new WDCaptionMenuManager(activity, captionColors, callbacks, true, false, false);
        // Each layout mode change from the menu resizes the menu container and pager.
        captionMenuManager.setLayoutChangedListener(new WDCaptionMenuManager.LayoutChangeListener() {
            @Override
            public void onLayoutChanged(int layoutMode) {
                EditCaptionFragment.this.layoutMode = layoutMode;
                updateMenuContainerHeight(null);
            }
        });
        captionMenuManager.show(getActivity(), false, new MenuViewAnimator.MenuAnimationListener() {
            @Override
            public void menuViewWillAnimate(WDMenuViewBase menuView, int oldPosition, int newPosition) {

            }

            @Override
            public void menuViewDidAnimate(WDMenuViewBase menuView, int oldPosition, int newPosition) {

            }
        });
    }

    /**
     * Height one tab needs: its page height, plus the menu header (mode 0) or header plus content
     * (other modes) except on the sentiment tab, plus the keyboard when asked. E.g. page 300,
     * header 48, content 200, keyboard 250 gives 598 in mode 0 and 798 otherwise.
     */
    private int getTabHeight(boolean hasKeyboard, int tabPos) {
        int height = pagerAdapter.getItemHeight(tabPos);
        if (captionMenuManager != null && !isSentimentTab(tabPos)) {
            if (layoutMode == 0) {
                height += captionMenuHeaderHeight;
            } else {
                height += (captionMenuHeaderHeight + captionMenuContentHeight);
            }
        }
        if (hasKeyboard) height += keyboardHeight;
        return height;
    }

    /**
     * Posted to the pager's queue so it runs after the current layout pass. The container shows
     * the style menu only on the cover tab and is collapsed to 0 elsewhere; the pager height is
     * recomputed afterwards.
     */
    private void updateMenuContainerHeight(TabLayout.Tab tab) {
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                int pos = EditCaptionFragment.this.viewPager.getCurrentItem();
                // A tab passed from onTabSelected wins over the pager's current item.
                if (tab != null) pos = tab.getPosition();

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) captionMenuContainer.getLayoutParams();
                layoutParams.topMargin = 0;
                if (captionMenuManager != null && isCoverTab(pos)) {
                    if (layoutMode == 0) {
                        layoutParams.height = captionMenuHeaderHeight;
                    } else {
                        layoutParams.height = captionMenuHeaderHeight + captionMenuContentHeight;
                    }
                } else {
                    layoutParams.height = 0;
                }
                captionMenuContainer.setLayoutParams(layoutParams);

                // Called with null, so the pager height follows the pager's current item rather
                // than the passed tab.
                updatePagerHeight(null);
            }
        });
    }

    /**
     * A sentiment tab only appears when the template offers more than one sentiment; zero or one
     * option gives false.
     */
    private boolean hasSentiments()
    {
        if (page == null)
        {
            return false;
        }

        ArrayList<LayoutTemplateManager.Sentiment> items = LayoutTemplateManager.getInstance().getSentiments(page.getTemplateId());
        return items != null && items.size() > 1;
    }

    public boolean shouldShowCaptionTab()
    {
        return captions != null && captions.size() > 0;
    }

    /**
     * Matches by the localized title stored for that position; a position with no title never
     * matches.
     */
    private boolean isCoverTab(int tabPos) {
        return TextUtils.equals(CountryLocale.getString(R.string.TXT_COVER), tabTitles.get(tabPos));
    }

    private boolean isSpineTab(int tabPos) {
        return TextUtils.equals(CountryLocale.getString(R.string.TXT_SPINE), tabTitles.get(tabPos));
    }

    private boolean isSentimentTab(int tabPos) {
        return TextUtils.equals(CountryLocale.getString(R.string.TXT_SENTIMENT), tabTitles.get(tabPos));
    }

    /**
     * Sets the pager height. The sentiment tab takes its page height as is; other tabs grow by
     * whatever space the caption area leaves. E.g. area 1000, tab strip 60, tab height 600: 660 <
     * 1000, so the pager gets its page height plus 340.
     */
    private void updatePagerHeight(TabLayout.Tab tab) {
        int currentTab = viewPager.getCurrentItem();
        if (tab != null) {
            currentTab = tab.getPosition();
        }

        int vpHeight = pagerAdapter.getItemHeight(currentTab);
        ViewGroup.LayoutParams lp = viewPager.getLayoutParams();
        if (isSentimentTab(currentTab)) {
            lp.height = vpHeight;
        } else {
            if (getTabHeight(true, currentTab) + tabLayout.getHeight() < captionAreaHeight) {
                lp.height = vpHeight + (captionAreaHeight - (getTabHeight(true, currentTab) + tabLayout.getHeight()));
            } else {
                lp.height = vpHeight;
            }
        }

        viewPager.setLayoutParams(lp);
    }

    /**
     * Refreshes the options menu, starts listening for keyboard height, and performs the one-time
     * initial slot selection.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }

        if (keyboardHeightPopup != null) {
            keyboardHeightPopup.setKeyboardHeightObserver(this);
            keyboardHeightPopup.start();
        }

        // A slot named in the arguments is focused directly; focusSlot marks the selection
        // handled.
        if (!slotSelectionHandled && !TextUtils.isEmpty(selectedSlotName)) {
            focusSlot(selectedSlotName);
        } else if (!slotSelectionHandled && TextUtils.isEmpty(selectedSlotName)) {
            // With no requested slot, the default tab decides the editing slot; the spine field is
            // focused 100 ms later so its view exists and is attached first.
            if (isSpineTab(viewPager.getCurrentItem())) {
                viewModel.onCurrentEditingSlotChanged("spine_slot");
                viewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        focusSlot("spine_slot");
                    }
                }, 100);
            } else if (isSentimentTab(viewPager.getCurrentItem())) {
                viewModel.onCurrentEditingSlotChanged(page.getSentimentSlot().label);
            }

            // Set here for the default case only; the explicit case relies on focusSlot setting
            // it.
            slotSelectionHandled = true;
        }
    }

    /**
     * Moves to the tab owning the slot and reports it as the editing slot: "spine_slot" in any
     * letter case goes to the spine tab, a sentiment slot to the sentiment tab, and a caption slot
     * to the cover tab with its field focused. An unknown slot changes nothing.
     */
    private void focusSlot(final String slot) {
        if ("spine_slot".equalsIgnoreCase(slot)) {
            slotSelectionHandled = true;
            // indexOfValue gives an array index, which equals the tab position here because titles
            // are stored under keys 0 to n-1.
            viewPager.setCurrentItem(tabTitles.indexOfValue(CountryLocale.getString(R.string.TXT_SPINE)));
            viewModel.onCurrentEditingSlotChanged("spine_slot");
            if (spineEditText != null) {
                // Focus and keyboard wait 50 ms so the tab switch can finish first.
                spineEditText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (spineEditText != null) {
                            spineEditText.requestFocus();
                        }

                        CommonUtils.showSoftKeyboard(getContext(), spineEditText);
                    }
                }, 50);
            }
        } else {
            if (page.getSentimentSlot(slot) != null) {
                slotSelectionHandled = true;
                viewPager.setCurrentItem(tabTitles.indexOfValue(CountryLocale.getString(R.string.TXT_SENTIMENT)));
            } else {
                if (page.getCaptionSlot(slot) != null) {
                    viewPager.setCurrentItem(tabTitles.indexOfValue(CountryLocale.getString(R.string.TXT_COVER)));
                    // Focusing waits 50 ms for the cover page to be switched in. The loop does not
                    // stop at a match, so if two captions shared a slot name the last one would
                    // keep focus.
                    viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (captions != null) {
                                for (int i = 0; i < captions.size(); i++) {
                                    if (captions.get(i) != null && TextUtils.equals(captions.get(i).getSlotName(), slot)) {
                                        if (captionEditTexts != null && captionEditTexts.size() > i) {
                                            captionEditTexts.get(i).requestFocus();
                                            CommonUtils.showSoftKeyboard(getContext(),
                                                    captionEditTexts.get(i));
                                            viewModel.onCurrentEditingSlotChanged(slot);
                                        }
                                    }
                                }
                                // For caption slots the selection counts as handled only once this
                                // delayed step has run with captions present.
                                slotSelectionHandled = true;
                            }
                        }
                    }, 50);
                }
            }
        }
    }

    /**
     * Hides the keyboard, then detaches the height observer after 1000 ms, so height reports
     * arriving while the keyboard closes still reach onKeyboardHeightChanged.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (getActivity() != null) {
            CommonUtils.hideSoftKeyboard(getContext(), getActivity().getCurrentFocus());
        }

        if (rootView != null) {
            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (keyboardHeightPopup != null) {
                        keyboardHeightPopup.setKeyboardHeightObserver(null);
                    }
                }
            }, 1000);
        }
    }

    /**
     * Closes the keyboard watcher that onResume started.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (keyboardHeightPopup != null) {
            keyboardHeightPopup.close();
        }
    }

    /**
     * Space left for a pager page once the tab strip is subtracted; used as the starting height of
     * each page in instantiateItem.
     */
    public int getVpMinHeight() {
        return captionAreaHeight - tabLayout.getHeight();
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    /**
     * Actual laid-out height of the style menu container, 0 before layout.
     */
    public int getMenuContainerHeight() {
        return captionMenuContainer.getHeight();
    }

    /**
     * Clearing removes the host's menu items while this editor is showing.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Done and Home run the same chain as back: unchanged cover title, empty spine, default
     * dedication, then save. Each warning returns true at once and leaves the next step to its
     * dialog's callback.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.string.done_legal:
            case android.R.id.home:

                EditCaptionHelper.CoverTitleWarning coverTitle = EditCaptionHelper
                        .isNeedCoverTitleUneditWarning(captions, captionEditTexts, page);

                if (coverTitle.isNeedChange()) {
                    EditCaptionHelper.alertToChangeDefaultTitle(getContext(), coverTitle.getSlotName(),
                            this, coverTitleWarningCallback);
                    return true;
                }

                if (EditCaptionHelper.isNeedSpineEmptyWarning(spineEditText)) {
                    EditCaptionHelper.alertEmptySpine(getContext(), emptySpineCallback);
                    return true;
                }

                // The dedication slot is looked up again when the warning is raised, to name the
                // field in the dialog.
                if (EditCaptionHelper.isNeedDefaultDedicationWarning(page, captions, captionEditTexts, page.getDedicationSlot())) {
                    EditCaptionHelper.alertToChangeDefaultDedication(getContext(),
                            page.getDedicationSlot().slotName, dedicationCallback);
                    return true;
                }

                return EditCaptionHelper.onClickDone(page, captions, captionEditTexts,
                        getContext(), 0, 0, dirty, this, true, spineEditText);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Inflates the editor, picks the captions and tab set for the page, wires the pager, tabs and
     * their listeners, starts the delayed keyboard opening and hooks up height reporting.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        rootView = (DeskRootView) inflater.inflate(R.layout.fragment_edit_caption, container, false);
        int currentTab = -1;
        // viewModel comes from onCreate; the page is read again here so the current value is used.
        page = viewModel.getPage()
                .getValue();

        View vLine = rootView.findViewById(R.id.v_line);
        // The rear cover only edits its dedication caption, with the divider hidden and, further
        // down, the tab strip hidden.
        if (page.isCoverRear()) {
            WDCaption dedicationCaption = page.getDedicationCaption();
            captions = new ArrayList<>();
            captions.add(dedicationCaption);
            vLine.setVisibility(View.GONE);
        } else {
            captions = page.getAllCaptions();
        }

        // Four tab sets for other pages, spine always first. Sentiments and captions give Spine,
        // Cover, Sentiment starting on Cover (1); only sentiments give Spine, Sentiment starting
        // on Spine (0). CaptionPagerAdapter chooses the same sets, so both must change together.
        if (!page.isCoverRear()) {
            if (hasSentiments() && shouldShowCaptionTab())
            {
                tabTitles.put(0, CountryLocale.getString(R.string.TXT_SPINE));
                tabTitles.put(1, CountryLocale.getString(R.string.TXT_COVER));
                tabTitles.put(2, CountryLocale.getString(R.string.TXT_SENTIMENT));
                currentTab = 1;
            }
            else if (hasSentiments() && !shouldShowCaptionTab())
            {
                tabTitles.put(0, CountryLocale.getString(R.string.TXT_SPINE));
                tabTitles.put(1, CountryLocale.getString(R.string.TXT_SENTIMENT));
                currentTab = 0;
            }
            else if (!hasSentiments() && shouldShowCaptionTab())
            {
                tabTitles.put(0, CountryLocale.getString(R.string.TXT_SPINE));
                tabTitles.put(1, CountryLocale.getString(R.string.TXT_COVER));
                currentTab = 1;
            }
            else
            {
                tabTitles.put(0, CountryLocale.getString(R.string.TXT_SPINE));
                currentTab = 0;
            }
        }
        else
        {
            tabTitles.put(0, CountryLocale.getString(R.string.TXT_COVER));
            currentTab = 0;
        }

        viewPager = (ViewPager) rootView.findViewById(R.id.vp_captions);
        pagerAdapter = new CaptionPagerAdapter(viewModel, this);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_captions);
        // One tab per adapter page is created with titles from getPageTitle; each then gets a
        // custom view so its underline and weight can be styled.
        tabLayout.setupWithViewPager(viewPager);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            View customView = inflater.inflate(R.layout.tab_item_edit_caption, tab.view, false);
            tab.setCustomView(customView);
            TextView tvTitle = (TextView) customView.findViewById(R.id.tv_tab_title);
            tvTitle.setText(tabTitles.get(i));

            // Only tab 0 starts underlined and bold; later changes come from the selection
            // listener below.
            if (i == 0) {
                View yellow = customView.findViewById(R.id.v_line);
                if (yellow != null) {
                    yellow.setVisibility(View.VISIBLE);
                    TextView tvTabTitle = (TextView) tab.getCustomView().findViewById(R.id.tv_tab_title);
                    tvTabTitle.setTypeface(null, Typeface.BOLD);
                }
            }
        }

        // On each tab change: the style menu is shown only for the cover tab, the keyboard is
        // hidden off the cover tab, the matching slot is reported as the editing slot, then
        // heights and the tab's look are refreshed.
        tabLayout.addOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                if (captionMenuManager != null) {
                    captionMenuManager.dissMiss(false);
                    if (isCoverTab(tab.getPosition())) {
                        captionMenuManager.show(getActivity(), false);
                    }
                }

                if (!isCoverTab(tab.getPosition())) {
                    CommonUtils.hideSoftKeyboard(getContext(), rootView);
                }

                if (isSpineTab(tab.getPosition())) {
                    CommonUtils.showSoftKeyboard(getContext(), spineEditText);
                    viewModel.onCurrentEditingSlotChanged("spine_slot");
                } else if (isSentimentTab(tab.getPosition())) {
                    viewModel.onCurrentEditingSlotChanged(page.getSentimentSlot().label);
                } else if (isCoverTab(tab.getPosition())) {
                    // On the cover tab the first caption becomes the editing slot, even if another
                    // caption was current before.
                    if (captionEditTexts != null && captionEditTexts.size() > 0) {
                        viewModel.onCurrentEditingSlotChanged(captions.get(0).getSlotName());
                        CommonUtils.showSoftKeyboard(getContext(), captionEditTexts.get(0));
                    }
                }

                updateMenuContainerHeight(tab);

                tab.getCustomView().findViewById(R.id.v_line).setVisibility(View.VISIBLE);
                TextView tvTabTitle = (TextView) tab.getCustomView().findViewById(R.id.tv_tab_title);
                tvTabTitle.setTypeface(null, Typeface.BOLD);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                tab.getCustomView().findViewById(R.id.v_line).setVisibility(View.GONE);
                TextView tvTabTitle = (TextView) tab.getCustomView().findViewById(R.id.tv_tab_title);
                tvTabTitle.setTypeface(null, Typeface.NORMAL);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        viewPager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
            }
        });

        // Set the minimum offscreen page limit. If the value supplied is less than 1, a limit of 1 is used.
        // Adjacent pages are kept in a created and attached state.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(currentTab);
        if (page.isCoverRear()) {
            tabLayout.setVisibility(View.GONE);
        }

        // Opens the keyboard for the starting cover or spine tab once the fragment is resumed. If
        // not yet resumed it retries every 200 ms; runs at 200, 400, 600 and 800 ms, with the
        // fourth failure (count 4) stopping.
        final int tabPosition = currentTab;
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    if (isCoverTab(tabPosition)) {

                        if (captionEditTexts != null && captionEditTexts.size() > 0) {
                            CommonUtils.toggleSoftKeyboard(getContext());
                        }
                    } else if (isSpineTab(tabPosition)) {
                        if (spineEditText != null)
                        {
                            CommonUtils.toggleSoftKeyboard(getContext());
                        }
                    }
                } else {
                    pageRetryCount++;
                    if (viewPager != null && pageRetryCount <= 3) {
                        viewPager.postDelayed(this, 200);
                    }
                }
            }
        }, 200);

        captionMenuContainer = rootView.findViewById(R.id.container_edit_caption_menu);
        keyboardContainer = rootView.findViewById(R.id.container_keyboard);

        if (viewModel != null) {
            viewModel.getPage()
                    .observe(getViewLifecycleOwner(), new Observer<WDPage>() {
                        @Override
                        public void onChanged(WDPage page) {
                        }
                    });
        }

        // Wrap content lets the root report its real content height through the size observer
        // below.
        ViewGroup.LayoutParams lp = rootView.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        rootView.setLayoutParams(lp);

        // Each size change publishes the new height 200 ms later, taking h from that change.
        rootView.setSizeChangedObserver(new DeskRootView.SizeChangedObserver() {
            @Override
            public void onSizeChanged(int w, final int h, int oldw, int oldh) {
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        editCaptionHeight.setValue(h);
                    }
                }, 200);

                Logger.d("test height", "onSizeChanged height = " + h + " time = " + System.currentTimeMillis());
            }
        });

        // A new caption area height from the view model replaces captionAreaHeight and triggers a
        // full resize of menu and pager.
        viewModel.getCaptionContainerHeight().observe(getActivity(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer height) {
                captionAreaHeight = height;
                updateMenuContainerHeight(null);
            }
        });

        return rootView;
    }

    /**
     * The keyboard container is given the keyboard's height so content above it stays visible,
     * then menu and pager are resized.
     */
    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {

        keyboardHeight = height;
        ViewGroup.LayoutParams keyboardLp = keyboardContainer.getLayoutParams();
        keyboardLp.height = height;
        keyboardContainer.setLayoutParams(keyboardLp);
        Logger.d("test height", "onKeyboardHeightChanged height = " + height + " time = " + System.currentTimeMillis());
        updateMenuContainerHeight(null);
    }

    @Override
    protected void release() {
    }

    @Override
    public void onDirty() {
        this.dirty = true;
    }

    /**
     * Always consumes back. Unsaved changes ask to save first; otherwise the same warning chain as
     * the Done button runs before saving.
     */
    public boolean onBackPressed() {
        if (dirty) {
            showUnsavedChangesDialog();
            return true;
        }

        EditCaptionHelper.CoverTitleWarning coverTitle = EditCaptionHelper
                .isNeedCoverTitleUneditWarning(captions, captionEditTexts, page);

        if (coverTitle.isNeedChange()) {
            EditCaptionHelper.alertToChangeDefaultTitle(getContext(), coverTitle.getSlotName(),
                    this, coverTitleWarningCallback);
            return true;
        }

        if (EditCaptionHelper.isNeedSpineEmptyWarning(spineEditText)) {
            EditCaptionHelper.alertEmptySpine(getContext(), emptySpineCallback);
            return true;
        }

        if (EditCaptionHelper.isNeedDefaultDedicationWarning(page, captions, captionEditTexts, page.getDedicationSlot())) {
            EditCaptionHelper.alertToChangeDefaultDedication(getContext(),
                    page.getDedicationSlot().slotName, dedicationCallback);
            return true;
        }

        EditCaptionHelper.onClickDone(page, captions, captionEditTexts,
                getContext(), 0, 0, dirty, this, true, spineEditText);
        return true;
    }

    public void hideCaptionMenu() {
        if (captionMenuManager != null) {
            captionMenuManager.dissMiss(false);
        }
    }

    /**
     * Save button repeats the cover title and empty spine checks before saving; "don't save" puts
     * back the captions, sentiment and spine, saves them and asks to close the editor.
     */
    private void showUnsavedChangesDialog() {
        final AlertDialog alertDialog = new AlertDialog.Builder(this.getContext())
                .create();

        String alertTitle = CountryLocale.getString(R.string.DLG_TITLE_UNSAVED_CHANGES);
        alertDialog.setTitle(alertTitle);
        alertDialog.setMessage(CountryLocale.getString(R.string.DLG_TXT_ALERTTOSAVE));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, CountryLocale.getString(R.string.BTN_SAVE),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        EditCaptionHelper.CoverTitleWarning coverTitle = EditCaptionHelper
                                .isNeedCoverTitleUneditWarning(captions, captionEditTexts, page);

                        if (coverTitle.isNeedChange()) {
                            EditCaptionHelper.alertToChangeDefaultTitle(getContext(), coverTitle.getSlotName(),
                                    EditCaptionFragment.this, coverTitleWarningCallback);
                            return;
                        }

                        if (EditCaptionHelper.isNeedSpineEmptyWarning(spineEditText)) {
                            EditCaptionHelper.alertEmptySpine(getContext(), emptySpineCallback);
                            return;
                        }

                        EditCaptionHelper.onClickDone(page, captions, captionEditTexts,
                                getContext(), 0, 0, dirty, EditCaptionFragment.this, true, spineEditText);
                        dialogInterface.cancel();
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, CountryLocale.getString(R.string.BTN_DONOT_SAVE),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {


                        // The "noCaption" extra is set when any caption still equals its template
                        // default text, or when that lookup throws a NullPointerException.
                        Intent intent = new Intent();
                        for (int index = 0; index < page.getAllCaptions().size(); index++) {
                            WDCaption caption = page.getAllCaptions().get(index);
                            try {
                                String defaultContent = page.getLayoutTemplate().getDefaultCaptionText(caption.getSlotName(), page.getLayout());
                                if (caption.getContent().equalsIgnoreCase(defaultContent)) {
                                    intent.putExtra("noCaption", true);
                                }
                            } catch (NullPointerException ex) {
                                intent.putExtra("noCaption", true);
                            }

                            // Captions without a backup entry keep their current values.
                            WDCaption captionCopy = captionBackup.get(caption.getSlotName());
                            if (captionCopy != null) {
                                try {
                                    caption.setContent(captionCopy.getContent());
                                    caption.setReferContent(captionCopy.getReferContent());
                                    caption.setFont(captionCopy.getFont());
                                    caption.setSize(captionCopy.getSize());
                                    caption.setColor(captionCopy.getColor());
                                    caption.setAlgin(captionCopy.getAlgin());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Restores the sentiment saved in onCreate and announces it before the
                        // captions are saved.
                        page.setCandidateSelection(candidateSelectionBackup);
                        viewModel.getSentimentUpdated().setValue(null);


                        // Runs after the captions were restored, so the saved book gets the
                        // pre-edit values.
                        EditCaptionHelper.saveEditInfoToBook(page, 0);
                        viewModel.getCaptionUpdated().setValue(null);


                        // The copy from onCreate replaces the edited spine and the book is saved
                        // again.
                        PhotoBookManager.getInstance().getCurrentPhotoBook().setCoverSpine(originalCoverSpine);
                        PhotoBookManager.getInstance().getCurrentPhotoBook().save();
                        viewModel.getSpineCaptionUpdated().setValue(null);

                        // Setting this LiveData tells the host to pop this editor.
                        viewModel.getOnPopEditCaption().setValue(null);
                    }
                });
        alertDialog.show();
    }

    /**
     * Tracks which caption the helper reports as current and resets the published editor height to
     * 0.
     */
    @Override
    public void onCurrentCaptionIndexChange(int index) {
        currentCaptionIndex = index;

        viewModel.getEditCaptionFragmentHeight().setValue(0);

        if (captions != null && captions.size() > index) {
            // The slot is reported only on the cover tab and only once the initial selection is
            // done or none was requested, so a slot focused from the arguments is not overridden.
            if (isCoverTab(viewPager.getCurrentItem()) && (slotSelectionHandled || TextUtils.isEmpty(selectedSlotName))) {
                viewModel.onCurrentEditingSlotChanged(captions.get(index).getSlotName());
            }
        }

    }

    /**
     * The style menu is only for cover-tab captions of pages other than the rear cover.
     */
    @Override
    public void onShowEditCaptionMenu() {
        if (viewPager != null) {
            if (isCoverTab(viewPager.getCurrentItem())&& !page.isCoverRear()) {
                showCaptionMenu();
            }
        }
    }

    /**
     * Closes the editor whatever legalProverbs is.
     */
    @Override
    public void onEditCaptionComplete(boolean legalProverbs) {
        if (viewModel != null) {
            viewModel.getOnPopEditCaption().setValue(null);
        }
    }

    /**
     * Stores validated caption text as content and refer content and announces the change. The
     * first caption of a front cover also mirrors into the spine while the book's spine was never
     * set by hand and the book was not manually renamed.
     */
    @Override
    public void onWatchResult(WDCaption caption, int captionIndex, EditCaptionHelper.CaptionTextState state, Editable s) {

        try {
            caption.setContent(state.validText);
            caption.setReferContent(state.validText);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.viewModel.getCaptionUpdated().setValue(null);

        if (page.getPageType() == WDPage.PageType.CoverFront &&
                !PhotoBookManager.getInstance().getCurrentPhotoBook().isCoverSpineSet() &&
                !PhotoBookManager.getInstance().getCurrentPhotoBook().isManualRenamed() &&
                captionIndex == 0) {
            if (spineEditText != null) {
                // The spine watcher is removed while its text is set, so this copy does not reach
                // onWatchSpineResult, which would mark the spine as set by hand and end mirroring.
                EditCaptionHelper.SpineTextWatcher textWorch = (EditCaptionHelper.SpineTextWatcher) spineEditText.getTextWatcher();
                if (textWorch != null) {
                    spineEditText.removeTextChangedListener(textWorch);
                }

                String txt = state.validText;

                // Line breaks become spaces on the single-line spine, e.g. "Our\nTrip" becomes
                // "Our Trip".
                if (!TextUtils.isEmpty(txt) && txt.contains("\n")) {
                    txt = txt.replaceAll("\n", " ");
                }
                spineEditText.setText(txt);

                // Runs the watcher's own processing by hand with its stored context, page,
                // captions and spans, since the watcher was detached during setText.
                EditCaptionHelper.doSpineTextChanged(spineEditText.getEditableText(), textWorch.getmContext(), spineEditText
                        , textWorch.getCaptionIndex(), textWorch.getmPage(), textWorch.getmSpineCaption()
                        , textWorch.getLineSpans(), textWorch.getmSpineOrgCaption(), textWorch.getmEditCaptionCallback());

                if (textWorch != null) {
                    spineEditText.addTextChangedListener(textWorch);
                }
            }
            // Saved as not manual, so later cover title edits keep mirroring.
            saveSpine(coverSpine, state.validText, false);
        }

    }

    /**
     * A direct spine edit is saved as manual; from then isCoverSpineSet is true and onWatchResult
     * stops copying the cover title.
     */
    @Override
    public void onWatchSpineResult(WDCoverSpine spine, EditCaptionHelper.CaptionTextState state, Editable s) {
        saveSpine(spine, spineEditText.getText().toString(), true);
    }

    /**
     * Normalises and stores spine text, refreshes its fitted text and saves the book; with no
     * current book it only sends a tracking event. The spine update is announced in both cases.
     */
    private void saveSpine(WDCoverSpine spine, String text, boolean isCoverSpineManual) {
        if (PhotoBookManager.getInstance().getCurrentPhotoBook() != null) {

            String spineText = text.replace("\u00A0", " ");

            spineText = spineText.replace("\n", " ");

            if (page.getPageType() == WDPage.PageType.CoverFront) {
                spineText = EditCaptionHelper.removeExtraSpaces(spineText);
            }

            spine.setText(spineText);

            // The fitted text is written to this fragment's coverSpine field.
            refreshSpineReferText(spineText);

            if (isCoverSpineManual) {
                PhotoBookManager.getInstance().getCurrentPhotoBook()
                        .setIsCoverSpineSet(true);
            }

            PhotoBookManager.getInstance().getCurrentPhotoBook().setCoverSpine(spine);
            PhotoBookManager.getInstance().getCurrentPhotoBook().save();

        } else {
            TrackerHelper.sendEvent(PurpleRainApp.getLastInstance(), "Cover Losing", "WDEditSpineTextActivity-getCurrentPhotoBook==null!",
                    Preference.getInstallID(), 1L);
        }
        viewModel.getSpineCaptionUpdated().setValue(null);
    }


    /**
     * Handles the keyboard's action key: hides the keyboard from the focused view and tells the
     * view model the action finished.
     */
    @Override
    public void onKeyboardActionDown() {
        if (getActivity() != null) {
            CommonUtils.hideSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
            viewModel.onKeyboardActionDone();
        }
    }

    @Override
    public void onFocusSlotChanged(String slotName) {
        focusSlot(slotName);
    }

    /**
     * Fits the text to the spine through the helper and stores the result as the spine's refer
     * text; any exception is printed and ignored.
     */
    private void refreshSpineReferText(String text) {
        TextFitter.FitResult result = EditCaptionHelper.spineRefreshCaptionContentAndFontSize(getContext(), page, text);
        try {
            this.coverSpine.setReferText(result.text);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one page per tab using the same four tab sets as onCreateView, and remembers each
     * page's natural height for the height calculations.
     */
    private class CaptionPagerAdapter extends PagerAdapter {

        private PhotobookPageViewModel viewModel;
        private EditCaptionFragment fragment;
        /**
         * Measured height per position, filled in instantiateItem; positions not yet built read as
         * 0.
         */
        private SparseIntArray itemHeights = new SparseIntArray(3);

        private CaptionPagerAdapter(PhotobookPageViewModel viewModel, EditCaptionFragment fragment) {
            this.viewModel = viewModel;
            this.fragment = fragment;
        }

        /**
         * Rear cover: 1. Otherwise sentiments and captions: 3; only one of them: 2; neither: 1,
         * the spine alone.
         */
        @Override
        public int getCount() {
            if (page.isCoverRear()) {
                return 1;
            }

            if (hasSentiments() && shouldShowCaptionTab())
            {
                return 3;
            }
            else if (!hasSentiments() && shouldShowCaptionTab())
            {
                return 2;
            }
            else if (hasSentiments() && !shouldShowCaptionTab())
            {
                return 2;
            }
            else
            {
                return 1;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            if (view != null) {
                return view.equals(o);
            }
            return false;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            // Starts every page at the pager's minimum height; createCaptionsView changes this
            // same object to wrap content.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fragment.getVpMinHeight());
            if (page.isCoverRear()) {
                view = createCaptionsView(container, inflater, lp);
            } else {

                if (hasSentiments() && shouldShowCaptionTab())
                {
                    if (position == 0)
                    {
                        view = createSpineView(inflater, container);
                    }
                    else if (position == 1)
                    {
                        view = createCaptionsView(container, inflater, lp);
                    }
                    else if (position == 2)
                    {
                        view = createSentimentView(container);
                    }
                }
                else if (!hasSentiments() && shouldShowCaptionTab())
                {
                    if (position == 0)
                    {
                        view = createSpineView(inflater, container);
                    }
                    else if (position == 1)
                    {
                        view = createCaptionsView(container, inflater, lp);
                    }
                }
                else if (hasSentiments() && !shouldShowCaptionTab())
                {
                    if (position == 0)
                    {
                        view = createSpineView(inflater, container);
                    }
                    else if (position == 1)
                    {
                        view = createSentimentView(container);
                    }
                }
                else
                {
                    view = createSpineView(inflater, container);
                }

            }

            // Measuring with UNSPECIFIED in both directions gives the page's natural size, not one
            // limited by the pager.
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            itemHeights.put(position, view.getMeasuredHeight());

            container.addView(view, lp);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles.get(position, "");
        }

        /**
         * The sentiment page always fills the caption area below the tabs; other pages use their
         * cached measured height.
         */
        public int getItemHeight(int position) {
            if (isSentimentTab(position)) {
                return captionAreaHeight - tabLayout.getHeight();
            } else {
                return itemHeights.get(position, 0);
            }
        }

        /**
         * Sentiment list: a click marks the editor dirty, makes the clicked key the page's
         * candidate selection, announces it and redraws every row so the highlight moves.
         */
        private View createSentimentView(ViewGroup container) {
            View view = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.container_sentiment, container, false);

            RecyclerView rvSentiment = view.findViewById(R.id.rv_sentiment);
            rvSentiment.setLayoutManager(new LinearLayoutManager(container.getContext(), RecyclerView.VERTICAL, false));
            SentimentAdapter adapter = new SentimentAdapter(page);
            rvSentiment.setAdapter(adapter);
            ItemClickSupport.addTo(rvSentiment).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                    onDirty();
                    ArrayList<LayoutTemplateManager.Sentiment> sentiments = LayoutTemplateManager.getInstance().getSentiments(page.getTemplateId());
                    page.setCandidateSelection(sentiments.get(position).getKey());
                    viewModel.getSentimentUpdated().setValue(null);
                    adapter.notifyDataSetChanged();
                }
            });


            return view;
        }

        /**
         * Captions page grows with its content. The backup is cleared before the helper refills it
         * together with captionEditTexts, so discarding restores the values as of the latest
         * build.
         */
        private View createCaptionsView(ViewGroup container, LayoutInflater inflater, ViewGroup.LayoutParams lp) {
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            View view = inflater.inflate(R.layout.container_captions, container, false);
            captionBackup.clear();
            EditCaptionHelper.addEditText(captionBackup, captions, page, (ViewGroup) view, captionEditTexts, (BaseActivity) getActivity(), captionSpans,
                    EditCaptionFragment.this, false, coverTitleWarningCallback, textLayoutParamsMap, pageSize.getWidth(), pageSize.getHeight(),true);
            return view;
        }

        private View createSpineView(LayoutInflater inflater, ViewGroup container) {
            View view = inflater.inflate(R.layout.container_captions, container, false);
            // Keeps the created spine field in spineEditText; the helper also receives the
            // original spine copy and this fragment for callbacks.
            spineEditText = EditCaptionHelper.addSpineEditText(page, getActivity(), coverSpine, (ViewGroup) view, spineSpans, originalCoverSpine, fragment);

            return view;
        }
    }

    /**
     * Sentiment key before editing, read from the page in onCreate and restored by "don't save".
     */
    private String candidateSelectionBackup = null;
    /**
     * Text layout parameters by string key, shared between caption creation and later font and
     * size changes.
     */
    private HashMap<String, TextFitter.TextLayoutParams> textLayoutParamsMap = new HashMap<String, TextFitter.TextLayoutParams>();
    private ForegroundColorSpan[][] spineSpans = new ForegroundColorSpan[4][2];

    /**
     * Style menu actions for the caption at currentCaptionIndex and its EditText. Each change goes
     * through EditCaptionHelper, marks the editor dirty and announces a caption update; the
     * getters read the current style from the page by the same index.
     */
    private class CaptionMenuCallbacks implements CaptionEditCallback {

        @Override
        public void onClickText() {
            if (getActivity() != null) {
                CommonUtils.showSoftKeyboard(getActivity(), getActivity().getCurrentFocus());
            }
        }

        @Override
        public void onClickTextName(FontInfo preFont, FontInfo f) {

            // captionEditTexts and captions are read by the same index, so both must hold the
            // current caption.
            EditText editText = captionEditTexts.get(currentCaptionIndex);
            WDCaption caption = captions.get(currentCaptionIndex);

            EditCaptionHelper.changeTextFont(getContext(), editText, f, preFont, page, caption, captionMenuManager
                    , textLayoutParamsMap, 0, 0,EditCaptionFragment.this);
            onDirty();

            viewModel.getCaptionUpdated().setValue(null);
        }

        @Override
        public void onClickTextColor(String newColor) {
            EditText editText = captionEditTexts.get(currentCaptionIndex);
            WDCaption caption = captions.get(currentCaptionIndex);
            EditCaptionHelper.changeTextColor(page, editText, caption, newColor,captionSpans,currentCaptionIndex);
            onDirty();

            viewModel.getCaptionUpdated().setValue(null);
        }

        @Override
        public void onClickTextSize(WDCaption.FontSize captionSize) {

            EditText editText = captionEditTexts.get(currentCaptionIndex);

            WDCaption caption = captions.get(currentCaptionIndex);

            EditCaptionHelper.changeTextSize(editText, captionSize, page, caption, textLayoutParamsMap, 0, 0);
            onDirty();

            viewModel.getCaptionUpdated().setValue(null);
        }

        @Override
        public void onClickTextAlign(WDCaption.Alignment captionAlign) {


            WDCaption caption = captions.get(currentCaptionIndex);
            EditText editTextView = captionEditTexts.get(currentCaptionIndex);
            EditCaptionHelper.changeTextAlign(page, caption, editTextView, captionAlign);
            onDirty();

            viewModel.getCaptionUpdated().setValue(null);
        }

        @Override
        public void hideViewSoftKeyboard() {
            // Hides the keyboard using this fragment's root view.
            CommonUtils.hideSoftKeyboard(getContext(), getView());
        }

        @Override
        public String getCaptionColor() {
            // The page answers by caption index, not slot name, so the index must match the page's
            // own caption order.
            return page.getCaptionColor(currentCaptionIndex);
        }

        @Override
        public WDCaption.Alignment getCaptionAlgin() {
            return page.getCaptionAlgin(currentCaptionIndex);
        }

        @Override
        public FontInfo getCaptionFont() {
            return page.getCaptionFont(currentCaptionIndex);
        }

        @Override
        public WDCaption.FontSize getCaptionSize() {
            return page.getCaptionSize(currentCaptionIndex);
        }
    }
}
