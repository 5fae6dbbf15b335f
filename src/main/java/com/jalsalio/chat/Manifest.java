package com.jalsalio.chat;

/**
 * Directly access miscellaneous Android properties.
 *
 */

public final class Manifest {

    public static final class permission {
        /**
         * Permission name used for push message delivery.
         */
        public static final String C2D_MESSAGE = "com.jalsalio.chat.gcm.permission.C2D_MESSAGE";
    }
}
