/*
 * Map key that identifies a notification by its channel, package name and id.
 */
package com.teltario.linkrim;

class PackageIdKey{
    final NotificationChannel channel;
    private String packageName;
    private int id;

    public PackageIdKey(final NotificationChannel channel, String packageName, int id) {
        this.channel = channel;
        this.packageName = packageName;
        this.id = id;
    }

    private NotificationChannel getChannel() {
        return channel;
    }

    /**
     * Two keys are equal when their channels are equal, their ids match and their package names
     * are both null or equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (! (obj instanceof PackageIdKey))
            return false;
        PackageIdKey other = (PackageIdKey)obj;
        if (!getChannel().equals(other.getChannel()))
            return false;
        if (id != other.id)
            return false;
        if (packageName == null) {
            if (other.packageName != null)
                return false;
        } else if (!packageName.equals(other.packageName))
            return false;
        return true;
    }

    /**
     * Hashes the same three fields that equals compares, so equal keys always get equal hashes;
     * with channel hash h, id 5 and no package name the result is ((31 + h) * 31 + 5) * 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + getChannel().hashCode();
        result = prime * result + id;
        result = prime * result + ((packageName == null) ? 0 : packageName.hashCode());
        return result;
    }

}
