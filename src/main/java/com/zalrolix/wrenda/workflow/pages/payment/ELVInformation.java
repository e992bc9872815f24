/*
 * Holds bank account details for an ELV payment and validates them, reporting only the first
 * problem found.
 */
package com.zalrolix.wrenda.workflow.pages.payment;

import com.zalrolix.wrendait.R;

import java.io.Serializable;

public class ELVInformation implements Serializable {

	private static final long serialVersionUID = 1503254531465767980L;
	
	/**
	 * All fields start as empty strings, so a fresh instance fails first on the account holder
	 * name.
	 */
	public String _accountholdername = "";
	public String _bankAccountNumber = "";
	public String _bankAccountNumber2 = "";
	public String _bankname = "";
	public String _bankLocationId = "";
	public String _bankLocation = "";
	public String _elvRechareAgreementId = "";
	
	public ELVInformation() {
		super();
	}

	/**
	 * Returns the string resource id of the first failed check, or 0 when every check passes.
	 * isRecurrent drops the repeat-number and length checks. For example, a non-recurrent payment
	 * with a 7-character bank location id returns DLG_TEXT_Bank_LOCATION_ID_LENGTH_ERR.
	 */
	public int isValid(boolean isRecurrent) {
		if (_accountholdername == null || _accountholdername.isEmpty()) {
			return R.string.elv_accountHolderName_invalid;
		}

		if (_bankAccountNumber == null || _bankAccountNumber.isEmpty()) {
			return R.string.elv_bankAccountNumber_invalid;
		}

		// the repeated account number is only checked for non-recurrent payments
		if (!isRecurrent && (_bankAccountNumber2 == null || _bankAccountNumber2.isEmpty())) {
			return R.string.DLG_TEXT_Bank_Account_Number_RE_INVALID;
		}

		if (_bankname == null || _bankname.isEmpty()) {
			return R.string.elv_bankName_invalid;
		}

		if (_bankLocationId == null || _bankLocationId.isEmpty()) {
			return R.string.elv_bankLocationId_invalid;
		}

		// for non-recurrent payments the bank location id must be 8 characters long
		if (!isRecurrent && _bankLocationId.length() != 8) {
			return R.string.DLG_TEXT_Bank_LOCATION_ID_LENGTH_ERR;
		}

		if (_bankLocation == null || _bankLocation.isEmpty()) {
			return R.string.elv_bankLocation_invalid;
		}

		return 0;
	}
}
