// Stand-in for the UserVoice Android SDK's configuration class: the app subclasses it with its own values.
package com.uservoice.uservoicesdk;

public abstract class b_2 {
    // topic id
    public abstract int bV();

    // forum id
    public abstract int bW();

    // path of the attachment sent with the contact form
    public abstract String bX();

    public abstract int getPrimaryColor();
}
