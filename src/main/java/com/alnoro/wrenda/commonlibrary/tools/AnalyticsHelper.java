package com.alnoro.wrenda.commonlibrary.tools;

/**
 * Another name of {@link AmplitudeTracker}; its user property setter is reached through this one.
 */
public class AnalyticsHelper extends AmplitudeTracker {
}
