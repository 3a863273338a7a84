package com.teltario.linkrim;

/**
 * Holds a title and an array of item strings, tied to a NotificationChannel.
 */
class TitledItems {
    final NotificationChannel channel;
    String title;
    String[] items;

    public TitledItems(final NotificationChannel channel, String title, String[] items) {
        this.channel = channel;
        this.title = title;
        this.items = items;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public String[] getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }
}
