/*
 * Robolectric tests that drive the admin main screen's door-group and grant tabs against a server
 * reached over HTTP, then check rows, toasts, dialogs and the activity started next. The server
 * helpers (login, door, upload, account, grant, serverGrants) post JSON straight to the server to
 * set up accounts, doors and grants before the screen opens. The screen helpers (launch, tab, row,
 * pull, swipeItem, typePassword, confirm) act on views and then settle the main looper, because
 * answers come back on other threads. Every screen helper reads the `main` field, so each test
 * calls launch() first, directly or through openGroups / openGrants.
 */
package com.lansato.bleadmin;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lansato.bleadmin.config.CloudConfig;
import com.lansato.bleadmin.json.QueryAuthListResponseJson;
import com.lansato.bleadmin.sql.DatabaseHelper;
import com.lansato.bleadmin.ui.AboutActivity;
import com.lansato.bleadmin.ui.AdminFragmentActivity;
import com.lansato.bleadmin.ui.ApplyAuthActivity;
import com.lansato.bleadmin.ui.LoginActivity;
import com.lansato.bleadmin.ui.fragment.AuthFragment;
import com.lansato.bleadmin.ui.fragment.CollFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import host.Host;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import server.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Door groups, granted accesses, cancel / delete a grant, about and log out. */
@Config(qualifiers = "w360dp-h1600dp")   // a tall screen shows a page of grants at once
public class GrantJobsTest extends AppTestBase {

    /**
     * Base URL that every server helper appends its path to; only the verify call in
     * refusedCancelAndDeleteSayFailed uses another host.
     */
    private static final String SERVER = "https://server.example:8443/tnserver/";
    private static final String ADMIN = "admin@example.com";   // the account of stubs/server/groups.json
    /**
     * Must stay long: grant() computes 60 * DAY = 5,184,000,000 ms, which would overflow an int.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * The activity from the latest launch(); screen helpers that read it only work after launch().
     */
    private AdminFragmentActivity main;

    @Before
    public void freshDatabase() {
        // the app's one DatabaseHelper outlives a test, but Robolectric closes its database after each
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
    }

    // ------------------------------------------------------------------ jobs

    /** Groups from the server, the arrow expands / collapses, long press, pick a group, 授权. */
    @Test
    public void doorGroupsExpandAndGrantOneGroup() throws Exception {
        ExpandableListView list = openGroups();
        // Two groups, as served for the ADMIN account that openGroups registers.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        View first = groupRow(list, 0);
        assertEquals("1号楼", text(first, R.id.name));
        // The count of 2 matches the two doors openGroups uploads.
        assertEquals("2个门禁", text(first, R.id.total));
        // The check box stays hidden until a long press enters selection mode.
        assertEquals(View.GONE, first.findViewById(R.id.rightCheckBox).getVisibility());

        groupRow(list, 0).findViewById(R.id.arrow).performClick();   // ACTION_SETTING_EXPANDED
        // The expand runs through the main looper, so the list is read only after settling.
        settle();
        assertTrue(list.isGroupExpanded(0));
        // shows() needs a shown view of nonzero height, so door names that exist only inside a
        // collapsed group do not count.
        assertTrue(shows(list, "东门") && shows(list, "西门") && shows(list, "地址:一号楼"));
        groupRow(list, 0).findViewById(R.id.arrow).performClick();
        settle();
        assertFalse(list.isGroupExpanded(0));
        assertFalse(shows(list, "东门"));

        // The long press enters selection mode, which shows each group's check box.
        longPress(list, 0);
        assertEquals(View.VISIBLE, groupRow(list, 0).findViewById(R.id.rightCheckBox).getVisibility());
        // Position and id 0 both mean group 0, because all groups are collapsed and flat position
        // equals group position.
        list.performItemClick(groupRow(list, 0), 0, 0);
        settle();
        assertTrue(((CheckBox) groupRow(list, 0).findViewById(R.id.rightCheckBox)).isChecked());
        menu(1);   // 授权
        // The activity that the 授权 item started from main.
        Activity apply = Host.next(main);
        assertTrue(apply instanceof ApplyAuthActivity);
        // The two doors in upload order; the second was uploaded with only a gs_mac, and that
        // gs_mac is what the intent carries for it.
        assertEquals(Arrays.asList("0A1B2C3D4E5F6071", "A1B2C3D4E5F6"),
                apply.getIntent().getStringArrayListExtra("doorIds"));
        assertEquals(2, apply.getIntent().getIntegerArrayListExtra("ids").size());
        // 1 matches the addrType "1" that door() gives the uploaded doors.
        assertEquals(1, apply.getIntent().getIntExtra("group_addr_type", 0));
        // The apply screen opens with the group's name filled in as the grant name.
        assertEquals("1号楼", ((EditText) apply.findViewById(R.id.et_auth_name)).getText().toString());
    }

