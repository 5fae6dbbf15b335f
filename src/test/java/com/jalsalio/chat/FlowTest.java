package com.jalsalio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlowTest {

    @Test
    public void createAndReply() {
        AppRun run = AppRun.signedIn("anna@example.com", "anna-secret");
        run.click(run.view(R.id.add));
        run.until(() -> run.text("Bruno Costa") != null);
        RecyclerView contacts = run.view(R.id.contacts);
        System.out.println(AppRun.rows(contacts));
        run.click((android.view.View) run.text("Bruno Costa").getParent());
        run.click((android.view.View) run.text("Chen Li").getParent());
        System.out.println(AppRun.texts(run.view(R.id.search)));
        run.type(R.id.message_text, "Hello :smile: **team**");
        run.click(run.view(R.id.send));
        run.until(() -> FragmentTools.TAG_MESSAGES.equals(run.top()));
        AppRun.idle(2000);
        RecyclerView messages = run.view(R.id.messages);
        System.out.println("MESSAGES " + AppRun.rows(messages));
        run.type(R.id.message_text, "Second message");
        run.click(run.view(R.id.send));
        run.until(() -> AppRun.rows((RecyclerView) run.view(R.id.messages)).toString().contains("Second message"));
        System.out.println("MESSAGES " + AppRun.rows((RecyclerView) run.view(R.id.messages)));
    }
}
