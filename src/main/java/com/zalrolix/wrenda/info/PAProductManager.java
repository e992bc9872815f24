/*
 * Keeps one app-wide product type, FP or PB, in a lazily created singleton. The constructor loads
 * it from secure preferences under "product_type", defaulting to PB, and the setter writes each
 * change back. A stored name that matches no constant makes valueOf throw during the first
 * getInstance call.
 */
package com.zalrolix.wrenda.info;

import com.zalrolix.wrenda.tools.SecurePreferenceManager;

public class PAProductManager {
	/**
	 * Simple class name, kept as a public constant for other code to use.
	 */
	public static final String TAG = PAProductManager.class.getSimpleName();
	
	public enum eFreeprints_ProductType { FP, PB }
	
	private static PAProductManager mInstance = null;
	
	/**
	 * PB is assigned here first, then replaced at once in the constructor by the stored value.
	 */
	private eFreeprints_ProductType m_Freeprints_ProductType = eFreeprints_ProductType.PB;
	
	private PAProductManager() {
		m_Freeprints_ProductType = eFreeprints_ProductType.valueOf(SecurePreferenceManager.instance().getString("product_type", eFreeprints_ProductType.PB.name()));
	}
	
	public static PAProductManager getInstance() {
		if (mInstance == null) {
			mInstance = new PAProductManager();
		}
		return mInstance;
	}
	
	public void setFreeprintsProductType(eFreeprints_ProductType productType) {
		m_Freeprints_ProductType = productType;
		SecurePreferenceManager.instance().putString("product_type", productType != null ? productType.name() : eFreeprints_ProductType.FP.name());
	}
	
	public eFreeprints_ProductType getFreeprintsProductType() {
		return m_Freeprints_ProductType;
	}
	
	public boolean isFP() {
		return getFreeprintsProductType() == eFreeprints_ProductType.FP;
	}
	
	@Deprecated
	public boolean isPB() {
		return getFreeprintsProductType() == eFreeprints_ProductType.PB;
	}
}
