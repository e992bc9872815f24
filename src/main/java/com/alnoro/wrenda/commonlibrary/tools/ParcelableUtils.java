package com.alnoro.wrenda.commonlibrary.tools;

import com.alnoro.wrenda.commonlibrary.tools.system.StorageUtils;

/**
 * Another name of {@link StorageUtils}, whose copy(obj, creator) makes a Parcelable copy.
 */
public class ParcelableUtils extends StorageUtils {
}
