package com.alnoro.wrenda.commonlibrary.data;

/**
 * Another name of {@link AppConfig}; its static values are reached through this one.
 */
public class MyWPApp extends AppConfig
{
}
