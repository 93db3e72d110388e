/*
 * Common AppCompatActivity base; its onCreate only delegates to the superclass.
 */
package com.vallanex.bledemo.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MyBaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
