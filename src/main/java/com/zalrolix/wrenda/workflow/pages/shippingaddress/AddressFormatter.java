package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import android.text.TextUtils;

import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.tools.PhotoBookLogger;

import java.util.HashMap;

/**
 * Utility class to format input strings (user input) according to a simple pattern descriptor. Supports the following
 * descriptors; '@' - matches digits, brackets, hyphen, space and plus - '#' - matches any digit (0-9) - '*' - matches
 * any alpha (A-Z upper case only) evaluated in that order for validity matching.
 * 
 */
public class AddressFormatter {

	/**
	 * In a pattern, '#' takes a digit, '*' an upper-case letter and '?' either; '@' and '&' take
	 * free text, and '$' passes the rest through. Any other character is a separator that gets
	 * inserted into the output.
	 */
	protected String[] usPhoneFormat = { "(###) ###-####" };
	protected String[] gbIeFormat = { "@" };
	protected String[] frPhoneFormat = { "## ## ## ## ##" };
	protected String[] luPhoneFormat = { "## ## ## ## ##" }; //no country code
	protected String[] deFreeText = { "&" };
	protected String[] atFreeText = { "&" };
	protected String[] itFreeText = { "&" };
	protected String[] esFreeText = { "&" };
	protected String[] nlPhoneFormats = { "#########", "0#########" };
	protected String[] plPhoneFormat = { "## ### ## ##" };
	protected String[] bePhoneFormats = { "########", "#########", "##########" };
	protected String[] internationalPhoneFormats = { "+81 ############", "001 $", "(0#) #######", "(0#) #### ####" };
	protected String[] inPhoneFormat = { "#####-#####" };

	protected String[] usZipFormats = { "#####", "#####-####" };
	protected String[] frZipFormat = { "#####" };
	protected String[] luZipFormat = { "LU-####" };
	protected String[] gbPostcodeFormats = { "**#* #**", "*#* #**", "*# #**", "*## #**", "**# #**", "**## #**" };
	protected String[] dePostcodeFormat = { "#####" };
	protected String[] atPostcodeFormat = { "####" };
	protected String[] itPostcodeFormat = { "#####" };
	protected String[] esPostcodeFormat = { "#####" };
	protected String[] nlPostcodeFormat = { "#### **" };
	protected String[] plPostcodeFormat = { "##-###" };
	protected String[] bePostcodeFormat = { "####" };
	protected String[] iePostcodeFormat = { "*?? ????" };
	protected String[] inPostcodeFormat = { "######" };
	protected String[] amCardFormat = { "#### ###### ######" };
	protected String[] euCardFormat = { "#### #### #### #######" };

	protected HashMap<String, String[]> formatsByCountry;

	/**
	 * Constructor
	 */
	public AddressFormatter() {
		formatsByCountry = new HashMap<String, String[]>();

		formatsByCountry.put("us", usPhoneFormat);
		formatsByCountry.put("fr", frPhoneFormat);
		formatsByCountry.put("lu", luPhoneFormat);
		formatsByCountry.put("gb", gbIeFormat);
		formatsByCountry.put("de", deFreeText);
		formatsByCountry.put("at", atFreeText);
		formatsByCountry.put("it", itFreeText);
		formatsByCountry.put("es", esFreeText);
		formatsByCountry.put("ie", gbIeFormat);
		formatsByCountry.put("nl", nlPhoneFormats);
		formatsByCountry.put("pl", plPhoneFormat);
		formatsByCountry.put("be", bePhoneFormats);
		formatsByCountry.put("in", inPhoneFormat);

		formatsByCountry.put("usZIP", usZipFormats);
		formatsByCountry.put("frZIP", frZipFormat);
		formatsByCountry.put("luZIP", luZipFormat);
		formatsByCountry.put("gbZIP", gbPostcodeFormats);
		formatsByCountry.put("deZIP", dePostcodeFormat);
		formatsByCountry.put("atZIP", atPostcodeFormat);
		formatsByCountry.put("itZIP", itPostcodeFormat);
		formatsByCountry.put("esZIP", esPostcodeFormat);
		formatsByCountry.put("ieZIP", iePostcodeFormat);
		formatsByCountry.put("nlZIP", nlPostcodeFormat);
		formatsByCountry.put("beZIP", bePostcodeFormat);
		formatsByCountry.put("inZIP", inPostcodeFormat);
		formatsByCountry.put("plZIP", plPostcodeFormat);

		formatsByCountry.put("ccFormatAM", amCardFormat);
		formatsByCountry.put("ccFormatEU", euCardFormat);
	}