    /** 授权业主 lists grants 10 a page, effective / expired, pull to refresh, load more until 查无更多授权. */
    @Test
    public void grantsArePagedRefreshedAndLoadedToTheEnd() throws Exception {
        String email = account();
        long now = System.currentTimeMillis();
        // Twenty grants still running for 30 days; o21 is created last, so newest-first order puts
        // it at the top.
        for (int i = 1; i <= 20; i++) {
            grant(email, "o" + i + "@example.com", now + 30 * DAY);
        }
        grant(email, "o21@example.com", now - DAY);   // newest, ended yesterday
        // Only the first page of 10 of the 21 grants is expected.
        ListView list = openGrants(email, 10);
        assertEquals("o21@example.com", text(row(list, 0), R.id.name));
        // o21's end was yesterday, so its row shows 已失效, while the next row is still running.
        assertEquals("已失效", text(row(list, 0), R.id.auth_type));
        assertEquals("已生效", text(row(list, 1), R.id.auth_type));
        assertEquals("-1个门禁", text(row(list, 1), R.id.doorNum));

        // Created after the list loaded, so only the pull below can bring it in.
        grant(email, "o22@example.com", now + DAY);
        pull(list);
        waitFor(() -> "o22@example.com".equals(text(row(list, 0), R.id.name)));
        // Still 10 after the pull: the first page replaces the shown rows instead of adding to
        // them.
        assertEquals(10, count(list));

        // Page 2 brings the count to 20; the idle lets any toast appear before the check that the
        // end toast did not.
        loadMore(list);
        waitFor(() -> count(list) == 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse("查无更多授权".equals(ShadowToast.getTextOfLatestToast()));
        // Page 3 holds the last 2 of 22 grants (20 + o21 + o22), after which the end toast shows.
        loadMore(list);
        waitFor(() -> count(list) == 22);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("查无更多授权", ShadowToast.getTextOfLatestToast());
    }

    /** Grants on a main screen whose grants no poll loaded (authSuccess spent by an earlier one): a pull loads them. */
    @Test
    public void grantsNoPollLoadedComeWithAPull() throws Exception {
        String email = account();
        grant(email, "pulled@example.com", System.currentTimeMillis() + DAY);
        // A static field, so its value lives on from earlier tests; setting it false gives a
        // grants tab with nothing loaded by a poll.
        CollFragment.authSuccess = false;
        launch();
        tab(R.id.tab_auth);
        ListView list = (ListView) main.findViewById(R.id.listView);
        // Only the pull can load the grant here.
        pull(list);
        waitFor(() -> count(list) == 1 && "pulled@example.com".equals(text(row(list, 0), R.id.name)));
    }

    /** Tabs left before their answers, their pulls or their poll come back: nothing crashes, on any thread. */
    @Test
    public void tabsLeftBeforeTheirAnswersComeBackCrashNothing() throws Exception {
        // Exceptions from any thread land here instead of stopping the run, so every crash can be
        // checked at the end.
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            account();
            launch();
            pull((ListView) main.findViewById(R.id.listView));  // 已上传 asks again; its header is put back 5 s on
            answered();
            leaveFor(R.id.tab_group);                           // 门禁分组 asks for its groups
            Thread.sleep(500);
            leaveFor(R.id.tab_auth);                            // 授权业主 starts its poll
            pull((ListView) main.findViewById(R.id.listView));
            answered();                                         // the answers so far reach tabs that were left
            leaveFor(R.id.tab_group);
            for (int i = 0; i < 9; i++) {                       // past the poll's 8 s period (a java.util.Timer: real time)
                Thread.sleep(1000);
                settle();
            }
        } finally {
            // The earlier handler is put back even when a step throws, so later tests keep it.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Compared to an empty list so a failure prints the crashes.
        assertEquals(Collections.emptyList(), crashes);
    }

    /** Swipe item 0, wrong then right password, confirm: cancelled here and at the server. */
    @Test
    public void cancelGrantAsksPasswordAndConfirmation() throws Exception {
        String email = account();
        grant(email, "keep@example.com", System.currentTimeMillis() + DAY);
        grant(email, "cancel@example.com", System.currentTimeMillis() + DAY);
        ListView list = openGrants(email, 2);

        swipeItem(list, 0, 0);
        assertEquals("请输入登录密码，确认取消该授权信息", message(passwordDialog()));
        // The wrong password gives a toast; the swipe below has to open the password dialog again.
        typePassword("wrong");
        assertEquals("密码错误，请重新输入", ShadowToast.getTextOfLatestToast());
        swipeItem(list, 0, 0);
        typePassword(PASSWORD);
        confirm("请输入登录密码，确认取消该授权信息");
        waitFor(() -> "授权取消成功".equals(ShadowToast.getTextOfLatestToast()));
        // The cancelled row stays in the list, shown as not effective.
        assertEquals("已失效", text(row(list, 0), R.id.auth_type));
        assertEquals("已生效", text(row(list, 1), R.id.auth_type));
        JSONArray rows = serverGrants(email);
        // Server rows come in the same order: 0 is the cancelled status, 1 the kept one.
        assertEquals(0, rows.getJSONObject(0).getInt("status"));
        assertEquals(1, rows.getJSONObject(1).getInt("status"));
    }

    /** Swipe item 1, password, confirm: the grant is gone here and at the server. */
    @Test
    public void deleteGrantAsksPasswordAndConfirmation() throws Exception {
        String email = account();
        grant(email, "keep@example.com", System.currentTimeMillis() + DAY);
        grant(email, "delete@example.com", System.currentTimeMillis() + DAY);
        ListView list = openGrants(email, 2);

        swipeItem(list, 0, 1);
        assertEquals("请输入登录密码，确认删除该授权信息", message(passwordDialog()));
        typePassword(PASSWORD);
        confirm("请输入登录密码，确认删除该授权信息");
        waitFor(() -> "授权删除成功".equals(ShadowToast.getTextOfLatestToast()));
        // Only the kept row remains, both here and at the server.
        assertEquals(1, count(list));
        assertEquals("keep@example.com", text(row(list, 0), R.id.name));
        JSONArray rows = serverGrants(email);
        assertEquals(1, rows.length());
        assertEquals("keep@example.com", rows.getJSONObject(0).getString("ownerUsername"));
    }

    /** 关于 shows name and version; 退出登录 logs out and opens login again. */
    @Test
    public void aboutShowsVersionAndLogsOut() throws Exception {
        // A fresh account with no doors is enough for 关于 and 退出登录.
        loggedIn(register(newAddress()));
        launch();
        tab(R.id.tab_auth);
        // Item id 0 on the grants tab opens 关于.
        menu(0);   // 关于
        Activity about = Host.next(main);
        assertTrue(about instanceof AboutActivity);
        assertTrue(shows(about.getWindow().getDecorView(), "门控管理"));
        assertEquals("版本 1.0", text(about.getWindow().getDecorView(), R.id.version));

        about.findViewById(R.id.logout).performClick();
        // The logout button only finishes the about screen; what follows is checked once its
        // result reaches main.
        assertTrue(about.isFinishing());
        Host.returnResult(about);
        // After the result reaches main, the stored login flag is false and the login screen is
        // started.
        assertFalse(CloudConfig.getCloudConfig().getBoolean(main, "key_logined"));
        assertTrue(Host.next(main) instanceof LoginActivity);
    }

    // ------------------------------------------------------------------ rules

    /** AuthFragment: status 1 past its end and status 0 show not effective; item 0 on them does nothing; status 3 is left out. */
    @Test
    public void expiredCancelledAndSupervisionGrants() throws Exception {
        String email = account();
        long now = System.currentTimeMillis();
        // Created first, so with two later grants it ends up in the last row.
        grant(email, "cancelled@example.com", now + DAY);
        // Cancelled at the server directly, using the serial number that the server's list gives
        // for this grant.
        Request cancel = new Request.Builder().url(SERVER + "bluetooth/door/manager_auth/cancel")
                .put(RequestBody.create(MediaType.parse("application/json"), login(email)
                        .put("serialNumber", serverGrants(email).getJSONObject(0).getString("serialNumber")).toString()))
                .build();
        new OkHttpClient().newCall(cancel).execute().close();
        assertEquals(0, serverGrants(email).getJSONObject(0).getInt("status"));
        grant(email, "expired@example.com", now - DAY);
        grant(email, "active@example.com", now + DAY);
        // Newest first: active, expired, then cancelled.
        ListView list = openGrants(email, 3);
        assertEquals("已生效", text(row(list, 0), R.id.auth_type));
        assertEquals("已失效", text(row(list, 1), R.id.auth_type));
        assertEquals("已失效", text(row(list, 2), R.id.auth_type));

        Dialog before = ShadowDialog.getLatestDialog();
        swipeItem(list, 1, 0);
        // Item 0 on the expired row opens no dialog, so the latest dialog is still the one from
        // before.
        assertSame(before, ShadowDialog.getLatestDialog());   // no cancel for an expired grant
        // Delete is still offered on a row that is not effective.
        swipeItem(list, 1, 1);
        assertEquals("请输入登录密码，确认删除该授权信息", message(passwordDialog()));

        // the same answer with the active grant marked 3 (supervision): that row is not listed
        JSONObject answer = post(SERVER + "bluetooth/door/manager_auth/list",
                login(email).put("page", "1").put("rows", "10"));
        // Row 0 of the answer is the active grant, the newest.
        answer.getJSONObject("data").getJSONArray("rows").getJSONObject(0).put("status", 3);
        AuthFragment fragment = (AuthFragment) main.getSupportFragmentManager().findFragmentById(R.id.content);
        // With page set to 1 the parse replaces the shown rows: the 3 answered rows minus the
        // status-3 one leave 2, not 3 + 2.
        ReflectionHelpers.setField(fragment, "page", 1);
        // The private parse method is called with the account and the edited answer, so no network
        // answer can overwrite the edit.
        ReflectionHelpers.callInstanceMethod(fragment, "parseQueryAuthListResponseJson",
                ClassParameter.from(String.class, email),
                ClassParameter.from(QueryAuthListResponseJson.class, QueryAuthListResponseJson.parse(answer)));
        settle();
        assertEquals(2, count(list));
        assertEquals("expired@example.com", text(row(list, 0), R.id.name));
    }

    /** Cancel / delete the server refuses (password changed there): 失败 shown, row kept. */
    @Test
    public void refusedCancelAndDeleteSayFailed() throws Exception {
        String email = account();
        grant(email, "owner@example.com", System.currentTimeMillis() + DAY);
        ListView list = openGrants(email, 1);
        CloudServer.skip(121 * 1000L);   // the server sends one code per 120 s
        // A verification code is requested from another host; forget_pwd then uses the latest code
        // to set the server password to changed1.
        post("https://api.example:8443/tnserver/property_manager/verify",
                new JSONObject().put("email", email).put("verifyType", "1"));
        post(SERVER + "property_manager/forget_pwd", new JSONObject().put("userName", email)
                .put("verification", CloudServer.lastCode(email)).put("password", "changed1"));

        // The app still accepts PASSWORD locally; only the server, whose password changed, refuses
        // the cancel.
        swipeItem(list, 0, 0);
        typePassword(PASSWORD);
        confirm("请输入登录密码，确认取消该授权信息");
        waitFor(() -> "授权取消失败".equals(ShadowToast.getTextOfLatestToast()));
        // The refused cancel leaves the row effective.
        assertEquals("已生效", text(row(list, 0), R.id.auth_type));
        swipeItem(list, 0, 1);
        typePassword(PASSWORD);
        confirm("请输入登录密码，确认删除该授权信息");
        waitFor(() -> "授权删除失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, count(list));
    }

    /** GroupFragment: menu only in selection mode, empty group refused, nothing picked refused, one group at a time, leaving clears. */
    @Test
    public void groupSelectionRules() throws Exception {
        ExpandableListView list = openGroups();
        // Outside selection mode the group fragment adds no menu items.
        assertEquals(0, optionsMenu().size());
        longPress(list, 0);
        RoboMenu options = optionsMenu();
        assertEquals("取消授权", options.getItem(0).getTitle());
        assertEquals("授权", options.getItem(1).getTitle());
        // 授权 with no group picked is refused with a toast.
        menu(1);
        assertEquals("请勾选至少一个门禁设备", ShadowToast.getTextOfLatestToast());
        assertEquals("0个门禁", text(groupRow(list, 1), R.id.total));   // its door is not uploaded
        // A group with 0 doors cannot be picked: a toast shows and its box stays unchecked.
        list.performItemClick(groupRow(list, 1), 1, 1);
        settle();
        assertEquals("该分组没有门禁可授权", ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) groupRow(list, 1).findViewById(R.id.rightCheckBox)).isChecked());

        list.performItemClick(groupRow(list, 0), 0, 0);
        // Item id 0, 取消授权, leaves selection mode, so the boxes hide and the menu empties.
        menu(0);   // 取消授权: leaves selection mode, checks cleared
        settle();
        assertEquals(View.GONE, groupRow(list, 0).findViewById(R.id.rightCheckBox).getVisibility());
        assertEquals(0, optionsMenu().size());

        // the second group gets its door; picking it unpicks the first
        upload(ADMIN, door("1122334455667788", "", "物业门"));
        // Leaving and coming back rebuilds the groups tab so it asks for the counts again.
        tab(R.id.tab_auth);
        tab(R.id.tab_group);
        ExpandableListView again = (ExpandableListView) main.findViewById(R.id.listView);
        waitFor(() -> "1个门禁".equals(text(groupRow(again, 1), R.id.total)));
        longPress(again, 0);
        // A new selection mode starts with nothing picked; the earlier pick is not kept.
        assertFalse(((CheckBox) groupRow(again, 0).findViewById(R.id.rightCheckBox)).isChecked());
        again.performItemClick(groupRow(again, 0), 0, 0);
        // Picking group 1 unpicks group 0: only one group at a time.
        again.performItemClick(groupRow(again, 1), 1, 1);
        settle();
        assertFalse(((CheckBox) groupRow(again, 0).findViewById(R.id.rightCheckBox)).isChecked());
        menu(1);
        Activity apply = Host.next(main);
        assertEquals(Arrays.asList("1122334455667788"), apply.getIntent().getStringArrayListExtra("doorIds"));
        assertEquals("物业办公室", apply.getIntent().getStringExtra("group_name"));
        // 2 differs from the addrType "1" the door was uploaded with, so this value is the
        // group's.
        assertEquals(2, apply.getIntent().getIntExtra("group_addr_type", 0));
    }

