package com.zenlario.risaleinur.activity;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.zenlario.risaleinur.R;
import com.zenlario.risaleinur.service.LocaleHelper;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;

/**
 * Base of the app's activities: each is created in the stored app language, and can show a short
 * snackbar or an error dialog.
 */
public abstract class LocaleAppCompatActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.onAttach(base));
    }

    public void showSnackbar(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * A dialog with the message and an OK button that calls onOk.
     */
    public void showErrorAlertDialog(String message, DialogInterface.OnClickListener onOk) {
        new MaterialAlertDialogBuilder(this, R.style.Theme_MyApp_Dialog_Alert)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }
}
