/*
 * Turns each payment choice into a checkout upload for the current cart. Each pay method builds a
 * task subclass whose setPayMethodFields supplies method-specific form fields. BasePayTask then
 * adds the cart fields, attaches the cart JSON file and cover thumbnails, sends it through
 * PhotoBookAPI, and reports progress and results to the IPayMethodObserver. prePayByBrainTree uses
 * the preCheckout endpoint instead. Shared state lives in singletons: OrderManager gives the cart
 * file path, PBCart the cart GUID and books, and UpsellManager the book items and the 3D Secure
 * server nonce, which a successful checkout stores and a later credit card task sends.
 */
package com.zalrolix.wrenda.workflow.pages.payment.sub;

import android.text.TextUtils;

import com.braintreepayments.api.models.CardNonce;
import com.braintreepayments.api.models.GooglePaymentCardNonce;
import com.braintreepayments.api.models.LocalPaymentResult;
import com.braintreepayments.api.models.PayPalAccountNonce;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.alnoro.freeprints.OrderManager;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.mode.PBCart;
import com.zalrolix.wrenda.mode.PhotoBook;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.tools.ServerConfig;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrenda.workflow.pages.payment.IPayMethodObserver;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager.PAYMENTMETHOD;
import com.zalrolix.wrenda.workflow.pages.payment.sub.ProductCheckoutManager.PRODUCT;
import com.zalrolix.wrenda.workflow.pages.upsell.UpsellManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Each factory method only builds one task and starts it; nothing is returned, and every outcome
 * reaches the caller through the observer callbacks.
 */
class UpdateCartCheckoutFactory extends CheckoutFactory {
	
	@Override
	public void payByCreditCard(IPayMethodObserver observer, String sPayMethod, String sCreditCardNumber, String sExpDate,
			String sCvv2, boolean isZeroBalance, boolean shouldRemember, String referenceOrderId, boolean isCCSupportAES, PRODUCT product, boolean isRecharge) {
		
		new CreditCardPayTask(observer, sPayMethod, sCvv2, shouldRemember, sCreditCardNumber, sExpDate, isZeroBalance, product, isRecharge).postRequestTask();

	}


	@Override
	public void payByELV(IPayMethodObserver observer, String saccountHolderName, String sbankAccountNumber, String sbankLocation, String sbankLocationId,
						 String sbankName, String sRechareid, String sReferenceOrderId, boolean isZeroBalance, PRODUCT product) {
		
		new ELVPayTask(observer, saccountHolderName, sbankAccountNumber, sbankLocation, sbankLocationId, sbankName, sRechareid, sReferenceOrderId, isZeroBalance, product).postRequestTask();
	
	}

	@Override
	public void payByAndroidPay(IPayMethodObserver observer, boolean isZeroBalance, String referenceOrderId, String paymentData, PRODUCT product) {
		
		new AndroidPayTask(observer, isZeroBalance, referenceOrderId, paymentData, product).postRequestTask();

	}

	@Override
	public void payByBrainTree(IPayMethodObserver observer, String serverNonce, String clientNonce,  String expiredNonce,
							   String rechargeId, boolean shouldRemember, String referenceOrderId, PaymentMethodNonce nonce, PRODUCT product, PAYMENTMETHOD paymentmethod, boolean shouldRememberCard, boolean is3DSecure) {
		new BraintreeTask(observer, serverNonce, clientNonce, expiredNonce, rechargeId,  product, referenceOrderId, nonce, paymentmethod, shouldRememberCard, is3DSecure).postRequestTask();
	}

	@Override
	public void prePayByBrainTree(IPayMethodObserver observer, PRODUCT product, String paymentID, PAYMENTMETHOD paymentmethod) {
		// Uses postPreCheckoutTask rather than postRequestTask, so the request goes to preCheckout
		// and the observer gets processIDealPreCheckout instead of processPreExecute.
		new IDEALPreCheckout(observer, product, paymentID, paymentmethod).postPreCheckoutTask();

	}

	/**
	 * Base for every task here: subclasses supply only the pay-method fields, while this class
	 * owns the shared upload steps and observer callbacks. The observer may be null, and each
	 * callback is guarded.
	 */
	public abstract class BasePayTask {

		protected IPayMethodObserver _observer = null;
        protected PRODUCT _product;
        protected PAYMENTMETHOD _paymentmethod;

		public BasePayTask(IPayMethodObserver observer, PRODUCT product, PAYMENTMETHOD paymentmethod) {
			this._observer = observer;
            this._product = product;
            this._paymentmethod = paymentmethod;
		}
		
