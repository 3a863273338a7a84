/*
 * Platform level that NotificationChannel picks once, in its constructor.
 */
package com.teltario.linkrim;

enum PCLinkManagerState {
    LOLLIPOP, KITKAT, NONE;
}
