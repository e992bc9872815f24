package com.zalrolix.wrenda.workflow.pages.home;

/**
 * The mail choice of the feedback entry screen: the same form, sent without a preset subject.
 */
public class FeedbackMailActivity extends FeedbackQuestionActivity {
}
