/*
 * Checks AddressFormatter's per-country rules, keyed by a country code for phones and the code
 * plus "ZIP" for postal codes. The tests cover formatting while typing, length and pattern checks,
 * and fixed and input-dependent maximum lengths.
 */
package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Address field rules: phone and zip formatting as the user types, length and pattern checks per
 * country.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressFormatterTest {

    /**
     * JUnit makes a new test instance for each test, so every test gets its own formatter.
     */
    private final AddressFormatter formatter = new AddressFormatter();

    @Test
    public void formatInsertsSeparatorsAndPicksTheFormatThatFits() {
        // Ten US digits fill the phone pattern exactly, so every separator is placed.
        assertEquals("(212) 555-0123", formatter.format("2125550123", "us"));
        // Partial input is formatted as far as it goes.
        assertEquals("(212) 5", formatter.format("2125", "us"));
        // Nine zip digits do not fit "#####", so the long zip format is used.
        assertEquals("12345-6789", formatter.format("123456789", "usZIP"));
        // A typed separator is dropped and the pattern puts it back.
        assertEquals("12-345", formatter.format("12-345", "plZIP"));
    }

    @Test
    public void formatFallsBackToStrippedOrRawInput() {
        // No format takes letters for a US phone: the stripped text comes back.
        assertEquals("ABC", formatter.format("abc", "us"));
        // Free text countries and unknown keys keep the input as typed.
        assertEquals("Via Roma 1", formatter.format("Via Roma 1", "de"));
        // An unknown key such as "xx" has no rule, so the input comes back as typed, case kept.
        assertEquals("whatever", formatter.format("whatever", "xx"));
    }

    @Test
    public void checkLengthAndValid() {
        assertTrue(formatter.checkLength("12345", "usZIP"));
        // Four digits are one short of the five the US zip needs.
        assertFalse(formatter.checkLength("1234", "usZIP"));
        assertTrue(formatter.checkValid("sw1a 1aa", "gbZIP"));
        // An all-digit code does not match the GB pattern, even at a length the pattern allows.
        assertFalse(formatter.checkValid("12345", "gbZIP"));
        // A letter in a US zip fails the pattern, although the length of five passes.
        assertFalse(formatter.checkValid("1234A", "usZIP"));
        // Free text needs two characters and is always valid.
        assertFalse(formatter.checkLength("A", "de"));
        assertTrue(formatter.checkValid("anything", "de"));
    }

    @Test
    public void maxLengths() {
        // 14 is the length of a fully formatted US phone, "(212) 555-0123".
        assertEquals(14, formatter.maxLength("us"));
        assertEquals(30, formatter.maxLength("gb"));
        assertEquals(50, formatter.maxLength("de"));
        // The Dutch limit follows the input: a leading 0 allows 10 digits, and without it 9 are
        // allowed.
        assertEquals(10, formatter.maxLengthDynamic("0612345678", "nl"));
        assertEquals(9, formatter.maxLengthDynamic("612345678", "nl"));
        // The US has no input-dependent limit, which is reported as 0.
        assertEquals(0, formatter.maxLengthDynamic("612345678", "us"));
    }
}
