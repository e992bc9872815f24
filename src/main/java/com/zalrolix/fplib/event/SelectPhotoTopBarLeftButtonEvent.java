package com.zalrolix.fplib.event;

/**
 * Bus event posted through DefaultHolder: the left button of the picker's top bar was tapped.
 */
public class SelectPhotoTopBarLeftButtonEvent {
}
