/*
 * Lists the resolutions and pixel formats accepted by `IDevice.open`. Each carries the integer
 * code sent to native code through `toInt`.
 */
package com.garvano.api.streamapi.aurora;

public enum FrameFormat {
    /**
     * Code 0; `DeviceImpl.open` rejects the call only when all three formats are INVALID.
     */
    INVALID(0),
    //IR
    RES_400X640_IR_8BIT(400),
    RES_400X640_IR_16BIT(401),
    RES_480X640_IR_16BIT(402),

    //RGB and IR
    RES_480X640_RGB_JPEG(410),
    RES_800X1280_IR_8BIT(800),
    RES_800X1280_IR_16BIT(801),
    RES_960X1280_RGB_JPEG(910),

    //Depth
    RES_400X640_DEPTH_16BIT(0x500),
    RES_480X640_DEPTH_16BIT(0x501),
    RES_800X1280_DEPTH_16BIT(0x502);

    private int value;
    FrameFormat(int value) {
        this.value = value;
    }

    public int toInt() {
        return this.value;
    }
}
