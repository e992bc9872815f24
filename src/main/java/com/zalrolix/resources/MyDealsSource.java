/*
 * Two constants, written in lowercase so that name() yields the source value without any
 * conversion.
 */
package com.zalrolix.resources;

/**
 * Where a mydeals flow was opened from; the constant's name is the source value sent with the
 * tracking calls.
 */
public enum MyDealsSource {
    drawer_holidaycard,
    pcu,
}
