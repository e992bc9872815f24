package com.zalrolix.c;

/**
 * The mydeals resource ids under this package's name; all of them are those of
 * {@link com.zalrolix.resources.AppResources}.
 */
public class AppResources extends com.zalrolix.resources.AppResources {
}
