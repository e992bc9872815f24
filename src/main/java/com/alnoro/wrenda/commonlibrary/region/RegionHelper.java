package com.alnoro.wrenda.commonlibrary.region;

import com.alnoro.wrenda.commonlibrary.data.CountryUtils;

/**
 * Another name of {@link CountryUtils}; getRegionPrice formats a price for the app country.
 */
public class RegionHelper extends CountryUtils {
}
