package com.lansato.bleadmin;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.lansato.bleadmin.config.CloudConfig;
import com.lansato.bleadmin.ui.AdminFragmentActivity;
import com.lansato.bleadmin.ui.ForgotPassword1Activity;
import com.lansato.bleadmin.ui.ForgotPassword2Activity;
import com.lansato.bleadmin.ui.LoginActivity;
import com.lansato.bleadmin.ui.Register1Activity;
import com.lansato.bleadmin.ui.Register2Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.Function;
import org.robolectric.util.ReflectionHelpers;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import host.Host;
import server.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, register, forgotten password, leave from login. */
@RunWith(AccountJobsTest.Runner.class)
@Config(instrumentedPackages = "com.lansato.bleadmin.ui.LoginActivity")
public class AccountJobsTest extends AppTestBase {

    private static final String REFUSED = "获取失败,一个邮箱一天只能获取5次验证码且发送间隔为120秒";

    /** A wrong password is refused; the right one stores the account and closes the screen. */
    @Test
    public void loginStoresAccountOrRefusesWrongPassword() throws Exception {
        String email = register(newAddress());
        LoginActivity login = Host.launch(LoginActivity.class);
        type(login, R.id.user_name_input, email);
        type(login, R.id.user_password_input, PASSWORD + "x");
        assertEquals("登录失败，账号或者密码错误", toast(login, R.id.login));
        assertFalse(login.isFinishing());
        assertFalse(CloudConfig.getCloudConfig().getBoolean(login, "key_logined"));

        type(login, R.id.user_password_input, PASSWORD);
        login.findViewById(R.id.login).performClick();
        waitFor(login::isFinishing);
        assertTrue(CloudConfig.getCloudConfig().getBoolean(login, "key_logined"));
        assertEquals(email, CloudConfig.getCloudConfig().getString(login, "key_username"));
        assertEquals(PASSWORD, CloudConfig.getCloudConfig().getString(login, "key_password"));
    }

    /** 注册 on login, the address checked, a code mailed, step 2 opened with the address. */
    @Test
    public void registerStep1MailsCodeAndOpensStep2() throws Exception {
        Activity step1 = open(Host.launch(LoginActivity.class), R.id.register);
        assertTrue(step1 instanceof Register1Activity);
        assertEquals("请输入邮箱", toast(step1, R.id.next));
        type(step1, R.id.phoneNumber, "admin");
        assertEquals("邮箱不符合规范", toast(step1, R.id.next));

        String address = newAddress();
        type(step1, R.id.phoneNumber, address);
        assertEquals("获取成功", toast(step1, R.id.next));
        // the server mails a code to an address without an account only for verifyType "0"
        assertNotNull(CloudServer.lastCode(address));
        Activity step2 = Host.next(step1);
        assertTrue(step2 instanceof Register2Activity);
        assertEquals(address, text(step2, R.id.phone));
    }

    /** Countdown shown, the mailed code registers the account, login opened, the account logs in. */
    @Test
    public void registerStep2CountsDownAndRegisters() throws Exception {
        String address = newAddress();
        Register2Activity step2 = step2(step1(), address);
        TextView time = step2.findViewById(R.id.time);
        waitFor(() -> time.getText().toString().matches("1[01]\\dS"));
        assertFalse(time.isEnabled());

        fill(step2, CloudServer.lastCode(address));   // contact number left empty: it is optional
        assertEquals("注册成功", toast(step2, R.id.register));
        assertLoginOpened(step2);
        assertEquals(1, serverLogin(address, "pw1234"));
    }

    /** Register step 2's other answers: 2 address taken, 3 wrong code, 0 refused. */
    @Test
    public void registerStep2ToastsEachRefusal() throws Exception {
        String taken = registered();   // step 1 (verifyType "0") still mails a code to it
        Register2Activity step2 = step2(step1(), taken);
        fill(step2, CloudServer.lastCode(taken));
        assertEquals("邮箱已经被注册了", toast(step2, R.id.register));

        String fresh = newAddress();
        step2 = step2(step1(), fresh);
        fill(step2, wrong(CloudServer.lastCode(fresh)));
        assertEquals("验证码不正确", toast(step2, R.id.register));
        assertEquals(2, serverLogin(fresh, "pw1234"));

        // 0: the server refuses an empty e-mail; no screen opens step 2 without one, so it is started bare
        Register2Activity bare = Robolectric.buildActivity(Register2Activity.class).setup().get();
        fill(bare, "123456");
        assertEquals("注册失败", toast(bare, R.id.register));
    }

