/*
 * States of a wrapped USB device. New wrappers start as ATTACHED, and a permission request sets
 * ON_REQUESTING.
 */
package com.garvano.api.streamapi.manager;

public enum DeviceState {
    UNATTACHED, GRANTED, DENIED, ATTACHED,
    DETACHED,
    ON_REQUESTING,OPENED;
}
