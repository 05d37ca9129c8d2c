/*
 * Shows a vertical list of devices that a caller hands in through the static setDevices before
 * starting this screen. onCreate sets up the toolbar, and initData builds the adapter from that
 * shared list. A null or empty list shows a "not found" background image. Pull-to-refresh only
 * stops its spinner and reloads nothing.
 */
package com.example.coastredwoodtech;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.example.coastredwoodtech.objectBean.Device;
import com.example.coastredwoodtech.view.adapter.DeviceRecyclerViewAdapter;

import java.util.List;
import java.util.Objects;

public class DeviceOrPlantListActivity extends AppCompatActivity {

  private RecyclerView recyclerView;
  private AppCompatTextView guanzhuTV;
  private SwipeRefreshLayout swipeRefresh;
  /**
   * Static, so it is shared by every instance and stays set after this screen closes; it must be
   * set before onCreate runs, otherwise the adapter gets null.
   */
  private static List<Device> mDevices;

  public static void setDevices(List<Device> devices){
    mDevices=devices;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_device_or_plant_list);
    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setTitle("");
    setSupportActionBar(toolbar);
    Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
    initView();
    initData();
  }

  void initView(){
    recyclerView = findViewById(R.id.list);
    swipeRefresh = findViewById(R.id.swipe_refresh);
  }

  void initData(){
    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    //垂直方向滑动
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    DeviceRecyclerViewAdapter deviceRecyclerViewAdapter = new DeviceRecyclerViewAdapter(mDevices, DeviceOrPlantListActivity.this);
    recyclerView.setLayoutManager(layoutManager);
    recyclerView.setAdapter(deviceRecyclerViewAdapter);
    // Covers both the never-set case and an empty list; the adapter is still attached either way.
    if (mDevices == null || mDevices.size() == 0)
      recyclerView.setBackgroundResource(R.mipmap.not_found_device);
    // The refresh gesture fetches nothing: it clears the spinner at once, so the list keeps the
    // devices set before launch.
    swipeRefresh.setOnRefreshListener(() -> swipeRefresh.setRefreshing(false));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      // Finishes the screen on the toolbar's up arrow; every other item falls through to the
      // default handling.
      return false;
    }
    return super.onOptionsItemSelected(item);
  }
}
