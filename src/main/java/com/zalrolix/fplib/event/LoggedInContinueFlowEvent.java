package com.zalrolix.fplib.event;

/**
 * Bus event posted through DefaultHolder: a sign-in started from the picker finished and the flow goes on.
 */
public class LoggedInContinueFlowEvent {
}
