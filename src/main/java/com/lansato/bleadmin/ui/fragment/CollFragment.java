/*
 * A screen that lists door-access records in two tabs. One tab holds records already uploaded to
 * the server, cached in UploadedHelper. The other holds records collected on the phone and not yet
 * uploaded, kept in CollHelper. Every list reload goes through the UpdateUI task, which reads the
 * local tables in the background and then replaces items and notifies the adapter. Network calls
 * (list download, upload and rename) run through the shared OkHttp client and then write to the
 * local tables. Login state and credentials come from CloudConfig, and mHandler, created by
 * getList, must exist before refresh or onRefresh run.
 */
package com.lansato.bleadmin.ui.fragment;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.lansato.bleadmin.R;
import com.lansato.bleadmin.config.CloudConfig;
import com.lansato.bleadmin.data.CmdHelper;
import com.lansato.bleadmin.http.OkHttpRequest;
import com.lansato.bleadmin.http.OkHttpSingleton;
import com.lansato.bleadmin.http.StringParser;
import com.lansato.bleadmin.http.WRTCallback;
import com.lansato.bleadmin.json.ChangeNameJson;
import com.lansato.bleadmin.json.QueryListJson;
import com.lansato.bleadmin.json.QueryListResponseJson;
import com.lansato.bleadmin.json.UpdateDeviceBean;
import com.lansato.bleadmin.json.UpdateDeviceJson;
import com.lansato.bleadmin.json.UpdateDeviceResponseJson;
import com.lansato.bleadmin.qr.zxing.activity.CaptureActivity;
import com.lansato.bleadmin.sql.CollHelper;
import com.lansato.bleadmin.sql.UploadedHelper;
import com.lansato.bleadmin.sql.map.CollMap;
import com.lansato.bleadmin.sql.map.UploadedMap;
import com.lansato.bleadmin.ui.AdminFragmentActivity;
import com.lansato.bleadmin.ui.ApplyAuthActivity;
import com.lansato.bleadmin.ui.CollBleInfoActivity;
import com.lansato.bleadmin.ui.LoginActivity;
import com.lansato.bleadmin.ui.fragment.adapter.CollAdapter;
import com.lansato.bleadmin.ui.fragment.adapter.item.CollAdapterItem;
import com.lansato.bleadmin.util.L;
import com.lansato.bleadmin.view.PullToRefreshSwipeMenuListView;
import com.lansato.bleadmin.view.SegmentedGroup;
import com.lansato.bleadmin.view.pulltorefresh.RefreshTime;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class CollFragment extends Fragment implements PullToRefreshSwipeMenuListView.IXListViewListener
{

    /**
     * Tab codes passed to UpdateUI and stored in currentInfo: INFO_UP is the uploaded tab and
     * INFO_NOT_UP is the local, not-uploaded tab.
     */
    private static final int INFO_UP  = 0;
    private static final int INFO_NOT_UP = 1;
    /**
     * Static, so the selected tab outlives this fragment instance and is shared by any other
     * instance of it.
     */
    private static       int currentInfo = INFO_UP;

    private View rootView;
    private PullToRefreshSwipeMenuListView mListView;
    /**
     * Backing list shared with the adapter; UpdateUI clears and refills it in place so the adapter
     * keeps the same reference.
     */
    private ArrayList<CollAdapterItem> items = new ArrayList<>();
    private SegmentedGroup segmentGroup;
    /**
     * True until onResume first finds Bluetooth enabled, so the login check there runs at most
     * once per fragment instance.
     */
    private boolean booMain = true;
    /**
     * Selection mode for authorising: when true, rows show a check box, the menu offers cancel and
     * authorise, and row taps toggle checks.
     */
    private boolean booShowing = false;
    /**
     * Set to true when the authorisation screen returns RESULT_OK.
     */
    public  static boolean authSuccess = true;

    private static final String TAG = "DoorAdmin";

    /**
     * Request codes matched in onActivityResult; the collection screens are started with code 0,
     * which only triggers the list reload done for every result.
     */
    public static final int REQUEST_ENABLE_BT = 1;
    public static final int REQUEST_LOGIN        = 2;
    public static final int REQUEST_LOGOUT       = 3;
    public static final int REQUEST_AUTH_SUCCESS = 4;

    private ActionBar  actionBar;

    private Handler mHandler;

    /**
     * Shared by upload and rename to block the screen while a request is in flight; each response
     * path cancels or dismisses it.
     */
    private ProgressDialog refreshProgressDialog;

    private CollAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Assumes the host is an AppCompatActivity with a support action bar; otherwise the cast
        // or setTitle throws.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle("采集信息");
        actionBar.show();

        // Creates mHandler and, when logged in, starts the uploaded-list download; it must come
        // before any use of mHandler below.
        getList();


        // The inflated view is kept across view recreation, so views and the progress dialog are
        // built only once per fragment instance.
        if(rootView == null)
        {
            initViews(inflater);
        }

        // A new adapter is built on every view creation but wraps the same items list, so existing
        // data shows at once.
        adapter = new CollAdapter(getActivity(), items);

        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(mListViewOnItemClickListener);
        mListView.setPullRefreshEnable(true);
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(this);

        segmentGroup.setOnCheckedChangeListener(segmentGroupOnCheckedChangeListener);
        mListView.setOnItemLongClickListener(mListViewOnItemLongClickListener);
        
        // The second argument is unused by UpdateUI; only params[0], the tab code, is read.
        new UpdateUI().execute(currentInfo, 0);
        return rootView;
    }

    private void initViews(LayoutInflater inflater)
    {
        // Inflated without a parent, so the layout's root layout parameters are not applied from a
        // container.
        rootView = inflater.inflate(R.layout.fragment_coll, null);
        mListView = rootView.findViewById(R.id.listView);
        segmentGroup = rootView.findViewById(R.id.segmentGroup);

        refreshProgressDialog = new ProgressDialog(getActivity());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        L.e(TAG,"onResume");

        // Reads a static adapter held by AdminFragmentActivity; if the user declines to enable
        // Bluetooth, onActivityResult finishes the activity.
        if(!AdminFragmentActivity.mBluetoothAdapter.isEnabled())
        {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else
        {
            if (booMain)
            {
                // 在此处触发主要事件
                booMain = false;
                // The login screen is opened only when the stored flag is false; its result
                // reaches onActivityResult as REQUEST_LOGIN.
                boolean logined = CloudConfig.getCloudConfig().getBoolean(getActivity(), "key_logined");
                if (!logined)
                {
                    Intent intent = new Intent(getActivity(), LoginActivity.class);
                    startActivityForResult(intent, REQUEST_LOGIN);
                }
            }
        }
    }

    @Override
    public void onRefresh()
    {
        // Only the uploaded tab has server data; refresh posts to mHandler, which triggers
        // attemptGetList when logged in.
        if (currentInfo == INFO_UP){
            refresh();
            // After a fixed 5000 ms delay, whether or not the download has finished, the current
            // time is stored as the last refresh time in month-day hour:minute form and the pull
            // header is closed; a finished download also calls onLoad.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm",
                            Locale.getDefault());
                    RefreshTime.setRefreshTime(mListView.getContext(), df.format(new Date()));
                    onLoad();
                }
            }, 5 * 1000);
        } else {
            onLoad();  // 未上传 is local: nothing to fetch, so the header is put back at once
        }
    }

    @Override
    public void onLoadMore()
    {
    }

    /**
     * Shows the stored last-refresh time in the header, then ends both the pull-down and the
     * load-more states; it is safe to call twice.
     */
    private void onLoad() {
        mListView.setRefreshTime(RefreshTime.getRefreshTime(mListView.getContext()));
        mListView.stopRefresh();
        mListView.stopLoadMore();
    }

    /**
     * Does nothing when not logged in, so a pull on the uploaded tab then only waits for the
     * delayed onLoad.
     */
    private void refresh() {
        if (CloudConfig.getCloudConfig().getBoolean(getActivity(), "key_logined")) {
            String username = CloudConfig.getCloudConfig().getString(getActivity(), "key_username");
            String password = CloudConfig.getCloudConfig().getString(getActivity(), "key_password");
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("username", username);
            bundle.putString("password", password);
            // Message code 1 is the only one the handler built in getList acts on.
            msg.what = 1;
            msg.setData(bundle);
            mHandler.sendMessage(msg);
        }
    }

    AdapterView.OnItemClickListener mListViewOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // List positions are one higher than the matching index in items, so every handler
            // here subtracts one.
            Log.e(TAG,"onItemClick doorid="+items.get(position - 1).getDoorId());

            // Taps only toggle a check in selection mode on the uploaded tab; the change is shown
            // directly without reloading from the database.
            if (currentInfo == INFO_UP &&  booShowing) {
                CollAdapterItem item = items.get(position - 1);
                item.setChecked(!item.isChecked());
                adapter.notifyDataSetChanged();
                Log.e(TAG,"onItemClick doorId "+item.getDoorId());
                Log.e(TAG,"onItemClick deivceIds "+item.getDeviceId());
            }
        }
    };

    /**
     * Builds rows for the uploaded tab from the cached server list of the current user, or returns
     * an empty list when no username is stored. It is called from UpdateUI's background thread.
     */
    private ArrayList<CollAdapterItem> getAllUpDoors()
    {
        ArrayList<CollAdapterItem> collAdapterItems = new ArrayList<>();
        String username = CloudConfig.getCloudConfig().getString(getActivity(), "key_username");
        if (username != null) {
            ArrayList<UploadedMap> uploadedMaps = UploadedHelper.queryUploadedMaps(getActivity(), username);
            for (UploadedMap uploadedMap : uploadedMaps) {
                CollAdapterItem item = new CollAdapterItem();
                item.setTvName(uploadedMap.getDoorName());
                item.setTvAddressType(uploadedMap.getAddrType());
                item.setTvAddress(uploadedMap.getAddr());
                item.setTvNote(uploadedMap.getNote());
                item.setDoorId(uploadedMap.getDoorId());
                item.setDeviceId(uploadedMap.getDeviceId());
                item.setDevicetable_id(uploadedMap.getDeivcetable_id());
                Log.e(TAG,"getDeivcetable_id："+uploadedMap.getDeivcetable_id());
                item.setFaceauth_able(uploadedMap.getFaceauth_able());
                item.setPwd_able(uploadedMap.getPwd_able());
                item.setRemote_able(uploadedMap.getRemote_able());
                item.setBt_able(uploadedMap.getBt_able());
                item.setQrcode_able(uploadedMap.getQrcode_able());

                item.setSn(uploadedMap.getSn());
                item.setGsMac(uploadedMap.getGsMac());

                // In selection mode check boxes are shown; otherwise each row's check is reset and
                // hidden, so leaving selection mode drops all picks.
                if (booShowing) {
                    item.setShow(true);
                } else {
                    item.setChecked(false);
                    item.setShow(false);
                }
                collAdapterItems.add(item);
            }
        }
        return collAdapterItems;
    }


    /**
     * Builds rows from locally collected records filtered by upload state; unlike uploaded rows,
     * these carry no device id or feature flags.
     */
    private ArrayList<CollAdapterItem> getAllList(int upType){
        ArrayList<CollAdapterItem> collAdapterItems = new ArrayList<>();
        String username = CloudConfig.getCloudConfig().getString(getActivity(), "key_username");
        if (username != null) {
            ArrayList<CollMap> collMaps = CollHelper.queryCollMaps(getActivity(), username,upType);
            for (CollMap collMap : collMaps)
            {
                CollAdapterItem item = new CollAdapterItem();
                item.setTvName(collMap.getName());
                item.setTvAddressType(collMap.getAddrType());
                item.setTvAddress(collMap.getAddr());
                item.setTvNote(collMap.getNote());
                item.setDoorId(collMap.getDoorId());
                item.setGsMac(collMap.getGs_mac());
                item.setSn(collMap.getSn());
                Log.e(TAG,"snsnsn:"+collMap.getSn());
                if (booShowing){
                    item.setShow(true);
                }else{
                    item.setChecked(false);
                    item.setShow(false);
                }
                collAdapterItems.add(item);
            }
        }
        return collAdapterItems;
    }

    /**
     * Builds the action bar from scratch each time it is invalidated. Item ids are 0 cancel, 1
     * authorise, 2 upload, 3 BLE collection, 4 QR collection, and 5 the submenu holding 3 and 4.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first keeps items from the host activity or the previous mode from piling up.
        menu.clear();
        if(booShowing){
            MenuItem cancelItem = menu.add(Menu.NONE, 0, Menu.NONE, "取消授权");
            cancelItem.setIcon(R.mipmap.ic_update_cancel);
            MenuItemCompat.setShowAsAction(cancelItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

            MenuItem authItem = menu.add(Menu.NONE, 1, Menu.NONE, "授权");
            authItem.setIcon(R.mipmap.ic_update);
            MenuItemCompat.setShowAsAction(authItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        }else{
            // Upload is offered only on the local tab and only outside selection mode.
            if(currentInfo==INFO_NOT_UP){
                MenuItem upItem = menu.add(Menu.NONE, 2, Menu.NONE, "上传信息");
                upItem.setIcon(R.mipmap.ic_coll_up);
                MenuItemCompat.setShowAsAction(upItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
            }

            SubMenu applyMenu = menu.addSubMenu(Menu.NONE, 5, Menu.NONE, "");
            MenuItem addItem = applyMenu.add(Menu.NONE, 3, Menu.NONE, R.string.str_ble_coll);
            addItem.setIcon(R.mipmap.ic_menu_info);

            MenuItem infoItem = applyMenu.add(Menu.NONE, 4, Menu.NONE, R.string.str_qrcode_coll);
            infoItem.setIcon(R.mipmap.ic_menu_info);

            // The submenu's own item is the visible toolbar icon; its two entries appear when it
            // is tapped.
            MenuItem collItem = applyMenu.getItem();
            collItem.setIcon(R.mipmap.ic_coll_info);
            MenuItemCompat.setShowAsAction(collItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ArrayList<Integer> ids = null;
        ArrayList<String> doorIds = null;
        Bundle bundle = null;
        int id = item.getItemId();
        Intent intent;
        switch (id) {
            // 取消授权
            case 0: {
                // Leaves selection mode, rebuilds the menu, and reloads rows, which clears every
                // check.
                booShowing = false;
                getActivity().invalidateOptionsMenu();
                new UpdateUI().execute(currentInfo, 0);
                break;
            }

            // 授权
            case 1:
            // Collects the door ids and device ids of checked rows; with none checked a toast is
            // shown and nothing is started.
            boolean isSelect = false;
                ids = new ArrayList<>();
                doorIds = new ArrayList<>();
                for (CollAdapterItem collAdapterItem : items) {
                    if (collAdapterItem.isChecked()) {
                        isSelect = true;
                        doorIds.add(collAdapterItem.getDoorId());
                        // The device id must be a decimal integer string, or Integer.valueOf
                        // throws NumberFormatException.
                        ids.add(Integer.valueOf(collAdapterItem.getDeviceId()));
                    }
                }
                if(isSelect){
                    bundle = new Bundle();
                    bundle.putStringArrayList("doorIds", doorIds);
                    bundle.putIntegerArrayList("ids", ids);
                    intent = new Intent(getActivity(), ApplyAuthActivity.class);
                    intent.putExtras(bundle);
                    startActivityForResult(intent,REQUEST_AUTH_SUCCESS);
                }else{
                    Toast.makeText(getActivity(), "请勾选至少一个门禁设备",
                            Toast.LENGTH_SHORT).show();
                }
                break;

            case 2:
                // The check uses the rows on screen; the upload itself re-reads not-uploaded
                // records from the database.
                if(items.size()==0){
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.hint).setMessage("无门禁信息。")
                            .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create();
                    dialog.show();
                }else{
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.hint).setMessage("是否上传门禁信息？")
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Credentials are read when the dialog is confirmed, not when
                                    // the menu item was tapped.
                                    String username = CloudConfig.getCloudConfig().getString(
                                            getActivity(), "key_username");
                                    String password = CloudConfig.getCloudConfig().getString(
                                            getActivity(), "key_password");
                                    updateDeviceInfo(username,password);

                                }
                            }).setNegativeButton(R.string.cancel, null).create();
                    dialog.show();
                }
                break;

            case 3:
                intent = new Intent(getActivity(), CollBleInfoActivity.class);
                startActivityForResult(intent, 0);
                break;

            case 4:
                intent = new Intent(getActivity(), CaptureActivity.class);
                startActivityForResult(intent, 0);
                break;
            default:
                break;
        }
        // Handled ids still fall through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Uploads every not-uploaded local record of the user in one POST. On success, the doors the
     * server accepted are marked uploaded locally, and the uploaded list is downloaded again so
     * the other tab matches the server.
     */
    private void updateDeviceInfo(final String username, final String password)
    {
        refreshProgressDialog.setMessage("正在上传...");
        refreshProgressDialog.setCanceledOnTouchOutside(false);
        refreshProgressDialog.show();

        // The request is built from the database, not from items, so it also covers rows the
        // current view does not show.
        ArrayList<CollMap> collMaps = CollHelper.queryCollMaps(getActivity(), username,CollHelper.NOT_UP);
        UpdateDeviceJson updateDeviceJson = new UpdateDeviceJson();
        updateDeviceJson.setUsername(username);
        updateDeviceJson.setPassword(password);
        ArrayList<UpdateDeviceBean> updateDeviceBeen = new ArrayList<>();

        UpdateDeviceBean updateDeviceBean;
        for (CollMap collMap : collMaps) {
            updateDeviceBean = new UpdateDeviceBean();
            updateDeviceBean.setMac(collMap.getMac());
            Log.e(TAG,"doorid="+collMap.getDoorId());
            updateDeviceBean.setDoorId(collMap.getDoorId());
            updateDeviceBean.setDoorKey(collMap.getDoorkey());
            updateDeviceBean.setBluetoothKey(collMap.getBluetoothKey());
            updateDeviceBean.setSha1(collMap.getSha1());
            updateDeviceBean.setNote(collMap.getNote());
            updateDeviceBean.setName(collMap.getName());
            updateDeviceBean.setAddrType(collMap.getAddrType());
            updateDeviceBean.setAddr(collMap.getAddr());
            updateDeviceBean.setSn(collMap.getSn());
            updateDeviceBean.setGsMac(collMap.getGs_mac());

            updateDeviceBeen.add(updateDeviceBean);
            Log.e(TAG,"getGs_mac()="+collMap.getGs_mac());
        }
        updateDeviceJson.setUpdateDeviceBeen(updateDeviceBeen);
        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();

        StringParser parser = new StringParser();
        // method 1 = POST
        OkHttpRequest okHttpRequest = new OkHttpRequest(1, "https://door-server.example:8443/tnserver/bluetooth/door", updateDeviceJson.getJson());

        // Callbacks come through WRTCallback; the super calls run first, then the dialog is closed
        // and a hint is shown.
        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(parser) {
            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                Log.e(TAG, "onResponse onFailure ");
                refreshProgressDialog.cancel();
                hintDialog("上传失败");
            }

            @Override
            public void onResponse(String s) {
                super.onResponse(s);

                Log.e(TAG, "updateDeviceInfo-- onResponse " + s);
                try {
                    JSONObject response = new JSONObject(s);
                    // The status must be a JSON integer; another type makes the cast throw
                    // ClassCastException, which the JSONException catch below does not handle.
                    int bodyStatus = (int) response.get("status");
                    if (bodyStatus == 0) {
                        refreshProgressDialog.cancel();
                        hintDialog("上传失败");
                    } else if (bodyStatus == 1) {
                        UpdateDeviceResponseJson updateDeviceResponseJson = UpdateDeviceResponseJson.parse(response);
                        int existedLength = updateDeviceResponseJson.getExistedLength();
                        // The existed and used checks are independent and do not stop the flow.
                        // For example, existed 1, used 0 and one returned door id shows the
                        // already-uploaded hint and then the success hint on top.
                        if(existedLength>0){
                            hintDialog("该设备已经上传过了");
                            refreshProgressDialog.cancel();
                        }
                        int usedLength = updateDeviceResponseJson.getUsedLength();
                        if(usedLength>0){
                            hintDialog("该设备已经被其他用户上传管理");
                            refreshProgressDialog.cancel();
                        }
                        ArrayList<String> doorIdList = updateDeviceResponseJson.getDoorIds();
                        // Each returned door id is the key passed to updateUpTypes, which moves
                        // that record out of the not-uploaded set, so it drops from the local tab
                        // on the next reload.
                        if(doorIdList.size()>0){
                            for (String doorId : doorIdList) {
                                Log.e(TAG, "doorid---:" + doorId);
                                CollHelper.updateUpTypes(getActivity(), username, doorId);
                            }
                            // Reloads the visible tab from the database and fetches the server
                            // list so the uploaded tab's cache includes the new doors.
                            new UpdateUI().execute(currentInfo, 0);
                            attemptGetList();
                            refreshProgressDialog.cancel();
                            hintDialog("上传成功");
                        }else if(existedLength == 0 && usedLength == 0){
                            refreshProgressDialog.cancel();
                            hintDialog("上传失败");
                        }
                    } else {
                        refreshProgressDialog.cancel();
                        hintDialog("上传失败");
                    }
                } catch (JSONException e) {
                    refreshProgressDialog.cancel();
                    hintDialog("上传失败");
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a one-button message dialog; tapping outside it does not close it.
     */
    private void hintDialog(String msg){
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.hint).setMessage(msg)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, including from the two collection screens, reloads the current tab so
        // newly collected records appear.
        new UpdateUI().execute(currentInfo, 0);
        // Declining to enable Bluetooth closes the whole host activity.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == getActivity().RESULT_CANCELED) {
            getActivity().finish();
        } else if (requestCode == REQUEST_LOGIN) {
            refresh();
            getActivity().sendBroadcast(new Intent("com.lansato.bleadmin.data.ACTION_LOGIN"));
        } else if (requestCode == REQUEST_LOGOUT) {
            // Only RESULT_OK logs out. The login screen is then reopened with REQUEST_LOGIN, so
            // the user stays on the login flow.
            if (resultCode == getActivity().RESULT_OK) {
                L.e(TAG, "退出登录");
                logout();
                booMain = false;
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivityForResult(intent, REQUEST_LOGIN);
            }
        } else if(requestCode==REQUEST_AUTH_SUCCESS){
            Log.e(TAG,"onActivityResult 收到返回");
            if(resultCode==getActivity().RESULT_OK){
                Log.e(TAG,"onActivityResult 收到返回成功");
                authSuccess=true;
            }
        }
    }

    private void attemptGetList()
    {
        // Downloads the server's door list for the user, then replaces the user's uploaded cache
        // with it. It is called from the handler on refresh and after a successful upload.
        final String username = CloudConfig.getCloudConfig().getString(getActivity(), "key_username");
        String password = CloudConfig.getCloudConfig().getString(getActivity(), "key_password");
        QueryListJson queryListJson = new QueryListJson();
        queryListJson.setUsername(username);
        queryListJson.setPassword(password);
        // All filter fields are sent as empty strings.
        queryListJson.setName("");
        queryListJson.setPage("");
        queryListJson.setRows("");
        queryListJson.setDoorId("");
        queryListJson.setAddrtype("");
        queryListJson.setAddr("");
        queryListJson.setGname("");
        queryListJson.setSn("");
        queryListJson.setGsMac("");
        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();

        StringParser parser = new StringParser();
        OkHttpRequest okHttpRequest = new OkHttpRequest(1, "https://door-server.example:8443/tnserver/bluetooth/door/list", queryListJson.getJson());

        // On failure nothing is reset here; the pull header is still closed by the delayed task in
        // onRefresh.
        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(parser) {
            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                Log.e(TAG, "onResponse onFailure ");
            }

            @Override
            public void onResponse(String s) {
                super.onResponse(s);
                Log.e(TAG, "attemptGetList onResponse-获取已上传列表 " + s);
                if (getActivity() == null) {
                    return;  // the tab was left before the answer came
                }
                try {
                    JSONObject response = new JSONObject(s);
                    int bodyStatus = (int) response.get("status");
                    if (bodyStatus == 1) {
                        QueryListResponseJson queryListResponseJson = QueryListResponseJson.parse(response);
                        // The user's cached doors are wiped before refilling, so doors removed on
                        // the server also leave the uploaded tab; a parse error before this line
                        // keeps the old cache.
                        UploadedHelper.deleteAllDoors(getActivity(), username);
                        parseQueryListResponseJson(username, queryListResponseJson);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Inserts each returned row into the uploaded cache, then closes the pull header and reloads
     * the current tab.
     */
    private void parseQueryListResponseJson(String username, QueryListResponseJson response)
    {
        QueryListResponseJson.DataBean dataBean = response.getData();
        // Raw cast of getRows to ArrayList; the rows must be held in an ArrayList or this cast
        // throws ClassCastException.
        ArrayList<QueryListResponseJson.DataBean.RowsBean> rowsBeans = (ArrayList) dataBean.getRows();
        boolean booHadDoorId;
        for (QueryListResponseJson.DataBean.RowsBean rowsBean : rowsBeans)
        {
            String doorId = rowsBean.getDoorId();
            // Because the cache was just cleared, this skips only door ids repeated in the same
            // response; for example, two rows with id A insert only the first.
            booHadDoorId = UploadedHelper.hadDoor(getActivity(), username, doorId);
            if (!booHadDoorId) {
                UploadedMap uploadedMap = new UploadedMap();
                uploadedMap.setNote(rowsBean.getNote());
                // addrtype arrives as a string and must be a decimal integer, or Integer.valueOf
                // throws NumberFormatException.
                uploadedMap.setAddrType(Integer.valueOf(rowsBean.getAddrtype()));
                uploadedMap.setAddr(rowsBean.getAddr());
                uploadedMap.setDoorId(rowsBean.getDoorId());
                uploadedMap.setDoorName(rowsBean.getName());
                uploadedMap.setGsMac(rowsBean.getGs_mac());
                uploadedMap.setSn(rowsBean.getSn());
                uploadedMap.setDeviceId(rowsBean.getDeviceId());
                uploadedMap.setQrcode_able(rowsBean.getQrcode_able());
                uploadedMap.setFaceauth_able(rowsBean.getFaceauth_able());
                uploadedMap.setBt_able(rowsBean.getBt_able());
                uploadedMap.setPwd_able(rowsBean.getPwd_able());
                uploadedMap.setRemote_able(rowsBean.getRemote_able());
                uploadedMap.setDeivcetable_id(rowsBean.getDeivcetable_id());
                Log.e(TAG,"我的sn啊："+rowsBean.getSn());
                UploadedHelper.insert(getActivity(), username, uploadedMap);
            }
        }
        // Closes the header early when the download finishes before the 5 s timer in onRefresh.
        onLoad();
        new UpdateUI().execute(currentInfo, 0);
    }

    /**
     * Long press always consumes the event by returning true; what it does depends on the tab and
     * on selection mode.
     */
    AdapterView.OnItemLongClickListener mListViewOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

            if (currentInfo == INFO_UP) {
                // In selection mode on the uploaded tab a long press does nothing.
                if (!booShowing) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    final ListView choiceList = new ListView(getActivity());

                    final String[] choice = new String[]{"重命名", "授权"};
                    choiceList.setAdapter(new ArrayAdapter<>(getActivity(),
                            android.R.layout.simple_expandable_list_item_1, choice));
                    builder.setView(choiceList);
                    final AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                    choiceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int choicePosition, long id) {
                            dialog.dismiss();
                            // Choice 0 renames the door and choice 1 enters selection mode with
                            // the pressed row toggled.
                            if (choicePosition == 0) {
                                View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.editview_only_one,null);
                                final EditText editText = rootView.findViewById(R.id.editText1);
                                final CollAdapterItem item = items.get(position -1);
                                String name = item.getTvName();
                                editText.setText(name);
                                // The cursor is moved to the end only for names of five characters
                                // or fewer; longer names keep the EditText's default cursor
                                // position.
                                if (name.length() <= 5) {
                                    editText.setSelection(name.length());
                                }
                                new AlertDialog.Builder(getActivity())
                                        .setTitle("重命名").setMessage("自定义门禁名称:")
                                        .setView(rootView).setIcon(R.mipmap.rename)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Surrounding spaces are trimmed, so a name of only
                                                // spaces is rejected like an empty one.
                                                String deviceName = editText.getText().toString().trim();
                                                if (TextUtils.isEmpty(deviceName)) {
                                                    Toast.makeText(getActivity(), "名字不能为空",
                                                            Toast.LENGTH_SHORT).show();
                                                } else {
                                                    refreshProgressDialog.setMessage("重命名正在进行...");
                                                    refreshProgressDialog.setCanceledOnTouchOutside(false);
                                                    refreshProgressDialog.show();
                                                    attemptChange(deviceName, item,position);
                                                }
                                            }
                                        }).setNegativeButton(R.string.cancel, null).create().show();
                            }
                            else{
                                // Toggles the pressed row and then reloads; UpdateUI rebuilds
                                // every row from the database before the list shows.
                                booShowing = true;
                                getActivity().invalidateOptionsMenu();
                                CollAdapterItem item = items.get(position - 1);
                                item.setChecked(!item.isChecked());
                                new UpdateUI().execute(currentInfo, 0);
                            }
                        }
                    });


                }

            }else{
                // On the local tab a long press offers to delete the record from the phone only;
                // no server call is made.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("提示").setMessage("确定删除该门禁信息？")
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String username = CloudConfig.getCloudConfig().getString(getActivity(), "key_username");
                                CollAdapterItem item = items.get(position - 1);
                                // The delete key falls back in order: the door id if non-empty,
                                // else the gateway MAC if non-empty, else the serial number. For
                                // example, door id "" and gateway MAC "" delete by the serial
                                // number.
                                CollHelper.deleteDoor(getActivity(),username,item.getDoorId().equals("")?(item.getGsMac().equals("")?item.getSn():item.getGsMac()) :item.getDoorId());
                                // Removing from items first hides the row until the reload
                                // finishes reading the database.
                                items.remove(item);
                                new UpdateUI().execute(currentInfo, 0);
                            }
                        }).setNegativeButton(R.string.cancel, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }

            return true;
        }
    };

    /**
     * Sends the new name by PUT together with the row's door id, serial, device table id and
     * feature flags. On status 1, the name is written to the uploaded cache and to the row at
     * position - 1.
     */
    private void attemptChange(String name,CollAdapterItem item, final int position)
    {
        final String username = CloudConfig.getCloudConfig().getString(getActivity(), "key_username");
        String password = CloudConfig.getCloudConfig().getString(getActivity(), "key_password");
        final String doorId = item.getDoorId();
        String sn = item.getSn();
        int bt_able = item.getBt_able();
        int qrcode_able = item.getQrcode_able();
        int pwd_able = item.getPwd_able();
        int remote_able = item.getRemote_able();
        int faceauth_able = item.getFaceauth_able();
        // Only uploaded rows carry a device table id and feature flags; rename is offered only on
        // that tab, so these come from the cached server data.
        String devicetable_id = item.getDevicetable_id();
        ChangeNameJson changeNameJson = new ChangeNameJson();
        changeNameJson.setUsername(username);
        changeNameJson.setPassword(password);
        changeNameJson.setName(name);
        changeNameJson.setDoorId(doorId);
        changeNameJson.setDevicetable_id(devicetable_id);
        changeNameJson.setSn(sn);
        changeNameJson.setBt_able(bt_able);
        changeNameJson.setFaceauth_able(faceauth_able);
        changeNameJson.setQrcode_able(qrcode_able);
        changeNameJson.setPwd_able(pwd_able);
        changeNameJson.setRemote_able(remote_able);

        OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
        OkHttpClient okHttpClient = okHttpSingleton.getClient();

        StringParser parser = new StringParser();
        // method 2 = PUT
        OkHttpRequest okHttpRequest = new OkHttpRequest(2, "https://door-server.example:8443/tnserver/bluetooth/door", changeNameJson.getJson());

        okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(parser) {
            @Override
            public void onFailure(IOException e) {
                super.onFailure(e);
                Log.e(TAG, "onResponse onFailure ");
                refreshProgressDialog.dismiss();
                Toast.makeText(getActivity(),"重命名失败，请检查网络",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String s) {
                super.onResponse(s);
                // Closed before parsing, so a JSON error leaves no dialog open even though it
                // shows no message.
                refreshProgressDialog.dismiss();
                try {
                    JSONObject response = new JSONObject(s);
                    int bodyStatus = (int) response.get("status");
                    if (bodyStatus == 0) {
                        Toast.makeText(getActivity(), "重命名失败", Toast.LENGTH_SHORT).show();
                    } else if (bodyStatus == 1) {
                        Toast.makeText(getActivity(), "重命名成功", Toast.LENGTH_SHORT).show();
                        UploadedHelper.modifyName(getActivity(), username, name, doorId);
                        CollAdapterItem item = items.get(position -1);
                        item.setTvName(name);
                        adapter.notifyDataSetChanged();
                    } else if (bodyStatus == 2) {
                        Toast.makeText(getActivity(), "重命名失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reacts only when the tab really changes: it rebuilds the menu and loads the new tab's rows,
     * passing the new tab code directly.
     */
    RadioGroup.OnCheckedChangeListener segmentGroupOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.rb1:
                    if(currentInfo!=INFO_UP)
                    {
                        getActivity().invalidateOptionsMenu();
                        new UpdateUI().execute(INFO_UP, 0);
                        currentInfo=INFO_UP;
                    }
                    break;
                case R.id.rb2:
                    if (currentInfo != INFO_NOT_UP)
                    {
                        // Switching to the local tab leaves selection mode, since selection only
                        // applies to uploaded rows.
                        booShowing=false;
                        getActivity().invalidateOptionsMenu();
                        new UpdateUI().execute(INFO_NOT_UP, 0);
                        currentInfo = INFO_NOT_UP;
                    }
                    break;
            }
        }
    };

    /**
     * Clears the stored login flag so the next login check, refresh or download is skipped until
     * login succeeds again, then calls SET_CLEAR_PROXY_SERVER_CMD with the shared CmdHelper
     * instance.
     */
    private void logout() {
        CloudConfig.getCloudConfig().putBoolean(getActivity(), "key_logined",false);
        CmdHelper.SET_CLEAR_PROXY_SERVER_CMD(CmdHelper.getInstance());
    }

    /**
     * Must run before refresh or onRefresh, since both use mHandler; onCreateView calls it first
     * on every view creation.
     */
    private void getList(){
        // The no-argument Handler binds to the looper of the calling thread, here the main thread
        // from onCreateView, so attemptGetList starts from that thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 1) {
                    attemptGetList();
                }
            }
        };
        refresh();
    }

    /**
     * Reads one tab's rows off the main thread in doInBackground, then swaps them into items and
     * notifies the adapter on the main thread.
     */
    class UpdateUI extends AsyncTask<Integer,Integer,ArrayList<CollAdapterItem>>
    {

        @Override
        protected ArrayList<CollAdapterItem> doInBackground(Integer... params) {
            // Any tab code other than the two known ones yields an empty list, which empties the
            // screen.
            ArrayList<CollAdapterItem> arrayList = new ArrayList<>();
            final int type = params[0];
            switch (type)
            {
                case INFO_UP:
                    arrayList.addAll(getAllUpDoors());
                    break;

                case INFO_NOT_UP:
                    arrayList.addAll(getAllList(CollHelper.NOT_UP));
                    break;

                default:
                    break;
            }
            return arrayList;
        }

        @Override
        protected void onPostExecute(ArrayList<CollAdapterItem> collAdapterItems) {
            super.onPostExecute(collAdapterItems);
            // The list is cleared and refilled in place rather than replaced, because the adapter
            // holds this same ArrayList.
            items.clear();
            items.addAll(collAdapterItems);
            adapter.notifyDataSetChanged();
        }
    }

}
