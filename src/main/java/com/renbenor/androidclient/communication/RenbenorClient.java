/*
 * Starts the app's server calls, each wrapped in a ServiceCallManager, and loads images through a
 * lazily built Picasso instance. Each start method creates a manager and registers a
 * RequestInvoker that builds the request, mostly from the AppParameters server base URL. It also
 * registers a per-call listener, then runs the manager against ActivityBase's current activity.
 * Methods that gather several values copy them into one shared ResponseResults, which goes to the
 * caller only when the manager's overall listener sees no failure. Manager fields keep in-flight
 * calls reachable so cancelAllRequests and cancelRequestVideoSearchResults can stop them, and the
 * overall listeners set those fields back to null.
 */
package com.renbenor.androidclient.communication;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.renbenor.androidapp.R;
import com.renbenor.androidclient.activity.ActivityBase;
import com.renbenor.androidclient.browser.data.SessionsList;
import com.renbenor.androidclient.communication.async.RenbenorAsyncTask;
import com.renbenor.androidclient.communication.requests.AnalyticsSpanRequest;
import com.renbenor.androidclient.communication.requests.BasicOAuthLoginRequest;
import com.renbenor.androidclient.communication.requests.GetSessionsRequest;
import com.renbenor.androidclient.communication.requests.RefreshAuthCookieRequest;
import com.renbenor.androidclient.communication.requests.ServerCapabilitiesRequest;
import com.renbenor.androidclient.communication.requests.ServerCaptionsRequest;
import com.renbenor.androidclient.communication.requests.ServerLoginValidRequest;
import com.renbenor.androidclient.communication.requests.SessionAvailabilityRequest;
import com.renbenor.androidclient.communication.requests.SessionRequest;
import com.renbenor.androidclient.communication.requests.TabletDeliveryInfoRequest;
import com.renbenor.androidclient.communication.requests.UserAccessRequest;
import com.renbenor.androidclient.communication.requests.VideoEventSearchRequest;
import com.renbenor.androidclient.data.AppParameters;
import com.renbenor.androidclient.util.RenbenorConfig;
import com.renbenor.androidclient.util.RenbenorException;
import com.renbenor.androidclient.util.RenbenorLogger;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;

import java.util.Locale;

/**
 * One shared instance reached through getInstance; the start methods return at once and report
 * through the RequestResultsListener given to them.
 */
public class RenbenorClient
{
    private static final String LOG_TAG = "RenbenorClient";
    /**
     * Created eagerly when the class loads, so getInstance needs no null check or locking to build
     * it.
     */
    private static RenbenorClient mClient = new RenbenorClient();

    /**
     * Each manager field holds only the latest call of its kind; starting a new one overwrites the
     * reference without cancelling the earlier manager.
     */
    private ServiceCallManager mVideoParametersManager;
    private ServiceCallManager mVideoCaptionsManager;
    private ServiceCallManager mVideoSearchManager;
    private ServiceCallManager mSessionAvailabilityManager;
    /**
     * This field and the server capabilities, analytics span and session availability fields are
     * not touched by cancelAllRequests; only their own completion listeners clear them.
     */
    private ServiceCallManager mBasicOAuthLoginManager;
    private ServiceCallManager mGetSessionsManager;

    private ServiceCallManager mServerCapabilitiesManager;
    private ServiceCallManager mPostAnalyticsSpanManager;

    /**
     * Both image fields stay null until the first initiateImageDownload; from then on they are
     * reused with the Context passed on that first call.
     */
    private Picasso mPicassoInstance;
    private LruCache mImageDownloadCache;


    public static RenbenorClient getInstance()
    {
        return mClient;
    }

