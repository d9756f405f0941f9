/*
 * Base class for app tests. Before each test it starts a fresh GameService and MainActivity, and
 * after the test it takes both down. Helpers drive the app through real clicks and typing, then
 * wait by polling. waitUntil idles the main looper until a condition holds or 15 seconds pass.
 * Page helpers look up the fragment in the main frame layout. Hint helpers count the
 * MessageHintDialogs among the shown dialogs. Service helpers call GameApi directly against the
 * same service to set up or check state.
 */
package com.galnelia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galnelia.dialog.MessageHintDialog;
import com.galnelia.api.GameApi;
import com.galnelia.fragment.LoginFragment;
import com.galnelia.fragment.MineFragment;
import com.galnelia.gamesapp.MainActivity;
import com.galnelia.gamesapp.R;

import gameservice.GameService;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the stand-in web service and the app as a person starts it, and waits for the app's
 * background threads to answer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected GameService server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startApp() {
        server = GameService.start(0);
        System.setProperty("gameapi.url", server.url());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Runs the work posted during setup so each test starts from a settled home page.
        idle();
    }

    @After
    public void stopApp() {
        // The full lifecycle runs so fragments' onDestroy stops their handler threads before the
        // service goes away.
        controller.pause().stop().destroy();
        server.stop();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The condition is checked after each idle, so one that already holds returns without
     * sleeping. The 20 ms sleep lets background threads reply between passes. The test fails once
     * 15 seconds have passed.
     */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected Fragment page() {
        return activity.getFragmentManager().findFragmentById(R.id.main_activity_frame_layout);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T waitForPage(Class<T> type) {
        // Both checks are needed: the type alone can match before onCreateView has built the view
        // that view(int) searches.
        waitUntil(type.getSimpleName(), () -> type.isInstance(page()) && page().getView() != null);
        return (T) page();
    }

    protected View view(int id) {
        return page().getView().findViewById(id);
    }

    protected void click(int id) {
        // Searches the whole activity, so it also reaches views outside the page, such as the
        // navigation bar and the back button.
        activity.findViewById(id).performClick();
        idle();
    }

    protected void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Counts every hint dialog shown so far in the test, not only those still open.
     */
    protected int hintCount() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MessageHintDialog) {
                count++;
            }
        }
        return count;
    }

    /** Waits for a hint dialog after the given count of hints and returns its text. */
    protected String waitForHint(int hintsBefore) {
        // The caller takes the count before acting, so an older hint cannot end the wait. The
        // backward loop starts at the newest dialog and always finds one, because the count has
        // grown.
        waitUntil("a hint dialog", () -> hintCount() > hintsBefore);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; ; i--) {
            if (dialogs.get(i) instanceof MessageHintDialog) {
                return ((TextView) dialogs.get(i).findViewById(R.id.message_hint_text)).getText().toString();
            }
        }
    }

    /** Opens the mine tab's login page and logs in with the given name and password. */
    protected void submitLogin(String name, String password) {
        click(R.id.main_navigation_mine);
        waitForPage(LoginFragment.class);
        type(R.id.login_input_username, name);
        type(R.id.login_input_password, password);
        click(R.id.login_input_submit);
    }

    /** Logs in and waits for the mine page. */
    protected void login(String name, String password) {
        submitLogin(name, password);
        waitForPage(MineFragment.class);
    }

    /** Binds a withdrawal account to the demo player through the service, as the security center does. */
    protected void bindAccountThroughService() {
        // A new captcha is requested before each step that takes one. server.smsCode reads the
        // code the service now holds for that phone.
        GameApi.createPhoneCaptcha("13800138000");
        GameApi.verifyPlayerRealName("demo", server.smsCode("13800138000"), "Demo", "110101199001011234");
        GameApi.createPhoneCaptcha("13800138000");
        GameApi.bindPlayerAccount("10001", "110101199001011234", server.smsCode("13800138000"), "Bank", "Demo", "6222000011112222");
    }

    /** A field of the player as the stand-in service holds it now. */
    protected String playerField(String playerId, String key) {
        try {
            // Reads the player from the service itself, not from anything the app shows, so tests
            // can check what a flow saved.
            return new JSONObject(GameApi.getPlayerInfoById(playerId)).getJSONObject("DataInfo").getString(key);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets static fields back to null or false, for state the app keeps across activities. */
    protected static void resetStatics(Class<?> type, String... names) {
        try {
            for (String name : names) {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                // Boolean fields get false because a primitive field cannot be set to null. A
                // static field of any other primitive type would make set throw.
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A finger drag over the middle of the view, dy pixels down (negative: up). */
    protected void swipe(View view, float dy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The drag starts at the middle of the view, in window coordinates, which the decor view's
        // events use.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View root = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 10 ms apart, each covering a tenth of dy. For dy = -300, y falls by 30 per
        // move, and the finger lifts at 110 ms, 300 px higher.
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y + dy, 0));
        idle();
    }

    /** Waits for the install screen that a finished download opens and returns its intent. */
    protected Intent waitForInstall() {
        Intent[] install = new Intent[1];
        waitUntil("the install screen", () -> {
            // Drains the started activities until one has ACTION_VIEW. Any other intents met on
            // the way are consumed and lost.
            for (Intent next; install[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                install[0] = Intent.ACTION_VIEW.equals(next.getAction()) ? next : null;
            }
            return install[0] != null;
        });
        return install[0];
    }

    /**
     * Runs the steps while the stand-in service holds every request (it answers under its state
     * lock), then lets the held replies reach the app and runs what they post.
     */
    protected void whileServiceHolds(Runnable steps) {
        try {
            java.lang.reflect.Field field = GameService.class.getDeclaredField("state");
            field.setAccessible(true);
            // While this thread holds the service's state lock, requests that reach it wait
            // instead of being answered. After release, the 500 ms sleep lets the held replies
            // arrive before idle runs what they posted.
            synchronized (field.get(server)) {
                steps.run();
            }
            Thread.sleep(500);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** The last shown dialog of the type, or null. */
    protected static <T extends Dialog> T latest(Class<T> type) {
        T found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The last match wins, so the result is the most recently shown dialog of that type.
            found = type.isInstance(dialog) ? type.cast(dialog) : found;
        }
        return found;
    }

    /** Clicks and waits for the hint that the click shows. */
    protected void clickForHint(int id) {
        int hints = hintCount();
        click(id);
        waitForHint(hints);
    }

    protected int rows(int listId) {
        return ((ViewGroup) view(listId)).getChildCount();
    }

    protected String rowText(int listId, int row, int textId) {
        // Reads a text view inside the given row of a list on the current page.
        return ((TextView) ((ViewGroup) view(listId)).getChildAt(row).findViewById(textId)).getText().toString();
    }
}
