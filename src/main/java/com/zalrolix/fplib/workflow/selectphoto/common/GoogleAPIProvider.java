/*
 * Handles Google sign-in for the photo-selection flow and keeps the resulting OAuth tokens and
 * user profile in a private SharedPreferences file. getAccessTokenByCode(Fragment) builds a
 * GoogleApiClient whose scopes come from the configured photo sources. Once it connects,
 * onConnected launches the sign-in intent from a SelectPhotoFragment. The server auth code
 * returned through RC_SIGN_IN is exchanged for tokens, either through the backend or by posting
 * directly to the token endpoint, and then the user-info endpoint supplies the id and name. The
 * static userToken and userId mirror whatever was last read from preferences or received, while
 * the singleton holds the fragment and activity references and the client between calls. Sign-out
 * and reset overwrite the stored values, and an inner Drive holder is rebuilt lazily from the last
 * signed-in account for file downloads.
 */
package com.zalrolix.fplib.workflow.selectphoto.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.FPApiStores;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiObserver;
import com.alnoro.wrenda.commonlibrary.retrofit.ApiClient;
import com.alnoro.wrenda.commonlibrary.tools.AmplitudeTracker;
import com.alnoro.wrenda.commonlibrary.tools.CommonUtils;
import com.alnoro.wrenda.commonlibrary.tools.HashUtils;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.LibManager;
import com.zalrolix.fplib.b.HttpUtils;
import com.zalrolix.fplib.tools.AppPreferences;
import com.zalrolix.fplib.workflow.selectphoto.SelectPhotoFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as both connection callback and failure listener on the client built in
 * getAccessTokenByCode(Fragment), so onConnected and onConnectionFailed act on the fragment and
 * activity remembered by that call.
 */
