/*
 * Signs the user in with a Google account and trades its ID token for an app account. The
 * constructor builds a GoogleSignInClient asking for an ID token, a server auth code, email and
 * extra scopes. init supplies the GoogleBindingListener, and doBinding supplies the activity that
 * signOut uses later. StartGoogleSignIn reuses a cached account that still carries an ID token;
 * otherwise it launches the sign-in screen with request code 291, and the host passes that result
 * to HandleGoogleSignResult. Both paths end in Account.tryLoginUsingGoogleSignToken, whose
 * callbacks report to the listener through afterBinding.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.alnoro.wrenda.commonlibrary.base.BaseActivity;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.zalrolix.fplib.workflow.selectphoto.common.GoogleAPIProvider;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.tools.PhotoBookLogger;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;

import org.json.JSONObject;

public class GoogleSignInHelper {public Bundle extras;
    private Activity activity;
    private GoogleBindingListener listener;
    //Sign in
    GoogleSignInClient signInClient;
    public Context context;
    private String email;
    private String mobileNumber;

    /**
     * The client is created once per helper and serves both the sign-in intent and signOut.
     */
    public GoogleSignInHelper(Context c){
        this.context = c;

        //Initalize account request. DRFAULT_SIGN_IN is  default scope, you can request other scopes using requestscop(scope..)
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(GoogleAPIProvider.kGoogleClientId)
                .requestScopes(new Scope("https://www.googleapis.com/auth/appstate"), GoogleAPIProvider.getGoogleScopes())
                .requestServerAuthCode(GoogleAPIProvider.kGoogleClientId)
                .requestEmail()
                .build();

        signInClient = GoogleSignIn.getClient(c, signInOptions);
    }

    public void init(Bundle extras, GoogleBindingListener listener){
        this.extras = extras;
        this.listener = listener;
    }

    public void doBinding(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Checks if a Google account is already signed in.
     * @return True if a last signed in account exists
     */
    private boolean isSignedIn(Context c){ return (GoogleSignIn.getLastSignedInAccount(c) != null); }

    /**
     * A cached account with a non-empty ID token goes straight to the server. This fast path skips
     * the beforeBinding call and email upload that HandleGoogleSignResult makes. Any other case
     * falls through to interactive sign-in.
     */
    public void StartGoogleSignIn(Context c){
        //sign in if haven't yet signed in
        //Already signed in if Last Signed in account exists
        if (signInClient != null){
            if(isSignedIn(c) == true){
                // The account is read again because isSignedIn only checks that one exists.
                GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(c);
                if(acc != null) {
                    String personName = acc.getDisplayName();
                    String personGivenName = acc.getGivenName();
                    String personFamilyName = acc.getFamilyName();
                    String personEmail = acc.getEmail();
                    String personId = acc.getId();
                    String auth_code = acc.getIdToken();
                    Uri personPhoto = acc.getPhotoUrl();
                    String inviteCode = DeepLinkController.sharedController().getDeepLinkInviteCode();
                    String deepLinkUrl = "";

                    if (TextUtils.isEmpty(inviteCode)) {
                        inviteCode = "";
                    }
                    else {
                        deepLinkUrl = DeepLinkController.sharedController().getDeepLinkUrl();
                    }
                    // A cached account without an ID token falls through to the sign-in intent,
                    // whose result carries a token because the options request one.
                    if(!TextUtils.isEmpty(auth_code)){
                        loginToServer(personEmail,personGivenName,personFamilyName,auth_code,inviteCode, this.mobileNumber,deepLinkUrl, c);
                        return;
                    }

                }
            }
            //Default user has not signed in

            final Intent signInIntent = signInClient.getSignInIntent();

            // Only a BaseActivity context can start the intent. With any other context the call
            // does nothing, and no listener callback fires.
            if(c instanceof BaseActivity) {
                // request code 291 identifies the Google sign-in result
                ((BaseActivity) c).startActivityForResult(signInIntent, 291);
            }
        }
    }

    /**
     * Must be called from the host's onActivityResult. Other request codes are ignored, so the
     * host can pass every result through.
     */
    public void HandleGoogleSignResult(int RC, int resultCode, Intent data, Context context){
        if(RC == 291){
            // Called before the result is read, so afterBinding from the server callbacks or from
            // the ApiException branch pairs with it.
            listener.beforeBinding();
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try
            {
                // getResult throws ApiException when sign-in failed or was cancelled, and that
                // branch reports cancel true.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if(account != null) {
                    String personName = account.getDisplayName();
                    String personGivenName = account.getGivenName();
                    String personFamilyName = account.getFamilyName();
                    String personEmail = account.getEmail();
                    String personId = account.getId();
                    String auth_code = account.getIdToken();
                    Uri personPhoto = account.getPhotoUrl();

                    String inviteCode = DeepLinkController.sharedController().getDeepLinkInviteCode();
                    String deepLinkUrl = "";

                    if (TextUtils.isEmpty(inviteCode)) {
                        inviteCode = "";
                    }
                    else {
                        deepLinkUrl = DeepLinkController.sharedController().getDeepLinkUrl();
                    }

                    loginToServer(personEmail, personGivenName, personFamilyName, auth_code, inviteCode, this.mobileNumber, deepLinkUrl, context);

                    // Uploaded without waiting for the server login; the outcome is only logged.
                    uploadGoogleEmail(personEmail);
                }

                // The same result is then handed to GoogleAPIProvider, after the login request has
                // started.
                GoogleAPIProvider.getInstance().handleGoogleSignAccount(RC, data);
            }
            catch (ApiException e)
            {
                Logger.w("LoginByGoogle", "signInResult:failed code=" + e.getStatusCode());
                listener.afterBinding(true, null, null, null, null);
            }
        }
    }
    /**
     * The ID token is sent as the credential. On failure it comes back to the listener in the
     * userid position, together with the given and family names.
     */
    private void loginToServer(String email, String firstName, String lastName, String idToken, String inviteCode,String mobileNumber, String deepLinkUrl, Context c)
    {
        // The email is stored before the request, so getEmail returns it while the server call is
        // pending.
        setEmail(email);
        Account.tryLoginUsingGoogleSignToken(email, firstName, lastName, idToken, inviteCode, deepLinkUrl, mobileNumber,   new Account.AccountAPICallback()
        {
            public void onSuccess(JSONObject jo) {
                listener.afterBinding(false, null, null, null, jo);
            }

            public void onFailed(JSONObject jo) {
                listener.afterBinding(false, firstName, lastName, idToken, jo);
            }
        });
    }


    /**
     * Fire-and-forget: success or failure is only logged.
     */
    public void uploadGoogleEmail(String email) {
        PhotoBookAPI.getsInstance().uploadGoogleEmailUrl(email, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject jo) {
                Logger.d("upload_google_email", "SUCCESS");
            }

            @Override
            public void onFailed(JSONObject jo) {
                Logger.d("upload_google_email", "FAILED");
            }
        });
    }

    /**
     * The activity from doBinding is the lifecycle owner for the completion listener. Any
     * exception from the sign-out call is caught and printed.
     */
    public void signOut(){
        try {
            if (signInClient != null) {
                signInClient.signOut()
                        .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                // Google Sign Out is done.
                            }
                        });
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Static, so it needs no helper instance. It signs out only when a cached account has a
     * non-empty ID token, using a client built with default sign-in, ID token and email options.
     * Errors are logged, not thrown.
     */
    public static void logoutByUser(Activity activity) {
        try {
            if (hasValidIdToken(activity)) {
                GoogleSignInClient signInClient = GoogleSignIn.getClient(activity,
                        new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestIdToken(GoogleAPIProvider.kGoogleClientId)
                                .requestEmail()
                                .build());

                if (null != signInClient) {
                    signInClient.signOut();
                }
            }

        } catch (Exception ex) {
            PhotoBookLogger.error(ex.toString());
        }
    }

    /**
     * Only checks that the cached token string is non-empty, not whether it has expired. An
     * exception while reading the token counts as invalid.
     */
    private static boolean hasValidIdToken(Context context) {
        boolean isTokenValid = false;
        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (null != account) {
            try {
                isTokenValid = !TextUtils.isEmpty(account.getIdToken());
            } catch (Exception e){
                isTokenValid = false;
            }
        }

        return isTokenValid;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    /**
     * Implemented by the sign-in screen. beforeBinding fires when a sign-in result arrives, and
     * afterBinding delivers the cancel flag, names and the server's account JSON.
     */
    interface GoogleBindingListener
    {
        void beforeBinding();
        void afterBinding(boolean cancel, String name, String email, String userid, JSONObject accountInfo);
    }
}
