package com.zalrolix.fplib.event;

/**
 * Bus event posted through DefaultHolder: a photo source signed in.
 */
public class LoginSuccessEvent {
}
