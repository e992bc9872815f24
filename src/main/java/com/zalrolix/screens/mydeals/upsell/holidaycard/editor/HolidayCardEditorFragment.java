/*
 * Builds the photo-editing screen for one holiday card template and passes every edit to the
 * hosting MDHoliayCardEditorActivity, which it casts getActivity() to. The card view is created
 * only after the container's first layout pass, so it can be sized to the container's measured
 * width and height. Image-load callbacks switch between the progress bar and the container and
 * enable or disable the effect buttons. When loading completes, the card's ImageTouchView is
 * captured and the activity is registered as its change listener. Each effect button changes that
 * view and marks the activity dirty; Done saves through the activity and then navigates back.
 */
package com.zalrolix.screens.mydeals.upsell.holidaycard.editor;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.zalrolix.resources.AppResources;
import com.zalrolix.screens.mydeals.upsell.holidaycard.HolidayCardFragment;
import com.zalrolix.screens.mydeals.upsell.holidaycard.cardview.CardView;
import com.zalrolix.screens.mydeals.upsell.holidaycard.cardview.CardViewFactory;
import com.zalrolix.screens.mydeals.upsell.holidaycard.model.MDHolidayCardCart;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplate;
import com.zalrolix.screens.mydeals.upsell.holidaycard.template.MDHolidayCardTemplateManager;
import com.zalrolix.views.ImageTouchView;

public class HolidayCardEditorFragment extends HolidayCardFragment {
    protected FrameLayout container;
    protected Button doneButton;

    protected ImageButton originalButton;
    protected ImageButton grayButton;
    protected ImageButton rotateButton;
    protected ImageButton flipButton;
    protected ImageButton replaceButton;

    protected ImageTouchView touchView;
    protected CardView cardView;
    /**
     * Filled with the default display's metrics when the view is created.
     */
    protected DisplayMetrics displayMetrics2 = new DisplayMetrics();
    protected ProgressBar loadingProgress;

    /**
     * Set to true by updateByPhotoSelected and never reset here; the activity reads it through
     * isPhotoReplaced when building its back result.
     */
    private boolean photoReplaced = false;

    /**
     * templateId is read in the first global-layout callback and by updateWarningMessage, so it
     * needs to be set before the view is laid out.
     */
    public void setTemplateID(String templateID)
    {
        this.templateId = templateID;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        view = inflater.inflate(AppResources.Layout2.fragment_holidaycard_editor, parent, false);

        loadingProgress = (ProgressBar) view.findViewById(AppResources.Id.loading);
        this.container = (FrameLayout) view.findViewById(AppResources.Id.layout_container);
        // Uses the application context's window service, so the metrics come from the default
        // display rather than from this fragment's window.
        WindowManager wm = (WindowManager) getActivity().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displayMetrics2);

