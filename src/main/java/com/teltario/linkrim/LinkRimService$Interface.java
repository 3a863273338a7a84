package com.teltario.linkrim;

public enum LinkRimService$Interface {
        NONE,
        USB,
        WIFI,
        WIFI_RX;
    }
