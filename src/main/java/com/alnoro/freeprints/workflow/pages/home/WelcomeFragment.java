/*
 * Builds the welcome screen. It inflates the layout, decodes a welcome bitmap and, after the first
 * layout pass, scales that bitmap to cover the root layout and sizes the buttons from the measured
 * height. welcomeType chooses the controls: BEGIN_PRODUCTINFO sets up a continue button and a
 * product-info button, and BEGIN sets up a website layout whose button continues. Both continue
 * paths send tracking views, clear PAStartActivity.welcomeShown and finish the host activity. The
 * caller sets the public context and welcomeType fields, and onDestroy recycles the bitmap.
 */
package com.alnoro.freeprints.workflow.pages.home;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.NetworkHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.workflow.pages.welcome.WelcomeFlow;
import com.zalrolix.wrendait.R;

public class WelcomeFragment extends BaseFragment {
    /**
     * Read only when the first layout pass runs. A value other than BEGIN_PRODUCTINFO or BEGIN
     * scales the image but sets up no buttons.
     */
    public WelcomeFlow.Mode welcomeType;
    /**
     * Passed to the tracker and to the network check in the click handlers in place of
     * getContext(), so the caller must assign it.
     */
    public Context context;
    /**
     * Decoded in onCreateView, drawn by the layout callback, and recycled and nulled in onDestroy.
     */
    private Bitmap backgroundBitmap;

