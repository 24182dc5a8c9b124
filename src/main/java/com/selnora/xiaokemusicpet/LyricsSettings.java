/*
 * Shows the lyric-background picker and writes the choice into the controller's shared
 * preferences, which LyricsView reads on its next update. A preset stores its color and clears the
 * transparent flag. The transparent entry only sets the flag and keeps the stored color, and the
 * last entry opens a hex input dialog.
 */
package com.selnora.xiaokemusicpet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.widget.EditText;

import java.util.Locale;

/** Preset, custom-color and transparent background options. */
final class LyricsSettings {
    static void show(Activity activity, LyricsController controller) {
        String[] labels = {"深棕", "炭黑", "奶油白", "雾蓝", "浅粉", "透明背景（只显示两行字）",
                "自定义颜色…"};
        int[] colors = {Color.rgb(45, 35, 31), Color.rgb(27, 29, 33), Color.rgb(255, 246, 226),
                Color.rgb(204, 225, 235), Color.rgb(255, 220, 228)};
        new AlertDialog.Builder(activity).setTitle("歌词背景")
                .setItems(labels, (dialog, selected) -> {
                    // Indices 0 to 4 map one-to-one onto colors, so labels and colors must stay in
                    // the same order; index 5 is the transparent entry and index 6 the custom one.
                    if (selected < colors.length) {
                        controller.preferences.edit().putInt("lyrics_background", colors[selected])
                                .putBoolean("lyrics_transparent", false).apply();
                    } else if (selected == 5) {
                        controller.preferences.edit().putBoolean("lyrics_transparent", true).apply();
                    } else custom(activity, controller);
                }).setNegativeButton("关闭", null).show();
    }

    private static void custom(Activity activity, LyricsController controller) {
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // Prefills the current color as uppercase hex; masking with 0xFFFFFF drops alpha, so
        // Color.rgb(45, 35, 31) shows as #2D231F.
        input.setText(String.format(Locale.ROOT, "#%06X",
                controller.preferences.getInt("lyrics_background", Color.rgb(45, 35, 31)) & 0xFFFFFF));
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        input.setPadding(padding, padding, padding, padding);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("自定义歌词背景")
                .setMessage("输入六位颜色，例如 #2D231F").setView(input)
                .setPositiveButton("应用", null).setNegativeButton("取消", null).create();
        // The positive button's listener is replaced after show, so invalid input keeps the dialog
        // open with an error instead of the default auto-dismiss.
        dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    String value = input.getText().toString().trim();
                    // Only # plus exactly six hex digits passes, so Color.parseColor never sees an
                    // eight-digit alpha form and the stored color is opaque.
                    if (!value.matches("#[0-9a-fA-F]{6}")) {
                        input.setError("请使用 # 加六位颜色");
                        return;
                    }
                    controller.preferences.edit().putInt("lyrics_background", Color.parseColor(value))
                            .putBoolean("lyrics_transparent", false).apply();
                    dialog.dismiss();
                }));
        dialog.show();
    }
}
