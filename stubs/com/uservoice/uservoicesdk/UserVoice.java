// Stand-in for the UserVoice Android SDK's entry point: opens the forum and contact form as plain intents, no feedback server.
package com.uservoice.uservoicesdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class n {
    static b_2 config;

    public static void a(b_2 config, Context context) {
        n.config = config;
    }

    // help forum
    public static void j(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("uservoice://forum/" + config.bW()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // contact form with the attachment
    public static void k(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(config.bX())));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
