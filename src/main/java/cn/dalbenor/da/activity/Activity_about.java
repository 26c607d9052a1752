/*
 * About screen that shows its layout and closes when the left button is tapped.
 */
package cn.dalbenor.da.activity;

import android.os.Bundle;
import android.view.View;

import cn.dalbenor.device.R;

/**
 * About page: the app's name; the left button closes it.
 */
public class Activity_about extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // finish() closes only this activity.
        findViewById(R.id.rl_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
