package com.zalrolix.fplib.event;

/**
 * Bus event posted through DefaultHolder: the user finished photo selection.
 */
public class SelectPhotoDoneEvent {
}
