/*
 * Builds a dialog that announces a new version, showing the current version name and the notes
 * taken from UpdateConfig. Its single button opens the config's address in a browser. If no
 * activity can take that address, or the launch is refused, a toast explains the problem instead.
 */
package com.github.kr328.clash.updates;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public final class UpdatePrompt {
    public static final UpdatePrompt INSTANCE = new UpdatePrompt();

    private UpdatePrompt() {
    }

    /**
     * Returns the created dialog without displaying it, so the caller must call show on it.
     */
    public AlertDialog show(Activity activity, UpdateConfig config, String currentVersionName) {
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle("发现新版本 " + config.getVersion())
                .setMessage("当前版本：" + currentVersionName + "\n\n更新内容\n" + config.getNotes())
                .setCancelable(false)
                .setPositiveButton("更新", (button, which) -> openUpdateAddress(config, activity))
                .create();
        // setCancelable(false) already blocks the back key. This also blocks taps outside the
        // dialog, so the button is the only way out.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private void openUpdateAddress(UpdateConfig config, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.getAddress()));
        // BROWSABLE limits matches to activities that accept links opened from a browser.
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );

        // Each failure is caught and shown as a toast, so a missing or refused browser does not
        // crash the activity.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException error) {
            Toast.makeText(activity, "未找到系统浏览器，请先安装或启用浏览器", Toast.LENGTH_LONG).show();
        } catch (SecurityException error) {
            Toast.makeText(activity, "系统无法打开更新地址，请检查浏览器设置", Toast.LENGTH_LONG).show();
        }
    }
}