	/**
	 * Handle postal code and phone number formatting, and some minor validation of user input - non-digits, invalid
	 * chars are ignored. Splits val into characters and compares against each format in order where; '@' - allows
	 * digits, brackets, hyphen, space and plus '#' - match valid digit '*' - match valid alpha-char If no valid
	 * formatter combination (above) applies, just output the stripped string.
	 * 
	 * @param val
	 *            val
	 * @param country
	 *            country
	 * @return formatted string
	 */
	public String format(String val, String country) {
		try {
			// Keys are a lower-case country code for phone numbers, the code plus "ZIP" for
			// postcodes, or a card key. An unknown key returns the input unchanged.
			String[] formats = formatsByCountry.get(country);
			if (formats == null)
				return val;
	
			// Stripping also upper-cases the input, so '*' can match letters the user typed in
			// lower case.
			String stripped = strip(val, country);
	
			for (int f = 0; f < formats.length; ++f) {
				int v = 0;
				int c = 0;
				String format = formats[f];
	
				// A free-text format returns the raw input, not the stripped copy.
				if (format.equals("&")) {
					// finished--simply return string.
					return val;
				}
	
				String output = "";
				// The loop stops at the end of the input or of the pattern, whichever comes first.
				// The format only counts as a match if all of the stripped input was used up.
				for (c = 0; v < stripped.length() && c < format.length(); ++c) {
					char formatChar = format.charAt(c);
					char inputChar = stripped.charAt(v);
					char compareChar = canBeInputByPhonePad(formatChar, country) ? formatChar : inputChar;
	
					if (formatChar == '$') {
						// we pass through everything else as is.
						++v;
						// Decrementing c keeps the pattern on '$', so every remaining character is
						// copied through.
						--c;
						output += inputChar;
						continue;
					}
					else if (formatChar == '#') {
						if (!(inputChar >= '0' && inputChar <= '9')) {
							// The bad character is skipped before the break, but the format fails
							// anyway, since v cannot reach the end after breaking.
							++v;
							break;
						}
						output += inputChar;
						++v;
					}
					else if (formatChar == '*') {
						if (!(inputChar >= 'A' && inputChar <= 'Z')) {
							break;
						}
						output += inputChar;
						++v;
					}
					else if (formatChar == '?') {
						boolean number = inputChar >= '0' && inputChar <= '9';
						boolean alpha = inputChar >= 'A' && inputChar <= 'Z';
						if (!number && !alpha) {
							if (!number) {
								++v;
							}
							if (!alpha) {
								break;
							}
						}
						else {
							output += inputChar;
							++v;
						}
					}
					else if (formatChar == '@') {
						if ((inputChar >= '0' && inputChar <= '9') || // numbers
								(inputChar == '(' || inputChar == ')') || // Brackets
								(inputChar == '-') || // hyphen
								(inputChar == ' ') || // space
								(inputChar == '+')) { // plus sign
							// '@' stays on the same pattern position and takes characters one at a
							// time until one of them is not allowed.
							--c;
							output += inputChar;
							++v;
						}
						else {
							// not allowed in phone pattern.
							break;
						}
					}
					else {
						if (!canBeInputByPhonePad(formatChar, country)) {
							// this is a formatting symbol which gets injected.
							output += formatChar;
	
							// A separator typed by the user is used up, so it is not written
							// twice, for example "12-345" with "##-###" stays "12-345".
							if (inputChar == formatChar) {
								// the user has input it before we added it.
								++v;
							}
							continue;
						}
						else if (inputChar != compareChar) {
							break;
						}
						output += compareChar;
						++v;
					}
				}
				if (v == stripped.length()) {
					// success.
					return output;
				}
			}
	
			// If no format uses up the whole input, the stripped text is returned without
			// separators.
			return stripped;
		}
		catch (Exception e) {
			PhotoBookLogger.sendExceptionToGA(e);
			return val;
		}
	}

	/**
	 * Get the maximum length of a code for a particular country. This includes any separator characters (spaces,
	 * hyphen(s) etc)
	 * 
	 * @param country
	 *            country
	 * @return maximum length
	 */
	public int maxLength(String country) {
		// An unknown key returns null here, and the loop then throws.
		String[] formats = formatsByCountry.get(country);
		int max = 0;
		for (int i = 0; i < formats.length; ++i) {
			if (formats[i].equals("@")) {
				// we limit any free-from addresses to this length.
				if (30 > max) {
					max = 30;
				}
			}
			else if (formats[i].equals("&")) {
				if (50 > max) {
					max = 50;
				}
			}
			else if (formats[i].length() > max) {
				max = formats[i].length();
			}
		}

		return max;
	}

	/**
	 * Get the maximum length of a code for a particular country: this depends on the input format.
	 * E.g. for Dutch phone numbers:
	 *   - 9 Digits
	 *   - 10 Digits starting with 0
	 *   This function assumes the input format contains only digits (no separator characters).
	 *
	 * @param val
	 *            current input text
	 * @param country
	 *            country code
	 * @return maximum length
	 */
	public int maxLengthDynamic(String val, String country)
	{
		// This applies only to "nl" with non-empty text: 10 if the text starts with "0", otherwise
		// 9. Every other case returns 0.
		if(!TextUtils.isEmpty(country) && country.equalsIgnoreCase("nl") &&
				!TextUtils.isEmpty(val)){
			if(val.startsWith("0"))
				return 10;
			else return 9;
		} else return 0;
	}
	
