/*
 * Declares an empty public class with no fields or methods.
 */
package com.zalrolix.fplib.a;

public class UnusedStubC {
}