    /**
     * Registers two calls on one manager, one for session data and one for delivery info, and
     * merges their values into a single result for the caller. forDownload is passed only to the
     * delivery info request.
     */
    public void startRequestVideoParameters(final String deliveryId, final boolean forDownload, final RequestResultsListener finalResultsListener) throws RenbenorException
    {
        mVideoParametersManager = new ServiceCallManager();

        // Starts at 200, so a successful merged result reports code 200 whatever codes the two
        // calls returned individually.
        final ResponseResults finalResponseResults = new ResponseResults(ResponseResults.Http_SuccessCode);


        // Common Request to get all of the data returned from the session request
        RequestInvoker invoker = new RequestInvoker()
        {
            public RenbenorAsyncTask<String, Void, Integer> onInvoke(RequestResultsListener results) throws RenbenorException
            {
                return new SessionRequest().initiateGetSessions(AppParameters.getInstance().getServerBaseUrl(), deliveryId, results);
            }
        };

        RequestResultsListener resultsListener = new RequestResultsListener()
        {
            @Override
            public void onComplete(ResponseResults results) throws RenbenorException
            {
                // If the session call produced no SessionData, getObjectValue returns null and
                // that null is stored under the key, so the caller sees the key with a null value.
                finalResponseResults.addResponseResult(ResponseResults.ResponseParamName.SessionData, results.getObjectValue(ResponseResults.ResponseParamName.SessionData));
            }
        };

        mVideoParametersManager.addCallRequest(invoker, resultsListener);


        // Common Request to get all of the data returned from the delivery info request
        RequestInvoker deliveryInvoker = new RequestInvoker()
        {
            public RenbenorAsyncTask<String, Void, Integer> onInvoke(RequestResultsListener results) throws RenbenorException
            {
                return new TabletDeliveryInfoRequest().initiateGetDeliveryInfo(AppParameters.getInstance().getServerBaseUrl(), deliveryId, forDownload, results);
            }
        };

        RequestResultsListener deliveryResultsListener = new RequestResultsListener()
        {
            @Override
            public void onComplete(ResponseResults results) throws RenbenorException
            {
                finalResponseResults.addResponseResult(ResponseResults.ResponseParamName.TabletDeliveryInfoData, results.getObjectValue(ResponseResults.ResponseParamName.TabletDeliveryInfoData));
            }
        };

        mVideoParametersManager.addCallRequest(deliveryInvoker, deliveryResultsListener);

        // Overall listener for the manager; it decides between the merged data and a bare failure
        // code.
        RequestResultsListener manageInvokerResults = new RequestResultsListener()
        {
            @Override
            public void onComplete(ResponseResults results) throws RenbenorException
            {
                // Cleared before the caller is notified, so a new request of this kind started
                // from inside finalResultsListener keeps its own manager instead of being wiped
                // here.
                mVideoParametersManager = null;
                // hasFailed is true for any code of 400 or more, so 403 counts as failure while
                // the cancel code 206 does not.
                if (results.hasFailed())
                {
                    // On failure only the response code is passed on; any values already gathered
                    // in finalResponseResults are dropped.
                    finalResultsListener.onComplete(new ResponseResults(results.getResponseCode()));
                }
                else
                {
                    finalResultsListener.onComplete(finalResponseResults);
                }
            }
        };

        // Passes 0 where the sessions request passes a progress string resource.
        mVideoParametersManager.run(ActivityBase.getCurrentActivity(), 0, manageInvokerResults);
    }


