package com.welrovel.tv;

import android.app.admin.DeviceAdminReceiver;

/** Device-admin receiver with no custom callbacks. */
public class TvDeviceAdminReceiver extends DeviceAdminReceiver {
}