    // ------------------------------------------------------------------ the server, from outside

    private static JSONObject login(String email) throws Exception {
        // Each call builds a new object, so fields put for one request never reach another.
        return new JSONObject().put("username", email).put("password", PASSWORD);
    }

    private static JSONObject door(String doorId, String gsMac, String name) throws Exception {
        // sn is "SN" plus the name's length, e.g. "大门" gives "SN2".
        return new JSONObject().put("doorId", doorId).put("gs_mac", gsMac).put("sn", "SN" + name.length())
                .put("mac", "").put("name", name).put("addr", "一号楼").put("addrType", "1").put("note", "");
    }

    private static void upload(String email, JSONObject... doors) throws Exception {
        // Fails at setup if the server lists any uploaded door under used.
        JSONObject answer = post(SERVER + "bluetooth/door", login(email).put("devices", new JSONArray(Arrays.asList(doors))));
        assertEquals(0, answer.getJSONObject("data").getJSONArray("used").length());
    }

    /** A fresh account holding one door, logged in. */
    private static String account() throws Exception {
        // One door whose id follows from the address, so grant() finds it again without storing
        // it.
        String email = register(newAddress());
        upload(email, door(doorOf(email), "", "大门"));
        loggedIn(email);
        return email;
    }

    private static String doorOf(String email) {
        // The mask turns a negative hash into its unsigned value, so the first 8 of 16 digits are
        // always 0; a hash of -1 gives "00000000FFFFFFFF".
        return String.format("%016X", email.hashCode() & 0xffffffffL);
    }

