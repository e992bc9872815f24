// Stand-in for Google Pay's ShippingAddressRequirements (play-services-wallet is not served on
// Maven Central); Braintree's GooglePayment reads the allowed countries of one it is given.
package com.google.android.gms.wallet;

import java.util.ArrayList;

public final class ShippingAddressRequirements {

    private final ArrayList<String> allowedCountryCodes = new ArrayList<>();

    private ShippingAddressRequirements() {
    }

    /**
     * Always empty in this stub, unlike Google Pay, which fills the list through the class's
     * builder.
     */
    public ArrayList<String> getAllowedCountryCodes() {
        return allowedCountryCodes;
    }
}
