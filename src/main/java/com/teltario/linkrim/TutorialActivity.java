package com.teltario.linkrim;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TutorialActivity extends Activity {
    ViewPager viewPager;
    private TutorialPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);
        viewPager = (ViewPager) findViewById(R.id.pager);

        List<View> pages = new ArrayList<View>();
        for (String text : getResources().getStringArray(R.array.tutorial_pages)) {
            TextView page = new TextView(this);
            page.setText(text);
            pages.add(page);
        }
        pagerAdapter = new TutorialPagerAdapter(this, pages);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnKeyListener(new TutorialKeyListener(this));
        viewPager.setFocusableInTouchMode(true);
        viewPager.requestFocus();
    }

    @Override
    protected void onDestroy() {
        pagerAdapter.destroy();
        super.onDestroy();
    }
}