    /**
     * Fetches server capabilities and hands back a fresh result holding only
     * ServerCapabilitiesData, with code 200 on success.
     */
    public void startRequestServerCapabilities(final RequestResultsListener finalResultsListener) throws RenbenorException
    {
        mServerCapabilitiesManager = new ServiceCallManager();

        final ResponseResults finalResponseResults = new ResponseResults(ResponseResults.Http_SuccessCode);


        // Request to get the capabilities of the server
        RequestInvoker invoker = new RequestInvoker()
        {
            public RenbenorAsyncTask<String, Void, Integer> onInvoke(RequestResultsListener results) throws RenbenorException
            {
                return new ServerCapabilitiesRequest().initiateGetServerCapabilities(AppParameters.getInstance().getServerBaseUrl(), results);
            }
        };

        RequestResultsListener resultsListener = new RequestResultsListener()
        {
            @Override
            public void onComplete(ResponseResults results) throws RenbenorException
            {
                finalResponseResults.addResponseResult(ResponseResults.ResponseParamName.ServerCapabilitiesData, results.getObjectValue(ResponseResults.ResponseParamName.ServerCapabilitiesData));
            }
        };

        mServerCapabilitiesManager.addCallRequest(invoker, resultsListener);

        RequestResultsListener manageInvokerResults = new RequestResultsListener()
        {
            @Override
            public void onComplete(ResponseResults results) throws RenbenorException
            {
                // Cleared first for the same reason as in the video parameters request, so a
                // capabilities request started by the caller survives.
                mServerCapabilitiesManager = null;
                if (results.hasFailed())
                {
                    finalResultsListener.onComplete(new ResponseResults(results.getResponseCode()));
                }
                else
                {
                    finalResultsListener.onComplete(finalResponseResults);
                }
            }
        };

        mServerCapabilitiesManager.run(ActivityBase.getCurrentActivity(), 0, manageInvokerResults);
    }

    /**
     * Posts one analytics span; the reply's AnalyticsSpanId is the only value copied into the
     * caller's result.
     */
    public void startRequestAnalyticsSpanDuration(final String invocationId, final Boolean isPlaybackStart, final String spanId, final int spanDuration, final RequestResultsListener finalResultsListener) throws RenbenorException
    {
        mPostAnalyticsSpanManager = new ServiceCallManager();

        final ResponseResults finalResponseResults = new ResponseResults(ResponseResults.Http_SuccessCode);


        // Request to post the duration of an analytics span
        RequestInvoker invoker = new RequestInvoker()
        {
            public RenbenorAsyncTask<String, Void, Integer> onInvoke(RequestResultsListener results) throws RenbenorException
            {
                // The invoker reads the server base URL when the manager invokes it, not when this
                // method is called.
                return new AnalyticsSpanRequest().initiatePostAnalyticsSpanDuration(AppParameters.getInstance().getServerBaseUrl(), invocationId, isPlaybackStart, spanId, spanDuration, results);
            }
        };

        RequestResultsListener resultsListener = new RequestResultsListener()
        {
            @Override
            public void onComplete(ResponseResults results) throws RenbenorException
            {
                finalResponseResults.addResponseResult(ResponseResults.ResponseParamName.AnalyticsSpanId, results.getObjectValue(ResponseResults.ResponseParamName.AnalyticsSpanId));
            }
        };

        mPostAnalyticsSpanManager.addCallRequest(invoker, resultsListener);

        RequestResultsListener manageInvokerResults = new RequestResultsListener()
        {
            @Override
            public void onComplete(ResponseResults results) throws RenbenorException
            {
                // Clearing here is the only way this field is reset, since cancelAllRequests never
                // looks at it.
                mPostAnalyticsSpanManager = null;
                if (results.hasFailed())
                {
                    finalResultsListener.onComplete(new ResponseResults(results.getResponseCode()));
                }
                else
                {
                    finalResultsListener.onComplete(finalResponseResults);
                }
            }
        };

        mPostAnalyticsSpanManager.run(ActivityBase.getCurrentActivity(), 0, manageInvokerResults);
    }


