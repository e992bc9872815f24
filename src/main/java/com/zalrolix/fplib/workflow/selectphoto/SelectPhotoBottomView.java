/*
 * Embeds the same photo picker as a full-size ConstraintLayout overlay that animates between
 * collapsed, half-screen and full-screen layouts by applying ConstraintSets. Callers build it with
 * a FragmentManager and call showSelectPhoto, which commits the picker fragment, registers the
 * Otto handler, adds the view to the host group and moves it to half-screen. dimissSelectPhoto
 * reverses this: it unregisters, collapses and notifies the behavior callback. Bus events and
 * onBackPressed move mStatus between states, and the host must forward onActivityResult and
 * onBackPressed for these paths to run.
 */
package com.zalrolix.fplib.workflow.selectphoto;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.R;
import com.zalrolix.fplib.a.PhotoEntry;
import com.zalrolix.fplib.event.SelectPhotoFullScreenEvent;
import com.zalrolix.fplib.event.SelectPhotoHalfScreenEvent;
import com.zalrolix.fplib.event.SelectPhotoTopBarLeftButtonEvent;
import com.zalrolix.fplib.event.SelectPhotoTopBarRightButtonEvent;
import com.zalrolix.fplib.facedetection.FaceDetectionManager;
import com.zalrolix.fplib.tools.DefaultHolder;
import com.zalrolix.fplib.workflow.selectphoto.common.Album;
import com.zalrolix.fplib.workflow.selectphoto.common.Photo;
import com.zalrolix.fplib.workflow.selectphoto.common.Source;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookGalleryProvider;
import com.squareup.otto.Subscribe;

public class SelectPhotoBottomView extends ConstraintLayout {

    private View rootView;
    private SelectPhotoMainFragment mSelectPhotoMainFragment;
    /**
     * Starts COLLAPSE to match the collapse layout inflated in initView.
     */
    private SELECTPHOTO_STATUS mStatus = SELECTPHOTO_STATUS.COLLAPSE;
    /**
     * Collapse is cloned from the live layout, half and full from their layout resources, so all
     * three must share view ids.
     */
    private ConstraintSet mConstraintSet_Collpase, mConstraintSet_Half, mConstraintSet_Full;
    private ConstraintLayout constraintLayout;
    private Guideline guideline;
    private Album mLatestAlbum;
    private Source mLatestSource;
    /**
     * The option fields are set by the six-argument constructor before initView reads them; the
     * one- and two-argument constructors keep these defaults and leave fragmentManager null, which
     * showFragments needs.
     */
    private boolean isRadioMode = true;
    private boolean isHideBottomBar = false;
    private boolean isAutoClose = false;
    /**
     * Stored for callers only; nothing else in this class reads it.
     */
    private int mSelectedPosition = 0;
    private FragmentManager fragmentManager;
    private ISelectPhotoBottomViewBehavior selectPhotoBottomViewBehavior;

    public enum SELECTPHOTO_STATUS {
        COLLAPSE,
        HALFSCREEN,
        FULLSCREEN
    }


    public SelectPhotoBottomView(Context context) {
        super(context);
        initView();
    }

    public SelectPhotoBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SelectPhotoBottomView(Context context, FragmentManager fragmentManager, boolean isRadioMode, boolean isHideBottomBar, boolean isAutoClose, ISelectPhotoBottomViewBehavior selectPhotoBottomViewBehavior) {
        super(context);
        // Face detection is started only by this constructor path.
        FaceDetectionManager.getInstance().init(getContext());
        this.fragmentManager = fragmentManager;
        this.isRadioMode = isRadioMode;
        this.isHideBottomBar = isHideBottomBar;
        this.isAutoClose = isAutoClose;
        this.selectPhotoBottomViewBehavior = selectPhotoBottomViewBehavior;
        initView();
    }
    /**
     * Keeps the bottom bar visible and disables auto close.
     */
    public SelectPhotoBottomView(Context context, FragmentManager fragmentManager, boolean isRadioMode, ISelectPhotoBottomViewBehavior selectPhotoBottomViewBehavior) {
        this(context, fragmentManager, isRadioMode, false, false, selectPhotoBottomViewBehavior);
    }

    public void setSelectPhotoBottomViewBehavior(ISelectPhotoBottomViewBehavior selectPhotoBottomViewBehavior) {
        this.selectPhotoBottomViewBehavior = selectPhotoBottomViewBehavior;
    }

