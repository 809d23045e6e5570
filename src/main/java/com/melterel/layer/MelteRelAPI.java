/*
 * Exposes a single Retrofit service for the backend's messaging and user endpoints, plus a builder
 * for avatar URLs. All values come from the shared AtlasCordova.authDetailsMap. The interceptor
 * reads the auth headers from that map on every request, while the endpoint URL is read only once,
 * when this class is first loaded.
 */
package com.melterel.layer;

import com.melterel.plugins.AtlasCordova;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;

import rx.Observable;

public class MelteRelAPI {
    private static String mMediaServerUrl = null;
    private static String mApiServerUrl = null;
    /**
     * This is the same map instance as AtlasCordova's, so later updates to it reach the
     * interceptor.
     */
    private static final Map<String, String> mAuthDetailsMap = AtlasCordova.authDetailsMap;

    /**
     * Must stay declared above restAdapter, because static fields initialize in textual order and
     * the builder would otherwise receive null.
     */
    private static final RequestInterceptor requestInterceptor = new RequestInterceptor() {
        @Override
        public void intercept(RequestFacade request) {
            request.addHeader("Accept", "vnd.melterel.app+json; version="+ mAuthDetailsMap.get("backendApiVersion"));
            request.addHeader("groupkey", mAuthDetailsMap.get("groupkey"));
            request.addHeader("apikey", mAuthDetailsMap.get("apikey"));
            request.addHeader("userid", mAuthDetailsMap.get("userid"));
            request.addHeader("userauthtoken", mAuthDetailsMap.get("userauthtoken"));
        }
    };

    /**
     * backendServerUrl must already be in the map when this class loads; later changes to that
     * entry do not alter the endpoint.
     */
    private static final RestAdapter restAdapter = new RestAdapter.Builder()
            .setEndpoint(mAuthDetailsMap.get("backendServerUrl"))
            .setRequestInterceptor(requestInterceptor)
            .build();

    private static final MelteRelService ApiService = restAdapter.create(MelteRelService.class);

    public static MelteRelService getService() {
        return ApiService;
    }

    public static class TokenRequest {
        public TokenRequest(String nonce) {
            this.nonce = nonce;
        }

        public String nonce;

    }

    public static class TokenResponse {
        /**
         * The field name matches the JSON key of the authentication response.
         */
        public String identity_token;
    }

    public static class MessageWasSentRequest {
        public String senderId;
        public List<String> participants;
    }

    public interface MelteRelService {
        @POST("/layer/authenticate")
        void authenticate(@Body TokenRequest request, Callback<TokenResponse> callback);

        @GET("/users")
        Observable<List<MelteRelIdentityProvider.Participant>> userList(@Query("updatedAfterTimestamp") long timestamp);

        @POST("/layer/messageWasSent")
        void messageWasSent(@Body MessageWasSentRequest request, Callback<Response> callback);
    }

    /**
     * For example, media URL M, group G, user 42, token T, version V and current user U give
     * "M/avatar/G/42?token=T&v=V&userid=U". When the avatar's update value is present, "&date="
     * plus that value is appended, so a changed avatar gets a new URL.
     */
    public static String getFullUrlForAvatar(MelteRelIdentityProvider.Participant user) {

        String fullUrl = mAuthDetailsMap.get("mediaServerUrl") + "/avatar/"
                + mAuthDetailsMap.get("groupkey") + "/"
                + user.getId() + "?token="
                + mAuthDetailsMap.get("avatarToken") + "&v="
                + mAuthDetailsMap.get("backendApiVersion") + "&userid="
                + mAuthDetailsMap.get("userid");

        if (user.getAvatarUpdatedAt() != null) {
            fullUrl += "&date=" + user.getAvatarUpdatedAt();
        }

        return fullUrl;
    }
}