    /**
     * Builds the login URL from the serverUri argument rather than from AppParameters.
     */
    public void startRequestBasicOAuthLogin(final Uri serverUri, final Uri oauthUri, final RequestResultsListener finalResultsListener) throws RenbenorException
    {
        mBasicOAuthLoginManager = new ServiceCallManager();

        final ResponseResults finalResponseResults = new ResponseResults(ResponseResults.Http_SuccessCode);

        // Request to log in through basic OAuth
        RequestInvoker invoker = new RequestInvoker()
        {
            public RenbenorAsyncTask<String, Void, Integer> onInvoke(RequestResultsListener results) throws RenbenorException
            {
                // serverUri is converted to a string, while oauthUri is passed on as a Uri.
                return new BasicOAuthLoginRequest().initiatePostBasicOAuthLogin(serverUri.toString(), oauthUri, results);
            }
        };

        RequestResultsListener resultsListener = new RequestResultsListener()
        {
            @Override
            public void onComplete(ResponseResults results) throws RenbenorException
            {
                // Both LoginSuccess and AuthCookie are copied; either may be stored as null if the
                // login reply lacked it.
                finalResponseResults.addResponseResult(ResponseResults.ResponseParamName.LoginSuccess, results.getObjectValue(ResponseResults.ResponseParamName.LoginSuccess));
                finalResponseResults.addResponseResult(ResponseResults.ResponseParamName.AuthCookie, results.getObjectValue(ResponseResults.ResponseParamName.AuthCookie));
            }
        };

        mBasicOAuthLoginManager.addCallRequest(invoker, resultsListener);

        RequestResultsListener manageInvokerResults = new RequestResultsListener()
        {
            @Override
            public void onComplete(ResponseResults results) throws RenbenorException
            {
                mBasicOAuthLoginManager = null;
                if (results.hasFailed())
                {
                    // A failed login reaches the caller with just the code, so it sees neither
                    // LoginSuccess nor AuthCookie.
                    finalResultsListener.onComplete(new ResponseResults(results.getResponseCode()));
                }
                else
                {
                    finalResultsListener.onComplete(finalResponseResults);
                }
            }
        };

        mBasicOAuthLoginManager.run(ActivityBase.getCurrentActivity(), 0, manageInvokerResults);
    }

    /**
     * Requests one page of sessions, sized by RenbenorConfig, and forwards the call's own result
     * unchanged. No overall listener is given to run, so mGetSessionsManager stays set after
     * completion until the next request or cancelAllRequests.
     */
    public void startRequestGetSessions(final int sessionPageNum, final String query, final SessionsList.SessionsSortOrder sortBy, final RequestResultsListener finalResultsListener) throws RenbenorException
    {
        mGetSessionsManager = new ServiceCallManager();

        // Request to get one page of sessions
        RequestInvoker invoker = new RequestInvoker()
        {
            public RenbenorAsyncTask<String, Void, Integer> onInvoke(RequestResultsListener results) throws RenbenorException
            {
                // Use the pageSize config
                return new GetSessionsRequest().initiateGetSessions(AppParameters.getInstance().getServerBaseUrl(), sessionPageNum, RenbenorConfig.instance().getSessionsRequestPageSize(), query, sortBy, results);
            }
        };

        RequestResultsListener resultsListener = new RequestResultsListener()
        {
            @Override
            public void onComplete(ResponseResults results) throws RenbenorException
            {
                // Failures and successes alike reach the caller unchanged, so the caller must
                // check hasFailed itself.
                finalResultsListener.onComplete(results);
            }
        };

        mGetSessionsManager.addCallRequest(invoker, resultsListener);
        // Only the first page passes progress_please_wait; for example page 0 passes that resource
        // and page 3 passes 0.
        mGetSessionsManager.run(ActivityBase.getCurrentActivity(), sessionPageNum == 0 ? R.string.progress_please_wait : 0);
    }

    /**
     * Checks the user's access; the manager is a local, so cancelAllRequests cannot reach this
     * call.
     */
    public void startRequestUserAccess(final RequestResultsListener finalResultsListener) throws RenbenorException
    {
        ServiceCallManager serviceCallManager = new ServiceCallManager();

        // Common Request to get user browse and remote recorder access
        RequestInvoker invoker = new RequestInvoker()
        {
            public RenbenorAsyncTask<String, Void, Integer> onInvoke(RequestResultsListener results) throws RenbenorException
            {
                return new UserAccessRequest().initiateGetUserAccess(AppParameters.getInstance().getServerBaseUrl(), results);
            }
        };

        RequestResultsListener resultsListener = new RequestResultsListener()
        {
            @Override
            public void onComplete(ResponseResults results) throws RenbenorException
            {
                // Forwarded as is, so the caller reads CreatorAccess or RemoteRecorderAccess from
                // the raw result.
                finalResultsListener.onComplete(results);
            }
        };

        serviceCallManager.addCallRequest(invoker, resultsListener);
        // Passes the progress_user_access string resource as the second argument.
        serviceCallManager.run(ActivityBase.getCurrentActivity(), R.string.progress_user_access);
    }

