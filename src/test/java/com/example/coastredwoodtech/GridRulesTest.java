/*
 * Checks how device 7's stored cells turn into grid blocks, laid-out child views, ruler numbers
 * and list indexes, with no network involved. The @Before step writes the device, its cells, one
 * plant and one plant info straight into the database. Each test then reads that state back
 * through Block, MyTestViewGroup, the two ruler views or MainActivity.
 */
package com.example.coastredwoodtech;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.example.coastredwoodtech.dbBean.DBDevice;
import com.example.coastredwoodtech.dbBean.DBDeviceView;
import com.example.coastredwoodtech.dbBean.DBPlant;
import com.example.coastredwoodtech.dbBean.DBPlantInfo;
import com.example.coastredwoodtech.objectBean.Block;
import com.example.coastredwoodtech.objectBean.Device;
import com.example.coastredwoodtech.view.LineRulerView;
import com.example.coastredwoodtech.view.MyTestViewGroup;
import com.example.coastredwoodtech.view.RowRulerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The grid's rules on a device stored as the syncs store it: 3 rows of 4 cells, an online plant at (2,1) in block 1. */
@RunWith(RobolectricTestRunner.class)
public class GridRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can clear the init flag and save again; the next layout then sees the changed
     * stored record.
     */
    private DBDevice device;

    @Before
    public void storeDevice() {
        device = new DBDevice();
        device.setDeviceId(7);
        device.setUserId("alice");
        device.setTotalRow(3);
        device.setTotalLine(4);
        device.setIsInit(true);
        device.save();
        DBDeviceView.initView(7, 3, 4);
        // The fifth argument is 1 here and 0 for plant 1004 below, which is stored at x 3, y 2 in
        // block 2.
        DBDeviceView.updatePlantInfo(7, 2, 1, 1003, 1, 1700000503, 1, 1);
        DBDeviceView.updatePlantInfo(7, 3, 2, 1004, 0, 1700000504, 1, 2);
        // Only plant 1003 gets a plant row, with type 3, which links it to the info row of the
        // same type. Plant 1004 has none, so its block falls back to the default icon URL.
        DBPlant plant = new DBPlant();
        plant.setPlantId(1003);
        plant.setType(3);
        plant.save();
        DBPlantInfo info = new DBPlantInfo();
        info.setName("常春藤");
        info.setType(3);
        info.setBase_image_path("base.png");
        info.save();
    }

    @Test
    public void blockFindsItsCellPlantAndInfoAndFlipsTheRow() {
        Block block = new Block(7, 2, 1);
        assertEquals(1003, block.getPlantId());
        assertEquals(3, block.getType());
        assertEquals("常春藤", block.getPlantName());
        assertEquals("base.png", block.getPlantIcon());
        // Rows are flipped for the view: with 3 rows the view row is 2 - y, so y 1 stays 1, y 0
        // becomes 2 and y 2 becomes 0.
        assertEquals(1, block.getViewPosition_Y());
        assertEquals(2, new Block(7, 0, 0).getViewPosition_Y());
        assertEquals(0, new Block(7, 0, 2).getViewPosition_Y());
        // A cell with no plant reports type 0.
        assertEquals(0, new Block(7, 1, 2).getType());
        assertEquals("http://www.placeholder-host.example/place_holder.png", new Block(7, 3, 2).getPlantIcon());
    }

    /**
     * Builds one Block per stored cell, in the order getAllPlantViewByDeviceId returns them. Each
     * block gets a bare View, so only the group's own placement rules decide the bounds.
     */
    private MyTestViewGroup layOut() {
        List<Block> blocks = new ArrayList<>();
        for (DBDeviceView cell : DBDeviceView.getAllPlantViewByDeviceId(7)) blocks.add(new Block(7, cell.getX(), cell.getY()));
        MyTestViewGroup grid = new MyTestViewGroup(context);
        grid.setL_NUMBER(4);
        grid.setR_NUMBER(3);
        grid.setBaseViewWidth(45);
        grid.setBaseViewHeight(54);
        grid.setAdapter(new BaseAdapter() {
            public int getCount() { return blocks.size(); }
            public Object getItem(int i) { return blocks.get(i); }
            public long getItemId(int i) { return i; }
            public View getView(int i, View view, ViewGroup parent) { return new View(context); }
        });
        // A measure spec of 0 is UNSPECIFIED, so the group sizes itself from its counts: 4 × 45 =
        // 180 wide and 3 × 54 = 162 high.
        grid.measure(0, 0);
        grid.layout(0, 0, grid.getMeasuredWidth(), grid.getMeasuredHeight());
        return grid;
    }

    @Test
    public void gridPlacesOnlineCellsWithTheirBlockGapOnlyOnceInitialised() {
        MyTestViewGroup grid = layOut();
        assertEquals(180, grid.getMeasuredWidth());
        assertEquals(162, grid.getMeasuredHeight());
        // Child 6 is the online plant. Its left is 90 = column 2 × 45, plus a 3-pixel block gap,
        // and its top is 54 = view row 1 × 54. Children 3 and 8 hold no online plant and keep zero
        // bounds.
        assertEquals(new Rect(93, 54, 138, 108), GridCloudTest.bounds(grid.getChildAt(6)));
        assertEquals(new Rect(), GridCloudTest.bounds(grid.getChildAt(3)));
        assertEquals(new Rect(), GridCloudTest.bounds(grid.getChildAt(8)));
        // Clearing the init flag and saving drops the block gap, so the same child lands at left
        // 90.
        device.setIsInit(false);
        device.save();
        assertEquals(new Rect(90, 54, 135, 108), GridCloudTest.bounds(layOut().getChildAt(6)));
    }

    @Test
    public void rulersNumberOnlyTheCountOfTheirLatestData() throws Exception {
        // setData replaces earlier data: after 5 and then 3, the row ruler holds only three
        // numbers, counted down from 2, while the line ruler counts up from 0.
        RowRulerView rows = new RowRulerView(context);
        rows.setData(5);
        rows.setData(3);
        assertEquals(Arrays.asList(2, 1, 0), numbers(rows, "rowNumbers"));
        LineRulerView lines = new LineRulerView(context);
        lines.setData(2);
        lines.setData(4);
        assertEquals(Arrays.asList(0, 1, 2, 3), numbers(lines, "lineNumbers"));
    }

    /**
     * getDeclaredField looks only at the ruler's own class, so the field must be declared there
     * and not in a superclass.
     */
    private static Object numbers(View ruler, String name) throws Exception {
        Field field = ruler.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(ruler);
    }

    @Test
    public void plantPositionToViewListPositionIsTheIndexOfTheCellInTheGridOrder() {
        // The device is set through a static setter. get() without setup leaves onCreate unrun, so
        // only setTotalRow feeds the mapping.
        MainActivity.setmDevice(new Device(7));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        main.setTotalRow(3);
        List<DBDeviceView> cells = DBDeviceView.getAllPlantViewByDeviceId(7);
        // For every x from 0 to 3 and y from 0 to 2, the index the activity computes must point at
        // the stored cell with that same x and y.
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 3; y++) {
                DBDeviceView cell = cells.get(main.plantPositionToViewListPosition(x, y));
                assertEquals(x + "," + y, cell.getX() + "," + cell.getY());
            }
        }
    }
}
