// Stand-in for the chat messaging SDK (com.calroto.sdk) (not served): only the members this app calls.
package com.calroto.sdk.listeners;

import com.calroto.sdk.LayerClient;
import com.calroto.sdk.exceptions.LayerException;

public interface LayerAuthenticationListener {
    /** The client needs an identity token for this nonce; answer with answerAuthenticationChallenge. */
    void onAuthenticationChallenge(LayerClient client, String nonce);

    void onAuthenticated(LayerClient client, String userId);

    void onAuthenticationError(LayerClient client, LayerException exception);

    void onDeauthenticated(LayerClient client);
}
