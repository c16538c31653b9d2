package com.mivorio.dev452380.app471218;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the Audio screens by their titles and opens the one tapped. It is the
 * parent that R.array.activity_000_classes names, so Up from a screen returns here.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = new ListView(this);
        // The rows must follow the class numbering: row n opens Audio6380n.
        list.setAdapter(ArrayAdapter.createFromResource(this, R.array.screen_titles, android.R.layout.simple_list_item_1));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    /** Row n opens Audio6380n. */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // setClassName needs the full class name, so the package is prefixed: row 2 opens
        // <package>.Audio63802. A row with no such activity throws ActivityNotFoundException.
        startActivity(new Intent().setClassName(this, getPackageName() + ".Audio6380" + position));
    }
}
