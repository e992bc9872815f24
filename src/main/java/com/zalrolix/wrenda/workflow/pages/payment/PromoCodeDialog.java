/*
 * Dialog that either applies a new promo code to the PBCart singleton or removes the one already
 * there, then asks m_iforceUpdate to recalculate prices. The caller passes "OrderSummary" and
 * "hasPromoCode" as arguments and sets m_iforceUpdate; hasPromoCode picks the mode, which decides
 * the label, whether the field shows, and the button text. The apply button and the keyboard's
 * send action both call execute, and every execute ends by dismissing the dialog.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;

import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrendait.R;

import org.json.JSONObject;

public class PromoCodeDialog extends DialogFragment {

    /**
     * Optional; when null, the cart code still changes but no price refresh is requested.
     */
    public IForceUpdatePrice m_iforceUpdate = null;
    protected com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary  m_orderinfo;
    protected EditText                          m_promoCodeEdt;
    protected TextView                          m_editText1;
    /**
     * True puts the dialog in remove mode; it stays false if the arguments can't be read.
     */
    protected boolean                           m_haspromocode = false;
    protected AsyncTask<String, Void, JSONObject>	mAskServertask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try{
            // A missing argument bundle throws here; the exception is logged and the dialog falls
            // back to apply mode with no order summary.
            Bundle bundle = getArguments();
            m_orderinfo = (com.zalrolix.wrenda.workflow.pages.shoppingcart.CartSummary) bundle.getSerializable("OrderSummary");
            m_haspromocode =  bundle.getBoolean("hasPromoCode");
        }
        catch(Exception e){
            PhotoBookLogger.sendExceptionToGA(e);
        }
        super.onCreate(savedInstanceState);

        // Called in onCreate, before the dialog is built, so the no-title style takes effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Dialog_NoActionBar);
        // Keeps the keyboard hidden on the host activity's window when the dialog opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_promo_code, null);

        m_editText1 = (TextView)view.findViewById(R.id.editText1);
        m_promoCodeEdt = (EditText)view.findViewById(R.id.text_promo_code);

        m_promoCodeEdt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The keyboard's send action behaves like the apply button.
                if(actionId == EditorInfo.IME_ACTION_SEND){
                    execute();
                    return true;
                }
                return false;
            }
        });
        // In remove mode the field holds the current code but stays hidden, and the label names
        // the code instead.
        if(m_haspromocode){
            m_promoCodeEdt.setText(PBCart.getInstance().getPromoCode().getCode());
        }
        if(m_haspromocode){
            m_editText1.setText(getString(R.string.TXT_REMOVECODE, PBCart.getInstance().getPromoCode().getCode()));
            m_promoCodeEdt.setVisibility(View.GONE);
        }
        else {
            m_editText1.setText(CountryLocale.getString(R.string.DLG_TXT_PROMO_INVITE_CODE));
            m_promoCodeEdt.setVisibility(View.VISIBLE);
        }
        AppCompatButton btnEnterCreditCode = (AppCompatButton) view.findViewById(R.id.btnEnterPromoCode);
        AppCompatButton btnCancel = (AppCompatButton) view.findViewById(R.id.btnCancel);
        if (btnEnterCreditCode != null) {
            // Both modes use the same tint; only the button text differs.
            if(m_haspromocode) {
                ViewCompat.setBackgroundTintList(btnEnterCreditCode,
                        ContextCompat.getColorStateList(getActivity(), R.color.btn_default_holo_light_color));
                if(btnCancel != null)
                    ViewCompat.setBackgroundTintList(btnCancel,
                        ContextCompat.getColorStateList(getActivity(), R.color.btn_default_holo_light_color));
                btnEnterCreditCode.setText(R.string.str_remove);
            }
            else {
                ViewCompat.setBackgroundTintList(btnEnterCreditCode,
                        ContextCompat.getColorStateList(getActivity(), R.color.btn_default_holo_light_color));
                if(btnCancel != null)
                    ViewCompat.setBackgroundTintList(btnCancel,
                            ContextCompat.getColorStateList(getActivity(), R.color.btn_default_holo_light_color));
                btnEnterCreditCode.setText(R.string.apply);
            }
            btnEnterCreditCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    execute();
                }
            });
        }

        if(btnCancel != null){
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        return view;
    }

    public void execute(){

        // Remove mode clears the cart's code to an empty string and refreshes prices with
        // forceUpdatePrice(false).
        if(m_haspromocode){
            PBCart.getInstance().getPromoCode().setCode("");
            if(m_iforceUpdate != null) {
                m_iforceUpdate.forceUpdatePrice(false);
            }
        }
        else{
            String promocode = m_promoCodeEdt.getEditableText().toString();
            // Surrounding spaces are dropped, so " ABC " is stored as "ABC"; input of only spaces
            // becomes empty, and then nothing is stored or refreshed.
            promocode = promocode.trim();
            if(!promocode.isEmpty()){
                PBCart.getInstance().getPromoCode().setCode(promocode);
                CommonUtils.hideSoftKeyboard(getContext(), m_promoCodeEdt);
                if(m_iforceUpdate != null) {
                    m_iforceUpdate.forceUpdatePrice(false);
                }
            }
        }
        // The dialog closes even when nothing was entered.
        dismiss();
    }
}
