/*
 * Builds the referral choices from a live preference list of "id=>label" or "id=>label=>hidden"
 * strings, keeps them in a static list and appends a hint entry with id 999. knownFroms must run
 * before knowFromsHint or knowFromsID, because only knownFroms fills that list. The lookups search
 * every parsed entry, including the hidden ones that knownFroms leaves out of the list it returns.
 */
package com.zalrolix.wrenda.workflow.pages.shippingaddress;

import com.zalrolix.wrenda.info.DeveloperPreferences;
import com.zalrolix.wrenda.tools.PhotoBookLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Referral type
 * 
 */
public class ReferralOption {
	public int referralId;
	public boolean hidden;
	public String label;
	
	private static ArrayList<ReferralOption> referrals;

	/**
	 * Create a new referral option object.
	 * 
	 * @param referralId
	 *            id
	 * @param label
	 *            label
	 * @param hidden
	 *            hidden status
	 */
	private ReferralOption(int referralId, String label, boolean hidden) {
		this.referralId = referralId;
		this.label = label;
		this.hidden = hidden;
	}

	public static List<ReferralOption> knownFroms(String hint) {

		// Each call replaces the static list, so the lookups reflect the most recent call.
		referrals = new ArrayList<ReferralOption>();

		// Entries look like "id=>label" or "id=>label=>hidden".
		JSONArray livePreferenceValues = DeveloperPreferences.getRadiaReferals();
		if (livePreferenceValues != null) {
			for (int i = 0; i < livePreferenceValues.length(); i++) {
				try {
					String value = livePreferenceValues.getString(i);
					int start = value.indexOf("=>");
					int end = value.lastIndexOf("=>");
					String label = null;
					String id = null;
					boolean hidden = false;
					if (start == -1 || value == null)
						continue;
					// A single separator gives a visible entry, e.g. "4=>Friend" yields id 4 and
					// label "Friend".
					if (start == end) {
						if (start == -1 || value == null)
							continue;
						label = value.substring(start + 2);
						id = value.substring(0, start);
						if (id == null || label == null)
							continue;

						referrals.add(new ReferralOption(Integer.parseInt(id), label, false));
					} else {
						label = value.substring(start + 2, end);
						id = value.substring(0, start);
						// Any third part other than "0", compared case-insensitively, hides the
						// entry: "4=>Friend=>1" is hidden, while "4=>Friend=>0" is not.
						hidden = !value.substring(end + 2).equalsIgnoreCase("0") ? true : false;
						if (id == null || label == null)
							continue;

						referrals.add(new ReferralOption(Integer.parseInt(id), label, hidden));
					}
				} catch (Exception e) {
					// A non-numeric id makes parseInt throw; the entry is then skipped and the
					// error reported.
					PhotoBookLogger.sendExceptionToGA(e);
				}
			}
		}

		// The hint goes last so that HintedSpinnerAdapter finds it at the final position.
		referrals.add(new ReferralOption(999, hint, false));
		List<ReferralOption> active = new ArrayList<ReferralOption>();
		for (int i = 0; i < referrals.size(); i++) {
			if (!referrals.get(i).hidden)
				active.add(referrals.get(i));
		}

		return active;
	}

	public static int knowFromsHint(String source) {
		// For example, "Word+of+mouth" becomes "Word of mouth". Each label is compared
		// case-insensitively against both forms, and the first match returns its id, or -1 if
		// nothing matches.
		String spacedSource = source.replace("+", " ");

		for (int i = 0; i < referrals.size(); i++) {
			String key = referrals.get(i).label;
			int compareResult = key.compareToIgnoreCase(source);

			if (compareResult == 0) {
				return referrals.get(i).referralId;
			}
			// '+' may stand for spaces, account for this...
			else if (key.compareToIgnoreCase(spacedSource) == 0) {
				return referrals.get(i).referralId;
			}
		}

		return -1;
	}

	public static String knowFromsID(int source_id) {
		for (int i = 0; i < referrals.size(); i++) {
			if (referrals.get(i).referralId == source_id) {
				return referrals.get(i).label;
			}
		}
		// An id with no matching entry yields an empty label rather than null.
		return "";
	}

}