		/**
		 * Called once per send, after the cart file check, and may return null, which is replaced
		 * by an empty map. The cart keys are then put into the returned map, so they overwrite any
		 * subclass field with the same name.
		 */
		public abstract HashMap<String, String> setPayMethodFields(Object[] params);
		
		/**
		 * The varargs go unchanged to setPayMethodFields; the factory methods here pass none.
		 */
		public void postRequestTask(Object ...params) {
			try {
				if (_observer != null)
					_observer.processPreExecute();

				// Without the cart file nothing is sent. The observer has then had
				// processPreExecute and gets processNullResult.
				final File fCart = new File(OrderManager.getInstance().toJSONFilePath());
				
				if (fCart.exists() == false) {
					if (_observer != null)
						_observer.processNullResult();
					return;
				}

				HashMap<String, String> tempParam = setPayMethodFields(params);
				HashMap<String, String> params1 = tempParam == null ? new HashMap<String, String>() : tempParam;
				String gUID = PBCart.getInstance().getGuid();
				// Example: a GUID of g1 gives cartID g1 and fileName g1.json.
				params1.put("cartID", gUID);
				params1.put("fileName", gUID + ".json");
                // Only a NORMAL_CART product sends 4 for post-upsell support; every other product
                // sends 0, and pretend mode is always 0.
                params1.put("support_post_upsell", _product != PRODUCT.NORMAL_CART ? "0" : "4");
                params1.put("pretend_post_upsell", "0");
				
				HashMap<String, File> file = new HashMap<String, File>();
				file.put("Filedata", fCart);

                final List<PBCart.BookItem> bookItems = UpsellManager.getInstance().getBookItemList();
                List<String> bookids = PBCart.getInstance().getBookIds();
                // Both lists must be non-empty because the loop reads bookids.get(0). With three
                // book items, three cover_<bookId> entries point at the same thumbnail file.
                if (bookItems != null && bookItems.size() > 0 && bookids != null && bookids.size() > 0) {
                    for(int i = 0; i < bookItems.size(); i++) {
                        /* every book item is sent with the first book's cover */
                        PhotoBook photoBook = PBCart.getInstance().getPhotoBook(bookids.get(0));
                        if (photoBook != null && photoBook.getCoverThumbnailFile(photoBook.getUUID()) != null) {
                            file.put(String.format("cover_%s",bookItems.get(i).getBookId()), photoBook.getCoverThumbnailFile(photoBook.getUUID()));
                        }
                    }
                }

				// Results arrive later through this callback, so nothing after this call may
				// assume the checkout has finished.
				PhotoBookAPI.getsInstance().checkout(params1, file, new PhotoBookAPI.APICallBack() {
					
					@Override
					public void onSuccess(JSONObject object) {
						
						// The cart file is removed only on success, so a failed checkout can be
						// retried with the same file. A repeat after success finds no file and
						// gets processNullResult.
						fCart.delete();
						// The nonce is stored before the observer is told, so code reacting to
						// success already sees the new 3D Secure state.
						save3DSecureInfo(object);
						if(_observer != null)
							_observer.processSucceededResult(object, _paymentmethod);
						
					}
					
					@Override
					public void onFailed(JSONObject object) {
						
						if (_observer != null){
							// A failure without a body is reported like a missing result;
							// processFailedResult only receives responses that have content.
							if (object == null){
								_observer.processNullResult();
							}else{
								_observer.processFailedResult(object);
							}
						}
							
					}

				});
			} catch (Exception e) {
				// Any exception while building or sending is logged, and the observer gets
				// processNullResult.
				PhotoBookLogger.error(e.toString());
				if (_observer != null)
					_observer.processNullResult();
			}
			
		}

        /**
         * Runs after each successful checkout. It resets the first-expired-nonce marker and the
         * nonce expiry map, then keeps the server's 3ds_nonce, which CreditCardPayTask reads for
         * the next card payment. A null response leaves all of this untouched.
         */
        private void save3DSecureInfo(JSONObject object) {
            if(null == object)
                return;

            UpsellManager.getInstance().setFirstExpiredNonceSinceLastSuccessPayment("");
            UpsellManager.getInstance().clearServerNonceExpiryMap();
            // optString gives an empty string when the key is missing, so a response without
            // 3ds_nonce leaves the stored nonce empty.
            String serverNonce = object.optString("3ds_nonce");
            if (TextUtils.isEmpty(serverNonce)) {
                UpsellManager.getInstance().setServerNonce("");
            } else {
                UpsellManager.getInstance().setServerNonce(serverNonce);
            }
        }

