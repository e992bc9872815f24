package com.zalrolix.fplib.event;

/**
 * Bus event posted through DefaultHolder: the photo picker is to open half screen.
 */
public class SelectPhotoHalfScreenEvent {
}