    private static void grant(String email, String owner, long end) throws Exception {
        // The grant starts 60 days before its end, so an end of now + DAY started 59 days ago.
        JSONObject answer = post(SERVER + "bluetooth/door/manager_auth", login(email).put("doorIds", doorOf(email))
                .put("owner", owner).put("startTime", String.valueOf(end - 60 * DAY)).put("endTime", String.valueOf(end))
                .put("remark", "").put("addrType", "3").put("addr", owner).put("ids", ""));
        assertEquals(1, answer.getInt("status"));
    }

    private static JSONArray serverGrants(String email) throws Exception {
        // No page or rows fields are sent; the tests read index 0 as the newest grant.
        return post(SERVER + "bluetooth/door/manager_auth/list", login(email)).getJSONObject("data").getJSONArray("rows");
    }

    // ------------------------------------------------------------------ the screen

    private ExpandableListView openGroups() throws Exception {
        // Two doors: one known only by doorId, the other only by gs_mac.
        loggedIn(register(ADMIN));
        upload(ADMIN, door("0A1B2C3D4E5F6071", "", "东门"), door("", "A1B2C3D4E5F6", "西门"));
        launch();
        tab(R.id.tab_group);
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.listView);
        // groupRow is null until the list is laid out, so both the count and the row are awaited.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2 && groupRow(list, 0) != null);
        return list;
    }

    private ListView openGrants(String email, int rows) throws Exception {
        launch();
        tab(R.id.tab_auth);
        ListView list = (ListView) main.findViewById(R.id.listView);
        // Waits for exactly `rows` data rows with the first one drawn, since row() gives null
        // before layout.
        waitFor(() -> count(list) == rows && row(list, 0) != null);
        return list;
    }

    /** The main screen; 采集信息 shows first and asks for the uploaded doors: its answer (onLoad stamps the header) comes before another tab. */
    private void launch() throws Exception {
        // The collect tab comes up first; waiting for its stamped header keeps its answer from
        // arriving after another tab is shown.
        main = Host.launch(AdminFragmentActivity.class);
        View coll = main.findViewById(R.id.listView);
        waitFor(() -> {
            ArrayList<View> stamped = new ArrayList<>();
            coll.findViewsWithText(stamped, "最近更新", View.FIND_VIEWS_WITH_TEXT);
            return !stamped.isEmpty();
        });
        settle();
    }

    private void tab(int id) throws Exception {
        ((RadioButton) main.findViewById(id)).performClick();
        settle();
    }

    /** Another tab shown at once: the answers that came back wait on the main looper until it runs. */
    private void leaveFor(int id) {
        ((RadioButton) main.findViewById(id)).performClick();
        // The fragment swap happens now without idling the looper, so answers already queued reach
        // the tab that was left.
        main.getSupportFragmentManager().executePendingTransactions();
    }

    /** The requests waiting on the main looper are sent, and their answers are back (not handled yet). */
    private static void answered() throws InterruptedException {
        // The first sleep lets requests queue, the idle sends them, and the second sleep lets
        // their answers come back without handling them.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
    }

    /** The options item with this id, chosen as the action bar hands it to the shown fragment. */
    private void menu(int id) {
        // The number is the item id the fragment checks, not a position: 0 is about or 取消授权, 1 is
        // 授权.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
    }

    private RoboMenu optionsMenu() {
        RoboMenu options = new RoboMenu(main);
        // The shown fragment fills a new menu; an empty menu means it added nothing. The inflater
        // passed is null.
        main.getSupportFragmentManager().findFragmentById(R.id.content).onCreateOptionsMenu(options, null);
        return options;
    }

    private static void longPress(ExpandableListView list, int group) throws Exception {
        // Position and id are both the group index, valid while every group is collapsed.
        list.getOnItemLongClickListener().onItemLongClick(list, groupRow(list, group), group, group);
        settle();
    }

    private static void settle() throws InterruptedException {
        // Ten rounds of 100 ms main-looper time with a 10 ms real sleep between them, about 1 s
        // simulated and 100 ms real, so background threads can post answers between rounds.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** The shown row of a group (groups are collapsed, so flat position = group position). */
    private static View groupRow(ExpandableListView list, int group) {
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        // Children are counted from the first visible row; a row scrolled off screen gives null.
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    /** The shown view of a data row of the swipe list: its list row 0 is the pull-to-refresh header. */
    private static ViewGroup row(ListView list, int position) {
        // The +1 skips the header: data row 0 is child 1 when the top of the list is shown.
        return (ViewGroup) list.getChildAt(position + 1 - list.getFirstVisiblePosition());
    }

    private static int count(ListView list) {
        // Only data rows are counted, not the pull header or the load-more footer.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** A tap on the swipe menu's item: the row holds its menu's item views first, then the adapter's view. */
    private static void swipeItem(ListView list, int position, int index) throws Exception {
        ((ViewGroup) row(list, position).getChildAt(0)).getChildAt(index).performClick();
        settle();
    }

    private static void pull(ListView list) {
        long t = SystemClock.uptimeMillis();
        // A drag down from y 10 to 600 at x 50: down, two moves, up, 50 ms apart.
        int[] ys = {10, 200, 400, 600};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + 50 * i, action, 50, ys[i], 0);
            list.dispatchTouchEvent(event);
            // Each obtained event is recycled once dispatched.
            event.recycle();
        }
    }

    /** A tap on the load-more footer (the list's last row). */
    private static void loadMore(ListView list) {
        // The adapter builds a new footer view for the last position, and its label is checked
        // before the click.
        ViewGroup footer = (ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list);
        assertEquals("查看更多", ((TextView) footer.getChildAt(0)).getText().toString());
        footer.getChildAt(0).performClick();
    }

    private static AlertDialog passwordDialog() {
        // Fails with a ClassCastException if the latest dialog is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void typePassword(String password) throws Exception {
        AlertDialog dialog = passwordDialog();
        // The first EditText found depth-first in the dialog takes the password, then the positive
        // button submits it.
        find(dialog.getWindow().getDecorView(), EditText.class).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The dialog_exit confirmation: its message, then 确定. */
    private static void confirm(String message) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The confirmation is the app's own layout, so its message is read by R.id.message, not
        // android.R.id.message.
        assertEquals(message, text(dialog.getWindow().getDecorView(), R.id.message));
        dialog.findViewById(R.id.ok).performClick();
        // Pressing ok must close the confirmation.
        assertFalse(dialog.isShowing());
    }

    private static String text(View root, int id) {
        // A null root gives null, so waitFor conditions can run before the row exists.
        return root == null ? null : ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean shows(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // Views that exist but are hidden or zero-height, such as children of a collapsed
            // group, do not count.
            if (view.isShown() && view.getHeight() > 0) {
                return true;
            }
        }
        return false;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Searches depth-first, the root first; the first match wins and null means none.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