    /** 忘记密码 on login; a code only for a registered address (verifyType "1"). */
    @Test
    public void forgotStep1MailsCodeOnlyToRegisteredAddress() throws Exception {
        Activity forgot1 = open(Host.launch(LoginActivity.class), R.id.forget);
        assertTrue(forgot1 instanceof ForgotPassword1Activity);
        type(forgot1, R.id.phoneNumber, newAddress());
        assertEquals("该邮箱未注册", toastStaying(forgot1, R.id.next));

        String email = registered();
        type(forgot1, R.id.phoneNumber, email);
        assertEquals("获取成功", toast(forgot1, R.id.next));
        Activity forgot2 = Host.next(forgot1);
        assertTrue(forgot2 instanceof ForgotPassword2Activity);
        assertEquals(email, text(forgot2, R.id.phone));
    }

    /** Wrong code refused, the mailed code sets the new password; 2 for an address without account. */
    @Test
    public void forgotStep2SetsNewPasswordOrToastsRefusal() throws Exception {
        String email = registered();
        Activity forgot1 = open(Host.launch(LoginActivity.class), R.id.forget);
        type(forgot1, R.id.phoneNumber, email);
        assertEquals("获取成功", toast(forgot1, R.id.next));
        Activity forgot2 = Host.next(forgot1);
        String code = CloudServer.lastCode(email);

        fill(forgot2, wrong(code));
        assertEquals("密码修改失败，验证码不正确", toast(forgot2, R.id.register));
        fill(forgot2, code);
        assertEquals("密码修改成功", toast(forgot2, R.id.register));
        assertLoginOpened(forgot2);
        assertEquals(1, serverLogin(email, "pw1234"));
        assertEquals(2, serverLogin(email, PASSWORD));

        // step 1 never opens step 2 for an address without account: started with one
        Activity bare = Robolectric.buildActivity(ForgotPassword2Activity.class,
                new Intent().putExtra("phoneNumber", newAddress())).setup().get();
        fill(bare, "123456");
        assertEquals("账号未注册", toast(bare, R.id.register));
    }

    /** Back on login asks; 取消 leaves all as is, 确定 finishes every activity and logs out. */
    @Test
    public void leavingFromLoginAsksThenFinishesAll() throws Exception {
        System.clearProperty(Runner.EXIT);
        AdminFragmentActivity main = Host.launch(AdminFragmentActivity.class);
        Activity login = Host.next(main);
        CloudConfig.getCloudConfig().putBoolean(login, "key_logined", true);   // so that the reset shows

        login.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("确定退出门控管理？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertFalse(login.isFinishing() || main.isFinishing());
        assertTrue(CloudConfig.getCloudConfig().getBoolean(login, "key_logined"));

        login.onBackPressed();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> System.getProperty(Runner.EXIT) != null);
        assertTrue(login.isFinishing() && main.isFinishing());
        assertFalse(CloudConfig.getCloudConfig().getBoolean(login, "key_logined"));
        assertEquals("0", System.getProperty(Runner.EXIT));
    }

    /** LoginActivity's refusals, in order, each without a request. */
    @Test
    public void loginRefusesEmptyOrMalformedAccountAndEmptyPassword() throws Exception {
        LoginActivity login = Host.launch(LoginActivity.class);
        int dialogs = ShadowDialog.getShownDialogs().size();
        type(login, R.id.user_password_input, PASSWORD);
        assertEquals("请输入账号", toast(login, R.id.login));
        type(login, R.id.user_name_input, "admin@");
        assertEquals("账号不符合规范", toast(login, R.id.login));
        type(login, R.id.user_name_input, "admin@example.com");
        type(login, R.id.user_password_input, "  ");
        assertEquals("请输入密码", toast(login, R.id.login));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertFalse(login.isFinishing());
    }

