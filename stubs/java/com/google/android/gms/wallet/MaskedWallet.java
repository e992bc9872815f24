// Stand-in for Google Pay's MaskedWallet (play-services-wallet is not served on Maven Central); the
// app only declares a field of this type.
package com.google.android.gms.wallet;

public final class MaskedWallet {

    private MaskedWallet() {
    }
}
