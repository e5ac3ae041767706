/*
 * Shows the manager's paged list of owner authorizations, fetched from the cloud server, and lets
 * the manager cancel or delete one by swiping its row. A fetch starts when another screen sets
 * CollFragment.authSuccess. That starts a timer that posts the stored credentials to mHandler
 * every 8 seconds until a reply parses as JSON, while pull-to-refresh and load-more post the same
 * message once. The handler calls attemptGetAuth, whose reply fills items through
 * parseQueryAuthListResponseJson and advances page. Cancel and delete pass a password dialog, then
 * a confirm dialog, then a request keyed by the row's serial number, and on success they edit
 * items in place.
 */
package com.lansato.bleadmin.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lansato.bleadmin.R;
import com.lansato.bleadmin.config.CloudConfig;
import com.lansato.bleadmin.data.CmdHelper;
import com.lansato.bleadmin.http.OkHttpRequest;
import com.lansato.bleadmin.http.OkHttpSingleton;
import com.lansato.bleadmin.http.StringParser;
import com.lansato.bleadmin.http.WRTCallback;
import com.lansato.bleadmin.json.DeleteAuthJson;
import com.lansato.bleadmin.json.QueryAuthListJson;
import com.lansato.bleadmin.json.QueryAuthListResponseJson;
import com.lansato.bleadmin.ui.AboutActivity;
import com.lansato.bleadmin.ui.AdminFragmentActivity;
import com.lansato.bleadmin.ui.LoginActivity;
import com.lansato.bleadmin.ui.fragment.adapter.AuthAdapter;
import com.lansato.bleadmin.ui.fragment.adapter.item.AuthAdapterItem;
import com.lansato.bleadmin.util.L;
import com.lansato.bleadmin.util.T;
import com.lansato.bleadmin.view.PullToRefreshSwipeMenuListView;
import com.lansato.bleadmin.view.pulltorefresh.RefreshTime;
import com.lansato.bleadmin.view.swipemenulistview.SwipeMenu;
import com.lansato.bleadmin.view.swipemenulistview.SwipeMenuCreator;
import com.lansato.bleadmin.view.swipemenulistview.SwipeMenuItem;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthFragment extends Fragment implements PullToRefreshSwipeMenuListView.IXListViewListener {

    /**
     * Request code for the login screen; onActivityResult sends the login broadcast whatever
     * result that screen returns.
     */
    public static final int REQUEST_LOGIN = 2;
    /**
     * Request code for the system Bluetooth-enable prompt; a cancelled result closes the host
     * activity.
     */
    public static final int REQUEST_ENABLE_BT = 1;
    /**
     * Request code for the About screen; a RESULT_OK from it is handled as a logout.
     */
    public static final int REQUEST_LOGOUT = 3;

    //授权取消和删除
    private static final int AUTH_CANCEL = 0;//授权取消
    /**
     * These values travel unchanged through showDialog into showConfirmDialog, whose ok button
     * switches on them to pick mgrCancel or mgrDel.
     */
    private static final int AUTH_CANCEL_AND_DEL = 1; //授权删除

    private static final int CTRL_MGR_CANCEL = 0;
    private static final int CTRL_MGR_DEL = 1;

    private PullToRefreshSwipeMenuListView mListView;
    private AuthAdapter adapter;
    /**
     * Backing list shared with the adapter. It is cleared only when page 1 arrives, shrunk on
     * delete and edited in place on cancel, and each change is followed by notifyDataSetChanged.
     */
    private ArrayList<AuthAdapterItem> items = new ArrayList<>();
    private ActionBar actionBar;
    /**
     * One progress dialog reused by cancel and delete; each request's failure and reply callbacks
     * dismiss it.
     */
    private ProgressDialog refreshDialog;
    private static final String TAG = "AuthFragment";

    private View rootView;
    /**
     * True until the first onResume that finds Bluetooth on, so the login check there runs once;
     * after logout it is set false because the login screen is launched directly.
     */
    private boolean booMain = true;

    /**
     * Reused by showToast so a new message replaces the one already showing.
     */
    private Toast mToast;

    /**
     * Next page to request, counting from 1; reset to 1 by onRefresh and by the authSuccess path,
     * and incremented after each successful list reply.
     */
    private int page = 1;
    /**
     * Page count from the last reply; onLoadMore stops requesting once page passes it.
     */
    private int totalPage = 1;
    /**
     * Non-null only while polling; stop() cancels and clears it so getAuth can start a new one.
     */
    private Timer timer;
    // Made with the fragment: a pull or load-more uses it before any poll has started.
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 carries the stored username and password from refresh() or a timer tick,
            // so the fetch is started on the handler's thread rather than on the timer thread.
            if (msg.what == 1) {
                Bundle bundle = msg.getData();
                String username = bundle.getString("username", "");
                String password = bundle.getString("password", "");
                attemptGetAuth(username, password);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the About entry never appears.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs on every view creation because the action bar belongs to the host activity, which
        // other screens share.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle("授权业主");
        actionBar.show();

        // The inflated view is kept in a field and reused when the fragment's view is rebuilt, so
        // the list, adapter and listeners are set up once and items survive.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_auth, null);
            mListView = rootView.findViewById(R.id.listView);
            refreshDialog = new ProgressDialog(getActivity());
            adapter = new AuthAdapter(getActivity(), items);
            mListView.setAdapter(adapter);
            //为mListView设置左滑菜单的创建者
            mListView.setMenuCreator(mListViewSwipeMenuCreator);
            //为每个item的菜单按钮设置点击监听事件
            mListView.setOnMenuItemClickListener(mListViewOnMenuItemClickListener);
            //设置mListView开启下拉刷新，上拉加载
            mListView.setPullRefreshEnable(true);
            mListView.setPullLoadEnable(true);
            mListView.setXListViewListener(this);
            //为mListView设置一个弹性的滚动动画
            mListView.setCloseInterpolator(new BounceInterpolator());

            // Load-more stays off while the list is empty; a successful fetch that leaves rows in
            // items turns it back on.
            if (items.size() == 0) {
                mListView.setPullLoadEnable(false);
            }
        }

        //获取授权
        if (CollFragment.authSuccess) {
            page = 1;
            getAuth();
            CollFragment.authSuccess = false;
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the poll reads the settings through the activity, which a destroyed fragment no longer has
        stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        L.e(TAG, "onResume");
        // While Bluetooth is off, the enable prompt comes first and the login check waits for a
        // later resume with Bluetooth on.
        if (!AdminFragmentActivity.mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            if (booMain) {
                booMain = false;
                // 判断是否登录
                boolean logined = CloudConfig.getCloudConfig().getBoolean(getActivity(), "key_logined");
                if (!logined) {
                    // 跳转到登录页面
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivityForResult(intent, REQUEST_LOGIN);
                }
            }
        }
    }

    /**
     * First step of cancel or delete: the typed text, trimmed, must equal the stored login
     * password before showConfirmDialog opens, and a mismatch only shows a toast and ends the
     * flow. s is the prompt, type an AUTH_ constant and position the row index.
     */
    private void showDialog(final String s, final int type, final int position) {

        final EditText editText = new EditText(getActivity());
        // The password variation masks the typed characters.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        //得到登录密码
        final String password = CloudConfig.getCloudConfig().getString(getActivity(), "key_password");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());//实例化对话框
        builder.setView(editText);//填充布局
        builder.setTitle("警告");//设置标题
        builder.setMessage(s);//设置信息
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //判断输入密码是否正确
                        if (password.equals(editText.getText().toString().trim())) {

                            showConfirmDialog(s, type, position);

                        } else {
                            showToast("密码错误，请重新输入");
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null);//设置按钮

        AlertDialog dialog = builder.create();//显示对话框
        dialog.setCanceledOnTouchOutside(false);//设置对话框所在的内容部分以外的区域不能取消
        dialog.show();
    }

    /**
     * Second step, built from a custom layout whose own cancel and ok views replace the builder's
     * buttons; ok dismisses and dispatches on type, and an unknown type does nothing.
     */
    private void showConfirmDialog(String s, final int type, final int position) {

        //加载对话框的布局文件
        RelativeLayout view = (RelativeLayout) LayoutInflater.
                from(getActivity()).inflate(R.layout.dialog_exit, null);
        //得到该布局文件中的控件
        TextView tvMessage = view.findViewById(R.id.message);
        TextView tvCancel = view.findViewById(R.id.cancel);
        TextView tvOk = view.findViewById(R.id.ok);
        //显示确认对话框
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());//实例化一个AlertDialog
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        //设置text显示内容
        tvMessage.setText(s);
        //为cancel设置监听事件
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        //为ok设置监听事件
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                switch (type) {
                    case AUTH_CANCEL:
                        mgrCancel(position);
                        break;
                    case AUTH_CANCEL_AND_DEL:
                        mgrDel(position);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    //授权取消
    private void mgrCancel(int position) {
        // The request carries the stored credentials, not the text typed in the dialog, which was
        // only compared with them.
        String username = CloudConfig.getCloudConfig().getString(getActivity(), "key_username");
        String password = CloudConfig.getCloudConfig().getString(getActivity(), "key_password");
        attemptMgrCancel(username, password, position);
    }

    //授权删除
    private void mgrDel(int position) {
        String username = CloudConfig.getCloudConfig().getString(getActivity(), "key_username");
        String password = CloudConfig.getCloudConfig().getString(getActivity(), "key_password");
        attemptMgrDel(username, password, position);
    }

    /**
     * Both view types get two items in the same order, cancel at index 0 and delete at index 1,
     * which is the index onMenuItemClick receives. Only the cancel item's background differs:
     * white for type 0 and orange for type 1.
     */
    private void createMenu(SwipeMenu menu) {
        //按条目类型创建菜单
        int viewType = menu.getViewType();

        switch (viewType) {
            case 0:

                //授权取消
                SwipeMenuItem cancelItem = new SwipeMenuItem(getActivity());
                cancelItem.setBackground(new ColorDrawable(Color.rgb(255, 255, 255)));
                // Each button is 90 dp wide, converted to pixels for the screen density by dp2px.
                cancelItem.setWidth(dp2px(90));
                cancelItem.setIcon(R.mipmap.ic_cancel);
                menu.addMenuItem(cancelItem);
                // create "delete" item
                SwipeMenuItem delItem = new SwipeMenuItem(getActivity());
                delItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
                delItem.setWidth(dp2px(90));
                delItem.setIcon(R.mipmap.ic_delete);
                //将创建的菜单项添加到menu中去
                menu.addMenuItem(delItem);
                break;

            case 1:

                //授权取消
                SwipeMenuItem item1 = new SwipeMenuItem(getActivity());
                item1.setBackground(new ColorDrawable(Color.rgb(226, 127, 0)));
                item1.setWidth(dp2px(90));
                item1.setIcon(R.mipmap.ic_cancel);
                menu.addMenuItem(item1);
                //授权删除
                SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
                deleteItem.setWidth(dp2px(90));
                deleteItem.setIcon(R.mipmap.ic_delete);
                //将创建的菜单项添加到menu中去
                menu.addMenuItem(deleteItem);
                break;
            default:
                break;
        }
    }


    /**
     * 为每个item内部的菜单按钮设置单击事件
     */
    PullToRefreshSwipeMenuListView.OnMenuItemClickListener mListViewOnMenuItemClickListener = new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {
        @Override
        public void onMenuItemClick(int position, SwipeMenu menu, int index) {
            String s;
            // The choice goes by effective, not by view type. Only effective 1, which means active
            // and not expired, allows cancel at index 0. For any other value index 0 does nothing
            // and every other index asks to delete.
            int type = items.get(position).getEffective();
            if (type == 1) {
                switch (index) {
                    case 0:
                        s = "请输入登录密码，确认取消该授权信息";
                        showDialog(s, AUTH_CANCEL, position);
                        break;
                    default:
                        s = "请输入登录密码，确认删除该授权信息";
                        showDialog(s, AUTH_CANCEL_AND_DEL, position);
                        break;
                }
            } else {
                switch (index) {
                    case 0:
                        break;
                    default:
                        s = "请输入登录密码，确认删除该授权信息";
                        showDialog(s, AUTH_CANCEL_AND_DEL, position);
                        break;
                }
            }

        }
    };

    /**
     * mListView的swipMenu的创建者，用于设置左滑弹出的menu的编辑界面
     */
    SwipeMenuCreator mListViewSwipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void create(SwipeMenu menu) {
            //根据条目类型创建左滑菜单
            createMenu(menu);
        }
    };

    /**
     * Converts dp to pixels with the display density and truncates to an int; for example 90 dp at
     * density 2.0 gives 180.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
                        .getDisplayMetrics());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Item id 0 is the one onOptionsItemSelected matches.
        SubMenu applyMenu = menu.addSubMenu(0, 0, 0, "关于");
        MenuItemCompat.setShowAsAction(applyMenu.getItem(),
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case 0:
                // about
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                // Started for a result so that a logout chosen there returns here as
                // REQUEST_LOGOUT with RESULT_OK.
                startActivityForResult(intent, REQUEST_LOGOUT);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refusing Bluetooth closes the host activity; any other Bluetooth result matches no
        // branch and is ignored.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
        } else if (requestCode == REQUEST_LOGIN) {
            // 发送登录广播
            getActivity().sendBroadcast(new Intent("com.lansato.bleadmin.data.ACTION_LOGIN"));
        } else if (requestCode == REQUEST_LOGOUT && resultCode == Activity.RESULT_OK) {
            L.e(TAG, "退出登录");
            // 退出登录
            logout();
            // Stops onResume from launching a second login screen, since the next lines start one.
            booMain = false;
            // 跳转到登录页面
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivityForResult(intent, REQUEST_LOGIN);
        }
    }

    /**
     * Clearing the stored login flag makes refresh() and the timer skip fetching;
     * CmdHelper.SET_CLEAR_PROXY_SERVER_CMD is then run on the shared CmdHelper instance.
     */
    private void logout() {
        // 退出登录
        CloudConfig.getCloudConfig().putBoolean(getActivity(), "key_logined", false);
        CmdHelper.SET_CLEAR_PROXY_SERVER_CMD(CmdHelper.getInstance());
    }

    /**
     * Posts one list query for the current page with 10 rows and every filter left empty; username
     * and password come from the message bundle.
     */
    private void attemptGetAuth(final String username, String password) {

        QueryAuthListJson queryAuthListJson = new QueryAuthListJson();

        queryAuthListJson.setUsername(username);
        queryAuthListJson.setPassword(password);
        queryAuthListJson.setPage(page + "");
        queryAuthListJson.setRows("10");
        queryAuthListJson.setAuthName("");
        queryAuthListJson.setDoorId("");
        queryAuthListJson.setOwnerUsername("");
        queryAuthListJson.setOwnerName("");
        queryAuthListJson.setAddrType("");
        queryAuthListJson.setAddr("");
        queryAuthListJson.setStatus("");
        queryAuthListJson.setStartTime("");
        queryAuthListJson.setEndTime("");

        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();
        StringParser parser = new StringParser();
        OkHttpRequest okHttpRequest = new OkHttpRequest(1,
                "https://server.example:8443/tnserver/bluetooth/door/manager_auth/list", queryAuthListJson.getJson());
        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(parser) {
            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                Log.e(TAG, "onResponse onFailure ");
            }

            @Override
            public void onResponse(String s) {
                super.onResponse(s);
                Log.e(TAG, "onResponse onResponse " + s);
                if (getActivity() == null) {
                    return;  // the tab was left before the answer came
                }
                JSONObject response;
                try {
                    response = new JSONObject(s);
                    // The poll stops once any reply parses as JSON, whatever its status; a network
                    // failure or bad JSON leaves the timer running, so it tries again 8 seconds
                    // later. onLoad ends any pull or load-more animation.
                    stop();
                    onLoad();
                    int bodyStatus = (int) response.get("status");
                    // Status 0 changes nothing. Only status 1 fills the list and advances page, so
                    // a failed page is requested again on the next pull.
                    if (bodyStatus == 0) {
                    } else if (bodyStatus == 1) {
                        Log.e(TAG, "onResponse 成功");
                        QueryAuthListResponseJson queryAuthListResponseJson = QueryAuthListResponseJson.parse(response);
                        String name = CloudConfig.getCloudConfig().getString(getActivity(), "key_username");
                        parseQueryAuthListResponseJson(name, queryAuthListResponseJson);
                        if (items.size() != 0) {
                            mListView.setPullLoadEnable(true);
                        }
                        page++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * A reply for page 1 replaces the list, and later pages append to it.
     */
    private void parseQueryAuthListResponseJson(String username, QueryAuthListResponseJson queryAuthListResponseJson) {
        if (page == 1) {
            items.clear();
        }
        QueryAuthListResponseJson.DataBean data = queryAuthListResponseJson.getData();
        // The server reports the total row count; with 10 rows a page, a total of 25 gives 25/10+1
        // = 3 pages.
        totalPage = data.getTotal() / 10 + 1;
        ArrayList<QueryAuthListResponseJson.DataBean.RowsBean> rowsBeens
                = (ArrayList<QueryAuthListResponseJson.DataBean.RowsBean>) data.getRows();
        for (QueryAuthListResponseJson.DataBean.RowsBean row : rowsBeens) {
            //授权数据保存
            int status = row.getStatus();
            if (status == 3) {//监管授权不加入列表
                continue;
            }
            AuthAdapterItem item = new AuthAdapterItem();
            item.setSerialNumber(row.getSerialNumber());
            // An owner with no name shows only the username; otherwise the name and username are
            // joined by a hyphen.
            if (row.getOwnerName().equals("")) {
                item.setName(row.getOwnerUsername());
            } else {
                item.setName(row.getOwnerName() + "-" + row.getOwnerUsername());
            }
            // The door count is the number of comma-separated door ids; for example "3,7,9" gives
            // 3.
            String[] doorIdArray = row.getDoorId().split(",");
            item.setDoorNum(doorIdArray.length);
            item.setAddrType(row.getAddrType());
            item.setAddr(row.getAddr());
            item.setStartTime(row.getStartTime());
            item.setEndTime(row.getEndTime());
            Log.e("vendor", "时间：" + row.getEndTime());
            int authStatus = row.getStatus();
            // Compared with endTime as milliseconds since the epoch, so the server's endTime must
            // use the same unit.
            long time = System.currentTimeMillis();
            // Effective copies the server status, except that an active authorization (status 1)
            // whose end time has passed becomes 0, so its swipe menu offers only delete.
            if (authStatus == 1) {
                if (time > row.getEndTime()) {
                    item.setEffective(0);
                } else {

                    item.setEffective(authStatus);
                }
            } else {
                item.setEffective(authStatus);
            }
            // Type 1 marks status-1 rows even if they have expired; every other status gets type
            // 0.
            item.setType(0);
            if (status == 1) {
                item.setType(1);
            }
            item.setRemark(row.getRemark());
            item.setTime(row.getTime());
            items.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Cancels the authorization at position through the server, keyed by the serial number read
     * when the request is built. On status 1 the row stays but is set to effective 0 and type 0,
     * so its swipe menu then allows only delete. Status 0 or 2, unparsable JSON, or a network
     * failure shows a failure toast; any other status only closes the progress dialog.
     */
    private void attemptMgrCancel(String username, String password, int position) {
        refreshDialog.setMessage("正在取消授权，请稍等...");
        refreshDialog.setCanceledOnTouchOutside(false);
        refreshDialog.show();

        DeleteAuthJson deleteAuthJson = new DeleteAuthJson();
        deleteAuthJson.setUsername(username);
        deleteAuthJson.setPassword(password);
        String serialNumber = items.get(position).getSerialNumber();
        deleteAuthJson.setSerialNumber(serialNumber);

        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();
        StringParser parser = new StringParser();
        OkHttpRequest okHttpRequest = new OkHttpRequest(2,
                "https://server.example:8443/tnserver/bluetooth/door/manager_auth/cancel", deleteAuthJson.getJson());
        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(parser) {
            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                Log.e(TAG, "onResponse onFailure ");
                refreshDialog.dismiss();
                showToast("授权取消失败");
            }

            @Override
            public void onResponse(String s) {
                super.onResponse(s);
                refreshDialog.dismiss();
                JSONObject response;
                try {
                    response = new JSONObject(s);
                    int bodyStatus = (int) response.get("status");
                    if (bodyStatus == 0) {
                        showToast("授权取消失败");
                    } else if (bodyStatus == 1) {
                        showToast("授权取消成功");
                        AuthAdapterItem item = items.get(position);
                        item.setEffective(0);
                        item.setType(0);
                        adapter.notifyDataSetChanged();
                    } else if (bodyStatus == 2) {
                        showToast("授权取消失败");
                    }
                } catch (JSONException e) {
                    showToast("授权取消失败");
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Deletes the authorization at position through the server using its serial number. On status
     * 1 the row is removed from items and the list is redrawn. Status 0 or 2, unparsable JSON, or
     * a network failure shows a failure toast.
     */
    private void attemptMgrDel(String username, String password, int position) {
        refreshDialog.setMessage("正在删除授权，请稍等...");
        refreshDialog.setCanceledOnTouchOutside(false);
        refreshDialog.show();

        DeleteAuthJson deleteAuthJson = new DeleteAuthJson();
        deleteAuthJson.setUsername(username);
        deleteAuthJson.setPassword(password);
        String serialNumber = items.get(position).getSerialNumber();
        deleteAuthJson.setSerialNumber(serialNumber);

        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();
        StringParser parser = new StringParser();
        OkHttpRequest okHttpRequest = new OkHttpRequest(3,
                "https://server.example:8443/tnserver/bluetooth/door/manager_auth", deleteAuthJson.getJson());
        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(parser) {
            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                Log.e(TAG, "onResponse onFailure ");
                refreshDialog.dismiss();
                showToast("授权删除失败");
            }

            @Override
            public void onResponse(String s) {
                super.onResponse(s);
                refreshDialog.dismiss();
                JSONObject response;
                try {
                    response = new JSONObject(s);
                    int bodyStatus = (int) response.get("status");
                    if (bodyStatus == 0) {
                        showToast("授权删除失败");
                    } else if (bodyStatus == 1) {
                        showToast("授权删除成功");
                        items.remove(position);
                        adapter.notifyDataSetChanged();
                        mListView.setCloseInterpolator(new BounceInterpolator());
                    } else if (bodyStatus == 2) {
                        showToast("授权删除失败");
                    }
                } catch (JSONException e) {
                    showToast("授权删除失败");
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        page = 1;
        refresh();
        // The indicators stop after 5 seconds whether or not a reply came; a reply that comes
        // first stops them sooner through onLoad in attemptGetAuth. The time saved here is shown
        // on the next pull.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());//设置日期格式
                RefreshTime.setRefreshTime(mListView.getContext(), df.format(new Date()));
                onLoad();
            }
        }, 5000);
    }

    @Override
    public void onLoadMore() {
        Log.e(TAG, "onLoadMore 加载");
        // Fetches only while pages remain; for example, with totalPage 3, loading page 3 sets page
        // to 4 and later pulls fetch nothing.
        if (page <= totalPage) {
            refresh();
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked after the delay, so the no-more notice shows once page has passed
                // totalPage.
                if (page > totalPage) {
                    T.show(mListView.getContext(), "查无更多授权");
                }
                onLoad();
            }
        }, 5000);
    }

    /**
     * Shows the last saved refresh time in the header and ends both the pull-to-refresh and the
     * load-more indicators.
     */
    private void onLoad() {
        mListView.setRefreshTime(RefreshTime.getRefreshTime(mListView.getContext()));
        mListView.stopRefresh();
        mListView.stopLoadMore();
    }

    /**
     * Does the work of one timer tick, once: nothing happens unless logged in; otherwise message 1
     * with the stored credentials is posted so mHandler calls attemptGetAuth.
     */
    private void refresh() {
        boolean logined = CloudConfig.getCloudConfig().getBoolean(getActivity(), "key_logined");
        if (logined) {
            String username = CloudConfig.getCloudConfig().getString(getActivity(), "key_username");
            String password = CloudConfig.getCloudConfig().getString(getActivity(), "key_password");
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("username", username);
            bundle.putString("password", password);
            msg.what = 1;
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Starts polling only if none is running. The first tick runs at once and then every 8
     * seconds, each on the timer's thread posting to mHandler, until stop() is called after a
     * reply or in onDestroy.
     */
    private void getAuth() {
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    boolean logined = CloudConfig.getCloudConfig().getBoolean(getActivity(), "key_logined");
                    if (logined) {
                        String username = CloudConfig.getCloudConfig().getString(getActivity(), "key_username");
                        String password = CloudConfig.getCloudConfig().getString(getActivity(), "key_password");
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("username", username);
                        bundle.putString("password", password);
                        msg.what = 1;
                        msg.setData(bundle);
                        mHandler.sendMessage(msg);
                    }

                }
            }, 0, 8000);
        }

    }

    /**
     * Setting the field to null after cancel lets a later getAuth build a fresh Timer, since a
     * cancelled java.util.Timer cannot schedule new tasks.
     */
    private void stop() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    /**
     * The Toast is built once with the activity context; after that only its text and duration
     * change.
     */
    private void showToast(String s) {
        if (mToast == null) {
            mToast = Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(s);
            mToast.setDuration(Toast.LENGTH_SHORT);
        }
        mToast.show();
    }

}