    @Override
    protected void release() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_welcome, container, false);
        CountryManager.sharedManager().RetainCurrentAppLanguage();
        final ImageView detailImage = (ImageView) rootView.findViewById(R.id.welcome_webview_detail);
        if (detailImage != null) {
            try {
                DisplayMetrics dm;
                dm = getActivity().getResources().getDisplayMetrics();
                final int screenWidth = dm.widthPixels;
                final int screenHeight = dm.heightPixels;
                final RelativeLayout rootLayout = (RelativeLayout) rootView.findViewById(R.id.root_layout);
                // The bitmap is decoded up front so the layout callback only has to fit it. A
                // failed decode that raises OutOfMemoryError is caught at the end of this block,
                // and the inflated view is still returned.
                backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.welcome1);
                
                if (rootLayout != null) {
                    // The sizing needs rootLayout's measured width and height, which are zero
                    // until layout, so all the work waits for the first global layout.
                    rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself first so it runs once; otherwise the
                            // setLayoutParams calls below would trigger another layout and rerun
                            // this code on every pass.
                            rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            
                            // backgroundBitmap is null when the welcome image can't be decoded;
                            // the image view then keeps its own drawable.
                            if (backgroundBitmap == null) {
                                return;
                            }


                            float width_in_px = rootLayout.getWidth();
                            float height_in_px = rootLayout.getHeight();
                            float bitmap_width_in_px = backgroundBitmap.getWidth();
                            float bitmap_height_in_px = backgroundBitmap.getHeight();
                            float bitmap_fullwidth_in_px = 0;
                            float bitmap_fullheight_in_px = 0;
                            int bmpWidthStretch = 0;
                            // Picks a cover fit. Example: a 1080x1920 layout (0.5625) against a
                            // 750x1000 bitmap (0.75) takes the first branch, which fits the
                            // height, giving a full size of 1440x1920 and bmpWidthStretch 0. A
                            // 1200x1600 layout (0.75) against a 750x1200 bitmap (0.625) fits the
                            // width, giving 1200x1920 and bmpWidthStretch 1.
                            if (width_in_px / height_in_px <= bitmap_width_in_px / bitmap_height_in_px) {
                                bitmap_fullwidth_in_px = bitmap_width_in_px * height_in_px
                                        / bitmap_height_in_px;
                                bitmap_fullheight_in_px = height_in_px;
                                bmpWidthStretch = 0;
                            } else {
                                bitmap_fullheight_in_px = bitmap_height_in_px * width_in_px
                                        / bitmap_width_in_px;
                                bitmap_fullwidth_in_px = width_in_px;
                                bmpWidthStretch = 1;
                            }

                            // Both branches keep the bitmap's aspect ratio, so one uniform scale
                            // taken from the width serves for both axes, e.g. 1440/750 = 1.92.
                            float ratio = bitmap_fullwidth_in_px / bitmap_width_in_px;
                            Matrix matrix = new Matrix();
                            matrix.reset();
                            matrix.postScale(ratio, ratio);

                            // This is 0 in the height-fit branch and negative in the width-fit
                            // branch, e.g. 1600 - 1920 = -320.
                            float top_in_px = height_in_px - bitmap_fullheight_in_px;
                            // In the width-fit case the image is not shifted up, so it stays
                            // pinned to the top and the overflow is cut at the bottom. In the
                            // height-fit case the horizontal overflow is split evenly, e.g. (1080
                            // - 1440) / 2 = -180.
                            if (bmpWidthStretch != 0) {
                                matrix.postTranslate((width_in_px - bitmap_fullwidth_in_px) / 2.0f, 0);
                            } else {
                                matrix.postTranslate((width_in_px - bitmap_fullwidth_in_px) / 2.0f,
                                        top_in_px);
                            }

                            // An image matrix takes effect only when the ImageView's scale type is
                            // MATRIX.
                            detailImage.setImageMatrix(matrix);
                            detailImage.setImageBitmap(backgroundBitmap);

                            // The view is stretched to exactly the root layout's size with no side
                            // margins, so the matrix's coordinates line up with the layout's.
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) detailImage.getLayoutParams();
                            params.leftMargin = 0;
                            params.rightMargin = 0;
                            int layoutWidth = (int) (width_in_px);
                            int layoutHeight = (int) (height_in_px);
                            params.width = layoutWidth;
                            params.height = layoutHeight;
                            detailImage.setLayoutParams(params);
                            detailImage.setImageBitmap(backgroundBitmap);

                            if (welcomeType == WelcomeFlow.Mode.BEGIN_PRODUCTINFO) {
                                Button continueButton = (Button) rootView.findViewById(R.id.welcome_contineu_button);
                                if (continueButton != null) {
                                    params = (RelativeLayout.LayoutParams) continueButton.getLayoutParams();
                                    // Example for a layout height of 1920: the bottom margin is
                                    // 76, and the height is 174 plus 2dp but capped at 45dp (135px
                                    // at density 3). The width is 80% of the display width, not
                                    // the layout width.
                                    params.bottomMargin = (int) ((float) layoutHeight * 0.04);
                                    params.height = layoutHeight / 11 + (CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 2.0f));
                                    params.width = (int) (screenWidth * 0.8);
                                    int lh = CommonUtils.dipToPixels(getContext(), 45.f);
                                    if (params.height > lh) {
                                        params.height = lh;
                                    }
                                    if (bmpWidthStretch != 0) {
                                        // Here top_in_px is negative, so half the cropped overflow
                                        // is subtracted from the margin, lowering the button, and
                                        // then a fifth of the button height is added back. The
                                        // compound assignment narrows the float result to int.
                                        params.bottomMargin += (top_in_px / 2.0f);
                                        params.bottomMargin += (params.height / 5);
                                    }
                                    continueButton.setLayoutParams(params);
                                    // The text size is 30% of the final button height in pixels,
                                    // e.g. 135px gives 40px.
                                    continueButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (params.height * 0.3));
                                    continueButton.setGravity(Gravity.CENTER);
                                    continueButton.setVisibility(View.VISIBLE);
                                    continueButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The label "Welcome Home A" separates this exit from
                                            // the BEGIN layout's "Welcome Home B"; both send the
                                            // same two screen views.
                                            TrackerHelper.sendTaplyticsView(context, "Welcome Home A");
                                            TrackerHelper.sendView(getActivity(), "and_home");
                                            TrackerHelper.sendView(getActivity(), "com_home");
                                            PAStartActivity.welcomeShown = false;
                                            // Clearing welcomeShown before finishing tells
                                            // PAStartActivity that the welcome screen is gone.
                                            getActivity().finish();
                                        }
                                    });


                                }
                                Button productInfoButton = (Button) rootView.findViewById(R.id.welcome_product_info);
                                if (productInfoButton != null) {
                                    params = (RelativeLayout.LayoutParams) productInfoButton.getLayoutParams();
                                    // Example for a layout height of 1920: the height is 192 and
                                    // the bottom margin 249. In the width-fit case the whole
                                    // negative top_in_px is added to the margin.
                                    params.height = (int) (0.1 * (double) layoutHeight);
                                    params.bottomMargin = (int) ((double) layoutHeight * 0.13);
                                    if (bmpWidthStretch != 0) {
                                        params.bottomMargin += top_in_px;
                                    }
                                    productInfoButton.setLayoutParams(params);
                                    productInfoButton.setVisibility(View.VISIBLE);
                                    productInfoButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The network check shows its own alert when there is
                                            // no connection. The activity check follows because
                                            // the dialogs below need a live, unfinished activity.
                                            if (!NetworkHelper.checkNetworkAvailableAndAlert(context)) {
                                                return;
                                            }
                                            if (getActivity() == null || getActivity().isFinishing()) {
                                                return;
                                            }
                                            try {
                                                // Germany and Austria get AlternateInfoDialog, every
                                                // other locale gets WebViewDialog. Each dismiss
                                                // listener casts the host to WelcomeViewController
                                                // to hide the nav bar, and a failed cast is caught
                                                // and printed.
                                                if (CountryLocale.isDE() || CountryLocale.isAT()) {
                                                    AlternateInfoDialog dialog = new AlternateInfoDialog(getActivity());
                                                    dialog.show();

                                                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                                        @Override
                                                        public void onDismiss(DialogInterface dialog) {
                                                            try {
                                                                ((WelcomeViewController) getActivity()).hideNavBar();

                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                } else {
                                                    WebViewDialog dialog = new WebViewDialog(getActivity());
                                                    dialog.show();

                                                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                                        @Override
                                                        public void onDismiss(DialogInterface dialog) {
                                                            try {
                                                                ((WelcomeViewController) getActivity()).hideNavBar();

                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    });
                                }
                            } else if (welcomeType == WelcomeFlow.Mode.BEGIN) {
                                // Lay out the begin button inside the website layout
                                LinearLayout website = (LinearLayout) rootView.findViewById(R.id.website_layout);
                                if (website != null) {
                                    params = (RelativeLayout.LayoutParams) website.getLayoutParams();
                                    // The adjustment for the width-fit case reads params.height
                                    // before it is reassigned below, so it adds half the layout's
                                    // previous height, not the new 8% value.
                                    params.bottomMargin = (int) ((float) layoutHeight * 0.046);
                                    if (bmpWidthStretch != 0) {
                                        params.bottomMargin += (top_in_px / 2.0f);
                                        params.bottomMargin += (params.height / 2);
                                    }
                                    params.height = (int) (layoutHeight * 0.08);
                                    params.width = (int) (layoutWidth * 0.7);
                                    website.setLayoutParams(params);
                                    website.setVisibility(View.VISIBLE);
                                    Button sti = (Button) rootView.findViewById(R.id.sti_button);
                                    // Leaves the welcome screen the same way as the continue
                                    // button, but is tracked as "Welcome Home B".
                                    sti.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            TrackerHelper.sendTaplyticsView(context, "Welcome Home B");
                                            TrackerHelper.sendView(getActivity(), "and_home");
                                            TrackerHelper.sendView(getActivity(), "com_home");
                                            PAStartActivity.welcomeShown = false;
                                            getActivity().finish();
                                        }
                                    });
                                }
                            }


                        }
                    });
                }
                
              
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is an Error rather than an Exception, so it needs its own
                // catch; the inflated view is still returned, without the scaled image.
                e.printStackTrace();
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The field is nulled after recycling so nothing later draws a recycled bitmap; the
            // layout callback returns early when it is null.
            if (backgroundBitmap != null) {
                backgroundBitmap.recycle();
                backgroundBitmap = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
