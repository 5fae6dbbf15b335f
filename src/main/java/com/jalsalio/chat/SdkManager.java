/*
 * Declares how the app reaches the SDK layer: four getters return the client, contact,
 * conversation and user providers, and a register and unregister pair adds or removes a
 * Request.ErrorListener for all requests.
 */
package com.jalsalio.chat;

import com.jalsalio.sdk.Request;
import com.jalsalio.sdk.provider.ClientProvider;
import com.jalsalio.sdk.provider.ContactProvider;
import com.jalsalio.sdk.provider.ConversationProvider;
import com.jalsalio.sdk.provider.UserProvider;

/**
 * Provides access to the Podio SDK.
 *
 */

public interface SdkManager {

    //
    // REQUEST
    //

    public void registerGlobalErrorListener(Request.ErrorListener errorListener);

    public void unregisterGlobalErrorListener(Request.ErrorListener errorListener);

    //
    // PROVIDERS
    //

    public ClientProvider getClientProvider();

    public ContactProvider getContactProvider();

    public ConversationProvider getConversationProvider();

    public UserProvider getUserProvider();
}