    /**
     * Fetches captions for a delivery; unlike the merged requests, the per-call result goes
     * straight to the caller.
     */
    public void startRequestVideoCaptions(final String deliveryId, final RequestResultsListener finalResultsListener) throws RenbenorException
    {
        mVideoCaptionsManager = new ServiceCallManager();

        RequestInvoker invoker = new RequestInvoker()
        {
            public RenbenorAsyncTask<String, Void, Integer> onInvoke(RequestResultsListener results) throws RenbenorException
            {
                return new ServerCaptionsRequest().initiateGetCaptions(AppParameters.getInstance().getServerBaseUrl(), deliveryId, results);
            }
        };

        RequestResultsListener resultsListener = new RequestResultsListener()
        {
            @Override
            public void onComplete(ResponseResults results) throws RenbenorException
            {
                // The caller receives the request's own ResponseResults, including any failure
                // code, without a merged wrapper.
                finalResultsListener.onComplete(results);
            }
        };

        mVideoCaptionsManager.addCallRequest(invoker, resultsListener);

        // Release the manager once its calls have finished
        RequestResultsListener manageInvokerResults = new RequestResultsListener()
        {
            @Override
            public void onComplete(ResponseResults results) throws RenbenorException
            {
                // This overall listener only drops the reference and never calls
                // finalResultsListener, so the caller hears once, through the per-call listener.
                mVideoCaptionsManager = null;
            }
        };

        mVideoCaptionsManager.run(ActivityBase.getCurrentActivity(), 0, manageInvokerResults);
    }


    /**
     * Searches events in one delivery; a newer search overwrites mVideoSearchManager, so
     * cancelRequestVideoSearchResults then reaches only the latest one.
     */
    public void startRequestVideoSearchResults(final String deliveryId, final String query, final RequestResultsListener finalResultsListener) throws RenbenorException
    {
        mVideoSearchManager = new ServiceCallManager();

        RequestInvoker invoker = new RequestInvoker()
        {
            public RenbenorAsyncTask<String, Void, Integer> onInvoke(RequestResultsListener results) throws RenbenorException
            {
                return new VideoEventSearchRequest().initiateVideoEventSearch(AppParameters.getInstance().getServerBaseUrl(), deliveryId, query, results);
            }
        };

        RequestResultsListener resultsListener = new RequestResultsListener()
        {
            @Override
            public void onComplete(ResponseResults results) throws RenbenorException
            {
                finalResultsListener.onComplete(results);
            }
        };

        mVideoSearchManager.addCallRequest(invoker, resultsListener);

        // Release the manager once its calls have finished
        RequestResultsListener manageInvokerResults = new RequestResultsListener()
        {
            @Override
            public void onComplete(ResponseResults results) throws RenbenorException
            {
                // Once cleared, a later cancelRequestVideoSearchResults finds null and does
                // nothing for this finished search.
                mVideoSearchManager = null;
            }
        };

        mVideoSearchManager.run(ActivityBase.getCurrentActivity(), 0, manageInvokerResults);
    }

