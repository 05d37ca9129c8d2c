package com.example.coastredwoodtech;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Opens the home tab and a device's grid as the app does, against the stand-in cloud. */
public abstract class GridCloudTest extends CloudTest {
    protected ActivityController<StartActivity> home;
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Starts a screen with the intent the app built; it is destroyed after the test (its receivers are app-wide). */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
    }

    /** StartActivity with its home tab synced; the sync's result runs once the online states are in. */
    protected StartActivity openHome(String user, boolean root) throws Exception {
        saveUser(user, user + "123", root);
        opened.add(home = Robolectric.buildActivity(StartActivity.class).setup());
        Fragment fragment = home.get().getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        Field state = fragment.getClass().getDeclaredField("devicesState");
        state.setAccessible(true);
        for (long end = System.currentTimeMillis() + 10000; state.get(fragment) == null && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        RecyclerView devices = home.get().findViewById(R.id.shebei_list);
        waitFor(() -> devices.getAdapter() != null);
        return home.get();
    }

    protected MainActivity openGrid(Intent intent) throws Exception {
        MainActivity main = open(MainActivity.class, intent);
        ViewGroup grid = main.findViewById(R.id.new_grid_view);
        waitFor(() -> grid.getChildCount() > 0);
        return main;
    }

    /** Taps the device at this position of the home tab's row and opens its grid. */
    protected MainActivity openDevice(String user, boolean root, int position) throws Exception {
        StartActivity start = openHome(user, root);
        ((RecyclerView) start.findViewById(R.id.shebei_list)).getChildAt(position).performClick();
        return openGrid(next(start));
    }

    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A tap on the centre of the grid's child at index, through the zoom view. */
    protected static void tapPlant(MainActivity main, int index) {
        View zoom = main.findViewById(R.id.new_zoom_view), grid = main.findViewById(R.id.new_grid_view);
        View child = ((ViewGroup) grid).getChildAt(index);
        float x = grid.getTranslationX() + (child.getLeft() + child.getRight()) / 2f * grid.getScaleX();
        float y = grid.getTranslationY() + (child.getTop() + child.getBottom()) / 2f * grid.getScaleY();
        touch(zoom, MotionEvent.ACTION_DOWN, x, y);
        touch(zoom, MotionEvent.ACTION_UP, x, y);
    }

    /** The plant panel's row once it shows a plant. */
    protected static View panel(MainActivity main) throws Exception {
        ListView list = main.findViewById(R.id.list_view);
        waitFor(() -> list.getChildCount() > 0 && text(list.getChildAt(0), R.id.baseinfo_plant_id).startsWith("ID"));
        return list.getChildAt(0);
    }

    static Rect bounds(View v) {
        return new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    protected static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The colour of the stand-in's picture for an image path. */
    protected static int colour(String path) {
        return 0xFF000000 | (path.hashCode() & 0xFFFFFF);
    }
}