	/**
	 * Simple length check of given value against all formats configured for given country. Returns true if length is
	 * valid for any configured formats.
	 * 
	 * @param val
	 *            val
	 * @param country
	 *            country
	 * @return length boolean
	 */
	public boolean checkLength(String val, String country) {
		String[] formats = formatsByCountry.get(country);
		for (int i = 0; i < formats.length; ++i) {
			// Free formats only check a minimum length, 8 for '@' and 2 for '&'. A fixed pattern
			// needs an exact length, for example 5 or 10 for the us zip codes.
			if (formats[i].charAt(0) == '@') {
				if (val.length() >= 8) {
					return true;
				}

				continue;
			}
			else if (formats[i].charAt(0) == '&') {
				if (val.length() >= 2) {
					return true;
				}

				continue;
			}

			if (formats[i].length() == val.length()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Validates the given input against all formats.
	 * 
	 * @param val
	 *            val
	 * @param country
	 *            country
	 * @return valid boolean
	 */
	public boolean checkValid(String val, String country) {
		String[] formats = formatsByCountry.get(country);
		val = val.toUpperCase();

		for (int i = 0; i < formats.length; ++i) {
			String format = formats[i];
			int v = 0;

			boolean failed = false;
			if (format.equals("&")) {
				// Always valid.
				return true;
			}

			// A fixed pattern is only tried when the lengths are equal, so separators must already
			// be present.
			if (format.equals("@") || format.length() == val.length()) {
				for (int c = 0; v < val.length() && c < format.length(); ++c, ++v) {
					char formatChar = format.charAt(c);
					char inputChar = val.charAt(v);

					if (formatChar == '$') {
						// Reaching '$' accepts the rest of the input without checking it.
						return true;
					}

					if (formatChar == '#') {
						if (!(inputChar >= '0' && inputChar <= '9')) {
							failed = true;
							break;
						}
					}
					else if (formatChar == '*') {
						if (!(inputChar >= 'A' && inputChar <= 'Z')) {
							failed = true;
							break;
						}
					}
					else if (formatChar == '?') {
						boolean number = inputChar >= '0' && inputChar <= '9';
						boolean alpha = inputChar >= 'A' && inputChar <= 'Z';
						if (!number && !alpha) {
							failed = true;
							break;
						}
					}
					else if (formatChar == '@') {
						if ((inputChar >= '0' && inputChar <= '9') || // numbers
								(inputChar == '(' || inputChar == ')') || // Brackets
								(inputChar == '-') || // hyphen
								(inputChar == ' ') || // space
								(inputChar == '+')) { // plus sign
							--c;
						}
						else {
							// not allowed in phone pattern.
							failed = true;
							break; // pattern does not match all, check next
									// pattern.
						}
					}
					else {
						if (inputChar != formatChar) {
							failed = true;
							break;
						}
					}
				}
			}
			else {
				continue;
			}

			if (!failed) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Strip out any invalid characters for this require code format.
	 * 
	 * @param val
	 *            val
	 * @param country
	 *            country
	 * @return stripped value
	 */
	protected String strip(String val, String country) {
		val = val.toUpperCase();

		String stripped = "";
		for (int i = 0; i < val.length(); ++i) {
			char c = val.charAt(i);
			if (canBeInputByPhonePad(c, country)) {
				stripped += c;
			}
		}

		return stripped;
	}

	/**
	 * Are we allowed to input the given character? Assume that for de any input can be used.
	 * 
	 * @param c
	 *            c
	 * @param country
	 *            country
	 * @return true if allowed, false if not.
	 */
	protected boolean canBeInputByPhonePad(char c, String country) {
		// For de and it every character passes, so strip removes nothing.
		if (country.equals("de")) {
			return true;
		}

		if (country.equals("it")) {
			return true;
		}

		// for uk and ie the space character is fine too.
		if ((country.equals("uk") || country.equals("ie")) && c == ' ') {
			return true;
		}

		// This depends on the app's current locale, not on the country argument.
		if ((CountryLocale.isUK() || CountryLocale.isIE()) && ((c == '(' || c == ')') || c == '-' || c == '+')) {
			return true;
		}

		// '*' and '#' pass because they are pattern symbols; when format checks a pattern
		// character, this result decides whether it counts as an inserted separator.
		if (c == '+' || // we do allow the plus sign to be put in later.
				c == '*' || // our special chars.
				c == '#') {
			return true;
		}

		if ((c >= '0' && c <= '9')) {
			return true;
		}

		if ((c >= 'A' && c <= 'Z')) {
			return true;
		}

		return false;
	}
}
