// Stand-in for the UserVoice Android SDK's configuration class: the app subclasses it with its own values.
package com.uservoice.uservoicesdk;

public abstract class Config {
    public abstract int getTopicId();

    public abstract int getForumId();

    // path of the attachment sent with the contact form
    public abstract String getAttachmentPath();

    public abstract int getPrimaryColor();
}