    /**
     * Request code 101 goes to the main fragment; any other code goes to the Facebook callback
     * manager, and failures are logged.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 101 is handled by the main fragment itself
        if (requestCode == 101) {
            mSelectPhotoMainFragment.onActivityResult(requestCode, resultCode, data);
        } else {
            try {
                FacebookGalleryProvider fb = (FacebookGalleryProvider)mSelectPhotoMainFragment.getProviders().get(Source.Facebook);
                fb.callbackManager.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns whether the press was consumed: false when collapsed so the host handles it;
     * full-screen steps down to half; half-screen dismisses only when goBackIfNeeded returns true.
     */
    public boolean onBackPressed() {
        if (mStatus == SELECTPHOTO_STATUS.COLLAPSE)
            return false;

        if (mStatus == SELECTPHOTO_STATUS.FULLSCREEN)
            setSelectPhotoStatus(SELECTPHOTO_STATUS.HALFSCREEN);
        else {
            if (mSelectPhotoMainFragment.goBackIfNeeded()) {
                dimissSelectPhoto();
            }
        }

        return true;
    }

    private void initView() {
        // Inflating with this as the root attaches the layout's children to this view.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.fplib_view_selectphoto_collapse, this);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mConstraintSet_Collpase = new ConstraintSet();
        mConstraintSet_Half = new ConstraintSet();
        mConstraintSet_Full = new ConstraintSet();

        constraintLayout = rootView.findViewById(R.id.root_layout);
        // Cloned before any other set is applied, so it records the initial collapsed constraints.
        mConstraintSet_Collpase.clone(constraintLayout);
        mConstraintSet_Half.clone(getContext(), R.layout.fplib_view_selectphoto_half);
        mConstraintSet_Full.clone(getContext(), R.layout.fplib_view_selectphoto_full);
        guideline = rootView.findViewById(R.id.guideline_horizontal);

        LibManager.getInstance().setSelectPhotoV2Mode(true);
        mSelectPhotoMainFragment = new SelectPhotoMainFragment();
        mSelectPhotoMainFragment.setChangeLayout(true);
        mSelectPhotoMainFragment.setSingleSelectMode(false);
        mSelectPhotoMainFragment.setHalfScreenSelectMode(true);
        // Radio and multi-radio are always set as opposites.
        mSelectPhotoMainFragment.setRadioMode(isRadioMode);
        mSelectPhotoMainFragment.setMultiRadioMode(!isRadioMode);
        mSelectPhotoMainFragment.setHideBottomBar(isHideBottomBar);
        mSelectPhotoMainFragment.setAutoClose(isAutoClose);
    }


    /**
     * A null or unchanged status is a no-op; otherwise the matching set is applied with a 250 ms
     * AutoTransition, and the default branch covers COLLAPSE.
     */
    public void setSelectPhotoStatus(SELECTPHOTO_STATUS newStatus) {
        if (newStatus == null)
            return;

        if (newStatus == null || mStatus != newStatus) {
            mStatus = newStatus;

        } else {
            return;
        }

        AutoTransition autoTransition = new AutoTransition();
        autoTransition.setDuration(250);

        switch (mStatus) {
            case FULLSCREEN : {
                TransitionManager.beginDelayedTransition(constraintLayout, autoTransition);
                mConstraintSet_Full.applyTo(constraintLayout);
            }break;
            case HALFSCREEN:{
                TransitionManager.beginDelayedTransition(constraintLayout, autoTransition);
                mConstraintSet_Half.applyTo(constraintLayout);

                // Set after applyTo, which would otherwise overwrite the guideline; the dimen must
                // be stored as a float for getFloat.
                if (isHideBottomBar) {
                    TypedValue outValue = new TypedValue();
                    getResources().getValue(R.dimen.selectphoto_halfscreent_withoutbottombar_height_percent, outValue, true);
                    guideline.setGuidelinePercent(outValue.getFloat());
                }
            }break;
            default:{
                TransitionManager.beginDelayedTransition(constraintLayout, autoTransition);
                mConstraintSet_Collpase.applyTo(constraintLayout);
            }break;
        }
    }

    public SELECTPHOTO_STATUS getSelectPhotoStatus() {
        return mStatus;
    }

    public boolean isPhotoPickerShown() {
        return getSelectPhotoStatus()!=SELECTPHOTO_STATUS.COLLAPSE;
    }

    /**
     * Non-null only between showSelectPhoto and dimissSelectPhoto.
     */
    private View hostView;

