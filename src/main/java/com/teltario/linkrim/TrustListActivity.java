package com.teltario.linkrim;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;

public class TrustListActivity extends Activity implements View.OnClickListener {
    private ArrayAdapter<String> trustListAdapter;

    // Names and ids are kept apart and can't be paired, so both lists are cleared together
    @Override
    public void onClick(View v) {
        getSharedPreferences("com.teltario.linkrim", Context.MODE_PRIVATE).edit()
                .remove("trustlist").remove("trustlistid").commit();
        trustListAdapter.clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trust_list);
        trustListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new ArrayList<String>(getSharedPreferences("com.teltario.linkrim", Context.MODE_PRIVATE)
                        .getStringSet("trustlist", new HashSet<String>())));
        ((ListView) findViewById(R.id.trust_list_view)).setAdapter(trustListAdapter);
        findViewById(R.id.clear_trust_list).setOnClickListener(this);
    }
}