        /**
         * Same upload as postRequestTask but sent to preCheckout, with a smaller observer
         * contract: no processPreExecute, no callback when the cart file is missing, and
         * exceptions are only logged.
         */
        public void postPreCheckoutTask(Object ...params) {
            try {

                final File fCart = new File(OrderManager.getInstance().toJSONFilePath());

                if (fCart.exists() == false)
                    return;

                HashMap<String, String> tempParam = setPayMethodFields(params);
                HashMap<String, String> params1 = tempParam == null ? new HashMap<String, String>() : tempParam;
                String gUID = PBCart.getInstance().getGuid();
                params1.put("cartID", gUID);
                params1.put("fileName", gUID + ".json");
                params1.put("support_post_upsell", _product != PRODUCT.NORMAL_CART ? "0" : "4");
                params1.put("pretend_post_upsell", "0");

                HashMap<String, File> file = new HashMap<String, File>();
                file.put("Filedata", fCart);

                final List<PBCart.BookItem> bookItems = UpsellManager.getInstance().getBookItemList();
                List<String> bookids = PBCart.getInstance().getBookIds();
                if (bookItems != null && bookItems.size() > 0 && bookids != null && bookids.size() > 0) {
                    for(int i = 0; i < bookItems.size(); i++) {
                        /* every book item is sent with the first book's cover */
                        PhotoBook photoBook = PBCart.getInstance().getPhotoBook(bookids.get(0));
                        if (photoBook != null && photoBook.getCoverThumbnailFile(photoBook.getUUID()) != null) {
                            file.put(String.format("cover_%s",bookItems.get(i).getBookId()), photoBook.getCoverThumbnailFile(photoBook.getUUID()));
                        }
                    }
                }

                // The observer is told after the parameters are built and before the request goes
                // out; if building throws, this is never called.
                if(_observer != null) {
                    _observer.processIDealPreCheckout();
                }

                PhotoBookAPI.getsInstance().preCheckout(params1, file, new PhotoBookAPI.APICallBack() {

                    @Override
                    public void onSuccess(JSONObject object) {

                        // As with checkout, the cart file is deleted only on success and before
                        // the observer hears of it.
                        fCart.delete();

                        if(_observer != null) {
                            _observer.processSucceededResult(object, _paymentmethod);
                        }

                    }

                    @Override
                    public void onFailed(JSONObject object) {

                        if (_observer != null){
                            if (object == null){
                                _observer.processNullResult();
                            }else{
                                _observer.processFailedResult(object);
                            }
                        }

                    }

                });
            } catch (Exception e) {
                PhotoBookLogger.error(e.toString());
            }

        }

	}
	
	/**
	 * Card fields come from CheckoutFactory.getBaseCCParamters, and this task adds only the stored
	 * server nonce. It passes no payment method, so the observer receives null alongside a
	 * success.
	 */
	private class CreditCardPayTask extends BasePayTask {
		
		private String sPayMethod;
		private String sCreditCardNumber;
		private String sCvv2;
		private String sExpDate;
		private boolean isZeroBalance;
		private boolean shouldRemember;
		private boolean isRecharge;

		public CreditCardPayTask(IPayMethodObserver observer, String sPayMethod, String sCvv2, boolean isZeroBalance,
				String sCreditCardNumber, String sExpDate, boolean shouldRemember, PRODUCT product, boolean isRecharge) {
			super(observer, product, null);

			this.sPayMethod = sPayMethod;
			this.sCvv2 = sCvv2;
			this.isZeroBalance = isZeroBalance;
			this.sCreditCardNumber = sCreditCardNumber;
			this.sExpDate = sExpDate;
			this.shouldRemember = shouldRemember;
            this.isRecharge = isRecharge;
		}
		
		@Override
		public HashMap<String, String> setPayMethodFields(Object[] params) {

			HashMap<String, String> tempParam = CheckoutFactory.getBaseCCParamters(sPayMethod, sCvv2, isZeroBalance, sCreditCardNumber, sExpDate, shouldRemember, isRecharge);
            /*put server payment nonce*/
            String serverNonce = UpsellManager.getInstance().getServerNonce();
            // An empty or missing nonce adds no key, as after a successful checkout whose response
            // had no 3ds_nonce.
            if (!TextUtils.isEmpty(serverNonce))
                tempParam.put("server_payment_nonce", serverNonce);
			return tempParam;
		}
	}

