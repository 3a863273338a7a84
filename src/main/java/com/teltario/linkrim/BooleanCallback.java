/*
 * Single-method callback through which a caller is told whether something is now enabled.
 */
package com.teltario.linkrim;

public interface BooleanCallback {
    void onToggle(boolean enabled);
}
