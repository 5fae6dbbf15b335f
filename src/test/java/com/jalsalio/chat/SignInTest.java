package com.jalsalio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInWithPasswordShowsTheConversationList() {
        AppRun run = AppRun.signedIn("anna@example.com", "anna-secret");
        RecyclerView list = run.view(R.id.conversations);
        System.out.println(AppRun.rows(list));
        assertNotNull(run.text("Chats"));
    }
}
