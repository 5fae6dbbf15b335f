package com.jalsalio.chat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalsalio.chat.main.MainActivity;
import com.jalsalio.sdk.Platform;
import com.jalsalio.sdk.Session;
import com.jalsalio.sdk.SuperPodio;
import com.jalsalio.sdk.domain.Conversation;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric as Android would: the launcher activity, the services that the
 * app starts, and the main looper in real time while the app's worker threads and the local
 * platform server work.
 */
public class AppRun {

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private AppRun(Intent intent) {
        // Set before the activity is built, so dates read during creation are current.
        realClock();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        runStartedServices();
        // Gives the started work 300 ms of real time before the test looks at the screen.
        idle(300);
    }

    /** An account of the maker's app on the device, which the splash offers to continue as. */
    public static void deviceAccount(String realName, String transferToken) {
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(RuntimeEnvironment.getApplication());
        android.accounts.Account account = new android.accounts.Account(realName, "com.jalsalio");
        shadowOf(accounts).addAccount(account);
        accounts.setUserData(account, "real_name", realName);
        accounts.setUserData(account, "transfer_token", transferToken);
    }

    /** Robolectric's clock starts in 1970; the app's dates are today's, as on a device. */
    public static void realClock() {
        // Moved only when more than 60000 ms (one minute) behind the host clock, so repeated calls
        // leave a current clock alone.
        if (org.robolectric.shadows.ShadowSystem.currentTimeMillis() < System.currentTimeMillis() - 60000) {
            android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        }
    }

    public static AppRun start() {
        return new AppRun(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    public static AppRun start(Intent intent) {
        return new AppRun(intent);
    }

    /** Starts a signed-out app and signs in through the sign-in form. */
    public static AppRun signedIn(String email, String password) {
        AppRun run = start();
        // The first tap on R.id.login comes from the splash and opens the form; the second submits
        // the form.
        run.click(run.view(R.id.login));
        run.type(R.id.email, email);
        run.type(R.id.password, password);
        run.click(run.view(R.id.login));
        // Waits until both the list's title shows and the spinner is gone, so the sign-in has
        // finished.
        run.until(() -> run.title().startsWith("Chats") && run.view(R.id.progress_spinner).getVisibility() != View.VISIBLE);
        return run;
    }

    /** Creates the services that the app asked to start, as the system would. */
    public List<Service> runStartedServices() {
        List<Service> started = new ArrayList<>();
        Intent intent;
        // Loops until the queue is empty, because creating one service may start another.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Implicit intents are resolved through the package manager, and the first match is
            // used.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : resolve(intent);
            try {
                // startCommand(0, 1) means no flags and start id 1.
                started.add(Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1).get());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return started;
    }

    private static String resolve(Intent intent) {
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(intent, 0);
        assertTrue("no service for " + intent, !services.isEmpty());
        return services.get(0).serviceInfo.name;
    }

    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            // Each pass runs 20 ms of the looper's clock, then sleeps 20 ms of real time so worker
            // threads and the server can answer. It runs at least once, even for 0.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the app until the condition holds; fails after 15 seconds. */
    public void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Services started in the meantime are created on every pass.
            runStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The name of the topmost back stack entry: the screen on top, or null for the first screen. */
    public String top() {
        android.app.FragmentManager fragments = activity.getFragmentManager();
        int count = fragments.getBackStackEntryCount();
        return count == 0 ? null : fragments.getBackStackEntryAt(count - 1).getName();
    }

    /** The title of the toolbar on screen. */
    public String title() {
        android.support.v7.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Returns empty rather than null, so callers can call startsWith on it.
        return toolbar == null || toolbar.getTitle() == null ? "" : toolbar.getTitle().toString();
    }

    /** Taps the navigation button of the toolbar on screen. */
    public void navigate() {
        android.support.v7.widget.Toolbar toolbar = view(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                click(toolbar.getChildAt(i));
                return;
            }
        }
        throw new AssertionError("no navigation button");
    }

    /** Scrolls a list to its end as a user would, until it loads no more. */
    public static void pageToEnd(RecyclerView list) {
        int count;
        do {
            count = list.getAdapter().getItemCount();
            list.smoothScrollToPosition(count - 1);
            // The loop stops once a 600 ms idle adds no rows, so a page arriving later than that
            // is not waited for.
            idle(600);
        } while (list.getAdapter().getItemCount() != count);
    }

    /**
     * Lets a scroll settle on the last row of a list twice, before the page that the first asks
     * for has arrived.
     */
    public static void settleTwiceAtTheEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle(200);
        for (int i = 0; i < 2; i++) {
            // Each one-pixel scroll is stopped at once, so the list settles twice at the last row
            // without moving.
            list.smoothScrollBy(0, 1);
            list.stopScroll();
        }
        idle(600);
    }

    /** Scrolls a list to its end as a user would, until it loads no more, and gives all its rows. */
    public static List<String> scrollToEnd(RecyclerView list) {
        pageToEnd(list);
        int count = list.getAdapter().getItemCount();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.scrollToPosition(i);
            idle(20);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // A position without a holder is recorded as null, which keeps the list's indexes
            // equal to adapter positions.
            rows.add(holder == null ? null : texts(holder.itemView));
        }
        return rows;
    }

    public <T extends View> T view(int id) {
        T view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        return view;
    }

    public void click(View view) {
        view.performClick();
        idle(100);
    }

    public void type(int id, String text) {
        ((EditText) view(id)).setText(text);
        idle(50);
    }

    /** The shown view whose text is the given one, or null. */
    public TextView text(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static TextView find(View view, String text) {
        // A hidden view is skipped together with all of its children.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Texts of the rows that a list shows, in order; a row's texts are joined by "|". */
    public static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Covers only the rows currently laid out, not the whole adapter.
            rows.add(texts(list.getChildAt(i)));
        }
        return rows;
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Hidden or empty texts add nothing. Example: a row showing "Ann" and "2m" gives
        // "Ann|2m|".
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /**
     * Does something on the platform as another user, as that user's own app would, and puts
     * this app's session back.
     */
    public static <T> T as(String email, String password, Callable<T> action) {
        realClock();
        String mine = Session.accessToken();
        // The first element of signIn's result takes the place of the access token that is
        // restored below.
        SuperPodio.restoreSession(Platform.get().signIn(email, password)[0], null, 0L);
        try {
            return action.call();
        } catch (Exception e) {
            // Checked exceptions become AssertionError, so the test fails.
            throw new AssertionError(e);
        } finally {
            // Restored in finally, so a failing action cannot leave the other user's session in
            // place.
            SuperPodio.restoreSession(mine, null, 0L);
        }
    }

    /** A conversation that the given user starts with the given users. */
    public static Conversation conversation(String email, String password, String text, long... userIds) {
        return as(email, password, () -> Platform.get().create(new Conversation.Create(null, text, null, userIds, null)));
    }

    /** A user's reply in a conversation, published on the push channels as the platform does. */
    public static Conversation.Event reply(String email, String password, long conversationId, String text) {
        return as(email, password, () -> Platform.get().reply(conversationId, text, null));
    }
}
