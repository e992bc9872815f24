/*
 * Address-form helpers. addressFieldIsRequired decides whether a field is required by looking for
 * the field's enum name in an order string picked for the current locale. The nested InputFilter
 * classes are meant to be attached to EditText fields. LengthLimitFilter caps length only on US
 * locales, showing a dialog when it rejects or shortens typed text. AlphanumericFilter strips
 * every character except ASCII letters, digits, dash and hash. ForbiddenCharFilter drops any
 * insertion that contains an angle bracket.
 */
package com.zalrolix.wrenda;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zalrolix.wrendait.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AddressFieldUtils {
    private static String[] FIELD_NAMES = {"FIRST_NAME", "LAST_NAME", "ADDRESS1", "NUMERO_CIVICO", "ADDRESS2", "ADDRESS3", "ADDRESS4", "CITY", "STATE",
            "ZIP", "PHONE", "KNOWUS", "COUNTRY", "INMATE_NUMBER", "ADDRESSLIST", "NOTICE"};

    /**
     * Character class used by ForbiddenCharFilter: one angle bracket anywhere in the inserted text
     * rejects the whole insertion.
     */
    private static String FORBIDDEN_PATTERN = "[<>]";
    public enum AddressField {
        FIRST_NAME,
        LAST_NAME,
        ADDRESS1,
        NUMERO_CIVICO,
        ADDRESS2,
        ADDRESS3,
        ADDRESS4,
        CITY,
        COUNTY,
        STATE,
        ZIP,
        PHONE,
        KNOWUS,
        COUNTRY,
        ADDRESSLIST,
        INMATE_NUMBER,
        NOTICE;
    }

    public static boolean addressFieldIsRequired(AddressField field) {
        boolean isRequiredField = false;
        // The AT order string is used when CountryLocale.isAT() is true, otherwise the default
        // one.
        String RequiredFLelds = CountryLocale.isAT() ? CountryLocale.getString(R.string.ADDRESS_ORDER_AT) :  CountryLocale.getString(R.string.ADDRESS_ORDER);
        // This is a plain substring test on the enum name, so a name that appears inside a longer
        // listed token also counts as required.
        if (RequiredFLelds.contains(field.toString())) {
            isRequiredField = true;
        }
        return isRequiredField;
    }

    /**
     * we limit the length of the full name <= 31 characters, if the first name and last name are more than 31, we
     * should give out a warning message. the limitation only applies to the US.
     */
    public static class LengthLimitFilter implements InputFilter {
        /**
         * maxLength is fixed for address fields but recomputed on every call for FIRST_NAME and
         * LAST_NAME.
         */
        private final Context context;
        private int maxLength;
        private AddressField addressField = null;
        /**
         * Only set by the four-argument constructor, and it must be set for FIRST_NAME and
         * LAST_NAME filters because filter reads its text length.
         */
        private EditText editText;

        public LengthLimitFilter(int max, Context context, AddressField addressField) {
            maxLength = max;
            this.context = context;
            this.addressField = addressField;
        }
        public LengthLimitFilter(int max, Context context, AddressField addressField, EditText editText) {
            this(max, context, addressField);
            this.editText = editText;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dStart, int dEnd) {
            // Returning null tells the framework to accept the input unchanged, so non-US locales
            // have no limit.
            if (!CountryLocale.isUS()) return null;
            String alterMessage = "";
            switch (addressField) {
                case FIRST_NAME:
                case LAST_NAME:
                    int editLength = editText.getText().length();
                    // The 31-character name budget is shared with the EditText given to the
                    // constructor. For example, 10 characters there leave a limit of 21 here.
                    maxLength = 31-editLength;
                    alterMessage = context.getString(R.string.TXT_REQUIRE_FIELDS_NAME_LIMIT);
                    break;
                case ADDRESS1:
                    alterMessage = context.getString(R.string.TXT_REQUIRE_FIELDS_ADDRESS1_LIMIT);
                    break;
                case ADDRESS2:
                    alterMessage = context.getString(R.string.TXT_REQUIRE_FIELDS_ADDRESS2_LIMIT);
                    break;
            }
            // Room left once the replaced range is removed. With maxLength 20, dest length 18 and
            // 2 characters being replaced, keep = 20 - 16 = 4, so a 6-character paste is cut to 4.
            int keep = maxLength - (dest.length() - (dEnd - dStart));
            if (keep <= 0) {
                new AlertDialog.Builder(context).
                        setTitle(R.string.DLG_TITLE_REQUIRE_FIELDS).
                        setPositiveButton(R.string.TXT_OK, (dialog, which) -> onLimitDismissed(dialog, which)).
                        setMessage(alterMessage).
                        create().show();
                // An empty result discards the entire insertion after the dialog is shown.
                return "";
            } else if (keep >= end - start) {
                return null; // keep original
            } else {
                // Turns the count into an end index within source.
                keep += start;
                // Steps back one character if the cut would split a surrogate pair. If nothing is
                // left after that, the input is rejected silently, with no dialog.
                if (Character.isHighSurrogate(source.charAt(keep - 1))) {
                    --keep;
                    if (keep == start) {
                        return "";
                    }
                }

                new AlertDialog.Builder(context).
                        setTitle(R.string.DLG_TITLE_REQUIRE_FIELDS).
                        setPositiveButton(R.string.TXT_OK, (dialog, which) -> onTruncateDismissed(dialog, which)).
                        setMessage(alterMessage).
                        create().show();
                // Keeps only the prefix that fits, after warning the user.
                return source.subSequence(start, keep);
            }
        }

        private static void onTruncateDismissed(DialogInterface dialog, int which) {

        }
        private static void onLimitDismissed(DialogInterface dialog, int which) {

        }

    }

    public static class AlphanumericFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // only allows alphabetic/numbers, dashes, and hashtags.
            String input = source.toString();
            Pattern pattern = Pattern.compile("[^A-Za-z0-9-#]");
            Matcher matcher = pattern.matcher(input);

            // When nothing matches, null keeps the source and its spans unchanged.
            if (matcher.find()) {
                // Every disallowed character is removed, so "12 B/3" becomes "12B3".
                input = matcher.replaceAll("");
                return input;
            }
            return null;
        }
    }

    public static class ForbiddenCharFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The whole source string is tested, not just the start..end range.
            Pattern pattern = Pattern.compile(FORBIDDEN_PATTERN);
            boolean contains = pattern.matcher(source.toString()).find();
            return contains ? "" : null;
        }
    }
}
