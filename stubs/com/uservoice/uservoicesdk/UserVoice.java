// Stand-in for the UserVoice Android SDK's entry point: opens the forum and contact form as plain intents, no feedback server.
package com.uservoice.uservoicesdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class UserVoice {
    static Config config;

    public static void init(Config config, Context context) {
        UserVoice.config = config;
    }

    public static void openForum(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("uservoice://forum/" + config.getForumId()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openContactForm(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(config.getAttachmentPath())));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
