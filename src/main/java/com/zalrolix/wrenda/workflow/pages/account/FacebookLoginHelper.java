/*
 * Runs a Facebook login and trades the resulting profile for an app account. The constructor
 * registers one callback with the shared LoginManager through this object's CallbackManager, so
 * the host must forward onActivityResult here. init must supply the context and
 * FacebookBindingListener before doBinding starts the flow. doBinding either reuses a live token
 * that still holds email or launches a login; if email was declined, the login is asked for once
 * more. Otherwise a Graph "me" request fetches the profile, whose fields go to
 * Account.tryLoginUsingFacebookToken, and the listener hears beforeBinding when the fetch starts
 * and afterBinding with the outcome.
 */
package com.zalrolix.wrenda.workflow.pages.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.alnoro.wrenda.commonlibrary.tools.Logger;
import com.alnoro.wrenda.commonlibrary.view.SafeToast;
import com.zalrolix.fplib.workflow.selectphoto.facebook.FacebookGalleryProvider;
import com.zalrolix.wrenda.DeepLinkController;
import com.zalrolix.wrenda.helper.AmplitudeValueHelper;
import com.zalrolix.wrenda.helper.TrackerHelper;
import com.zalrolix.wrenda.info.Account;
import com.zalrolix.wrenda.utilities.networking.PhotoBookAPI;
import com.zalrolix.wrendait.R;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class FacebookLoginHelper {

    /**
     * These permissions are requested on every login. "email" is the one that didLogin and the
     * declined-permission check look for.
     */
    public static final List<String> readPermissions = Arrays.asList("email", "user_photos");

    static final List<String> emailPermissions = Arrays.asList("email");
    /**
     * Counts how often the login was re-requested after email was declined. Only one retry is
     * allowed, and nothing here resets the count, so one helper instance retries at most once.
     */
    public int permissionRetryCount = 0;

    private Fragment fragment;
    private Activity activity;
    public Bundle bundle;
    public Context context;


    private FacebookBindingListener listener;
    private JSONObject profile;

    private String mobileNumber;
    private String email;

    /**
     * This manager is registered with the LoginManager singleton in the constructor. Results reach
     * it only when the host passes them through onActivityResult.
     */
    CallbackManager callbackManager = CallbackManager.Factory.create();

    public FacebookLoginHelper()
    {
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
        {
            public void onSuccess(LoginResult loginResult)
            {
                Set<String> permissions = AccessToken.getCurrentAccessToken().getDeclinedPermissions();

                // Only a declined "email" triggers the retry; for example, a declined
                // {"user_photos"} still goes on to load the profile. Once the retry is used up, a
                // further email decline calls neither branch, so the listener gets no callback.
                if (permissions.size() > 0 && permissions.contains("email"))
                {
                    if (permissionRetryCount < 1)
                    {
                        permissionRetryCount++;

                        TrackerHelper.sendEvent(context, "Facebook", "Login By Facebook", "Request permission", 1L);

                        requestReadPermissions();
                    }
                }
                else
                {
                    loadFacebookProfile();
                }
            }

            public void onCancel()
            {
                TrackerHelper.sendEvent(context, "Facebook", "Facebook Login Cancelled", "", 1L);
            }

            public void onError(FacebookException exception)
            {
                if (exception != null)
                {
                    // Uses the exception's toString when there is no message, so the toast never
                    // shows null text.
                    SafeToast.makeText(context,  exception.getMessage() != null ? exception.getMessage() : exception.toString(), Toast.LENGTH_SHORT).show();
                }

                TrackerHelper.sendEvent(context, "Facebook", "Facebook Login Failed", "", 1L);
                // A login error counts as a login failure in analytics, while a cancel is only
                // tracked.
                AmplitudeValueHelper.accountLogInLogInReceivedFailure();
            }
        });

        // Starts a background refresh of any existing token at construction. The refresh is not
        // awaited before doBinding reads the token.
        if (AccessToken.getCurrentAccessToken() != null) {
            AccessToken.refreshCurrentAccessTokenAsync();
        }
    }

    /**
     * Must be called from the host's onActivityResult, or the FacebookCallback registered in the
     * constructor never fires.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (callbackManager != null)
        {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void init(Context context, Bundle bundle, FacebookBindingListener listener)
    {
        this.context = context;
        this.bundle = bundle;
        this.listener = listener;
    }

    /**
     * Keeps the activity so requestReadPermissions can retry the login later. init must already
     * have run, because the callbacks use context and listener.
     */
    public void doBinding(Activity activity)
    {
        this.activity = activity;

        // The login screen is skipped only when didLogin holds. Otherwise the login UI opens, and
        // its result comes back through the constructor's callback.
        if (didLogin())
        {
            loadFacebookProfile();
        }
        else
        {
            LoginManager.getInstance().logInWithReadPermissions(activity, readPermissions);
        }
    }

    /**
     * Uses the activity set by doBinding first and the fragment second. With neither set, nothing
     * is requested.
     */
    private void requestReadPermissions()
    {
        if (activity != null)
        {
            LoginManager.getInstance().logInWithReadPermissions(activity, readPermissions);
        }
        else if (fragment != null)
        {
            LoginManager.getInstance().logInWithReadPermissions(fragment, readPermissions);
        }
    }

    private void loadFacebookProfile()
    {
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // Called before the asynchronous request. Each path of the completion callback below then
        // leads to one afterBinding, either directly or through loginToServer's server callbacks.
        listener.beforeBinding();

        //Set how the data will be returned to us.
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback()
        {
            public void onCompleted(JSONObject object, GraphResponse response)
            {
                // A null object means the Graph request returned no profile. The listener is
                // released with cancel false, and any error message is toasted.
                if (object != null)
                {
                    profile = object;

                    try
                    {
                        // optString gives "" instead of throwing when the profile has no email, so
                        // the server login still runs.
                        String email = profile.optString("email");

                        Logger.d("token", accessToken.getToken());
                        Logger.d("facebookid", profile.optString("id"));
                        Logger.d("email", email);
                        Logger.d("firstName", profile.optString("first_name"));
                        Logger.d("lastName", profile.optString("last_name"));

                        // The invite code and deep-link URL travel together. The URL is read only
                        // when an invite code exists; otherwise both are sent as "".
                        String inviteCode = DeepLinkController.sharedController().getDeepLinkInviteCode();
                        String deepLinkUrl = "";

                        if (TextUtils.isEmpty(inviteCode))
                        {
                            inviteCode = "";
                        }
                        else
                        {
                            deepLinkUrl = DeepLinkController.sharedController().getDeepLinkUrl();
                        }

                        loginToServer(profile.optString("id"), email, profile.optString("first_name"), profile.optString("last_name"), inviteCode, deepLinkUrl, mobileNumber);

                        // Sent right after the server login starts, without waiting for its
                        // result.
                        uploadFacebookEmail(email);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();

                        showUnableSignInDialog();

                        // The sign-in error dialog is shown first, then the listener is told with
                        // cancel true.
                        listener.afterBinding(true, null, null, null, null);
                    }
                }
                else
                {
                    listener.afterBinding(false, null, null, null, null);

                    if (null != response.getError()) {
                        SafeToast.makeText(context,  response.getError().getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        //Specify what fields we'll request. This is a comma seperated string
        Bundle parameters = new Bundle();
        // The optString calls above read id, first_name, last_name and email from the fields
        // requested here.
        parameters.putString("fields", "id,name,first_name,last_name, email");
        request.setParameters(parameters);
        //Execute the request we just created
        request.executeAsync();
    }

    public boolean didLogin()
    {
        // All three conditions must hold: a current token, the email permission granted on it, and
        // a token that has not expired. A false result makes doBinding start a fresh login.
        return AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getPermissions().contains("email") && ! AccessToken.getCurrentAccessToken().isExpired();
    }

    private void loginToServer(final String facebookId, String email, final String firstName, final String lastName, String inviteCode, String deepLinkUrl, String mobileNumber)
    {
        // The email is stored before the request, so getEmail returns it while the server call is
        // still pending.
        setEmail(email);

        Account.tryLoginUsingFacebookToken(facebookId, email, firstName, lastName, inviteCode, deepLinkUrl, mobileNumber, new Account.AccountAPICallback()
        {
            public void onSuccess(JSONObject jo)
            {
                // On success only the server response is passed; the name and id slots stay null.
                listener.afterBinding(false, null, null, null, jo);
            }

            public void onFailed(JSONObject jo)
            {
                // On failure the Facebook first name, last name and id go into the listener's
                // name, email and userid positions, along with the response.
                AmplitudeValueHelper.accountLogInLogInReceivedFailure();

                listener.afterBinding(false, firstName, lastName, facebookId, jo);
            }
        });

        //track to facebook
        if (this.context != null) {
            AppEventsLogger logger = AppEventsLogger.newLogger(context);
            String eventName = AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION;

            Bundle params = new Bundle();
            params.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, "Facebook");
            logger.logEvent(eventName, params);
        }
    }

    private void showUnableSignInDialog()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setTitle(R.string.DLG_TITLE_UNABLE_SIGN_IN);
            builder.setMessage(R.string.DLG_TITLE_UNABLE_SIGN_IN_FACEBOOK).setPositiveButton(R.string.TXT_OK, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    try
                    {
                        dialog.dismiss();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                // Cancelling the dialog, for example with back, signs out of
                // FacebookGalleryProvider. Pressing OK only dismisses it.
                public void onCancel(DialogInterface dialog)
                {
                    FacebookGalleryProvider.signout();
                }
            });
            builder.create().show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by the screen that drives the login. beforeBinding marks the start of profile
     * loading, and afterBinding delivers the cancel flag, profile fields and the server's account
     * JSON.
     */
    interface FacebookBindingListener
    {
        void beforeBinding();
        void afterBinding(boolean cancel, String name, String email, String userid, JSONObject accountInfo);
    }

    /**
     * Static and fire-and-forget: success or failure is only logged.
     */
    public static void uploadFacebookEmail(String email) {
        PhotoBookAPI.getsInstance().uploadFacebookEmailUrl(email, new PhotoBookAPI.APICallBack() {
            @Override
            public void onSuccess(JSONObject jo) {
                Logger.d("upload_facebook_email", "SUCCESS");
            }

            @Override
            public void onFailed(JSONObject jo) {
                Logger.d("upload_facebook_email", "FAILED");
            }
        });
    }

    /**
     * mobileNumber is passed to the server login as this field holds it.
     */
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
}
