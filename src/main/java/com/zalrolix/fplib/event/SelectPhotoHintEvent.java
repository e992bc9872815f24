package com.zalrolix.fplib.event;

/**
 * Bus event posted through DefaultHolder: a source asks its user to sign in before its photos show.
 */
public class SelectPhotoHintEvent {
}
