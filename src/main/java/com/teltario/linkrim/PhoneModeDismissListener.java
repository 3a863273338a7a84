package com.teltario.linkrim;

class PhoneModeDismissListener implements Runnable {
    final LinkRimActivity activity;

    PhoneModeDismissListener(LinkRimActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.finish();
    }
}
