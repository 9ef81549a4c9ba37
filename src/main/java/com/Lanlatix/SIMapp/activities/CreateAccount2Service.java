/*
 * JSONGetService subclass that keeps a MainActivity reference and does nothing on a timeout or any
 * other error.
 */
package com.Lanlatix.SIMapp.activities;

import com.Lanlatix.SIMapp.utils.JSONGetService;

class CreateAccount2Service extends JSONGetService {

    final MainActivity activity;

    CreateAccount2Service(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onTimeoutError() {

    }

    @Override
    protected void onGenericError() {

    }
}
