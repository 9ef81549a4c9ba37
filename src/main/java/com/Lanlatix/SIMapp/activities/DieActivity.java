/*
 * Finishes immediately with RESULT_CANCELED, after the base class has registered its finish
 * receiver.
 */
package com.Lanlatix.SIMapp.activities;

import android.os.Bundle;

public class DieActivity extends DefaultActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setResult(RESULT_CANCELED);
        finish();

    }

}
