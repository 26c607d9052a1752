/*
 * Message dialog with an icon, main and detail text, OK and cancel buttons and an optional
 * delete-data checkbox row. Both constructors set the content view and find the views at once, so
 * the setters work before show; the constructor without a listener hides cancel. OK hands the
 * checkbox state to the listener, if there is one, then dismisses; cancel only dismisses.
 */
package cn.dalbenor.da.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dalbenor.device.R;

public class MessageBoxDialog extends Dialog implements View.OnClickListener {

    private Button cancelButton;

    public interface ConfirmListener {
        void onConfirm(boolean deleteData);
    }

    /**
     * Null when built with the two-argument constructor; onClick checks for that before calling
     * it.
     */
    private ConfirmListener listener;

    private TextView mainMessageView;
    private TextView detailView;
    private ImageView iconView;
    private LinearLayout deleteDataLayout;
    /**
     * Read only when OK is clicked, as the argument to onConfirm.
     */
    private CheckBox deleteDataCheckBox;

    public MessageBoxDialog(Context context, int themeResId) {
        super(context, themeResId);
        listener = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Setting the content view in the constructor, not in onCreate, is what lets initViews and
        // the setters reach the child views right away.
        View messageBoxView = inflater.inflate(R.layout.dialog_messagebox, null);
        setContentView(messageBoxView);
        initViews();
        cancelButton.setVisibility(View.GONE);
    }

    public MessageBoxDialog(Context context, ConfirmListener listener, int themeResId) {
        super(context, themeResId);
        this.listener = listener;
        LayoutInflater inflater = LayoutInflater.from(context);
        View messageBoxView = inflater.inflate(R.layout.dialog_messagebox, null);
        setContentView(messageBoxView);
        initViews();
    }

    /**
     * Must follow setContentView, since findViewById searches the dialog's current content.
     */
    private void initViews() {
        cancelButton = findViewById(R.id.btn_msgBox_Cancel);
        Button yesButton = findViewById(R.id.btn_msgBtn_OK);
        detailView = findViewById(R.id.tv_msgBox_detailedMsg);
        mainMessageView = findViewById(R.id.tv_msgBox_mainMsg);
        iconView = findViewById(R.id.iv_msgBox_Icon);
        deleteDataLayout = findViewById(R.id.ll_whether_delete_data);
        deleteDataCheckBox = findViewById(R.id.cb_whether_delete_data);
        yesButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public void setDeleteDataVisible(boolean isVisible) {
        // GONE removes the row entirely, so it takes no layout space.
        deleteDataLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void setWidth(int width) {
        Window window = this.getWindow();
        WindowManager.LayoutParams l = window.getAttributes();
        l.width = width;
        window.setAttributes(l);
    }

    public void setIconResource(int resourceId) {
        // The icon is set as the view background, so it stretches to the view's bounds.
        iconView.setBackgroundResource(resourceId);
    }

    public void setMessage(String mainMsg, String detailedMsg) {
        mainMessageView.setText(mainMsg);
        detailView.setText(detailedMsg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_msgBox_Cancel:
                dismiss();
                break;
            // The listener runs while the dialog is still showing; dismiss follows.
            case R.id.btn_msgBtn_OK:
                if (listener != null) {
                    listener.onConfirm(deleteDataCheckBox.isChecked());
                }
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back cancels; closing on outside touch is left to callers, as showMessageBox sets it.
        setCancelable(true);
        getWindow().setGravity(Gravity.CENTER);
    }
}