	/**
	 * Builds Braintree fields from the client nonce type and the chosen payment method. With no
	 * nonce it falls back to card fields.
	 */
	public class BraintreeTask extends BasePayTask {
        String serverNonce;
        String clientNonce;
        String expiredNonce;
        String rechargeId;
        boolean is3DSecure;
        private String referenceOrderId;
        private PaymentMethodNonce nonce;
		private PAYMENTMETHOD paymentmethod;
		private boolean shouldRememberCard;

		public BraintreeTask(IPayMethodObserver observer, String serverNonce, String clientNonce, String expiredNonce,
							 String rechareid, PRODUCT product, String referenceOrderId, PaymentMethodNonce nonce, PAYMENTMETHOD paymentmethod, boolean shouldRememberCard, boolean is3DSecure) {
			super(observer, product, paymentmethod);
            this.serverNonce = serverNonce;
            this.clientNonce = clientNonce;
            this.expiredNonce = expiredNonce;
            this.is3DSecure = is3DSecure;
            this.rechargeId = rechareid;
			this.referenceOrderId = referenceOrderId;
			this.nonce = nonce;
			this.paymentmethod = paymentmethod;
			this.shouldRememberCard = shouldRememberCard;
		}

		@Override
		public HashMap<String, String> setPayMethodFields(Object[] params) {
			
			HashMap<String, String> tempParam = new HashMap<String, String>();
			tempParam.put("rdoPaymentOption", "bt");
			String nonceOption = null;
			if (null != nonce) {
                // With 3D Secure on, the raw nonce is not sent; card payments then carry the
                // server, client and expired nonce fields below instead.
                if (!is3DSecure)
				    tempParam.put("payment_nonce", nonce.getNonce());
				// Maps the nonce type to a code: Google Pay is GPAY, PayPal is OTCH, and a card is
				// CC. A local payment is coded by method: IDEAL is IDEL, BANCONTACT is BNCT, P24
				// is P24, and SOFORT_BRAIN_TREE is KPNS. A local payment with any other method
				// leaves the code null, so no nonceOption is sent.
				if (nonce instanceof GooglePaymentCardNonce)
					nonceOption = "GPAY";
				else if (nonce instanceof PayPalAccountNonce)
					nonceOption = "OTCH";
				else if (nonce instanceof LocalPaymentResult) {
					if (paymentmethod == PAYMENTMETHOD.IDEAL)
						nonceOption = "IDEL";
					else if (paymentmethod == PAYMENTMETHOD.BANCONTACT)
						nonceOption = "BNCT";
					else if (paymentmethod == PAYMENTMETHOD.P24)
						nonceOption = "P24";
					else if (paymentmethod == PAYMENTMETHOD.SOFORT_BRAIN_TREE)
						nonceOption = "KPNS";
				}
				else if (nonce instanceof CardNonce){
					nonceOption = "CC";
					// Example: a card nonce with shouldRememberCard false and 3D Secure on gives
					// nonceOption CC, cc_num_last4, remembered_for_user 0, and only those of the
					// three 3D Secure nonces that are non-empty.
					tempParam.put("cc_num_last4",((CardNonce)nonce).getLastFour());
					if (shouldRememberCard)
						tempParam.put("remembered_for_user", "1");
					else
						tempParam.put("remembered_for_user", "0");
					if (!TextUtils.isEmpty(rechargeId))
						tempParam.put("recharge_agreement_id", rechargeId);
                    if (is3DSecure) {
						if (!TextUtils.isEmpty(serverNonce))
							tempParam.put("server_payment_nonce", serverNonce);
						if (!TextUtils.isEmpty(clientNonce))
							tempParam.put("client_payment_nonce", clientNonce);
						if (!TextUtils.isEmpty(expiredNonce))
							tempParam.put("expired_server_payment_nonce", expiredNonce);
					}
                }

				if (!TextUtils.isEmpty(nonceOption))
					tempParam.put("nonceOption", nonceOption);
			} else {
				// Without a nonce the payment is treated as a card: it gets the same fields as the
				// card branch except payment_nonce and cc_num_last4.
				nonceOption = "CC";
				tempParam.put("nonceOption", nonceOption);
				if (!TextUtils.isEmpty(rechargeId))
					tempParam.put("recharge_agreement_id", rechargeId);
				if (shouldRememberCard)
					tempParam.put("remembered_for_user", "1");
				else
					tempParam.put("remembered_for_user", "0");
                if (is3DSecure) {
					if (!TextUtils.isEmpty(serverNonce))
						tempParam.put("server_payment_nonce", serverNonce);
					if (!TextUtils.isEmpty(clientNonce))
						tempParam.put("client_payment_nonce", clientNonce);
					if (!TextUtils.isEmpty(expiredNonce))
						tempParam.put("expired_server_payment_nonce", expiredNonce);
				}
           }
			return tempParam;
		}
	}