        // Before the first layout pass the container's measured size is zero, so the card is built
        // here, where real dimensions are known. Removing the listener on its first call means
        // only one card view is added.
        this.container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16 (Jelly Bean); older devices only
                // have the deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                // If no template matches templateId, no card view is created and the effect
                // buttons stay disabled.
                MDHolidayCardTemplate template = MDHolidayCardTemplateManager.getInstance().getHolidayCardTemplate(templateId);
                if (template != null) {
                    cardView = CardViewFactory.getInstance().getView(getActivity(), template, HolidayCardEditorFragment.this.container.getMeasuredWidth(), HolidayCardEditorFragment.this.container.getMeasuredHeight(),
                            new CardView.ImageLoadListener() {
                                @Override
                                public void onImageLoadingStarted(CardView cardView) {
                                    loadingProgress.setVisibility(View.VISIBLE);
                                    // The container is hidden and the effect buttons are disabled
                                    // while the image loads, so no partly loaded card is shown and
                                    // no effect can be applied to it.
                                    container.setVisibility(View.INVISIBLE);
                                    setButtonsEnabled(false);
                                }

                                @Override
                                public void onImageLoadingFailed(CardView cardView) {
                                    // The container is shown again after a failure, but the effect
                                    // buttons stay disabled.
                                    loadingProgress.setVisibility(View.GONE);
                                    container.setVisibility(View.VISIBLE);
                                    setButtonsEnabled(false);
                                }

                                @Override
                                public void onImageLoadingComplete(CardView cardView) {
                                    loadingProgress.setVisibility(View.GONE);
                                    container.setVisibility(View.VISIBLE);

                                    // Registering the activity as the image change listener is how
                                    // touch gestures on the photo set the activity's dirty flag
                                    // through imageChanged.
                                    touchView = HolidayCardEditorFragment.this.cardView.getImageTouchView();
                                    touchView.setImageChangeListener((MDHoliayCardEditorActivity) getActivity());
                                    updateWarningMessage();
                                    setButtonsEnabled(true);
                                }
                            });

                    cardView.enableTouch(true);
                    // Index 0 puts the card beneath the container's other children.
                    container.addView(cardView, 0);
                    FrameLayout.LayoutParams CardViewParams = (FrameLayout.LayoutParams) cardView.getLayoutParams();
                    if (CardViewParams != null) {
                        // Centers the card in the frame when it is smaller than the container.
                        CardViewParams.gravity = Gravity.CENTER;
                        cardView.setLayoutParams(CardViewParams);
                    }
                } else {
                    setButtonsEnabled(false);
                }
            }
        });


        originalButton = (ImageButton) view.findViewById(AppResources.Id.button_original);
        if (originalButton != null) {
            originalButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    // touchView may still be null if this is clicked before the load-complete
                    // callback, so it is fetched from the card view. The activity is marked dirty
                    // even when no touch view is available.
                    if (touchView == null)
                        touchView = cardView.getImageTouchView();

                    if (touchView != null) {
                        touchView.filterEffectOriginalBitmap();
                    }
                    ((MDHoliayCardEditorActivity) getActivity()).setDirty(true);
                }
            });
        }

        grayButton = (ImageButton) view.findViewById(AppResources.Id.button_gray);
        if (grayButton != null) {
            grayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    if (touchView == null)
                        touchView = cardView.getImageTouchView();

                    if (touchView != null) {
                        touchView.filterEffectGrayBitmap();
                    }
                    ((MDHoliayCardEditorActivity) getActivity()).setDirty(true);
                }
            });
        }

        rotateButton = (ImageButton) view.findViewById(AppResources.Id.button_rotate);
        if (rotateButton != null) {
            rotateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    if (touchView == null)
                        touchView = cardView.getImageTouchView();
                    if (touchView != null) {
                        // Rotates the photo 90 degrees counter-clockwise on each click; four
                        // clicks bring it back to the start.
                        touchView.rotateCCW90();
                    }
                    ((MDHoliayCardEditorActivity) getActivity()).setDirty(true);
                }
            });
        }

        flipButton = (ImageButton) view.findViewById(AppResources.Id.button_flip);
        if (flipButton != null) {
            flipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    if (touchView == null)
                        touchView = cardView.getImageTouchView();
                    if (touchView != null) {
                        touchView.flipBitmapH();
                    }
                    ((MDHoliayCardEditorActivity) getActivity()).setDirty(true);
                }
            });
        }

        replaceButton = (ImageButton) view.findViewById(AppResources.Id.button_replace);
        if (replaceButton != null)
            replaceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    // The replace button is not covered by setButtonsEnabled, so it stays usable
                    // while a photo loads. These callbacks only toggle the four effect buttons.
                    showSelectPhotoPicker(cardView,new CardView.PhotoLoadListener() {
                        @Override
                        public void onPhotoLoadingStarted(CardView cardView) {
                            setButtonsEnabled(false);
                        }

                        @Override
                        public void onPhotoLoadingFailed(CardView cardView) {
                            setButtonsEnabled(false);
                        }

                        @Override
                        public void onPhotoLoadingComplete(CardView cardView) {
                            setButtonsEnabled(true);
                        }
                    });

                }
            });

        doneButton = (Button) view.findViewById(AppResources.Id.button_done);
        if (doneButton != null)
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View button) {
                    // saveCurrent in the activity reads getImageTouchView, so touchView is filled
                    // in first. Because saveCurrent clears the dirty flag, the following
                    // onBackPressed finishes without showing the unsaved-changes dialog.
                    if (touchView == null && cardView != null)
                        touchView = cardView.getImageTouchView();
                    ((MDHoliayCardEditorActivity) getActivity()).saveCurrent();
                    getActivity().onBackPressed();
                }
            });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Clears the card's previous edit info so earlier edits are not carried over to the new photo.
     * The warning is then re-evaluated. The activity is marked dirty only while it is still alive
     * and not finishing.
     */
    @Override
    protected void updateByPhotoSelected() {
        photoReplaced = true;
        if (cardView != null) {
            cardView.resetEditInfo();
            updateWarningMessage();
        }
        if(getActivity()!=null&&!getActivity().isFinishing()) {
            ((MDHoliayCardEditorActivity) getActivity()).setDirty(true);
        }

    }

    public ImageTouchView getImageTouchView() {
        return touchView;
    }

    public boolean isPhotoReplaced() {
        return photoReplaced;
    }

    /**
     * Only the four effect buttons are toggled; the replace and Done buttons keep their state.
     */
    private void setButtonsEnabled(boolean enabled){
        if(originalButton!=null)
            originalButton.setEnabled(enabled);
        if(grayButton!=null)
            grayButton.setEnabled(enabled);
        if(rotateButton!=null)
            rotateButton.setEnabled(enabled);
        if(flipButton!=null)
            flipButton.setEnabled(enabled);
    }

    /**
     * The card view decides from the cart item for this template whether the photo warning is
     * shown, and shows or hides it to match.
     */
    private void updateWarningMessage(){
        if(cardView!=null){
            MDHolidayCardCart.CardItem item = MDHolidayCardCart.getInstance().getItemByTemplateID(templateId);
            boolean isShow = cardView.getWarningMessagePhoto(item);
            cardView.showWarnning(isShow);
        }
    }
}
