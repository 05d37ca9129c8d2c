package com.example.coastredwoodtech;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.example.coastredwoodtech.objectBean.WaterBox;
import com.example.coastredwoodtech.view.adapter.WaterboxRecyclerViewAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 水箱列表，列表由 HomeFragment 在打开前设置
 */
public class WaterboxListActivity extends AppCompatActivity {

  private RecyclerView recyclerView;
  private static List<WaterBox> mWaterBoxes = new ArrayList<>();

  public static void setWaterBoxes(List<WaterBox> waterBoxes) {
    mWaterBoxes = waterBoxes;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_waterbox_list);
    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setTitle("");
    setSupportActionBar(toolbar);
    Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.mipmap.back);
    recyclerView = findViewById(R.id.list);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(new WaterboxRecyclerViewAdapter(mWaterBoxes, this));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return false;
    }
    return super.onOptionsItemSelected(item);
  }
}
