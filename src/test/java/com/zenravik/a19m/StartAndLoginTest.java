/*
 * Walks the login screens and MainActivity's navigation as a user would, then checks what lands in
 * the UserPrefs preferences and which activity is started next. Each activity is built on its own
 * with Robolectric, and the intent a screen records as started is passed to the next
 * buildActivity. That chains phone entry, code entry and password login by hand. The server handle
 * returned by TestSupport.start gives the SMS code issued for a phone, so tests can enter the
 * right code or a wrong one. A last test draws RoundedImageView with native graphics to check how
 * a bitmap is scaled.
 */
package com.zenravik.a19m;

import static com.zenravik.a19m.TestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.zenravik.a19m.Fragment.ClassFragment;
import com.zenravik.a19m.Fragment.MyFragment;
import com.zenravik.a19m.Fragment.SoundFragment;
import com.zenravik.a19m.Toolroom.RoundedImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The start (MainActivity's tabs, 我的) and the phone and password logins, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp-mdpi")
public class StartAndLoginTest {
    /**
     * Eleven digits; the last four, 5678, make up the default nickname 用户5678 after a phone login.
     */
    private static final String PHONE = "13912345678";
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Reassigned in each setUp, so smsCode reads the codes issued during the current test.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = TestSupport.start();
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Consumes the next started intent and returns its class name, or null when nothing was
        // started.
        return i == null ? null : i.getComponent().getClassName();
    }

    /** LoginActivity with an accepted phone → the SendcodeActivity it opens, code sent. */
    private SendcodeActivity sendcode() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(ctx, LoginActivity.class)).setup().get();
        type(login, R.id.et_phone, PHONE);
        ((CheckBox) login.findViewById(R.id.cb_agree)).setChecked(true);
        login.findViewById(R.id.btn_login).performClick();
        // A valid phone with the agreement checked finishes the login screen and starts the code
        // screen with the phone as an extra.
        assertTrue(login.isFinishing());
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(PHONE, intent.getStringExtra("phone"));
        SendcodeActivity a = Robolectric.buildActivity(SendcodeActivity.class, intent).setup().get();
        // Opening the code screen sends the code request, and settle lets its answer and toast
        // arrive.
        settle();
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        return a;
    }

    private static void enterCode(SendcodeActivity a, String code) {
        int[] boxes = {R.id.et_code1, R.id.et_code2, R.id.et_code3, R.id.et_code4};
        // One digit goes into each of the four boxes, so code needs at least four characters.
        for (int i = 0; i < 4; i++) type(a, boxes[i], code.substring(i, i + 1));
        a.findViewById(R.id.bt_login).performClick();
        settle();
    }

    @Test
    public void phoneLoginWithTheIssuedCodeSavesTheUserAndOpensMain() {
        SendcodeActivity a = sendcode();
        enterCode(a, server.smsCode(PHONE));
        assertTrue(prefs().getInt("id", 0) > 0);
        assertFalse(prefs().getString("token", "").isEmpty());
        assertEquals("用户5678", prefs().getString("nickname", ""));
        assertEquals(MainActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void wrongCodeShowsTheServersMessageAndSavesNothing() {
        SendcodeActivity a = sendcode();
        String code = server.smsCode(PHONE);
        // Adds 1 modulo 10000 and pads to four digits, so the result always differs from the
        // issued code: "0123" becomes "0124", and "9999" becomes "0000".
        enterCode(a, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs().getInt("id", 0));
        assertNull(next(a));
    }

    @Test
    public void gatewayErrorOnTheCodeRequestIsShown() {
        // Sends the code request to a server that answers 502 with an HTML page.
        System.setProperty("a19m.baseUrl", TestSupport.serve(502, call -> "<html><body>502 Bad Gateway</body></html>"));
        Robolectric.buildActivity(SendcodeActivity.class, new Intent(ctx, SendcodeActivity.class).putExtra("phone", PHONE)).setup();
        settle();
        // The toast reports the HTTP status rather than failing on the HTML body.
        assertEquals("请求未成功: 502", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void passwordLoginRefusesWrongPasswordThenLogsIn() {
        SendcodeActivity code = sendcode();
        code.findViewById(R.id.joinPwd).performClick();
        // The intent started by joinPwd is used to build the password screen.
        Activity a = Robolectric.buildActivity(LoginpwdActivity.class, shadowOf(code).getNextStartedActivity()).setup().get();
        type(a, R.id.et_username, "test");
        a.findViewById(R.id.btn_login).performClick();
        // The toast appears with no settle, so an empty password is refused before any request is
        // made.
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());

        type(a, R.id.et_pwd, "wrong");
        a.findViewById(R.id.btn_login).performClick();
        settle();
        assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast());
        // A wrong password leaves no user id saved and starts no screen.
        assertEquals(0, prefs().getInt("id", 0));
        assertNull(next(a));

        type(a, R.id.et_pwd, "123456");
        a.findViewById(R.id.btn_login).performClick();
        settle();
        assertEquals("测试用户", prefs().getString("nickname", ""));
        assertEquals(100, prefs().getInt("money", 0));
        assertFalse(prefs().getString("token", "").isEmpty());
        assertEquals(MainActivity.class.getName(), next(a));
    }

    @Test
    public void loginRefusesBadPhoneAndUncheckedAgreement() {
        Activity a = Robolectric.buildActivity(LoginActivity.class, new Intent(ctx, LoginActivity.class)).setup().get();
        // Seven digits count as a bad phone number even with the agreement checked.
        type(a, R.id.et_phone, "1391234");
        ((CheckBox) a.findViewById(R.id.cb_agree)).setChecked(true);
        a.findViewById(R.id.btn_login).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        type(a, R.id.et_phone, PHONE);
        ((CheckBox) a.findViewById(R.id.cb_agree)).setChecked(false);
        a.findViewById(R.id.btn_login).performClick();
        assertEquals("请先同意用户协议", ShadowToast.getTextOfLatestToast());
        assertNull(next(a));
        // Neither refusal finishes the login screen or starts another one.
        assertFalse(a.isFinishing());
    }

    private static Fragment shown(MainActivity a) {
        Fragment visible = null;
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                // Fails as soon as a second fragment is not hidden; returns null when every
                // fragment is hidden.
                assertNull("one fragment shown", visible);
                visible = f;
            }
        }
        return visible;
    }

    @Test
    public void navigationShowsEachFragmentCreatedOnce() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        Fragment classroom = shown(a);
        assertTrue(classroom instanceof ClassFragment);
        a.findViewById(R.id.sound).performClick();
        settle();
        assertTrue(shown(a) instanceof SoundFragment);
        a.findViewById(R.id.my).performClick();
        settle();
        assertTrue(shown(a) instanceof MyFragment);
        a.findViewById(R.id.classroom).performClick();
        settle();
        // The first tab shows the very same ClassFragment instance, and exactly three fragments
        // exist, so tabs hide and show fragments instead of recreating them.
        assertEquals(classroom, shown(a));
        assertEquals(3, a.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void myPageGuidesToLoginThenShowsNameAndBalanceAndOpensRows() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        a.findViewById(R.id.my).performClick();
        settle();
        assertEquals("未登录", ((TextView) a.findViewById(R.id.nickname)).getText().toString());
        a.findViewById(R.id.layout_my_dynamic).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's positive button leads a logged-out user to the login screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(LoginActivity.class.getName(), next(a));

        TestSupport.login(ctx, "test", "123456");
        // A pause and resume make the page read the login stored by TestSupport.login.
        c.pause().resume();
        assertEquals("测试用户", ((TextView) a.findViewById(R.id.nickname)).getText().toString());
        assertEquals("100", ((TextView) a.findViewById(R.id.money)).getText().toString());
        // rows and screens are parallel arrays: each row at index i must open the screen at the
        // same index.
        int[] rows = {R.id.layout_my_dynamic, R.id.layout_my_stow_dynamic, R.id.my_recharge};
        Class<?>[] screens = {MyDynamicActivity.class, StowDynamicListActivity.class, MyRechargeActivity.class};
        for (int i = 0; i < 3; i++) {
            a.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), next(a));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void avatarBitmapIsScaledToTheView() {
        Bitmap picture = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // Left half red, right half blue: the blue rectangle covers x from 64 to 128.
        new Canvas(picture).drawRect(64, 0, 128, 128, blue);
        RoundedImageView avatar = new RoundedImageView(ctx);
        avatar.setImageBitmap(picture);
        // The view is 64 by 64, half the bitmap's size on each side.
        avatar.layout(0, 0, 64, 64);
        Bitmap shown = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        avatar.draw(new Canvas(shown));
        // Scaled by one half, view x 16 maps to bitmap x 32 (red) and view x 48 maps to x 96
        // (blue); an unscaled draw would map x 48 to x 48, which is red.
        assertEquals(Color.RED, shown.getPixel(16, 32));
        assertEquals(Color.BLUE, shown.getPixel(48, 32));
    }
}
