/*
 * Boots the app under Robolectric with native graphics on a fixed 360 by 640 dp mdpi screen. It
 * checks the application class and the configured login-name URL, then resolves the launcher
 * intent and sets up the login activity from that intent. It asserts that the form's views exist
 * and have the expected widget types. Finally it renders the decor view into a PNG under target,
 * so the screen can be inspected after the run.
 */
package com.valvalio.ec.unidesk.jt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valvalio.ec.unidesk.jt.datastore.CommonApplication;
import com.valvalio.ec.unidesk.jt.datastore.Constants;
import com.valvalio.ec.unidesk.jt.ui.activity.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The app's start: the launcher intent opens LoginActivity with CommonApplication from the manifest. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartTest {

    @Test
    public void launcherOpensTheLoginForm() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof CommonApplication);
        // Pins the configured address to the loopback host and port the tests use, so a build with
        // another address fails here first.
        assertEquals("http://127.0.0.1:18765/login/getUname", Constants.getInstance().getUnameUrl);

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        // setup() drives the activity through create, start, post-create, resume and visible, so
        // the views checked below are inflated and attached.
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        for (int id : new int[]{R.id.textRegion, R.id.editUsername, R.id.editPassword, R.id.editCaptcha,
                R.id.buttonSendCaptcha, R.id.switchImage, R.id.imageChooseBox}) {
            assertNotNull(login.findViewById(id));
        }
        assertTrue(login.findViewById(R.id.editUsername) instanceof EditText);
        assertTrue(login.findViewById(R.id.buttonSendCaptcha) instanceof Button);
        assertTrue(login.findViewById(R.id.textRegion) instanceof TextView);

        View root = login.getWindow().getDecorView();
        // The decor view has a real size only because setup() made it visible under the
        // qualifiers' screen size; a zero width or height would make createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/login-screen.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // Only proves the PNG was written with some content; the image itself is never compared.
        assertTrue(out.length() > 0);
    }
}