    /**
     * Checks the login cookie with a local manager, so it stays out of reach of the cancel
     * methods.
     */
    public void startRequestLoginValid(final RequestResultsListener finalResultsListener) throws RenbenorException
    {
        ServiceCallManager serviceCallManager = new ServiceCallManager();

        // Common Request that checks if the login cookie is valid
        RequestInvoker invoker = new RequestInvoker()
        {
            public RenbenorAsyncTask<String, Void, Integer> onInvoke(RequestResultsListener results) throws RenbenorException
            {
                return new ServerLoginValidRequest().initiateLoginValidCheck(AppParameters.getInstance().getServerBaseUrl(), results);
            }
        };

        RequestResultsListener resultsListener = new RequestResultsListener()
        {
            @Override
            public void onComplete(ResponseResults results) throws RenbenorException
            {
                finalResultsListener.onComplete(results);
            }
        };

        serviceCallManager.addCallRequest(invoker, resultsListener);
        // Uses progress_server_version as the second argument to run.
        serviceCallManager.run(ActivityBase.getCurrentActivity(), R.string.progress_server_version);
    }

    /**
     * Asks the server to refresh the auth cookie; the result goes to the caller untouched.
     */
    public void startRequestRefreshAuthCookie(final RequestResultsListener finalResultsListener) throws RenbenorException
    {
        ServiceCallManager serviceCallManager = new ServiceCallManager();

        // Common Request that refreshes the auth cookie
        RequestInvoker invoker = new RequestInvoker()
        {
            public RenbenorAsyncTask<String, Void, Integer> onInvoke(RequestResultsListener results) throws RenbenorException
            {
                return new RefreshAuthCookieRequest().initiateRefreshAuthCookie(AppParameters.getInstance().getServerBaseUrl(), results);
            }
        };

        RequestResultsListener resultsListener = new RequestResultsListener()
        {
            @Override
            public void onComplete(ResponseResults results) throws RenbenorException
            {
                finalResultsListener.onComplete(results);
            }
        };

        serviceCallManager.addCallRequest(invoker, resultsListener);
        serviceCallManager.run(ActivityBase.getCurrentActivity(), R.string.progress_refresh_auth_cookie);
    }

    /**
     * Stops a search that is still running, which is one whose overall listener has not yet
     * cleared the field.
     */
    public void cancelRequestVideoSearchResults() throws RenbenorException
    {
        // Cancel the call that is still pending and has not been deregistered via its listener
        if (mVideoSearchManager != null)
        {
            RenbenorLogger.instance().i(LOG_TAG, "Canceling previous vedeo event search");
            // Passes code 206; on a ResponseResults with that code, isCancelled is true and
            // hasFailed is false, since 206 is below 400.
            mVideoSearchManager.cancelFurtherProcessing(ResponseResults.Http_CancelCode);
            // Nulled so a second cancel, or a later cancelAllRequests, does not cancel the same
            // manager twice.
            mVideoSearchManager = null;
        }
    }

    /**
     * Covers search, captions, sessions and video parameters, each with code 206; the manager
     * fields of the other request kinds are left alone.
     */
    public void cancelAllRequests() throws RenbenorException
    {
        cancelRequestVideoSearchResults();

        if (mVideoCaptionsManager != null)
        {
            mVideoCaptionsManager.cancelFurtherProcessing(ResponseResults.Http_CancelCode);
            mVideoCaptionsManager = null;
        }

        if (mGetSessionsManager != null)
        {
            mGetSessionsManager.cancelFurtherProcessing(ResponseResults.Http_CancelCode);
            mGetSessionsManager = null;
        }

        if (mVideoParametersManager != null)
        {
            mVideoParametersManager.cancelFurtherProcessing(ResponseResults.Http_CancelCode);
            mVideoParametersManager = null;
        }
    }

    /**
     * Builds a thumbnail URL from the session and event target ids plus a frame number and loads
     * it without a fade-in.
     */
    public void startThumbnailImageDownload(Context context, ImageView imageView, String sessionPid, String eventTargetPid, int number)
    {
        String baseUrl = AppParameters.getInstance().getServerBaseUrl();
        // Locale.US keeps the %d number in ASCII digits whatever the device locale; with base "B",
        // ids "s" and "e", and number 3 this yields
        // "B/Renbenor/Pages/Viewer/Thumb.aspx?sessionPID=s&eventTargetPID=e&number=3".
        String urlToDownload = String.format(Locale.US, "%s/Renbenor/Pages/Viewer/Thumb.aspx?sessionPID=%s&eventTargetPID=%s&number=%d", baseUrl, sessionPid, eventTargetPid, number);

        initiateImageDownload(context, imageView, urlToDownload, true);
    }

