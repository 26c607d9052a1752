/*
 * Two-button dialog that asks whether to exit or keep running in the background. onCreate loads
 * the layout and routes both buttons to onClick, which reports the choice to the listener and then
 * dismisses.
 */
package cn.dalbenor.da.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import cn.dalbenor.device.R;

public class ExitConfirmDialog extends Dialog implements View.OnClickListener {

    ExitListener listener;

    public ExitConfirmDialog(Context context, int themeResId, ExitListener listener) {
        super(context, themeResId);
        this.listener = listener;
    }

    /**
     * Reads the window attributes, changes only the width in pixels and writes them back so the
     * window applies it.
     */
    public void setWidth(int width) {
        Window window = this.getWindow();
        WindowManager.LayoutParams l = window.getAttributes();
        l.width = width;
        window.setAttributes(l);
    }

    @Override
    public void onClick(View v) {
        // The listener must be non-null, as it is called without a check before dismiss.
        switch (v.getId()) {
            case R.id.bn_runInBackground:
                listener.onRunInBackground();
                dismiss();
                break;
            case R.id.bn_Exit:
                listener.onExit();
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_exit_confirm);

        View runInBgBn = findViewById(R.id.bn_runInBackground);
        runInBgBn.setOnClickListener(this);

        View exitBn = findViewById(R.id.bn_Exit);
        exitBn.setOnClickListener(this);

        // Back cancels without calling either listener method.
        setCancelable(true);
        getWindow().setGravity(Gravity.CENTER);
    }

    public interface ExitListener {
        void onExit();

        void onRunInBackground();
    }
}
