/*
 * Checks, against the push server at FayeService.PUSH_URI over long polling, that a secured
 * channel which is subscribed, dropped and subscribed again sends the authentication from the
 * second subscribe rather than the first. A client extension copies the private_pub_timestamp ext
 * field of each outgoing /meta/subscribe message into a list. The test waits for two entries and
 * compares them in order.
 */
package com.jalsalio.chat.faye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.cometd.bayeux.Channel;
import org.cometd.bayeux.Message;
import org.cometd.bayeux.client.ClientSession;
import org.cometd.client.BayeuxClient;
import org.cometd.client.transport.LongPollingTransport;
import org.eclipse.jetty.client.HttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Subscribing to private push channels on the platform's Faye server. */
@RunWith(RobolectricTestRunner.class)
public class SecureBayeuxClientTest {

    @Test
    public void aChannelSubscribedAgainSendsItsNewAuthentication() throws Exception {
        HttpClient http = new HttpClient();
        http.start();
        SecureBayeuxClient client = new SecureBayeuxClient(FayeService.PUSH_URI.toString(),
                LongPollingTransport.create(new HashMap<String, Object>(), http), (channel, message) -> { });
        // A thread-safe list, because the extension can be called on the client's transport
        // threads while the test thread reads its size.
        List<Object> timestamps = new CopyOnWriteArrayList<>();
        client.addExtension(new ClientSession.Extension.Adapter() {
            @Override
            public boolean sendMeta(ClientSession session, Message.Mutable message) {
                if (Channel.META_SUBSCRIBE.equals(message.getChannel())) {
                    timestamps.add(message.getExt().get("private_pub_timestamp"));
                }
                // Returning true lets every meta message go on unchanged, so the extension only
                // observes.
                return true;
            }
        });
        try {
            client.handshake();
            assertTrue(client.waitFor(5000, BayeuxClient.State.CONNECTED));
            client.subscribeSecureChannel("/user/9", new ChannelAuthentication(100, "first"));
            client.unsubscribeSecureChannel("/user/9");
            client.subscribeSecureChannel("/user/9", new ChannelAuthentication(200, "second"));
            // Polls every 20 ms, for at most 5 seconds, until both subscribe messages have been
            // seen.
            long end = System.currentTimeMillis() + 5000;
            while (timestamps.size() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // Comparing the list's text passes whether the timestamps arrive as Integer or Long.
            // 100 and 200 are the first constructor arguments of the two ChannelAuthentication
            // objects.
            assertEquals("[100, 200]", timestamps.toString());
        } finally {
            client.disconnect();
            http.stop();
        }
    }
}