    /**
     * Loads an image whose path is relative to the server base URL, keeping Picasso's default
     * fade-in.
     */
    public void startVideoImageDownload(Context context, ImageView imageView, String relativeUrl)
    {
        String baseUrl = AppParameters.getInstance().getServerBaseUrl();
        // Plain concatenation adds no separator, so relativeUrl needs its own leading slash: "B" +
        // "/p.jpg" gives "B/p.jpg", but "B" + "p.jpg" gives "Bp.jpg".
        String urlToDownload = baseUrl + relativeUrl;

        initiateImageDownload(context, imageView, urlToDownload, false);
    }


    /**
     * Shared by both image methods; turnOffTransition selects whether the load uses noFade.
     */
    private void initiateImageDownload(Context context, ImageView imageView, String urlToDownload, boolean turnOffTransition)
    {
        // The Picasso instance and its cache are built once and reused for every later load.
        if (mPicassoInstance == null)
        {
            // Picasso sizes this memory cache from the given context, and mImageDownloadCache
            // keeps a reference to the same cache object.
            mImageDownloadCache = new com.squareup.picasso.LruCache(context);

            // debugging(false) keeps Picasso's debug indicators off the loaded images.
            mPicassoInstance = new Picasso.Builder(context).
                    memoryCache(mImageDownloadCache).
                    debugging(false).build();
        }

        if (turnOffTransition)
        {
            // noFade makes the thumbnail appear at once instead of animating in.
            mPicassoInstance.load(urlToDownload).noFade().into(imageView);
        }
        else
        {
            mPicassoInstance.load(urlToDownload).into(imageView);
        }
    }

    /**
     * Checks whether a delivery's session is available and passes back only the
     * SessionAvailability value on success.
     */
    public void startRequestSessionAvailability(final String deliveryId, final RequestResultsListener finalResultsListener) throws RenbenorException
    {
        mSessionAvailabilityManager = new ServiceCallManager();

        final ResponseResults finalResponseResults = new ResponseResults(ResponseResults.Http_SuccessCode);

        // Request to get the availability of the session
        RequestInvoker invoker = new RequestInvoker()
        {
            public RenbenorAsyncTask<String, Void, Integer> onInvoke(RequestResultsListener results) throws RenbenorException
            {
                return new SessionAvailabilityRequest().initiateGetSessionAvailability(AppParameters.getInstance().getServerBaseUrl(), deliveryId, results);
            }
        };

        RequestResultsListener resultsListener = new RequestResultsListener()
        {
            @Override
            public void onComplete(ResponseResults results) throws RenbenorException
            {
                // Stores SessionAvailability even when null, so a successful result may hold a
                // null value under that key.
                finalResponseResults.addResponseResult(ResponseResults.ResponseParamName.SessionAvailability, results.getObjectValue(ResponseResults.ResponseParamName.SessionAvailability));
            }
        };

        mSessionAvailabilityManager.addCallRequest(invoker, resultsListener);

        RequestResultsListener manageInvokerResults = new RequestResultsListener()
        {
            @Override
            public void onComplete(ResponseResults results) throws RenbenorException
            {
                // Cleared before notifying, so a new availability request started by the caller
                // keeps its manager.
                mSessionAvailabilityManager = null;
                if (results.hasFailed())
                {
                    // A failed check passes on only the code, for example 403, with no
                    // availability value attached.
                    finalResultsListener.onComplete(new ResponseResults(results.getResponseCode()));
                }
                else
                {
                    finalResultsListener.onComplete(finalResponseResults);
                }
            }
        };

        mSessionAvailabilityManager.run(ActivityBase.getCurrentActivity(), 0, manageInvokerResults);
    }
}
