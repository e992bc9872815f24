/*
 * Exercises the new-address form in EditAddressActivity with Italy forced as the country. Form
 * tests type into the fields and call validateAddress, which returns null here in every case, and
 * shownMessage reads the text of the latest dialog to tell the cases apart. The address-check test
 * feeds the helper's callback a prepared response twice; the state tests call the state spinner
 * adapter's getView and getDropDownView directly.
 */
package com.zalrolix.wrenda.workflow.pages.addressbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alnoro.wrenda.commonlibrary.tools.CountryLocaleManager;
import com.zalrolix.wrenda.CountryLocale;
import com.zalrolix.wrenda.CountryManager;
import com.zalrolix.wrenda.PurpleRainApp;
import com.zalrolix.wrenda.helper.SmartyStreetsAPIHelper;
import com.zalrolix.wrendait.R;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import retrofit2.Response;

/**
 * The new-address form (the app serves Italy): every missing field is named in one message, a
 * zip code of the wrong form is refused, and with the fields right a user whose referral is
 * unknown is still asked how they heard of us. The address check keeps the server's rules whole
 * from one address to the next, and the state field follows its text with one watcher however
 * often it is bound, keeps a name being typed, and its list opens with a row for each entry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PurpleRainApp.class)
public class EditAddressFragmentTest {

    private EditAddressActivity activity;
    private EditAddressFragment fragment;

    @Before
    public void setUp() {
        CountryManager.sharedManager().forceUpdateCountryLocaleByUser(CountryLocaleManager.Country.COUNTRY_IT, Locale.ITALY);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditAddressActivity.class);
        intent.setAction(EditAddressActivity.ACTION_NEW_ADDRESS);
        // Only create() runs, which is enough for the fragment's views to exist.
        activity = Robolectric.buildActivity(EditAddressActivity.class, intent).create().get();
        fragment = (EditAddressFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frag);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * The dialog is asserted non-null first, so a missing dialog fails here instead of with a null
     * pointer.
     */
    private static String shownMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void fillAll(String zip) {
        type(R.id.shippingaddress_firstname, "Ann");
        type(R.id.shippingaddress_lastname, "Lee");
        type(R.id.shippingaddress_address1, "Via Roma 1");
        type(R.id.shippingaddress_city, "Roma");
        type(R.id.shippingaddress_zipcode, zip);
        ((Spinner) activity.findViewById(R.id.shippingaddress_state_spinner)).setSelection(1);
    }

    @Test
    public void anEmptyFormNamesEveryMissingField() {
        // The empty form returns null and shows one dialog naming all five missing fields.
        assertNull(fragment.validateAddress());
        String message = shownMessage();
        assertTrue(message.contains(CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FN)));
        assertTrue(message.contains(CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_LN)));
        assertTrue(message.contains(CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ADDRESS)));
        assertTrue(message.contains(CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_CITY)));
        assertTrue(message.contains(CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ZIP_CODE)));
    }

    @Test
    public void aZipCodeOfTheWrongFormIsRefused() {
        // "12" is not a zip code of the accepted form.
        fillAll("12");
        assertNull(fragment.validateAddress());
        String message = shownMessage();
        assertTrue(message.contains(CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ZIP_CODE_INVA)));
        // The other fields are filled, so the message names only the zip code.
        assertFalse(message.contains(CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_FN)));
    }

    @Test
    public void aCompleteFormStillAsksHowAnUnknownUserHeardOfUs() {
        fillAll("00184");
        assertNull(fragment.validateAddress());
        String message = shownMessage();
        // A message that starts with the referral question shows the form passed its field checks.
        assertTrue(message.startsWith(CountryLocale.getString(R.string.TXT_HOW_YOU_HEAR_US_1)));
        assertFalse(message.contains(CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_ZIP_CODE_INVA)));
        assertFalse(message.contains(CountryLocale.getString(R.string.DLG_TEXT_REQUIRE_FIELDS_CITY)));
    }

    @Test
    public void anAddressCheckWithoutASecondLineLeavesTheSecondLineRuleForTheNext() throws Exception {
        SmartyStreetsAPIHelper helper = SmartyStreetsAPIHelper.getsInstance();
        // Loads the address-check rule map the option map is built from.
        helper.updateAddressValidationMap(new JSONObject("{\"N1#\":{\"action\":3,\"opt_idx\":[1,6]}}"));
        JSONObject answer = new JSONObject("{\"result\":true,\"ss_result\":[{\"components\":{},"
                + "\"analysis\":{\"dpvMatchCode\":\"Y\",\"footnotes\":\"N1#\"}}]}");
        SmartyStreetsAPIHelper.APICallBack check = new SmartyStreetsAPIHelper.APICallBack() {
            @Override
            public void onSuccess(VerifyAddressActivity.VERIFY_ADDRESS_MODE mode, VerifyAddressActivity.ADDRESS2_MODE address2Mode) {
            }

            @Override
            public void onFailed(JSONObject response) {
            }
        };
        // The same response is handled first with an empty second line, then with "Apt 4"; after
        // the second, the option map must still contain the second-line option.
        helper.getOrgAddress().address2 = "";
        // onResponse is called directly with a null call and a successful response, skipping any
        // network request.
        check.onResponse(null, Response.success(answer));
        helper.getOrgAddress().address2 = "Apt 4";
        check.onResponse(null, Response.success(answer));
        assertTrue(helper.getOptionMap().get(SmartyStreetsAPIHelper.AddressCorrectionActionEnum.CORRECT_ERROR_MESSAGE)
                .contains(SmartyStreetsAPIHelper.AddressOptionEnum.OPTION_INDEX_ADDRESS2));
    }

    @Test
    public void aStateFieldBoundAgainKeepsOneWatcher() {
        Spinner state = (Spinner) activity.findViewById(R.id.shippingaddress_state_spinner);
        // A null convertView creates the field, and the loop rebinds that same view to positions 2
        // to 4.
        View field = state.getAdapter().getView(1, null, state);
        for (int i = 2; i < 5; i++) {
            field = state.getAdapter().getView(i, field, state);
        }
        // Three rebinds still leave exactly one text watcher.
        assertEquals(1, shadowOf((EditText) field).getWatchers().size());
    }

    @Test
    public void aStateNameBeingTypedIsKeptAndAWrongOneCleared() {
        Spinner state = (Spinner) activity.findViewById(R.id.shippingaddress_state_spinner);
        EditText field = (EditText) state.getAdapter().getView(0, null, state);
        // The test expects the partial name "Cal" to stay.
        field.setText("Cal");
        assertEquals("Cal", field.getText().toString());
        // "Calx" is expected to be emptied.
        field.setText("Calx");
        assertEquals("", field.getText().toString());
    }

    @Test
    public void theStateListOpensWithARowForEachEntry() {
        Spinner state = (Spinner) activity.findViewById(R.id.shippingaddress_state_spinner);
        ListView list = new ListView(activity);
        // The row count is read before the drop-down rows are built.
        int rows = state.getAdapter().getCount();
        for (int i = 0; i < rows; i++) {
            assertNotNull(state.getAdapter().getDropDownView(i, null, list));
        }
        // Building every drop-down row leaves the adapter's count unchanged.
        assertEquals(rows, state.getAdapter().getCount());
    }
}