    /**
     * Together with the null hostView check, indexOfChild keeps the view from being added twice,
     * since addView throws for a child that already has a parent; the half-screen change is
     * requested through LibManager.postInMainQuery.
     */
    public void showSelectPhoto(ViewGroup hostViewGroup, View host) {
        showFragments();
        registerEvent();
        if (hostView==null && hostViewGroup.indexOfChild(this)==-1) {
            hostViewGroup.addView(this);
        }

        if (selectPhotoBottomViewBehavior!=null) {
            selectPhotoBottomViewBehavior.onPickerOpened();
        }

        LibManager.getInstance().postInMainQuery(() -> setSelectPhotoStatus(SELECTPHOTO_STATUS.HALFSCREEN));

        this.hostView = host;
        mSelectPhotoMainFragment.setHostView(host);
    }

    /**
     * The view stays in the host group and the fragment stays added, so a later show takes the
     * show() path.
     */
    public void dimissSelectPhoto() {
        unRegisterEvent();
        setSelectPhotoStatus(SELECTPHOTO_STATUS.COLLAPSE);

        if (selectPhotoBottomViewBehavior!=null) {
            selectPhotoBottomViewBehavior.onPickerClosed();
        }

        hostView = null;
    }

    /**
     * Uses the constructor-supplied fragmentManager; added fragments are shown, others replace the
     * contents of R.id.layout_selectphoto.
     */
    private void showFragments() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (mSelectPhotoMainFragment.isAdded()) {
            transaction.show(mSelectPhotoMainFragment);
        } else {
            transaction.replace(R.id.layout_selectphoto, mSelectPhotoMainFragment);
        }

        try {
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    /**
     * Set through a static method on SelectPhotoMainFragment, not on this view's fragment
     * instance.
     */
    public void setSelectPhotoUpdateCallback(SelectPhotoMainFragment.InternalSelectPhotoUpdater callback) {
        SelectPhotoMainFragment.setInternalSelectPhotoUpdater(callback);
    }


    /**
     * Both top-bar buttons dismiss the picker; screen-mode events change the state.
     */
    private final Object ottoBusEventHandler = new Object() {
        @Subscribe
        public void onSelectPhotoTopBarLeftButtonEvent(SelectPhotoTopBarLeftButtonEvent event) {
            dimissSelectPhoto();
        }

        @Subscribe
        public void onSelectPhotoTopBarRightButtonEvent(SelectPhotoTopBarRightButtonEvent event) {
            dimissSelectPhoto();
        }

        @Subscribe
        public void onSelectPhotoFullScreenEvent(SelectPhotoFullScreenEvent event) {
            setSelectPhotoStatus(SELECTPHOTO_STATUS.FULLSCREEN);
        }

        @Subscribe
        public void onSelectPhotoHalfScreenEvent(SelectPhotoHalfScreenEvent event) {
            setSelectPhotoStatus(SELECTPHOTO_STATUS.HALFSCREEN);
        }

        // Accepts posted PhotoEntry events but takes no action in this view.
        @Subscribe
        public void onSelectPhotoTakePhotoEvent(PhotoEntry photoEntry) {
        }
    };

    public void registerEvent() {
        DefaultHolder.getDefault().register(ottoBusEventHandler);
    }

    public void unRegisterEvent() {
        DefaultHolder.getDefault().unregister(ottoBusEventHandler);
    }

    public interface ISelectPhotoBottomViewBehavior {
        void onPickerOpened();
        void onPickerClosed();
    }


    /**
     * An albumId of "/" or "root" unselects from the root album; null, empty or any other id uses
     * the current album. The title is refreshed afterwards.
     */
    public void unselectPhoto(String albumId, Photo photo) {
        if (mSelectPhotoMainFragment==null)
            return;

        if (!TextUtils.isEmpty(albumId) && (albumId.equalsIgnoreCase("/")
                || albumId.equals("root"))) {
            mSelectPhotoMainFragment.unselectPhotoFromRootAlbum(photo);
        } else {
            mSelectPhotoMainFragment.unselectPhotoFromCurrentAlbum(photo);
        }

        mSelectPhotoMainFragment.updateTitleText();
    }


    /**
     * No-op without a fragment; otherwise refreshes the photo count, selection and title.
     */
    public void updatePhotoCountAndSelect() {
        if (mSelectPhotoMainFragment==null)
            return;

        mSelectPhotoMainFragment.updatePhotoCountAndSelect();
        mSelectPhotoMainFragment.updateTitleText();
    }


    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public void setSelectedPosition(int newValue) {
        mSelectedPosition = newValue;
    }

}
