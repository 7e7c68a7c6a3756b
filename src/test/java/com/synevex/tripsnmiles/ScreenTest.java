package com.synevex.tripsnmiles;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.synevex.tripsnmiles.premium.R;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;

/**
 * Drives the app's screens as a phone would: a stack of activities, the one below stopped while
 * another covers it and restarted, with the result, when that one finishes.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {

    final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();

    /** The screens still open when a test ends are closed, as leaving the app would. */
    @After
    public void closeScreens() {
        while (!stack.isEmpty()) {
            close(stack.pop());
        }
    }

    /** The main screen as the splash opens it, on its first tab. */
    ActivityMain startMain() {
        return launch(ActivityMain.class, new Intent("com.synevex.tripsnmiles.ActivityMain"));
    }

    <T extends Activity> T launch(Class<T> activity, Intent intent) {
        stack.push(Robolectric.buildActivity(activity, intent).setup());
        requestCodes.push(-1);
        idle();
        return activity.cast(stack.peek().get());
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T top() {
        return (T) stack.peek().get();
    }

    /** Clicks a view of the top screen. */
    void click(int id) {
        assertTrue(top().findViewById(id).performClick());
        idle();
    }

    void type(int id, String text) {
        ((EditText) top().findViewById(id)).setText(text);
    }

    /** Opens the screen that the top one has just started; the top one goes to the background. */
    <T extends Activity> T open() {
        ShadowActivity shadow = shadow(top());
        ShadowActivity.IntentForResult forResult = shadow.getNextStartedActivityForResult();
        Intent intent = shadow.getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        stop(stack.peek());
        stack.push(Robolectric.buildActivity(activityClass(intent), intent).setup());
        requestCodes.push(forResult == null ? -1 : forResult.requestCode);
        idle();
        return top();
    }

    /** The top screen has finished: it closes and the one below comes back. */
    <T extends Activity> T back() {
        Activity done = top();
        assertTrue("the screen did not finish", done.isFinishing());
        int requestCode = requestCodes.pop();
        close(stack.pop());
        ActivityController<? extends Activity> under = stack.peek();
        under.restart();
        requeryManagedCursors(under.get());
        if (requestCode >= 0) {
            shadow(under.get()).callOnActivityResult(requestCode, shadow(done).getResultCode(), null);
        }
        under.resume();
        idle();
        return follow();
    }

    /** The user presses the back key on the top screen. */
    <T extends Activity> T pressBack() {
        top().onBackPressed();
        return back();
    }

    /** Where the top screen has finished and started another, that one replaces it. */
    <T extends Activity> T follow() {
        Activity current = top();
        if (current.isFinishing() && shadow(current).peekNextStartedActivity() != null) {
            Intent intent = shadow(current).getNextStartedActivity();
            requestCodes.pop();
            close(stack.pop());
            return (T) launch(activityClass(intent), intent);
        }
        return top();
    }

    /**
     * Robolectric's ShadowActivity keeps managed cursors in a list of its own and leaves them
     * alone. A phone deactivates them when the activity stops and requeries them when it restarts,
     * throwing from targetSdkVersion 14 on where a cursor was closed: done here the same way.
     */
    private static void stop(ActivityController<? extends Activity> controller) {
        controller.pause().stop();
        for (Cursor cursor : shadow(controller.get()).getManagedCursors()) {
            cursor.deactivate();
        }
    }

    /** A phone also closes them when the activity is destroyed. */
    private static void close(ActivityController<? extends Activity> controller) {
        stop(controller);
        controller.destroy();
        for (Cursor cursor : shadow(controller.get()).getManagedCursors()) {
            cursor.close();
        }
    }

    private static void requeryManagedCursors(Activity activity) {
        for (Cursor cursor : shadow(activity).getManagedCursors()) {
            if (!cursor.requery() && activity.getApplicationInfo().targetSdkVersion >= 14) {
                throw new IllegalStateException("trying to requery an already closed cursor  " + cursor);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Robolectric's own TabActivity shadow is replaced (RealTabShadows): reach the activity's. */
    static ShadowActivity shadow(Activity activity) {
        return Shadow.extract(activity);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Shows a tab of the main screen, laid out. */
    ActivityMain tab(int tab) {
        ActivityMain main = top();
        main.getTabHost().setCurrentTab(tab);
        idle();
        return main;
    }

    /** What each row of a list shows, its texts joined by spaces. */
    List<String> rows(int listId) {
        ListView list = top().findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(text(list.getChildAt(i)).trim());
        }
        return rows;
    }

    /** The texts of a view and its visible children, in order. */
    static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(text(group.getChildAt(i)));
            }
        }
        return text.toString();
    }

    /** Scrolls a list of the top screen to its end as a finger does, reusing the rows that go out of sight. */
    ListView scrollToEnd(int listId) {
        rows(listId);
        ListView list = top().findViewById(listId);
        while (list.canScrollList(1)) {
            list.scrollListBy(100);
        }
        return list;
    }

    /** Scrolls a list to its end and touches its last row's icon; returns the rebuilt list, scrolled to its end. */
    ListView touchLastIconAfterScrolling(int listId) {
        ListView list = scrollToEnd(listId);
        touchIcon(list.getChildAt(list.getChildCount() - 1));
        follow();
        return scrollToEnd(listId);
    }

    /** Touches a list row at its left edge, where its check or delete icon is. */
    static void touchIcon(View row) {
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /** Clicks row i of a list of the top screen. */
    void clickRow(int listId, int i) {
        rows(listId);
        ListView list = top().findViewById(listId);
        assertTrue(list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i)));
        idle();
    }

    /** Long-presses a view and picks an item of the context menu that opens. */
    static void contextMenu(View view, String item) {
        assertTrue(view.performLongClick());
        idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (item.equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(null, i, items.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no " + item + " in the context menu");
    }

    /** Answers the latest dialog with its Yes or No button. */
    static void answer(boolean yes) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** Opens a screen by a button of a tab of the main screen. */
    <T extends Activity> T openNew(int tab, int button) {
        tab(tab);
        click(button);
        return open();
    }

    String textOf(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /** Adds a vehicle from the cars tab; the main screen comes back on that tab. */
    ActivityMain addCar(String name, boolean makeActive) {
        openNew(2, R.id.newcarbutton);
        type(R.id.CarName, name);
        type(R.id.CarLimit, "15000");
        ((DatePicker) top().findViewById(R.id.CarDatePicker)).updateDate(2020, 0, 15);
        click(R.id.SaveCarButton);
        answer(makeActive);
        return back();
    }

    /** Adds a trip of the active vehicle from the trips tab. */
    ActivityMain addTrip(String start, String end, String comment) {
        openNew(0, R.id.newtripbutton);
        type(R.id.OdoStart, start);
        type(R.id.OdoEnd, end);
        type(R.id.TripComment, comment);
        click(R.id.SaveTripButton);
        return back();
    }

    /** Adds a gas purchase of the active vehicle from the gas tab. */
    ActivityMain addGas(String odometer, String quantity, String cost) {
        openNew(1, R.id.newgasbutton);
        type(R.id.GasOdometer, odometer);
        type(R.id.GasQuantity, quantity);
        type(R.id.GasCost, cost);
        click(R.id.SaveGasButton);
        return back();
    }

    /** Opens the categories from a new trip's screen. */
    void openCategories() {
        openNew(0, R.id.newtripbutton);
        click(R.id.categoriesbutton);
        open();
    }

    /** Adds a category on the categories screen, which then rebuilds itself. */
    void addCategory(String name) {
        type(R.id.NewCategoryEditText, name);
        click(R.id.newcategorybutton);
        follow();
    }
}
