package com.teltario.linkrim;

import android.widget.CompoundButton;

class CtaCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final LinkRimActivity activity;

    CtaCheckedListener(LinkRimActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.ctaRemembered = isChecked;
    }
}
