package com.alnoro.wrenda.commonlibrary.view;

/**
 * Another name of {@link SafeToast}; makeText(...).show() works the same.
 */
public class CustomToast extends SafeToast {
}
