/*
 * Starts ModemPanicReporterService by its class for any broadcast it is given, without checking
 * the intent's action.
 */
package com.motorola.modempanicreporter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Starts the service at boot, so that it begins watching the panic report directory.
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, ModemPanicReporterService.class));
    }
}
