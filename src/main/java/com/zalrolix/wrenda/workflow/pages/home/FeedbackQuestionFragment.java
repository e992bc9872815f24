/*
 * Lists feedback topics and opens FeedbackQuestionActivity for the tapped one. onCreateView fills
 * questionTitles with eight strings in a fixed order. Both the adapter and startQuestionActivity
 * depend on that order by position: 0 and 5 are headers, and 1–4 and 6–7 are questions. A tap
 * passes the row position to startQuestionActivity, which maps it to a priority, type and subject
 * and sends them as extras.
 */
package com.zalrolix.wrenda.workflow.pages.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.zalrolix.wrenda.BaseFragment;
import com.zalrolix.wrenda.workflow.pages.account.ErrorDialogFragment;
import com.zalrolix.wrendait.R;

import java.util.ArrayList;

public class FeedbackQuestionFragment extends BaseFragment implements ErrorDialogFragment.ErrorDialogListener {

  private static FeedbackQuestionFragment instance = null;
  private Context context = null;

  /**
   * Each index is a row position, so reordering the adds means changing the header checks in
   * getView and the cases in startQuestionActivity.
   */
  private ArrayList<String> questionTitles = new ArrayList<>();
  private View lastClickedView = null;
  private ListView priorityList;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The fragment can outlive its view, so onCreateView may run again on the same list. Without
    // clearing, the eight titles would be added a second time and the list would show 16 rows.
    questionTitles.clear();

    View view = inflater.inflate(R.layout.fragment_feedbackquestion, container, false);
    priorityList = (ListView) view.findViewById(R.id.feedback_priority_list);

    questionTitles.add(getResources().getString(R.string.TXT_FEEDBACKQUESTION_NEED_HELP));
    questionTitles.add(getResources().getString(R.string.TXT_FEEDBACKQUESTION_ORDER_STATUE_DES));
    questionTitles.add(getResources().getString(R.string.TXT_FEEDBACKQUESTION_ORDER_PROBLEM_DES));
    questionTitles.add(getResources().getString(R.string.TXT_FEEDBACKQUESTION_APP_PROBLEM_DES));
    questionTitles.add(getResources().getString(R.string.TXT_OTHER));
    questionTitles.add(getResources().getString(R.string.TXT_FEEDBACKQUESTION_SUGGESTION));
    questionTitles.add(getResources().getString(R.string.TXT_FEEDBACKQUESTION_SUGGESTION_APP));
    questionTitles.add(getResources().getString(R.string.TXT_FEEDBACKQUESTION_SUGGESTION_PRINTS));

    QuestionListAdapter adapter = new QuestionListAdapter();
    priorityList.setAdapter(adapter);
    priorityList.setDividerHeight(0);

    // This is assigned after the adapter is set. That works because rows are built only when the
    // list lays out, after this method returns; release() sets it back to null.
    context = getActivity();

    return view;
  }

  @Override
  public void onResume() {
    // Keeps the soft keyboard hidden when this screen's window takes focus.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    super.onResume();
  }

  @Override
  public void onDialogPositiveClick(DialogFragment dialog) {
    // Callback from ErrorDialogFragment; the positive button only closes the dialog.
    dialog.dismiss();
  }

  private class QuestionListAdapter extends BaseAdapter {
    @Override
    public int getCount() {
      return questionTitles.size();
    }

    @Override
    public Object getItem(int position) {
      // No item objects are used. Rows read questionTitles by position directly, and getItemId
      // returns the position.
      return null;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      View rowView = null;
      // Every row is built fresh. A recycled view is not reused, since it would keep its old
      // text, layout and click position.
      if (rowView == null) {
        // Positions 0 and 5 are section headers; the rest are clickable questions
        if (position == 0) {
          rowView = LayoutInflater.from(context).inflate(R.layout.fragment_fq_header_list_item, parent, false);
          TextView header = (TextView) rowView.findViewById(R.id.fq_list_header);
          header.setText(questionTitles.get(position));
          header.setTypeface(null, Typeface.BOLD);
        } else if (position == 5) {
          rowView = LayoutInflater.from(context).inflate(R.layout.fragment_fq_header_list_item, parent, false);
          TextView header = (TextView) rowView.findViewById(R.id.fq_list_header);
          header.setText(questionTitles.get(position));
          header.setTypeface(null, Typeface.BOLD);

        } else {
          rowView = LayoutInflater.from(context).inflate(R.layout.fragment_fq_list_item, parent, false);
          TextView itemDes = (TextView) rowView.findViewById(R.id.fq_item);
          View deliver = rowView.findViewById(R.id.fq_item_deliver);
          // Rows 4 and 7 end their groups, so they hide fq_item_deliver and show fq_item_deliver2
          // in its place; the other question rows keep the layout's defaults.
          if (position == 4) {
            deliver.setVisibility(View.GONE);
            View deliver2 = rowView.findViewById(R.id.fq_item_deliver2);
            deliver2.setVisibility(View.VISIBLE);
          } else if (position == 7) {
            deliver.setVisibility(View.GONE);
            View deliver2 = rowView.findViewById(R.id.fq_item_deliver2);
            deliver2.setVisibility(View.VISIBLE);
          }
          itemDes.setText(questionTitles.get(position));

          // The listener captures the position, and the tags also keep it on both views.
          rowView.setTag(position);
          itemDes.setTag(position);
          rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              startQuestionActivity(view, position);
            }
          });
        }
      }

      return rowView;
    }
  }
  /**
   * resID is a row position, not a resource id. Positions with no case keep the defaults: Low,
   * suggestion and an empty subject. For example, row 2 sends High, inquiry and "Problem with the
   * order", and row 6 sends Low, suggestion and "Suggestion for the app".
   */
  private void startQuestionActivity(View v, int resID) {
    if (v == null) {
      return;
    }

    Intent intent = new Intent(getActivity(), FeedbackQuestionActivity.class);
    // Every question gets the same screen title; only priority, subject and type differ.
    intent.putExtra("title", getResources().getString(R.string.TXT_FEEDBACKQUESTION_TITLE));
    String priority = "Low";
    String type = "suggestion";
    String subject = "";

    switch (resID) {
      case 1:
        priority = "Medium";
        type = "inquiry";
        subject = "Order Status";
        break;
      case 2:
        priority = "High";
        type = "inquiry";
        subject = "Problem with the order";
        break;
      case 3:
        priority = "Urgent";
        type = "inquiry";
        subject = "Problem with the app";
        break;
      case 4:
        priority = "Low";
        type = "inquiry";
        subject = "Other";
        break;
      case 6:
        priority = "Low";
        type = "suggestion";
        subject = "Suggestion for the app";
        break;
      case 7:
        priority = "Low";
        type = "suggestion";
        subject = "Suggestion for the prints";
        break;
    }
    intent.putExtra("priority", priority);
    intent.putExtra("subject", subject);
    intent.putExtra("type", type);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    this.getActivity().startActivity(intent);
    // Runs after startActivity so that the fade replaces the default transition.
    getActivity().overridePendingTransition(R.anim.fade_in, R.anim.no_animation);
    lastClickedView = v;
  }

  @Override
  protected void release() {
    // Drops the held Context so the released fragment no longer keeps the activity.
    instance = null;
    context = null;
  }
}
