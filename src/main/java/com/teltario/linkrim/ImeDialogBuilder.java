package com.teltario.linkrim;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class ImeDialogBuilder extends AlertDialog.Builder implements CompoundButton.OnCheckedChangeListener {
    final Context mContext;

    public ImeDialogBuilder(Context context) {
        super(context);
        mContext = context;
        CheckBox notShowAgain = new CheckBox(context);
        notShowAgain.setText(R.string.do_not_show_again);
        notShowAgain.setOnCheckedChangeListener(this);
        setTitle(R.string.app_name);
        setMessage(R.string.ime_dialog_message);
        setView(notShowAgain);
        setPositiveButton(R.string.ok, null);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mContext.getSharedPreferences("com.teltario.linkrim", Context.MODE_PRIVATE).edit()
                .putBoolean("show_ime_dialog", !isChecked).commit();
    }
}
