package com.alnoro.wrenda.commonlibrary.tools;

/**
 * Another name of {@link AmplitudeTracker}; its event methods are reached through this one.
 */
public class AnalyticsTracker extends AmplitudeTracker {
}
