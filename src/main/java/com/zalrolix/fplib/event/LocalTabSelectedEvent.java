package com.zalrolix.fplib.event;

/**
 * Bus event posted through DefaultHolder: the local photos tab was selected in the half-screen picker.
 */
public class LocalTabSelectedEvent {
}
