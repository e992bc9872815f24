/*
 * Shows a contact-us screen: a vertical list of tappable question rows built from two parallel
 * arrays of string and icon resource ids chosen by locale, topped by an optional banner read from
 * stored JSON. Each row gets a click listener that routes on its question id. Order questions go
 * to the purchased-orders page, or to sign-in first. The change-order question goes to a feedback
 * page gated on login. The rest go to a feedback form carrying priority and subject extras.
 * onResume and configuration changes refresh the banner, and a rotation also rewrites two row
 * labels, found through the tags set when the rows were built.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.LiveText;
import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.tools.SecurePreferenceManager;
import com.zalrolix.wrenda.workflow.pages.account.SigninActivity;
import com.zalrolix.wrenda.workflow.pages.myprojects.WDMyProjectsPurchasedActivity;
import com.zalrolix.wrendait.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactUsFragment extends BaseFragment {
    /**
     * Title string ids in display order. This stays null until the first onCreateView, and later
     * view recreations reuse it because it is only built when null. Entry i pairs with
     * questionIconIds[i], so both arrays must have the same length.
     */
    private int[] questionTitleIds = null;
    /**
     * Default icons, aligned with the seven-entry India title list; onCreateView replaces them
     * with a five-entry array for every other locale.
     */
    private int[] questionIconIds = {
        R.drawable.edit_book_icon,         // contact_us_edit_book
        R.drawable.change_shipping_address_icon, // contact_us_change_address
        R.drawable.cancel_order_icon,        // contact_us_cancel_order
        R.drawable.late_order_icon,         // contact_us_order_late
        R.drawable.order_problem_icon,      // contact_us_photo_book_problem
        R.drawable.app_problem_icon,        // contact_us_app_problem
        R.drawable.suggestion_icon          // contact_us_have_suggestion
    }; 
    /**
     * Set from the hosting activity's intent extra is_popup_from_livehelp; when true, the feedback
     * form is opened directly instead of the live-chat init screen.
     */
    private boolean isPopupFromLiveHelp = false;
    
    /**
     * Stays null if the layout has no liveText view, in which case showTopBanner returns without
     * doing anything.
     */
    private LiveText topBanner;
	
	/**
	 * The question's string resource id is both the row title and the routing key for where a tap
	 * leads.
	 */
	private final class ContactItemClickListener implements View.OnClickListener {

        private int questionId;

        public ContactItemClickListener(int questionId) {
            this.questionId = questionId;
        }

        @Override
        public void onClick(View v) {

            // These four order questions all go through openOrderPage, which maps each one to its
            // own selectOrderstate extra.
            if (this.questionId == R.string.CONTACT_US_EDIT_BOOK 
                    || this.questionId == R.string.CONTACT_US_CHANGE_ADDRESS
                    || this.questionId == R.string.CONTACT_US_CANCEL_ORDER
                    || this.questionId == R.string.CONTACT_US_ORDER_LATE) {
                
                openOrderPage(this.questionId);

            } else if (this.questionId == R.string.CONTACT_US_CHANGE_ORDER) {
                
                // Signed-out users are sent to sign-in instead, with ForwardPage naming the
                // feedback page and SelectPage 1.
                if (Account.hasLogin()) {
                    
                    Intent i = new Intent(getActivity(), FeedbackQuestionTempActivity.class);
                    Bundle b = new Bundle();
                    b.putString("title", CountryLocale.getString(R.string.contact_us));
                    i.putExtras(b);
                    getActivity().startActivity(i);
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                    
                } else {
                    Intent signin = new Intent(getActivity(), SigninActivity.class);
                    signin.putExtra("ForwardPage", "FeedbackQuestionTempActivity");
                    signin.putExtra("SelectPage", 1);
                    getActivity().startActivity(signin);
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                }

            } else {

                // FeedbackQuestionActivity is the default target. When the live-chat switch is on
                // and the screen was not opened from live help, the class is swapped for
                // FeedbackInitScreenActivity while the extras stay the same.
                Intent intent = new Intent(getActivity(), FeedbackQuestionActivity.class);
                if (DeveloperPreferences.SWITCH_ENABLE_LIVE_CHAT && !isPopupFromLiveHelp) {
                    intent.setClass(getActivity(), FeedbackInitScreenActivity.class);
                }
                
                intent.putExtra("title", CountryLocale.getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
                
                String priority = "";
                String subject = "";

                switch (this.questionId) {

                    case R.string.CONTACT_US_ORDER_LATE:
                        intent.putExtra("tag", "WISMO");
                        intent.putExtra("orderId", Account.getLastOrderNo());
                        priority = "Medium";
                        subject = "Order Status";
                        break;

                    case R.string.CONTACT_US_PHOTO_BOOK_PROBLEM:
                        intent.putExtra("orderId", Account.getLastOrderNo());
                        priority = "High";
                        subject = "Order Problem";
                        break;

                    case R.string.CONTACT_US_APP_PROBLEM:
                        priority = "Urgent";
                        subject = "App Problem";
                        break;
                        
                    case R.string.CONTACT_US_HAVE_SUGGESTION:
                        priority = "Low";
                        subject = "Suggestion";
                        break;

                    default:
                        break;
                }

                intent.putExtra("priority", priority);
                intent.putExtra("subject", subject);

                intent.putExtra("type", "New");
                // Carries the raw string resource id, not the row's position in the list.
                intent.putExtra("index", this.questionId);
                
                intent.addCategory("android.intent.category.DEFAULT");
                getActivity().startActivity(intent);
                // The transition depends only on the live-chat switch, so a live-help popup gets
                // the slide-down animation even though its target stayed FeedbackQuestionActivity.
                if (DeveloperPreferences.SWITCH_ENABLE_LIVE_CHAT) {
                    getActivity().overridePendingTransition(R.anim.slide_in_down, R.anim.no_animation);
                } else {
                    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
                }
            }
        }
    }
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    
	    // Reads the hosting activity's intent, not fragment arguments.
	    Intent extract = getActivity().getIntent();
	    if (extract != null) {
	        isPopupFromLiveHelp = getActivity().getIntent().getBooleanExtra("is_popup_from_livehelp", false);
	    }
	    
	    // The arrays are built once per fragment instance, and the inner null checks repeat this
	    // outer test.
	    if (null == questionTitleIds) {
	        // India gets seven rows, starting with four order actions. Every other locale gets
	        // five rows led by change-order, and its icon array is swapped at the same time so the
	        // indexes stay aligned.
	        if (CountryLocale.isIN() == true) {
	            if (null == questionTitleIds) {
	                questionTitleIds = new int[] { 
	                        R.string.CONTACT_US_EDIT_BOOK,
	                        R.string.CONTACT_US_CHANGE_ADDRESS,
	                        R.string.CONTACT_US_CANCEL_ORDER,
	                        R.string.CONTACT_US_ORDER_LATE,
	                        R.string.CONTACT_US_PHOTO_BOOK_PROBLEM,
	                        R.string.CONTACT_US_APP_PROBLEM,
	                        R.string.CONTACT_US_HAVE_SUGGESTION
	                };
	            }
	        } else {
	                if (null == questionTitleIds) {
	                    questionTitleIds = new int[] { 
	                            R.string.CONTACT_US_CHANGE_ORDER,
	                            R.string.CONTACT_US_ORDER_LATE,
	                            R.string.CONTACT_US_PHOTO_BOOK_PROBLEM,
	                            R.string.CONTACT_US_APP_PROBLEM,
	                            R.string.CONTACT_US_HAVE_SUGGESTION
	                    };
	                }
	                
	                questionIconIds = new int[] {
	                        R.drawable.change_order_icon,         // contact_us_change_order
	                        R.drawable.late_order_icon,         // contact_us_order_late
	                        R.drawable.order_problem_icon,      // contact_us_photo_book_problem
	                        R.drawable.app_problem_icon,        // contact_us_app_problem
	                        R.drawable.suggestion_icon          // contact_us_have_suggestion
	                }; 
	        }
	    } 
	    
		View v = inflater.inflate(R.layout.fragment_feedbackquestiontemp, container, false);
        topBanner = (LiveText) v.findViewById(R.id.liveText);
	    
        TextView tv = (TextView) v.findViewById(R.id.contactUsQuestionTitle);
        // For Polish, the header is shown without forced capitals and centred; the null check
        // covers layouts without this view.
        if (CountryLocale.isPL() && null != tv) {
            tv.setAllCaps(false);
            tv.setGravity(Gravity.CENTER);
        }
        
		LinearLayout questionLL = (LinearLayout) v.findViewById(R.id.contactUsQuestionContainer);
		if (null != questionLL) {
		    
		    // Backgrounds and dividers depend on position. With five titles the container ends up
		    // as row0, divider, row1, divider, row2, divider, row3, divider, row4. The first row
		    // gets the top background, the last row gets the bottom background with no divider
		    // after it, and middle rows keep their default background.
		    for (int i = 0; i < questionTitleIds.length; i++) {
		        
		        LinearLayout l = (LinearLayout)View.inflate(getActivity(), R.layout.contact_us_item, null);
                if (null != l) {
                    l.setOnClickListener(new ContactItemClickListener(questionTitleIds[i]));
                    
                    ((ImageView)l.findViewById(R.id.contactUsQuestionIcon)).setImageResource(questionIconIds[i]);
                    ((TextView)l.findViewById(R.id.contactUsQuestionText)).setText(CountryLocale.getString(questionTitleIds[i]));
                    // The boxed resource id tag is what onConfigurationChanged later passes to
                    // findViewWithTag to locate the photo-book and app-problem rows.
                    l.setTag(questionTitleIds[i]);
                    questionLL.addView(l);
                    
                    if (i==0) {
                        l.setBackgroundResource(R.drawable.btn_default_holo_light_gray_top);
                        
                        addDividerView(questionLL);
                        
                    } else if (i == questionTitleIds.length - 1) {
                        l.setBackgroundResource(R.drawable.btn_default_holo_light_gray_bottom);
                    } else {
                        addDividerView(questionLL);
                    }
                }
            }
		}
		
		return v;
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.showTopBanner();
        
        View v = getView();
        if (null != v) {

            // Both looked-up rows exist in both locale lists. Any null lookup or failed cast is
            // caught and logged, so the labels are simply left as they are.
            try {
                LinearLayout questionLL = (LinearLayout) v.findViewById(R.id.contactUsQuestionContainer);
                View photoBookIssue = questionLL.findViewWithTag(R.string.CONTACT_US_PHOTO_BOOK_PROBLEM);
                View appIssue = questionLL.findViewWithTag(R.string.CONTACT_US_APP_PROBLEM);

                // When rotating screen, make the contact items text
                // in one line to save the space.
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

                    ((TextView) photoBookIssue.findViewById(R.id.contactUsQuestionText))
                            .setText(CountryLocale.getString(R.string.CONTACT_US_PHOTO_BOOK_PROBLEM).replace("\n", " "));
                    ((TextView) appIssue.findViewById(R.id.contactUsQuestionText))
                            .setText(CountryLocale.getString(R.string.CONTACT_US_APP_PROBLEM).replace("\n", " "));

                } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

                    ((TextView) photoBookIssue.findViewById(R.id.contactUsQuestionText))
                            .setText(R.string.CONTACT_US_PHOTO_BOOK_PROBLEM);
                    ((TextView) appIssue.findViewById(R.id.contactUsQuestionText))
                            .setText(R.string.CONTACT_US_APP_PROBLEM);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug(this.getClass().getSimpleName(), e.getLocalizedMessage());
            }
        }
    }

    /**
     * Both branches attach the same selectOrderstate mapping. Signed-in users open the
     * purchased-projects page straight away, while others go to sign-in with ForwardPage naming
     * that page, SelectPage 1, and the state carried on the sign-in intent.
     */
    private void openOrderPage(int questionId) {
        if(Account.hasLogin()){
            Intent i = new Intent(getActivity(),WDMyProjectsPurchasedActivity.class);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            if(questionId ==R.string.CONTACT_US_EDIT_BOOK){
                i.putExtra("selectOrderstate", "edit");
            }else if(questionId == R.string.CONTACT_US_CHANGE_ADDRESS){
                i.putExtra("selectOrderstate", "shippingaddress");
            }else if(questionId ==R.string.CONTACT_US_CANCEL_ORDER){
                i.putExtra("selectOrderstate", "cancel");
            }else if(questionId ==R.string.CONTACT_US_ORDER_LATE){
                i.putExtra("selectOrderstate", "where_is_my_order");
            }
            i.putExtra("from_where", "from_contact_us");
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_animation);
            
        }else{
            Intent i = new Intent(getActivity(),SigninActivity.class);
            i.putExtra("ForwardPage", "WDMyProjectsPurchasedActivity");
            if(questionId ==R.string.CONTACT_US_EDIT_BOOK){
                i.putExtra("selectOrderstate", "edit");
            }else if(questionId == R.string.CONTACT_US_CHANGE_ADDRESS){
                i.putExtra("selectOrderstate", "shippingaddress");
            }else if(questionId ==R.string.CONTACT_US_CANCEL_ORDER){
                i.putExtra("selectOrderstate", "cancel");
            }else if(questionId ==R.string.CONTACT_US_ORDER_LATE){
                i.putExtra("selectOrderstate", "where_is_my_order");
            }
            i.putExtra("SelectPage",1);
            this.getActivity().startActivity(i);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
        } 
    }

    /**
     * A divider is a 1dp-tall TextView filled with the contact-us border colour, appended directly
     * to the row container.
     */
    private void addDividerView(LinearLayout ll) {
        TextView tv = new TextView(getActivity());
        tv.setHeight(CommonUtils.dipToPixels(PurpleRainApp.getLastInstance(), 1.0F));
        tv.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.contact_us_border));

        ll.addView(tv);
    }

    /* (non-Javadoc)
     * @see com.zalrolix.wrenda.BaseFragment#release()
     */
    @Override
    protected void release() {
    }
    
    /**
     * Re-reads the stored banner JSON each time the screen returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        showTopBanner();
    }

    /**
     * Reads banners_on_contact_page from SecurePreferenceManager. When the value is present and
     * parses as JSON, it is handed to the banner under the emergency_banner key along with the
     * current orientation, and the banner is shown. A missing or malformed value hides the banner.
     */
    public void showTopBanner() {
        if (null == this.topBanner) return;
        String bannerPageStr = null;
        bannerPageStr = SecurePreferenceManager.instance().getString("banners_on_contact_page", null);
        if (null != bannerPageStr) {
            try {
                JSONObject bannerPage = new JSONObject(bannerPageStr);
                topBanner.setData(bannerPage, "emergency_banner", CommonUtils.isScreenLandScape(getActivity())); 
                topBanner.setVisibility(View.VISIBLE);
                return;    
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
            
        topBanner.setVisibility(View.GONE);
    }
}
