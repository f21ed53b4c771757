/*
 * USB camera kinds. Each shared constant holds a mutable device name that defaults to NULL.
 */
package com.garvano.api.streamapi.aurora;

public enum UsbType {
    IR,
    RGB,

    UNDEFINE;

    private String mDeviceName = "NULL";

    public String getDeviceName() {
        return this.mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
    }

}
