/*
 * Robolectric shadow for ResultReceiver.send that reads the receiver's handler and posts
 * onReceiveResult to it. Results therefore arrive on that handler's looper after send returns.
 */
package com.jalsalio.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Delivers a ResultReceiver's result on its handler, as Android does; Robolectric's own shadow
 * calls onReceiveResult on the sending thread.
 */
@Implements(ResultReceiver.class)
public class ShadowPostingResultReceiver {

    @RealObject
    private ResultReceiver realResultReceiver;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        // The handler is read from the framework class's private field, and onReceiveResult is
        // called by reflection because it is protected.
        Handler handler = ReflectionHelpers.getField(realResultReceiver, "mHandler");
        Runnable receive = () -> ReflectionHelpers.callInstanceMethod(realResultReceiver, "onReceiveResult",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
        // With no handler, the result is delivered at once on the calling thread.
        if (handler == null) {
            receive.run();
        } else {
            handler.post(receive);
        }
    }
}
