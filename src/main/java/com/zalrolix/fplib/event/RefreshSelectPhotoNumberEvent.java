package com.zalrolix.fplib.event;

/**
 * Bus event posted through DefaultHolder: the number of selected photos changed.
 */
public class RefreshSelectPhotoNumberEvent {
}
