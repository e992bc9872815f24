package com.zalrolix.fplib.event;

/**
 * Bus event posted through DefaultHolder: the photo picker is to open full screen.
 */
public class SelectPhotoFullScreenEvent {
}
