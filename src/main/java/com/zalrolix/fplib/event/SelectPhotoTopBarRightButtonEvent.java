package com.zalrolix.fplib.event;

/**
 * Bus event posted through DefaultHolder: the right button of the picker's top bar was tapped.
 */
public class SelectPhotoTopBarRightButtonEvent {
}
