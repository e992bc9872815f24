package com.zalrolix.fplib.event;

/**
 * Bus event posted through DefaultHolder: the user left photo selection with back.
 */
public class SelectPhotoBackEvent {
}
