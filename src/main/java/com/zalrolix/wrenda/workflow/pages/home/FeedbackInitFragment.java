/*
 * Shows the feedback start screen with two buttons. Mail opens FeedbackMailActivity with every
 * extra of the host activity's intent and fades it in over a still screen. Chat opens
 * FeedbackLiveChatActivity with no extras and the default transition.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrendait.R;

public class FeedbackInitFragment extends BaseFragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_feedback_init_screen, container, false);

    Button mail = (Button) v.findViewById(R.id.iv_mail);
    mail.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        // A click can arrive after the fragment is detached, when getActivity() is null; the
        // intent and its extras both need the activity, so the tap is dropped.
        if (getActivity() == null) {
          return;
        }
        Intent intent = new Intent(getActivity(), FeedbackMailActivity.class);
        // The question's subject and order, as Contact us gave them to this screen.
        intent.putExtras(getActivity().getIntent());
        startActivity(intent);
        // Must follow startActivity so that this launch uses these animations instead of the
        // default transition.
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
      }
    });

    Button chat = (Button) v.findViewById(R.id.iv_chat);
    chat.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        if (getActivity() == null) {
          return;
        }
        Intent intent = new Intent(getActivity(), FeedbackLiveChatActivity.class);

        startActivity(intent);
      }
    });
    return v;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void release() {}

}
