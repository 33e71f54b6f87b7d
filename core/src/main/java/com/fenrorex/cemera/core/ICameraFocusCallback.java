/*
 * Reports a focus point in touch coordinates and whether to show it.
 */
package com.fenrorex.cemera.core;

public interface ICameraFocusCallback {
    void onCameraFocus(float eventX, float eventY, boolean isFocus);
}
