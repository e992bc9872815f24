/*
 * Builds the invite screen from one layout. A web view shows the rules page loaded from
 * DeveloperPreferences. A text view shows the account's invite code. The share button sends a
 * formatted message through WDShareActivity.share, the same chooser the tell-a-friend screen uses.
 */
package com.zalrolix.wrenda.workflow.pages.tellafriend;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.tools.TLSCompatibleWebViewClient;
import com.zalrolix.wrendait.R;

/**
 * Invite and earn: the invite rules page, the user's invite code and a button that shares it.
 */
public class InviteAndEarnFragment extends BaseFragment {

    public static InviteAndEarnFragment newInstacne() {
        return new InviteAndEarnFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invite_and_earn, container, false);
        WebView webView = (WebView) view.findViewById(R.id.fragment_webview_web);
        webView.setWebViewClient(new TLSCompatibleWebViewClient());
        // The web view uses the address returned for true, while the share text below uses the one
        // returned for false.
        webView.loadUrl(DeveloperPreferences.getInviteAndEarnRule(true));
        // Read once when the view is created; the share button sends this same value until the
        // view is built again.
        final String inviteCode = Account.getInviteCode();
        ((TextView) view.findViewById(R.id.invite_code)).setText(inviteCode);
        view.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message format takes the invite code first and the rules address second, so
                // the string resource must use its placeholders in that order.
                WDShareActivity.share(getActivity(), String.format(CountryLocale.getString(R.string.TXT_INVITE_SHARE_MESSAGE),
                        inviteCode, DeveloperPreferences.getInviteAndEarnRule(false)));
            }
        });
        return view;
    }

    @Override
    protected void release() {
    }
}
