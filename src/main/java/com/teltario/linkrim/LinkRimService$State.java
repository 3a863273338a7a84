package com.teltario.linkrim;

public enum LinkRimService$State {
    INITIALIZED,
    AWAITING_CLIENT_CONNECTION,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED
}
