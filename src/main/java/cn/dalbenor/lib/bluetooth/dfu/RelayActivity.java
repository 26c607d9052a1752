package cn.dalbenor.lib.bluetooth.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RelayActivity extends Activity {

    static Activity hostActivity;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isTaskRoot()) {
            final Intent intent = new Intent(this, hostActivity.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(getIntent().getExtras()); // copy all extras
            intent.putExtra("cn.dalbenor.lib.bluetooth.dfu.extra.open_dfu", true);
            startActivity(intent);
        }

        finish();
    }
}
