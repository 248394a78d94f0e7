package com.valvalio.ec.unidesk.jt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.valvalio.ec.unidesk.jt.ui.activity.login.LoginActivity;
import com.valvalio.ec.unidesk.jt.ui.wheel.WheelView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import backend.BackEnd;

/** What the job tests share: the stand-in back end, waiting for replies, and a login as a user does it. */
public final class TestSupport {
    private TestSupport() {
    }

    /** The stand-in back end, started once for the JVM and set back to its data file. */
    public static BackEnd server() throws Exception {
        BackEnd b = BackEnd.shared();
        b.reset();
        return b;
    }

    /** Runs the main looper until the condition holds (replies come from worker threads); fails after 10 s. */
    public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Picks province and city on the login screen's region wheels, as a user does. */
    public static void chooseRegion(Activity login, int province, int city) {
        ((View) login.findViewById(R.id.textRegion).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((WheelView) sheet.findViewById(R.id.wheelProvince)).setCurrentItem(province, false);
        ((WheelView) sheet.findViewById(R.id.wheelCity)).setCurrentItem(city, false);
        sheet.findViewById(R.id.confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The login screen as the launcher opens it. */
    public static Activity startLogin() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    /**
     * Logs in with staff id and password (a staff that needs no SMS code) from the launcher, and returns
     * the intent of the desk the login screen starts.
     */
    public static Intent loginAs(String staffId, String password, int province, int city) throws Exception {
        Activity login = startLogin();
        login.findViewById(R.id.switchImage).performClick();
        chooseRegion(login, province, city);
        ((EditText) login.findViewById(R.id.editUsername)).setText(staffId);
        ((EditText) login.findViewById(R.id.editPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        idleUntil("the desk to open", () -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Clicks a view as a user does and lets the main looper run. */
    public static void click(View v) {
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Edits one part of the stand-in back end's data as JSON text, as if the back office had changed it
     * (the back end's Gson classes live outside the test sandbox, hence the reflection).
     */
    public static void editServer(String key, UnaryOperator<String> edit) throws Exception {
        Field f = BackEnd.class.getDeclaredField("data");
        f.setAccessible(true);
        Object data = f.get(BackEnd.shared());
        ClassLoader cl = BackEnd.class.getClassLoader();
        Object part = data.getClass().getMethod("get", String.class).invoke(data, key);
        Object edited = Class.forName("com.google.gson.JsonParser", true, cl).getMethod("parseString", String.class)
                .invoke(null, edit.apply(part.toString()));
        data.getClass().getMethod("add", String.class, Class.forName("com.google.gson.JsonElement", true, cl))
                .invoke(data, key, edited);
    }
}
