package com.zalrolix.wrenda.workflow.pages.home;

/**
 * The mail choice of the feedback entry screen: the same form, with the subject and order of the
 * question the entry screen was opened for (none from the help sheet or the live chat).
 */
public class FeedbackMailActivity extends FeedbackQuestionActivity {
}
