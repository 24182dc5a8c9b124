package com.selnora.xiaokemusicpet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: opens the settings screen as the launcher does, prints its text and saves a picture
 * of it to target/screens/main.png. With -Dcode=..., types the code, presses 激活 and prints the
 * screen again once the licence service has answered. Run only by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.selnora.xiaokemusicpet");
        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View screen = activity.getWindow().getDecorView();
        System.out.print("===== 小壳设置页 =====\n" + AppFixture.text(screen));
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream output = new FileOutputStream("target/screens/main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("画面已保存：target/screens/main.png");
        String code = System.getProperty("code", "");
        if (code.isEmpty()) return;
        ((EditText) AppFixture.find(screen, "管理员发放的授权码")).setText(code);
        AppFixture.find(screen, "激活").performClick();
        LicenseManager license = LicenseManager.get(activity);
        AppFixture.await(() -> !license.busy);
        System.out.print("===== 小壳设置页 =====\n" + AppFixture.text(screen));
    }
}