	public class AndroidPayTask extends BasePayTask {
		private boolean isZeroBalance;
		private String referenceOrderId;
		private String paymentData;

		public AndroidPayTask(IPayMethodObserver observer, boolean isZeroBalance, String referenceOrderId, String paymentData, PRODUCT product) {
			super(observer, product, null);
			this.isZeroBalance = isZeroBalance;
			this.referenceOrderId = referenceOrderId;
			this.paymentData = paymentData;
		}

		@Override
		public HashMap<String, String> setPayMethodFields(Object[] params) {
			
			HashMap<String, String> tempParam = new HashMap<String, String>();
			try {
				tempParam.put("rdoPaymentOption", "androidPay");
				tempParam.put("paymentData", paymentData);
				// Stage flag: a serverKindCode of 1 sends FALSE, and any other value sends TRUE.
				if (ServerConfig.serverKindCode == 1)
					tempParam.put("to_stage_pay", "FALSE");
				else
					tempParam.put("to_stage_pay", "TRUE");
			} catch (Exception e) {
				PhotoBookLogger.sendExceptionToGA(e);
			}
			return tempParam;

		}
	}
	
	private class ELVPayTask extends BasePayTask {
		/**
		 * sPayMethod is fixed to elv and sent as rdoPaymentOption.
		 */
		String sPayMethod = "elv", saccountHolderName, sbankAccountNumber, sbankLocation, sbankLocationId, sbankName, sRechareid, sReferenceOrderId;

		public ELVPayTask(IPayMethodObserver observer, String saccountHolderName, String sbankAccountNumber, String sbankLocation, String sbankLocationId, String sbankName, String sRechareid,
				String sReferenceOrderId, boolean isZeroBalance, PRODUCT product) {
			super(observer, product, null);
			this.saccountHolderName = saccountHolderName;
			this.sbankAccountNumber = sbankAccountNumber;
			this.sbankLocation = sbankLocation;
			this.sbankLocationId = sbankLocationId;
			this.sbankName = sbankName;
			this.sRechareid = sRechareid;
			this.sReferenceOrderId = sReferenceOrderId;
			// A null recharge id becomes empty, so recharge_agreement_id is sent with an empty
			// value rather than null.
			if (sRechareid == null){
				this.sRechareid = "";
			}
		}

		@Override
		public HashMap<String, String> setPayMethodFields(Object[] params) {
			
			HashMap<String, String> tempParam = new HashMap<String, String>();
			try {
				tempParam.put("rdoPaymentOption", sPayMethod);
				tempParam.put("email", Account.getEmail());
				tempParam.put("elv_accountHolderName", saccountHolderName);
				// The bank account number goes under the cc_num key, and remembered_for_user is
				// always 1 for this method.
				tempParam.put("cc_num", sbankAccountNumber);
				tempParam.put("elv_bankLocation", sbankLocation);
				tempParam.put("elv_bankLocationId", sbankLocationId);
				tempParam.put("elv_bankName", sbankName);
				tempParam.put("remembered_for_user", "1");
				tempParam.put("recharge_agreement_id", sRechareid);
			} catch (Exception e) {
				PhotoBookLogger.sendExceptionToGA(e);
			}
			return tempParam;
			
		}
		
	}

    /**
     * Used only by prePayByBrainTree. Its one field, paymentID, is the whole method-specific
     * payload, sent together with the shared cart fields.
     */
    private class IDEALPreCheckout extends BasePayTask {
        private String paymentID;

        public IDEALPreCheckout(IPayMethodObserver observer, PRODUCT product, String paymentID, PAYMENTMETHOD paymentMethod){
            super(observer, product, paymentMethod);
            this.paymentID = paymentID;
        }

        @Override
        public HashMap<String, String> setPayMethodFields(Object[] params) {
            HashMap<String, String> tempParam = new HashMap<String, String>();
            try {
                tempParam.put("paymentID", paymentID);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return tempParam;
        }
    };
}
