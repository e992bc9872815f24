/*
 * A bottom-sheet menu of help options. Live chat appears only when
 * DeveloperPreferences.SWITCH_ENABLE_LIVE_CHAT is on. FAQs and product information open web
 * screens, and the product page is opened only when the network check passes. The quick-tutorial
 * entry appears only for two named screens, whose name comes from the "screen_name" argument.
 * Every option dismisses the sheet. onStart makes the sheet wrap its content, and after layout it
 * sets the peek height to the content's measured height, so the collapsed sheet shows the whole
 * menu.
 */
package com.zalrolix.wrenda.workflow.pages.help;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.NavigationHelper;
import com.zalrolix.wrenda.helper.NetworkHelper;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.info.Preference;
import com.zalrolix.wrenda.workflow.pages.designphotobook.WDDesignPhotoBookActivity;
import com.zalrolix.wrenda.workflow.pages.home.FeedbackInitScreenActivity;
import com.zalrolix.wrenda.workflow.pages.home.WebViewActivity;
import com.zalrolix.wrendait.R;

public class HelpBottomSheetFragment extends BottomSheetDialogFragment {
    /**
     * Read from the "screen_name" argument in onCreateView, and null when there are no arguments.
     * It is forwarded to live chat and decides whether the tutorial entry appears.
     */
    private String screenName = null;

    @Override
    public void onStart() {
        super.onStart();
        try {
            Dialog dialog = getDialog();
            if (dialog != null) {
                // design_bottom_sheet is the Material library's container for the sheet content;
                // the lint suppression is needed because that id is library-internal.
                @SuppressLint("RestrictedApi")
                    View bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
                // With WRAP_CONTENT height the sheet is no taller than its menu.
                bottomSheet.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            View contentView = getView();
            // The measured height is read in a post, after layout has run; at onStart it may not
            // be measured yet.
            contentView.post(() -> adjustPeekHeight(contentView));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Sets the sheet's peek height to the measured height of its content.
    private static void adjustPeekHeight(View contentView) {
        // The content view's parent is the sheet container inside a CoordinatorLayout, and its
        // layout params carry the BottomSheetBehavior. Setting the peek to the content height
        // means the collapsed state already shows everything.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        BottomSheetBehavior behavior = (BottomSheetBehavior) params.getBehavior();
        behavior.setPeekHeight(contentView.getMeasuredHeight());
    }

    /**
     *
     * @param inflater - LayoutInflater
     * @param container  - ViewGroup
     * @param savedInstanceState - Bundle
     * @return - View
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_help_bottom_sheet, container, false);

        TextView liveHelp = rootView.findViewById(R.id.live_help);
        Bundle bundle = getArguments();
        if (bundle != null) {
            screenName = bundle.getString("screen_name", null);
        }
        // A static switch decides whether the live chat row is shown at all.
        if (DeveloperPreferences.SWITCH_ENABLE_LIVE_CHAT) {
            liveHelp.setVisibility(View.VISIBLE);
        } else {
            liveHelp.setVisibility(View.GONE);
        }
        liveHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("HelpBottomSheetDialogFr","onClick: live chat");
                if (getContext() != null) {
                    Intent intent = new Intent(getContext(), FeedbackInitScreenActivity.class);
                    // The originating screen name is passed along with a flag marking that the
                    // chat was opened from this popup.
                    intent.putExtra("screen_name", screenName);
                    intent.putExtra("is_popup_from_livehelp", true);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
                }

                // The sheet is dismissed even when there was no context to start the chat from.
                dismiss();
            }
        });

        TextView faq = rootView.findViewById(R.id.faqs);
        faq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("HelpBottomSheetDialogFr","onClick: faqs");
                if (getActivity() != null) {
                    NavigationHelper.StartCommonWebViewActivity(getActivity(), Preference.urlFAQ(), CountryLocale.getString(R.string.FAQs));
                }
                dismiss();
            }
        });

        TextView productInfo = rootView.findViewById(R.id.product_info);
        productInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("HelpBottomSheetDialogFr","onClick: product info");
                if (getActivity() != null) {
                    // When no network is available, the helper alerts the user and returns false;
                    // the sheet is still dismissed below.
                    if (NetworkHelper.checkNetworkAvailableAndAlert(getActivity())) {
                        String data = Preference.urlForStaticPage("preview.php");
                        Intent intent = new Intent(getContext(), WebViewActivity.class);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static page URL, title and action-bar flag are passed as extras
                        // under the keys "WebData", "Title" and "DoneActionBar".
                        Bundle bundle = new Bundle();
                        bundle.putString("WebData", data);
                        bundle.putString("Title", CountryLocale.getString(R.string.product_info));
                        bundle.putBoolean("DoneActionBar", false);
                        intent.putExtras(bundle);

                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
                    }
                }
                dismiss();
            }
        });

        TextView cancel = rootView.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView tvQuickTutorial = rootView.findViewById(R.id.tvQuickTutorial);
        // Depends on screenName having been read from the arguments above. Other screen names, or
        // none, hide the entry.
        if ("WDArrangePageFragment".equals(screenName) || "WDPhotoBookFragment".equals(screenName)) {
            tvQuickTutorial.setVisibility(View.VISIBLE);
            tvQuickTutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet is dismissed first. The tutorial is then shown only when the host
                    // is a WDDesignPhotoBookActivity; any other host gets no tutorial.
                    dismiss();
                    if (getActivity() != null && getActivity() instanceof WDDesignPhotoBookActivity) {
                        ((WDDesignPhotoBookActivity)getActivity()).showTutorial();
                    }
                }
            });
        } else {
            tvQuickTutorial.setVisibility(View.GONE);
        }
        return rootView;
    }
}
