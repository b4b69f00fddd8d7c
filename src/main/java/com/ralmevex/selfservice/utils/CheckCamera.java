/*
 * Reports whether the device declares any camera, whether front, back or external, through the
 * package manager's FEATURE_CAMERA_ANY system feature.
 */
package com.ralmevex.selfservice.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class CheckCamera
{
    /**
     * Check if this device has a camera
     * */
    public static Boolean CameraExist(Context context)
    {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)){
            return true;
        } else {
            return false;
        }
    }
}