    /** Register2Activity checks: code and both passwords, then equal passwords, then name, then address. */
    @Test
    public void register2ChecksFieldsInOrder() throws Exception {
        Register2Activity step2 = step2(step1(), newAddress());
        int dialogs = ShadowDialog.getShownDialogs().size();
        type(step2, R.id.editText_pwd1, "a1");
        type(step2, R.id.editText_pwd2, "b2");
        assertEquals("请输入密码和验证码", toast(step2, R.id.register));
        type(step2, R.id.editText_code, "123456");
        assertEquals("输入密码不一致", toast(step2, R.id.register));
        type(step2, R.id.editText_pwd2, "a1");
        assertEquals("请输入名称", toast(step2, R.id.register));
        type(step2, R.id.editText_name, "管理员");
        assertEquals("请输入地址", toast(step2, R.id.register));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /** Resending: only after the countdown; the server refuses a code within 120 s on both steps. */
    @Test
    public void resendAfterCountdownAndServerInterval() throws Exception {
        Activity step1 = step1();
        Register2Activity step2 = step2(step1, newAddress());
        TextView time = step2.findViewById(R.id.time);
        assertFalse(time.isEnabled());
        ReflectionHelpers.setField(step2, "verificationTime", 2);   // the app's 120 s, shortened
        waitFor(() -> time.isEnabled());
        assertEquals("重新获取验证码", time.getText().toString());

        assertEquals(REFUSED, toast(step2, R.id.time));   // the server's 120 s have not passed
        assertTrue(time.isEnabled());
        CloudServer.skip(121000);
        assertEquals("获取成功", toast(step2, R.id.time));
        assertFalse(time.isEnabled());
        waitFor(() -> time.getText().toString().matches("1[01]\\dS"));

        step2.onBackPressed();
        Host.returnResult(step2);
        assertEquals(REFUSED, toastStaying(step1, R.id.next));
    }

    // ---------------------------------------------------------------- helpers

    private static String registered() throws Exception {
        String email = register(newAddress());
        CloudServer.skip(121000);   // register() asked for a code: the next one may come at once
        return email;
    }

    private static Activity step1() {
        return open(Host.launch(LoginActivity.class), R.id.register);
    }

    private static Register2Activity step2(Activity step1, String address) throws Exception {
        type(step1, R.id.phoneNumber, address);
        assertEquals("获取成功", toast(step1, R.id.next));
        return (Register2Activity) Host.next(step1);
    }

    /** Fills the code and matching passwords, and on Register2Activity name and address. */
    private static void fill(Activity screen, String code) {
        type(screen, R.id.editText_code, code);
        type(screen, R.id.editText_pwd1, "pw1234");
        type(screen, R.id.editText_pwd2, "pw1234");
        if (screen instanceof Register2Activity) {
            type(screen, R.id.editText_name, "管理员");
            type(screen, R.id.editText_addr, "一号路");
        }
    }

    private static String wrong(String code) {
        return String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
    }

    private static Activity open(Activity from, int id) {
        from.findViewById(id).performClick();
        return Host.next(from);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Clicks the view and returns the toast it brings (at once or with the server's answer). */
    private static String toast(Activity screen, int id) throws Exception {
        int shown = ShadowToast.shownToastCount();
        screen.findViewById(id).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    /** As toast(), on a screen that must start no other. */
    private static String toastStaying(Activity screen, int id) throws Exception {
        while (shadowOf(screen).getNextStartedActivity() != null) {
            // what was started before
        }
        String text = toast(screen, id);
        assertNull(shadowOf(screen).getNextStartedActivity());
        return text;
    }

    private static void assertLoginOpened(Activity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    private static int serverLogin(String email, String password) throws Exception {
        return post("https://api.example:8443/tnserver/property_manager/login",
                new JSONObject().put("username", email).put("password", password)).getInt("status");
    }

    /**
     * The runner, with System.exit as LoginActivity calls it recorded in a system property instead of
     * ending the test JVM (Robolectric rewrites the call in the instrumented LoginActivity classes).
     */
    public static class Runner extends RobolectricTestRunner {
        static final String EXIT = "accountjobs.exit";

        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Collection<Interceptor> findInterceptors() {
            List<Interceptor> all = new ArrayList<>(super.findInterceptors());
            all.add(new Exit());
            return all;
        }
    }

    /** Robolectric makes it again inside the sandbox, so it has a public constructor without arguments. */
    public static class Exit extends Interceptor {
        public Exit() {
            super(new MethodRef(System.class, "exit"));
        }

        public static void exit(int status) {
            System.setProperty(Runner.EXIT, String.valueOf(status));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            return (theClass, value, params) -> {
                exit((Integer) params[0]);
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException,
                IllegalAccessException {
            return MethodHandles.lookup().findStatic(Exit.class, "exit", type);
        }
    }
}