public class GoogleAPIProvider implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Passed to startActivityForResult in onConnected and checked by both sign-in result handlers;
	 * results carrying any other request code are ignored by them.
	 */
	public static final int RC_SIGN_IN = 291;

	private static final String TAG = GoogleAPIProvider.class.getSimpleName();
	/**
	 * Client id, secret and redirect URL are static and are overwritten on every init call,
	 * including the one made by the private constructor when the singleton is first created.
	 */
	public static String kGoogleClientId;
	protected static String kGoogleClientSecret;
	public static String  kGoogleRedirectURL = "http://localhost/google_redirect_url";

	/**
	 * Keys under which the user fields are stored; the same strings are read as field names from
	 * the user-info JSON response.
	 */
	public static final String  kUserName 		= "name";
	public static final String  kUserID 		= "id";
	public static final String  kPicture 		= "picture";

	/**
	 * Keys of the token entries in the kGooglePrefName preferences file, written by saveOAuthToken
	 * and read back by getUserOAuthInfo and createGoogleTokenInfo.
	 */
	public static final String  kAccessToken 	= "access_token";
	public static final String  kTokenType 		= "token_type";
	public static final String  kRefreshToken 	= "refresh_token";
	public static final String  kExpiresIn 		= "expires_in";
	public static final String  kTokenDate 		= "token_date";
	public static final String  kCode 			= "code";


	public  static final String kGooglePrefName = "google_account_pref";
	protected static final String kGoogleTokenURL = "https://accounts.google.com/o/oauth2/token";
	protected static final String kGoogleUserInfoURL 	= "https://www.googleapis.com/oauth2/v1/userinfo";

	/**
	 * Shared by every caller: rewritten by getUserOAuthInfo from preferences, by both token
	 * exchanges and by the user-info responses, and set to null when stored entries are missing or
	 * unreadable.
	 */
	protected static String userToken;
	protected static String userId;

	private static GoogleAPIProvider  instance;

	/**
	 * Held weakly so the provider does not keep a finished activity alive; every use checks both
	 * the reference and its target for null.
	 */
	private WeakReference<FragmentActivity> activity;

	/**
	 * Fragment that last asked for sign-in. onConnected only starts the sign-in intent when this
	 * is a SelectPhotoFragment, and signout() restarts sign-in with it.
	 */
	private WeakReference<Fragment> kVariableFragment;
	private GoogleApiClient mGoogleApiClient;


	// Google drive, services managed by GoogleDriveService
	private GoogleDriveService googleDriveService;

	public String getUserId() {
		return userId;
	}
	public String getUserToken() {
		return userToken;
	}

	/**
	 * Pulls id, secret and redirect URL from the library config, so LibManager must already be
	 * configured before getInstance is first called.
	 */
	private GoogleAPIProvider() {
		init(LibManager.getInstance().getLibConfig().getGoogleID(), LibManager.getInstance().getLibConfig().getGoogleSecret(),
				LibManager.getInstance().getLibConfig().getGoogleRedirectUrl());
	}

	public static void init(String id,String secret,String redirectURL) {
		kGoogleClientId = id;
		kGoogleClientSecret = secret;
		kGoogleRedirectURL = redirectURL;
	}

	/**
	 * Lazy singleton guarded by the class lock, so concurrent first calls still build a single
	 * instance.
	 */
	public static synchronized GoogleAPIProvider  getInstance() {
		if (instance == null) {
			instance = new GoogleAPIProvider();
		}
		return instance;
	}

	/**
	 * Example: with sources ["picasa"] in a non-SA app, only the photoslibrary scope is returned,
	 * and with both sources listed both scopes are returned. If a non-empty list matches neither
	 * source, the array is empty. A null or empty list falls back to drive.readonly alone. In an
	 * SA app Drive always counts as supported, so the final else branch is never reached.
	 */
	public static Scope[] getGoogleScopes() {
		Scope[]  scopes = {};
		boolean supportPicasa = GoogleAPIProvider.supportPhotoSource("Picasa");
		boolean supportGoogleDrive = LibManager.getInstance().getLibConfig().isSAApp() ? true : GoogleAPIProvider.supportPhotoSource("GoogleDrive");
		if ( supportPicasa && supportGoogleDrive ) {
			scopes = new Scope[]{new Scope("https://www.googleapis.com/auth/drive.readonly"),
					new Scope("https://www.googleapis.com/auth/photoslibrary.readonly")};
		} else if (supportPicasa) {
			scopes = new Scope[]{new Scope("https://www.googleapis.com/auth/photoslibrary.readonly")};
		} else if (supportGoogleDrive) {
			scopes = new Scope[]{new Scope("https://www.googleapis.com/auth/drive.readonly")};
		} else {
			JSONArray  photoSources = LibManager.getInstance().getPhotoSources();
			if (photoSources == null || photoSources.length() == 0) {
				scopes = new Scope[]{new Scope("https://www.googleapis.com/auth/drive.readonly")};
			}
		}
		return scopes;
	}

	/**
	 * Compares case-insensitively against each entry; optString turns a non-string entry into its
	 * text or "", so such entries simply fail to match. A null list means no source is supported.
	 */
	private static boolean supportPhotoSource(String source) {
		JSONArray  photoSources = LibManager.getInstance().getPhotoSources();
		if (photoSources == null)
			return false;
		for(int i=0; i<photoSources.length(); i++) {
			String  configuredSource = photoSources.optString(i);
			if (source.equalsIgnoreCase(configuredSource)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Expiry is checked by elapsed time: expires_in is in seconds and is multiplied by 1000.
	 * Example: a value of 3600 saved at 10:00:00 stays valid until just before 11:00:00. If no
	 * token is stored, getUserOAuthInfo returns null, the resulting exception is caught and
	 * logged, and the method returns false.
	 */
	public boolean  isTokenValid() {
		SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date  currentDate = new Date(System.currentTimeMillis());
		try {
			HashMap  tokenInfo = getUserOAuthInfo();
			String dateString = (String)tokenInfo.get("token_date");
			if ( TextUtils.isEmpty(dateString) )
				return false;
			long  expiredTime = ((long)((Long)tokenInfo.get("expires_in"))*1000);
			// Parses with the same pattern and default locale that saveOAuthToken uses to write
			// the date, so the two must stay in step.
			Date  tokenDate = dateFormat.parse(dateString);
			if (currentDate.getTime() - tokenDate.getTime() <  expiredTime)
				return true;
		} catch (Exception e) {
			Logger.error(TAG, e.toString());
		}
		return false;
	}

	/**
	 * Checks for stored token info and a non-empty refresh token, yet every path returns false. As
	 * a result, generateNewAccessToken succeeds only while the stored token has not expired.
	 */
	public boolean refreshToken() {
		HashMap  tokenInfo = getUserOAuthInfo();
		if (tokenInfo == null)
			return false;
		String refreshToken = (String)tokenInfo.get("refresh_token");
		if ( TextUtils.isEmpty(refreshToken) )
			return false;

		return false;
	}

	/**
	 * Synchronized on the singleton so overlapping callers see one validity check at a time.
	 */
	public synchronized boolean generateNewAccessToken() {
		if (isTokenValid()){
			return true;
		}
		else {
			return refreshToken();
		}
	}

	/**
	 * Starts an asynchronous connection; nothing is signed in yet. The client then calls back
	 * onConnected or onConnectionFailed, and the sign-in activity later returns RC_SIGN_IN data
	 * that the two handle methods accept.
	 */
	public void getAccessTokenByCode(Fragment fragment) {
		kVariableFragment = new WeakReference<>(fragment);
		// With a null fragment the activity reference keeps its previous value, while the fragment
		// reference becomes an empty WeakReference.
		if(fragment != null)
			activity = new WeakReference<>(fragment.getActivity());
		try {
			// requestServerAuthCode makes the account carry a one-time code that
			// getAccessTokenByCode(String, IGalleryReceiver) exchanges for tokens. The appstate
			// scope is always requested in addition to the photo-source scopes.
			final GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.requestServerAuthCode(kGoogleClientId)
					.requestScopes(new Scope("https://www.googleapis.com/auth/appstate"), getGoogleScopes())
					.build();

			// Built with the library context rather than the fragment's activity, so the client
			// itself does not hold the UI.
			mGoogleApiClient = (new GoogleApiClient.Builder(LibManager.getInstance().getContext()))
					.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.build();
		}
		catch (Exception e) {
			e.printStackTrace();
			Logger.info(TAG, "GoogleApiClient API client error." + e.getLocalizedMessage());
		}

		mGoogleApiClient.connect();
	}


	/**
	 * Outcomes: any other request code does nothing; a successful result with an account hands its
	 * server code to the token exchange, which reports to the receiver itself; every other case,
	 * including an exception, calls loginFailed.
	 */
	public void handleGoogleSignInResult(int requestCode, Intent data, IGalleryReceiver receiver) {
		if (requestCode == RC_SIGN_IN) {
			try {
				GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
				if (result != null && result.isSuccess()) {
					GoogleSignInAccount acct = result.getSignInAccount();
					if (acct != null) {
						getAccessTokenByCode(acct.getServerAuthCode(), receiver);
						return;
					}
				}
				if (receiver != null) {
					receiver.loginFailed();
				}
			} catch (Exception e) {
				Logger.debug(TAG, e.getLocalizedMessage());
				if (receiver != null) {
					receiver.loginFailed();
				}
			}
		}
	}

	/**
	 * Receiver-less variant: it starts the exchange only for a non-empty server code and otherwise
	 * stays silent apart from a debug log.
	 */
	public void handleGoogleSignAccount(int requestCode, Intent data) {
		if (requestCode == RC_SIGN_IN) {
			try {
				GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
				if (result != null && result.isSuccess()) {
					GoogleSignInAccount acct = result.getSignInAccount();
					if (acct != null) {
						String code = acct.getServerAuthCode();
						if(!TextUtils.isEmpty(code)){
							getAccessTokenByCode(code, null);
						}
					}
				}
			} catch (Exception e) {
				Logger.debug(TAG, e.getLocalizedMessage());
			}
		}
	}

	public String getLoginURL() {
		String authURL = "";
		return authURL;
	}

	/**
	 * SA apps post directly to the token endpoint through getAccessTokenByCodeSA; others ask the
	 * backend, which is expected to wrap the token JSON under "jsonObj". In both paths the token
	 * is saved before the user-info request, and loginSuccess comes only after the id and name are
	 * stored.
	 */
	public void getAccessTokenByCode(final String code, final IGalleryReceiver receiver) {
		if (LibManager.getInstance().getLibConfig().isSAApp()) {
			getAccessTokenByCodeSA(code, receiver);
			return;
		}
		ApiClient.request(ApiClient.getService(FPApiStores.class).getGoogleAccessToken(kGoogleRedirectURL, "authorization_code", code),
				new ApiObserver<JSONObject>() {
					@Override
					public void onSuccess(JSONObject data) {
						try{

							// isNull is true both when the key is absent and when it holds JSON
							// null, and both cases count as a failed login.
							if (data.isNull("jsonObj")) {
								if (receiver != null) {
									receiver.loginFailed();
								}
								return;
							}
							JSONObject  jsonObj = data.getJSONObject("jsonObj");

							String tokenType = jsonObj.optString("token_type");
							// optInt yields 0 when expires_in is missing, and a stored expiry of 0
							// makes isTokenValid false straight away.
							int expiresIn = jsonObj.optInt("expires_in");
							userToken = jsonObj.optString("access_token");
							String refreshToken = jsonObj.optString("refresh_token");
							// A missing refresh token arrives as "", and saveOAuthToken then
							// leaves any previously stored refresh token in place.
							saveOAuthToken(kGooglePrefName, code, tokenType, userToken, refreshToken, expiresIn);

							// The fresh access token travels as a query parameter on the user-info
							// URL.
							ApiClient.request(ApiClient.getService(ApiStores.class).getJSONFromUrl(kGoogleUserInfoURL + "?alt=json&access_token=" + userToken),
									new ApiObserver<JSONObject>() {
										@Override
										public void onSuccess(JSONObject jsonObject) {
											// Stays false unless the id, name and icon were all
											// saved without an exception, and only then does the
											// receiver get loginSuccess.
											boolean isLoadUserInfoOk = false;
											if (jsonObject != null) {
												AmplitudeTracker.accountLogInLogInReceivedSuccess("Google");
												if (jsonObject != null) {
													try {
														userId = jsonObject.optString(kUserID);
														String name = jsonObject.optString(kUserName);
														saveUserInfo(kGooglePrefName, userId, name);
														saveUserIcon(jsonObject.optString(kPicture));
														isLoadUserInfoOk = true;
													}catch (Exception e) {
													}
												}
											}
											if (receiver != null) {
												if(isLoadUserInfoOk)
													receiver.loginSuccess();
												else
													receiver.loginFailed();
											}
										}

										@Override
										public void onFailure(String msg) {
											if (receiver != null) {
												receiver.loginFailed();
											}
											AmplitudeTracker.accountLogInLogInReceivedFailure();
										}

										@Override
										public void onFinish() {

										}
									});
						}catch (Exception e){
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(String msg) {
						// A failed token request is logged and reported to the receiver.
						Logger.debug("restoreDeviceId", msg);
						if (receiver != null) {
							receiver.loginFailed();
						}
					}

					@Override
					public void onFinish() {

					}
				});
	}

	/**
	 * Two chained AsyncTasks run here. The first posts the form to the token endpoint off the main
	 * thread and saves the result. Its onPostExecute, on the main thread, starts the second task,
	 * which fetches the user info. The receiver is notified on the main thread once that second
	 * task finishes.
	 */
	public void getAccessTokenByCodeSA(final String code, final IGalleryReceiver receiver) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Stays null unless a response arrives and is saved, and that value is what the
				// second task receives.
				String access_token = null;
				HashMap<String, String> options = new HashMap<>();
				options.put("alt", "json");
				options.put("client_id", kGoogleClientId);
				options.put("client_secret", kGoogleClientSecret);
				options.put("redirect_uri", kGoogleRedirectURL);
				options.put("grant_type", "authorization_code");
				options.put("approval_prompt", "force");
				options.put("access_type", "offline");
				options.put("prompt", "consent");
				options.put("code", code);
				JSONObject jsonObject = HttpUtils.ask(kGoogleTokenURL, options);
				if(jsonObject != null) {
					try {
						String tokenType = jsonObject.optString("token_type");
						int expiresIn = jsonObject.optInt("expires_in");
						userToken = jsonObject.optString("access_token");
						String refreshToken = jsonObject.optString("refresh_token");
						saveOAuthToken(kGooglePrefName, code, tokenType, userToken, refreshToken, expiresIn);
						access_token = userToken;
					}catch (Exception e) {
						e.printStackTrace();
					}
				}else
				{
					Logger.error(TAG, "getAccessToken response json = null ");
				}
				return access_token;
			}

			@Override
			protected void onPostExecute(final String access_token) {
				super.onPostExecute(access_token);
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						HashMap<String, String> options = new HashMap<>();
						options.put("alt", "json");
						options.put("access_token", access_token);
						JSONObject jsonObject = HttpUtils.get("https://www.googleapis.com/oauth2/v1/userinfo" + "?alt=json&access_token=" + access_token);
						if(jsonObject != null) {
							try {
								userId = jsonObject.optString("id");
								String name = jsonObject.optString("name");
								saveUserInfo(kGooglePrefName, userId, name);
								saveUserIcon(jsonObject.optString("picture"));
								return true;
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
						return false;
					}

					@Override
					protected void onPostExecute(Boolean ok) {
						if (receiver != null) {
							if(ok.booleanValue()) {
								receiver.loginSuccess();
							} else {
								receiver.loginFailed();
							}
						}
					}
				}.execute();
			}
		}.execute();
	}


	//------------------------------

	private static void saveUserIcon(String pictureURL){
		// Stored through AppPreferences rather than the Google preferences file, so the key wipe
		// in getUserOAuthInfo leaves the icon untouched.
		AppPreferences.instance().putString(kPicture,pictureURL);
	}
	//------------------------------
	public static void setUserInfoFromPrevious(String accessToken, String tokenType, String refreshToken, long expiresIn,
											   String code, String id, String name) {
		// The token date is stamped with the current time, so expiry of restored tokens is counted
		// from this call.
		saveOAuthToken(kGooglePrefName, code, tokenType, accessToken, refreshToken, expiresIn);
		saveUserInfo(kGooglePrefName, id, name);
	}

	/**
	 * Side effect: it refreshes the static userToken and userId from preferences. It returns null
	 * when either is missing. If reading throws, for example because an entry has another type,
	 * every token and user key is removed, both statics become null, and null is returned.
	 */
	protected static HashMap getUserOAuthInfo(){
		SharedPreferences settings = LibManager.getInstance().getContext().getSharedPreferences(kGooglePrefName, Context.MODE_PRIVATE);
		try {
			userToken =  settings.getString(kAccessToken, null);
			userId =  settings.getString(kUserID, null);
			if(userToken == null || userId == null) {
				Logger.warn("google_login", "No oauth token retrieved");
				return null;
			}

			return createGoogleTokenInfo(settings);
		} catch (Exception e ) {
			try {
				SharedPreferences.Editor editor = settings.edit();
				editor.remove(kAccessToken);
				editor.remove(kTokenType);
				editor.remove(kRefreshToken);
				editor.remove(kExpiresIn);
				editor.remove(kTokenDate);
				editor.remove(kCode);

				editor.remove(kUserID);
				editor.remove(kUserName);

				editor.commit();
			} catch (Exception e1) {

			}
			userToken = null;
			userId = null;
			return null;
		}
	}

	/**
	 * Missing entries default to "" or 0L. expires_in is boxed as a Long, which is the type
	 * isTokenValid casts it to.
	 */
	private static HashMap createGoogleTokenInfo(SharedPreferences settings) {
		HashMap hashMap = new HashMap();
		hashMap.put("access_token",settings.getString("access_token", ""));
		hashMap.put("token_type",settings.getString("token_type", ""));
		hashMap.put("refresh_token",settings.getString("refresh_token", ""));
		hashMap.put("expires_in",settings.getLong("expires_in", 0));
		hashMap.put("token_date",settings.getString("token_date", ""));
		hashMap.put("code", settings.getString("code", ""));

		hashMap.put("id", settings.getString("id", ""));
		hashMap.put("name", settings.getString("name", ""));
		return hashMap;
	}

	/**
	 * Writes the token date with the current time in the format isTokenValid parses, and commits
	 * synchronously. Passing null to putString removes that key, which is how sign-out empties the
	 * entries. A null or empty refresh token is skipped, so the stored one survives.
	 */
	private static void saveOAuthToken(String prefName, String code, String tokenType, String accessToken,
									   String refreshToken, long expires_in) {
		SharedPreferences settings = LibManager.getInstance().getContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(kAccessToken, accessToken);
		editor.putString(kTokenType, tokenType);
		if (!TextUtils.isEmpty(refreshToken))
			editor.putString(kRefreshToken, refreshToken);
		editor.putLong(kExpiresIn, expires_in);
		SimpleDateFormat  dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date = new Date(System.currentTimeMillis());
		editor.putString(kTokenDate, dateFormat.format(date));
		editor.putString(kCode, code);
		editor.commit();
	}

	private static void saveUserInfo(String prefName, String id, String name) {
		SharedPreferences settings = LibManager.getInstance().getContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(kUserID, id);
		editor.putString(kUserName, name);
		editor.commit();
	}

	/**
	 * True only when both an access token and a user id are stored; calling it also reloads the
	 * static fields.
	 */
	public static boolean getSignStatus() {
		HashMap tokenInfo = getUserOAuthInfo();
		return tokenInfo != null;
	}

	/**
	 * Clearing both fields makes the next getGoogleDriveService call rebuild the credential and
	 * service from the last signed-in account.
	 */
	public  void  clearDriveServiceCredential() {
		if (googleDriveService != null) {
			googleDriveService.mService = null;
			googleDriveService.mCredential = null;
		}
	}

	/**
	 * Acts only while signed in. It removes the access token, code, user fields and icon, but the
	 * refresh token stays because saveOAuthToken skips the null one. If the remembered fragment is
	 * still alive, sign-in starts again with it.
	 */
	public static void signout() {

		if (getSignStatus()) {

			getInstance().clearDriveServiceCredential();

			CommonUtils.deleteAllCookies();
			saveOAuthToken(kGooglePrefName, null, null, null, null, 0);
			saveUserInfo(kGooglePrefName, null, null);
			saveUserIcon(null);
			if(getInstance().kVariableFragment != null && getInstance().kVariableFragment.get() != null)
			{	// when singout completely, singout and login is required
				getInstance().getAccessTokenByCode(getInstance().kVariableFragment.get());
			}
		}
	}
	/**
	 * Same clearing as signout(), except that sign-in always restarts with the fragment passed in.
	 */
	public static void signout(Fragment fragment) {
		if (getSignStatus()) {
			getInstance().clearDriveServiceCredential();

			CommonUtils.deleteAllCookies();
			saveOAuthToken(kGooglePrefName, null, null, null, null, 0);
			saveUserIcon(null);
			saveUserInfo(kGooglePrefName, null, null);
			getInstance().getAccessTokenByCode(fragment);
		}
	}
	//只重置本地登录标记，不影响重新登录时重新授权。
	public static void resetLoginStatus() {
		if (getSignStatus()) {
			getInstance().clearDriveServiceCredential();

			CommonUtils.deleteAllCookies();
			// Reads the stored refresh token and passes it back in, so it is rewritten while the
			// access token and user fields are removed.
			HashMap oauthInfo = getUserOAuthInfo();
			String refreshToken = null;
			if (oauthInfo != null) {
				refreshToken = (String)oauthInfo.get("refresh_token");
			}
			saveOAuthToken(kGooglePrefName, null, null, null, refreshToken, 0);
			saveUserIcon(null);
			saveUserInfo(kGooglePrefName, null, null);
		}
	}
	/// google OAuth 2.0 delegate
	@Override
	public void onConnected(Bundle bundle) {
		Logger.info(TAG, "API client connected.");
		LibManager.getInstance().postInMainQuery(new Runnable() {
			@Override
			public void run() {
				if (activity != null && activity.get() != null && kVariableFragment != null
						&& kVariableFragment.get() != null
						&& kVariableFragment.get() instanceof SelectPhotoFragment) {
					Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
					if (kVariableFragment.get().isAdded()) {
						// Fragment.startActivityForResult() will get the parent Activity or parent Fragment's onActivityResult()
						kVariableFragment.get().startActivityForResult(signInIntent, RC_SIGN_IN);
					}
				}
				else {
					Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(
							new ResultCallback<com.google.android.gms.common.api.Status>() {
								@Override
								public void onResult(com.google.android.gms.common.api.Status status) {
									if (status.isSuccess()) {
										Logger.error(TAG, "GoogleApiClient sign out sucess");
									} else {
										Logger.error(TAG, "GoogleApiClient sign out failed");
									}
								}
							}
					);
				}
			}
		});
	}

	@Override
	public void onConnectionSuspended(int i) {
		Logger.info(TAG, "GoogleApiClient connection suspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Logger.info(TAG, "GoogleApiClient connection failed: " + connectionResult.toString());
		if (!connectionResult.hasResolution()) {
			// show the localized error dialog.
			if (activity != null && activity.get() != null) {
				try {
					GoogleApiAvailability.getInstance().getErrorDialog(activity.get(), connectionResult.getErrorCode(), 0).show();
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
			return;
		}
		// The failure has a resolution. Resolve it.
		// Called typically when the app is not yet authorized, and an  authorization  dialog is displayed to the user.
		try {
			if (activity != null && activity.get() != null) {
				connectionResult.startResolutionForResult(activity.get(), 3);
			}
		} catch (IntentSender.SendIntentException e) {
			Logger.e(TAG, "Exception while starting resolution activity", e);
		}
	}

	/**
	 * Returns the hash from HashUtils.getStreamHash, or "" on any error, so an unreadable file
	 * never matches a non-empty expected value.
	 */
	private String getMD5String(String fpath) {

		String md5 = "";
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(fpath);
			md5 = HashUtils.getStreamHash(fis);
		}catch (Exception e) {
			md5 = "";
		}finally {
			com.common.io.util.StreamUtils.closeSilently(fis);
		}
		return md5;
	}


    /**
     * Only ConnectionResult.SUCCESS counts as available, so states such as a required update
     * return false.
     */
    public static boolean isGooglePlayServiceAvailable() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int isGooglePlayAvaiable = apiAvailability.isGooglePlayServicesAvailable(LibManager.getInstance().getContext().getApplicationContext());

        if(isGooglePlayAvaiable== ConnectionResult.SUCCESS){
			return true;
		}
		return false;
    }
	/*
	 * Google single occurrence inner class for drive
	 */
	public class GoogleDriveService {
		public com.google.api.services.drive.Drive mService;
		public GoogleAccountCredential mCredential;

		public void signout() {
			GoogleAPIProvider.signout();
		}

		/**
		 * Returns false when not signed in, when fileId is null or empty, when an IOException
		 * occurs, or when the final move fails. The content is first written to a "gdrive-" temp
		 * file in the cache directory.
		 */
		public boolean downloadFile(String fileId, String md5, String filePath){
			boolean bres = true;
			if (!GoogleAPIProvider.getSignStatus()) {
				return false;
			}
			if (fileId != null && fileId.length() > 0) {
				File tmpfile = null;
				FileOutputStream fos = null;
				try {
					tmpfile = File.createTempFile("gdrive-", null, LibManager.getInstance().getContext().getCacheDir());
					fos = new FileOutputStream(tmpfile);
					mService.files().get(fileId).executeMediaAndDownloadTo(fos);
					// Rename file to it's final name (filePath), checking the md5 when one is given
					if (TextUtils.isEmpty(md5) && tmpfile.renameTo(new File(filePath))) {
						bres = true;
					}
					else if (getMD5String(tmpfile.getAbsolutePath()).equals(md5) && tmpfile.renameTo(new File(filePath))) {
						bres = true;
					}
					else {
						bres = false;
					}
				} catch (IOException e) {
					e.printStackTrace();
					bres = false;
				} finally {
					com.common.io.util.StreamUtils.closeSilently(fos);
				}
			} else {
				bres = false;
			}
			return bres;
		}

	}


	/**
	 * Synchronized lazy creation of the holder; every call then fills in whichever of the
	 * credential and service is still null.
	 */
	public synchronized GoogleDriveService getGoogleDriveService() {
		if (googleDriveService == null) {
			googleDriveService = new GoogleDriveService();
		}

		createDriveServiceIfEmpty();
		return googleDriveService;
	}

	/**
	 * Without a last signed-in account both fields stay null, so callers may receive a holder
	 * whose mService is null. The service is built only once a credential exists, using the
	 * drive.readonly scope.
	 */
	private  void  createDriveServiceIfEmpty() {
		// Rebuild google credential (Start with access token update)
		if (googleDriveService.mCredential == null) {
			GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(LibManager.getInstance().getContext());
			if (acct != null) {
				googleDriveService.mCredential = GoogleAccountCredential.usingOAuth2(
						LibManager.getInstance().getContext(), Collections.singleton("https://www.googleapis.com/auth/drive.readonly"));
				googleDriveService.mCredential.setSelectedAccount(acct.getAccount());
			}
		}
		// Rebuild drive service (Start with drive service update)
		if (googleDriveService.mService == null && googleDriveService.mCredential != null) {
			HttpTransport transport = AndroidHttp.newCompatibleTransport();
			JsonFactory jsonFactory = new GsonFactory();
			googleDriveService.mService = new com.google.api.services.drive.Drive.Builder(
					transport, jsonFactory, googleDriveService.mCredential)
					.build();
		}
	}


	public interface GoogleDriveFetcherCallBack{
		void downloadFileContentCallBack(String filePath, Error errorMsg);
	}
}
