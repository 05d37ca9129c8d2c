/*
 * Exercises MainActivity's plant grid for one device against the cloud server that the base class
 * starts. Plants are synced into LitePal, online cells are laid out at exact pixel bounds, and the
 * grid still opens from local data once the cloud stops. Pans and pinches must keep the divider
 * and both rulers in step with the grid. Taps and pushed cloud messages select plants and send
 * reading requests. The drawer, the panel and the back key close in a fixed order. Helpers inject
 * synthetic touch events and advance the main looper while drawing frames, and results that arrive
 * later are polled through waitFor.
 */
package com.example.coastredwoodtech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.coastredwoodtech.dbBean.DBPlant;
import com.example.coastredwoodtech.view.DivisionLineView;
import com.yinglan.scrolllayout.ScrollLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

public class DeviceGridTest extends GridCloudTest {

    /** Two seconds of frames (the drawer slides as it is drawn). */
    private static void settle(MainActivity main) {
        View root = main.getWindow().getDecorView();
        // The bitmap only gives draw() a target the size of the decor view; nothing reads its
        // pixels.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // Forty steps of 50 ms give two seconds of looper time, and a frame is drawn after each
        // step.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(canvas);
        }
    }

    /**
     * Waits until the cell's image is a decoded bitmap and compares only its top-left pixel with
     * colour(path). This tells apart which asset was loaded without comparing whole images.
     */
    private static void assertImage(ViewGroup grid, int index, String path) throws Exception {
        waitFor(() -> {
            ImageView image = (ImageView) grid.getChildAt(index);
            return image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(0, 0) == colour(path);
        });
    }

    private void assertReadAt(int cmd, int plantId, int x, int y) throws Exception {
        // Waits up to five seconds for the next message with this cmd; its data is compared as a
        // serialized string, so any extra field fails the check.
        JSONObject message = cloud.awaitMessage(cmd, 5000);
        assertEquals(new JSONObject().put("plant_id", plantId).put("x", x).put("y", y).toString(), message.getJSONObject("data").toString());
    }

    /** The rulers' matrices follow the grid: the row ruler on y, the column ruler on x. */
    private static void assertRulersFollow(MainActivity main) throws Exception {
        View grid = main.findViewById(R.id.new_grid_view), divider = main.findViewById(R.id.new_divider_line_view);
        // The row ruler is checked only on the vertical axis and the column ruler only on the
        // horizontal one, within a tolerance of 1e-3.
        float[] row = values(main.getRowRulesView()), line = values(main.getLineRulerView());
        assertEquals(grid.getScaleY(), row[Matrix.MSCALE_Y], 1e-3);
        assertEquals(grid.getTranslationY(), row[Matrix.MTRANS_Y], 1e-3);
        assertEquals(grid.getScaleX(), line[Matrix.MSCALE_X], 1e-3);
        assertEquals(grid.getTranslationX(), line[Matrix.MTRANS_X], 1e-3);
        // The divider is a separate view that must copy the grid's scale and translation exactly
        // (tolerance 0), not through a matrix.
        assertEquals(grid.getScaleX(), divider.getScaleX(), 0);
        assertEquals(grid.getTranslationX(), divider.getTranslationX(), 0);
        assertEquals(grid.getTranslationY(), divider.getTranslationY(), 0);
    }

    private static float[] values(View ruler) throws Exception {
        // Reads the ruler's private field named matrix by reflection, so renaming that field
        // breaks this helper.
        Field field = ruler.getClass().getDeclaredField("matrix");
        field.setAccessible(true);
        float[] values = new float[9];
        ((Matrix) field.get(ruler)).getValues(values);
        return values;
    }

    /** Two fingers spreading apart: the grid zooms to its largest scale. */
    private static void zoomIn(View zoom) {
        // Both pointers start at the same point (spread 0).
        pinch(zoom, MotionEvent.ACTION_DOWN, 0);
        // The pointer index is shifted into the action's index bits, so the event reports the
        // second pointer (index 1) going down.
        pinch(zoom, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60);
        // Twelve moves widen the spread from 60 to 180, tripling the finger distance, which is
        // more than the grid's largest scale of 2 checked after the gesture.
        for (int spread = 70; spread <= 180; spread += 10) pinch(zoom, MotionEvent.ACTION_MOVE, spread);
        pinch(zoom, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 180);
        // The gesture ends with a single-pointer ACTION_UP at (20, 20) so the zoom view sees a
        // complete sequence.
        touch(zoom, MotionEvent.ACTION_UP, 20, 20);
    }

    private static void pinch(View view, int action, float spread) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            ids[i].id = i;
            // Both fingers sit on the diagonal x equals y, mirrored around 200. For example,
            // spread 60 puts pointer 0 at (140, 140) and pointer 1 at (260, 260), which is about
            // 170 px apart.
            at[i].x = at[i].y = 200 + (i == 0 ? -spread : spread);
            at[i].pressure = at[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Arguments after the coordinates are meta state, button state, x and y precision 1,
        // device id, edge flags, source and flags, all zero. Down time equals event time, since
        // only the pointer positions matter here.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void gridSyncsPlantsAndLaysOutTheOnlineOnesAtTheirCells() throws Exception {
        MainActivity main = openDevice("alice", true, 0);
        // Device 1's four plants are stored in LitePal by the sync before the grid is checked.
        assertEquals(4, LitePal.where("deviceId = ?", "1").count(DBPlant.class));
        assertEquals("客厅植物墙", text(main, R.id.device_name));
        ViewGroup grid = main.findViewById(R.id.new_grid_view);
        assertEquals(12, grid.getChildCount());
        // Cells are 45 px wide and 54 px tall: child 8 spans x 0 to 45 and child 9 is the next
        // column at x 45 to 90.
        assertEquals(new Rect(0, 108, 45, 162), bounds(grid.getChildAt(8)));
        assertEquals(new Rect(45, 108, 90, 162), bounds(grid.getChildAt(9)));
        assertEquals(new Rect(93, 54, 138, 108), bounds(grid.getChildAt(6)));
        // An empty rect means the cell was not laid out; the pushed-message test gives child 3
        // real bounds only after its position is set online.
        assertEquals(new Rect(), bounds(grid.getChildAt(3)));
        assertImage(grid, 8, "/plants/1_base.png");
        // the divider's lines stay inside the grid: its four columns are less than one block of six
        Field pts = DivisionLineView.class.getDeclaredField("pts");
        pts.setAccessible(true);
        float[] lines = (float[]) pts.get(main.findViewById(R.id.new_divider_line_view));
        // pts holds x,y pairs, so even indices are x values; each must stay within the grid's
        // measured width, allowing one pixel.
        for (int i = 0; i < lines.length; i += 2) assertTrue(lines[i] <= grid.getMeasuredWidth() + 1);

        // the cloud unreachable: the grid opens from the local data, the dialog closes and the toast shows
        cloud.stop();
        // Clearing earlier toasts lets showedToast match only a toast from this second opening.
        ShadowToast.reset();
        // The same intent is opened again with the cloud stopped, so only the local database can
        // supply the cells.
        grid = openGrid(main.getIntent()).findViewById(R.id.new_grid_view);
        waitFor(() -> ShadowToast.showedToast("网络开了小差,数据请求出错."));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The offline grid must keep the same twelve children and the same bounds as the online
        // one.
        assertEquals(12, grid.getChildCount());
        assertEquals(new Rect(93, 54, 138, 108), bounds(grid.getChildAt(6)));
        assertEquals(new Rect(), bounds(grid.getChildAt(3)));
    }

    @Test
    public void pansAndPinchesMoveTheGridDividerAndRulers() throws Exception {
        MainActivity main = openDevice("alice", true, 0);
        View zoom = main.findViewById(R.id.new_zoom_view), grid = main.findViewById(R.id.new_grid_view);
        assertRulersFollow(main);
        zoomIn(zoom);
        // The pinch ends at exactly scale 2, the grid's largest scale, and that is what makes the
        // rulers visible.
        assertEquals(2f, grid.getScaleX(), 0);
        assertEquals(View.VISIBLE, main.getRowRulesView().getVisibility());
        assertRulersFollow(main);

        float x = grid.getTranslationX();
        // A 30 px drag to the right at scale 2 must move the translation by exactly 30, not 30
        // times the scale.
        touch(zoom, MotionEvent.ACTION_DOWN, 150, 300);
        touch(zoom, MotionEvent.ACTION_MOVE, 180, 300);
        touch(zoom, MotionEvent.ACTION_UP, 180, 300);
        assertEquals(x + 30, grid.getTranslationX(), 1e-3);
        assertRulersFollow(main);
        // After two seconds with no touch, both rulers are hidden again.
        settle(main);
        assertEquals(View.GONE, main.getRowRulesView().getVisibility());
        assertEquals(View.GONE, main.getLineRulerView().getVisibility());
    }

    @Test
    public void tappedPlantIsCheckedOpensThePanelAndShowsItsReadings() throws Exception {
        MainActivity main = openDevice("alice", true, 0);
        tapPlant(main, 8);
        // Tapping a plant sends cmd 1 and then cmd 406, both naming plant 1001 at cell (0, 0);
        // they are awaited in that order.
        assertReadAt(1, 1001, 0, 0);
        assertReadAt(406, 1001, 0, 0);
        // The tapped cell swaps to the checked image of the same plant type.
        assertImage(main.findViewById(R.id.new_grid_view), 8, "/plants/1_checked.png");
        View panel = panel(main);
        // Panel values show two decimals, while the toast checked below shows the same humidity
        // with six decimals.
        waitFor(() -> text(panel, R.id.turangshidu_value).equals("45.50") && text(panel, R.id.light_value_text).equals("320"));
        assertEquals(ScrollLayout.Status.OPENED, ((ScrollLayout) main.findViewById(R.id.scroll_down_layout)).getCurrentStatus());
        assertEquals("绿萝", text(panel, R.id.baseinfo_name));
        assertEquals("ID: 1001", text(panel, R.id.baseinfo_plant_id));
        assertEquals("x: 0,y: 0", text(panel, R.id.baseinfo_location));
        assertEquals("湿度:45.500000", ShadowToast.getTextOfLatestToast());

        // Each reading view sends its own cmd, here cmd 2, for the selected plant's id and cell.
        panel.findViewById(R.id.turangfeili_view).performClick();
        assertReadAt(2, 1001, 0, 0);
        waitFor(() -> text(panel, R.id.turangfeili_value).equals("1.20"));
    }

    @Test
    public void pushedMessagesToastSelectUpdateAndResync() throws Exception {
        MainActivity main = openDevice("alice", true, 0);
        // A cmd 200 push carries text that the app shows as a toast.
        cloud.push(1, 200, "水箱水位低");
        waitFor(() -> ShadowToast.showedToast("水箱水位低"));

        // A cmd 5 push names a cell; the plant in that cell becomes selected, and the same two
        // reading requests follow as for a tap.
        cloud.push(1, 5, new JSONObject().put("x", 1).put("y", 0));
        assertEquals("ID: 1002", text(panel(main), R.id.baseinfo_plant_id));
        assertReadAt(1, 1002, 1, 0);
        assertReadAt(406, 1002, 1, 0);

        ViewGroup grid = main.findViewById(R.id.new_grid_view);
        View zoom = main.findViewById(R.id.new_zoom_view);
        // The size is saved so the resync at the end can be shown to leave the grid's dimensions
        // unchanged.
        int width = grid.getWidth(), height = grid.getHeight();
        // The cloud's record for position 3 is set online with a newer update_time, and then a cmd
        // 21 push names that plant and cell so the app reloads it.
        cloud.store().getJSONArray("positions").getJSONObject(3).put("online", 1).put("update_time", 1700000900);
        cloud.push(1, 21, new JSONObject().put("plant_id", 1004).put("x", 3).put("y", 2));
        waitFor(() -> grid.getChildAt(3).getWidth() > 0);
        assertEquals(new Rect(138, 0, 183, 54), bounds(grid.getChildAt(3)));
        assertImage(grid, 3, "/plants/1_base.png");
        tapPlant(main, 3);
        assertReadAt(1, 1004, 3, 2);
        assertReadAt(406, 1004, 3, 2);

        // a cell that goes offline is not drawn, and a tap where it was sends nothing
        Rect was = bounds(grid.getChildAt(8));
        cloud.store().getJSONArray("positions").getJSONObject(0).put("online", 0).put("update_time", 1700000901);
        cloud.push(1, 21, new JSONObject().put("plant_id", 1001).put("x", 0).put("y", 0));
        waitFor(() -> bounds(grid.getChildAt(8)).isEmpty());
        touch(zoom, MotionEvent.ACTION_DOWN, was.exactCenterX(), was.exactCenterY());
        touch(zoom, MotionEvent.ACTION_UP, was.exactCenterX(), was.exactCenterY());
        // No cmd 1 arrives within one second, so a tap on an empty area selects nothing.
        assertNull(cloud.awaitMessage(1, 1000));

        // The grid is zoomed before the resync so the checks below show that layout and rulers
        // survive a resync while zoomed.
        zoomIn(zoom);
        // Plant 1002's type changes in the cloud, and a cmd 25 push triggers the resync that
        // copies it into LitePal.
        cloud.store().getJSONArray("plants").getJSONObject(1).put("plant_type", 3).put("update_time", 1700000900);
        cloud.push(1, 25, "");
        waitFor(() -> ShadowToast.showedToast("收到检查完毕消息"));
        waitFor(() -> DBPlant.findPlantById(1002).getType() == 3);
        settle(main);
        assertEquals(12, grid.getChildCount());
        assertEquals(width, grid.getWidth());
        assertEquals(height, grid.getHeight());
        assertEquals(new Rect(93, 54, 138, 108), bounds(grid.getChildAt(6)));
        // Child 9 now shows the type-3 image, while the other bounds, count and size stay the
        // same.
        assertImage(grid, 9, "/plants/3_base.png");
        assertRulersFollow(main);
    }

    @Test
    public void fabPickerSendsLightByType() throws Exception {
        MainActivity main = openDevice("alice", true, 0);
        // A press on the floating button opens a picker dialog; its default selection is
        // confirmed.
        touch(main.findViewById(R.id.float_button), MotionEvent.ACTION_DOWN, 5, 5);
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        clickText(picker, "确定");
        JSONObject message = cloud.awaitMessage(500, 5000);
        // The default pick sends cmd 500 with plant type 1 and value 1.
        assertEquals("{\"plant_type_id\":1,\"value\":1}", message.getJSONObject("data").toString());
        assertEquals("植物名称:绿萝\n时长参数:1\n操作:亮灯", ShadowToast.getTextOfLatestToast());
    }

    private static void clickText(View view, String text) {
        // Matches the whole text exactly. The search is depth-first and continues after a match,
        // so every view with that text is clicked.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) view.performClick();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            clickText(((ViewGroup) view).getChildAt(i), text);
    }

    @Test
    public void drawerOpensSettingsAndBackClosesDrawerThenPanel() throws Exception {
        // A non-root user, so root-only menu items are hidden.
        MainActivity main = openDevice("bobby", false, 1);
        NavigationView nav = main.findViewById(R.id.dev_nav_view);
        assertFalse(nav.getMenu().findItem(R.id.general_test).isVisible());
        int[] items = {R.id.voice_control, R.id.light_setting, R.id.fluid_system, R.id.touch_system,
                R.id.state_light_setting, R.id.general_setting};
        Class<?>[] screens = {VoiceControlActivity.class, LightSettingActivity.class, FluidSettingActivity.class,
                TouchSettingActivity.class, StateLightSettingActivity.class, GeneralSettingActivity.class};
        // Each drawer item must start its own settings screen and pass deviceId 3, the id of the
        // device opened here.
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            Intent next = next(main);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertEquals(3, next.getIntExtra("deviceId", 0));
        }

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        ScrollLayout scroll = main.findViewById(R.id.scroll_down_layout);
        tapPlant(main, 3);
        View panel = panel(main);
        // This device shows the cell as row and column text rather than x,y, and hides the two
        // views checked next.
        assertEquals("2排,1列", text(panel, R.id.baseinfo_location));
        assertEquals(View.GONE, panel.findViewById(R.id.view6).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.show_water_list).getVisibility());
        // Opening the drawer also moves the plant panel to EXIT.
        main.findViewById(R.id.drawer_open).performClick();
        settle(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(ScrollLayout.Status.EXIT, scroll.getCurrentStatus());
        // The first back closes only the drawer; after the panel is reopened, back closes the
        // panel, and only a back with both closed finishes the activity.
        back(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        tapPlant(main, 3);
        settle(main);
        assertEquals(ScrollLayout.Status.OPENED, scroll.getCurrentStatus());
        back(main);
        assertEquals(ScrollLayout.Status.EXIT, scroll.getCurrentStatus());
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    private static void back(MainActivity main) {
        // The key goes straight to onKeyDown, and the frames that follow let the drawer and panel
        // finish sliding.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle(main);
    }
}
