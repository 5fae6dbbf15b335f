/*
 * Drives the signed-in conversation list through AppRun. Each test seeds conversations on the
 * platform as other users, signs in, and then polls with run.until until the list or the toolbar
 * title reaches an expected state. The tests cover paging to the end without duplicate rows and a
 * conversation arriving on an empty list. They also cover toolbar search by participant and a
 * refresh after a conversation was created while the screen was paused.
 */
package com.jalsalio.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The conversation list: paging, refresh, search and live reload. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {

    /**
     * The list is looked up by id on each call rather than held, so every check reads the view
     * currently shown.
     */
    private static RecyclerView list(AppRun run) {
        return run.view(R.id.conversations);
    }

    @Test
    public void scrollingToTheEndShowsEveryConversationOnce() {
        // 25 conversations from one sender, more than the 21 rows the first load shows, so
        // reaching all of them takes paging.
        for (int i = 1; i <= 25; i++) {
            AppRun.conversation("dana@example.com", "dana-secret", "Paging " + i, 5);
        }
        AppRun run = AppRun.signedIn("emil@example.com", "emil-secret");
        assertEquals(21, list(run).getAdapter().getItemCount());
        AppRun.settleTwiceAtTheEnd(list(run));
        RecyclerView.Adapter<?> adapter = list(run).getAdapter();
        // The distinct item ids must match the count; a page loaded twice would repeat ids and
        // leave the set smaller.
        Set<Long> rowIds = new HashSet<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            rowIds.add(adapter.getItemId(i));
        }
        assertEquals(adapter.getItemCount(), rowIds.size());

        Set<String> excerpts = new HashSet<>();
        for (String row : AppRun.scrollToEnd(list(run))) {
            if (row != null && row.contains("Paging ")) {
                // Keeps only the "Paging N" part of a row, e.g. any row containing "Paging 17"
                // becomes "Paging 17", so 25 distinct excerpts mean every seeded conversation was
                // shown.
                excerpts.add(row.replaceAll(".*(Paging \\d+).*", "$1"));
            }
        }
        assertEquals(25, excerpts.size());
    }

    @Test
    public void aConversationPushedToAnEmptyListShowsUpWithTheUnreadCount() {
        AppRun run = AppRun.signedIn("fay@example.com", "fay-secret");
        assertEquals(0, list(run).getAdapter().getItemCount());
        // Waits before seeding so that the conversation arrives after the empty list has loaded.
        AppRun.idle(1500);

        AppRun.conversation("bruno@example.com", "bruno-secret", "Welcome aboard", 6);
        run.until(() -> AppRun.rows(list(run)).toString().contains("Welcome aboard"));
        // The title carries the unread count in brackets, so one new conversation gives "Chats
        // (1)".
        run.until(() -> run.title().equals("Chats (1)"));
    }

    @Test
    public void searchKeepsTheConversationsWithAMatchingParticipant() {
        AppRun.conversation("bruno@example.com", "bruno-secret", "Only with Chen", 3);
        AppRun.conversation("bruno@example.com", "bruno-secret", "Only with Dana", 4);
        AppRun run = AppRun.signedIn("bruno@example.com", "bruno-secret");

        Toolbar toolbar = run.view(R.id.toolbar);
        // performIdentifierAction returns true only when the menu item was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.action_search, 0));
        run.type(R.id.search, "chen");
        // The spinner going away marks the end of the search; the short idle then lets the rows
        // bind before they are read.
        run.until(() -> run.view(R.id.progress_spinner).getVisibility() != View.VISIBLE);
        AppRun.idle(300);
        List<String> rows = AppRun.rows(list(run));
        assertTrue(rows.toString(), rows.get(0).contains("Only with Chen"));
        for (String row : rows) {
            // Rows without text are let through; every other row must include the matched
            // participant's name.
            assertTrue(row, row == null || row.isEmpty() || row.contains("Chen Li"));
        }
    }

    @Test
    public void pullToRefreshShowsANewConversation() throws Exception {
        AppRun run = AppRun.signedIn("chen@example.com", "chen-secret");
        // The conversation is created while the activity is paused, so it is not part of the list
        // shown before.
        run.controller.pause();
        AppRun.conversation("dana@example.com", "dana-secret", "Fresh news", 3);
        run.controller.resume();
        SwipeRefreshLayout refresh = run.view(R.id.refresh);
        // SwipeRefreshLayout keeps its listener in the private field mListener; reflection reads
        // it so that the test can invoke the same callback a pull gesture would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // Passes only when refreshing has stopped and the new conversation is the top row.
        run.until(() -> !refresh.isRefreshing() && AppRun.rows(list(run)).toString().startsWith("[Dana Novak|Fresh news"));
    }
}
