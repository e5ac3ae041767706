/*
 * Shows the logged-in user's door-access groups in an expandable list and lets the user pick one
 * group to send to the authorization screen. Each time the view is created, a network request
 * fetches the groups. A status-1 answer deletes the user's stored groups, writes the returned
 * groups back, and adds any new doors to the uploaded-door table. UpdateUI then rebuilds the list
 * from the database in the background and swaps it into the shared items list the adapter reads.
 * The flag booShowing is set by a long-press and cleared by the cancel menu item; it decides
 * whether a group tap expands the group or checks it, and which menu items appear. A receiver
 * registered in onCreate and removed in onDestroy toggles a group's expansion by position when a
 * matching broadcast arrives.
 */
package com.lansato.bleadmin.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.lansato.bleadmin.R;
import com.lansato.bleadmin.config.CloudConfig;
import com.lansato.bleadmin.http.OkHttpRequest;
import com.lansato.bleadmin.http.OkHttpSingleton;
import com.lansato.bleadmin.http.StringParser;
import com.lansato.bleadmin.http.WRTCallback;
import com.lansato.bleadmin.json.DoorPartListJson;
import com.lansato.bleadmin.json.DoorPartListResponseJson;
import com.lansato.bleadmin.sql.GroupHelper;
import com.lansato.bleadmin.sql.UploadedHelper;
import com.lansato.bleadmin.sql.map.GroupMap;
import com.lansato.bleadmin.sql.map.UploadedMap;
import com.lansato.bleadmin.ui.ApplyAuthActivity;
import com.lansato.bleadmin.ui.fragment.adapter.GroupAdapter;
import com.lansato.bleadmin.ui.fragment.adapter.item.ChildItem;
import com.lansato.bleadmin.ui.fragment.adapter.item.GroupItem;
import com.lansato.bleadmin.view.AnimatedExpandableListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupFragment extends Fragment{

    private View rootView;
    private MyBroadcastReceiver receiver;
    private AnimatedExpandableListView listView;
    private GroupAdapter adapter;

    /**
     * The adapter holds this same list object, so it is refilled in place rather than replaced.
     * The menu and click handlers read it as well.
     */
    private ArrayList<GroupItem> items = new ArrayList<>();

    // 复选框是否显示的标识
    private boolean booShowing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // 注册广播
        receiver = new MyBroadcastReceiver();
        IntentFilter filter = new IntentFilter("com.lansato.bleadmin.data.ACTION_SETTING_EXPANDED");
        // Registered on the activity here and unregistered in onDestroy, so the two calls must
        // stay paired; unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle("门禁分组");
        actionBar.show();

        // Runs on every view creation, even when rootView is reused; the reply arrives later and
        // triggers its own UpdateUI.
        attemptGetGroup();
        // The inflated view is kept across view recreation, so the list is found and configured
        // only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_group, null);

            listView = rootView.findViewById(R.id.listView);
            listView.setGroupIndicator(null);
        }

        // A new adapter is built each time, but it wraps the same items list. The UpdateUI run
        // below first fills it from whatever the database already holds, before the network reply
        // comes.
        adapter = new GroupAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        listView.setOnGroupClickListener(listViewOnGroupClickListener);
        listView.setOnItemLongClickListener(listViewOnItemLongClickListener);

        // 更新UI
        new UpdateUI().execute(0, 0);

        return rootView;
    }

    /**
     * Sends nothing when no username is stored. It asks for page "1" with 50 rows and an empty
     * name filter, using the stored credentials as they are.
     */
    private void attemptGetGroup() {

        String username = CloudConfig.getCloudConfig().getString(getActivity(), "key_username");
        String password = CloudConfig.getCloudConfig().getString(getActivity(), "key_password");

        if (username != null) {

            // 准备数据
            DoorPartListJson doorPartListJson = new DoorPartListJson();
            doorPartListJson.setUsername(username);
            doorPartListJson.setPassword(password);
            doorPartListJson.setPage("1");
            doorPartListJson.setRows("50");
            doorPartListJson.setName("");

            // 准备网络请求的参数
            OkHttpSingleton okHttpSingleton = OkHttpSingleton.getOkHttpSingleton();
            OkHttpClient okHttpClient = okHttpSingleton.getClient();
            StringParser parser = new StringParser();
            OkHttpRequest okHttpRequest = new OkHttpRequest(1, "https://api.example:8443/tnserver/doorPart/doorPartList", doorPartListJson.getJson());

            okHttpClient.newCall(okHttpRequest.getRequest()).enqueue(new WRTCallback<String>(parser) {
                @Override
                public void onFailure(IOException e) {
                    super.onFailure(e);
                }

                @Override
                public void onResponse(String response) {
                    super.onResponse(response);

                    Log.e("AppLog", "attemptGetGroup-onResponse " + response);
                    // The database helpers below need a Context, which getActivity no longer gives
                    // once the fragment is detached.
                    if (getActivity() == null) {
                        return;  // the tab was left before the answer came
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // A status of 0 leaves the stored groups untouched, and any status other
                        // than 0 or 1 is also ignored. Only 1 replaces the data.
                        int status = Integer.valueOf(jsonObject.getString("status"));

                        if (status == 0) {
                            // do nothing
                        } else if (status == 1) {

                            // 解析返回值
                            DoorPartListResponseJson doorPartListResponseJson = DoorPartListResponseJson.parse(jsonObject);

                            // 删除该用户原有的分组
                            GroupHelper.deleteGroup(getActivity(), username);

                            // The delete runs first so that groups the server no longer returns
                            // disappear. Uploaded doors are never deleted here, only added.
                            parseDoorPartListResponseJson(username, doorPartListResponseJson);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * When data is null, nothing is inserted and no refresh runs, so the groups deleted just
     * before stay gone from the database until the next successful reply.
     */
    private void parseDoorPartListResponseJson(String username, DoorPartListResponseJson doorPartListResponseJson) {

        DoorPartListResponseJson.DataBean dataBean = doorPartListResponseJson.getData();

        if (dataBean != null) {
            List<DoorPartListResponseJson.DataBean.RowsBean> rowsBeans = dataBean.getRows();
            for (DoorPartListResponseJson.DataBean.RowsBean rowsBean : rowsBeans) {
                GroupMap groupMap = new GroupMap();
                groupMap.setGroupID(rowsBean.getId());
                groupMap.setGroupName(rowsBean.getName());

                String addrtype = rowsBean.getAddrtype();
                // A null or empty addrtype falls back to "1" before Integer.valueOf parses it.
                if (TextUtils.isEmpty(addrtype)) {
                    addrtype = "1";
                }
                groupMap.setAddrtype(Integer.valueOf(addrtype));

                List<DoorPartListResponseJson.DataBean.RowsBean.AuthBean> authBeans = rowsBean.getAuth();
                // The total counts every auth entry, including doors that were already stored and
                // so are not inserted again.
                groupMap.setTotal(authBeans.size());

                ArrayList<String> doorIdList = new ArrayList<>();
                for (DoorPartListResponseJson.DataBean.RowsBean.AuthBean authBean : authBeans) {

                    String doorId = authBean.getDoorId();
                    doorIdList.add(doorId);

                    // Each door is stored once per user; an existing entry keeps its old values
                    // even if the server now sends different ones.
                    if (!UploadedHelper.hadDoor(getActivity(), username, doorId)) {
                        UploadedMap uploadedMap = new UploadedMap();
                        uploadedMap.setId(authBean.getId());
                        uploadedMap.setDoorId(authBean.getDoorId());
                        uploadedMap.setDoorName(authBean.getDoorName());
                        uploadedMap.setAddrType(authBean.getAddrtype());
                        uploadedMap.setAddr(authBean.getAddr());
                        uploadedMap.setNote(authBean.getNote());
                        uploadedMap.setSn(authBean.getSn());
                        uploadedMap.setGsMac(authBean.getGs_mac());
                        uploadedMap.setDeviceId(authBean.getDeviceId());
                        UploadedHelper.insert(getActivity(), username, uploadedMap);
                    }
                }

                // For the doors ["a1", "b2"], toString gives "[a1, b2]", and stripping the
                // brackets and upper-casing gives "A1, B2". UpdateUI later splits this on commas
                // and trims each part. A group with no doors stores "".
                String doorIDs = doorIdList.toString().replace("[", "").replace("]", "").toUpperCase();
                groupMap.setDoorIDs(doorIDs);

                String id = rowsBean.getId();
                // The groups were deleted just before, so this check only skips a repeated id
                // within the same reply; the first occurrence wins.
                if (!GroupHelper.hadGroup(getActivity(), username, id)) {
                    GroupHelper.insert(getActivity(), username, groupMap);
                }
            }
            // 更新数据
            new UpdateUI().execute(0, 0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clearing the menu leaves it empty outside selection mode. In selection mode it holds two
        // items with ids 0 and 1, which onOptionsItemSelected switches on.
        menu.clear();
        if (booShowing) {
            MenuItem cancel = menu.add(0, 0, 0, "取消授权");
            cancel.setIcon(R.mipmap.ic_update_cancel);
            MenuItemCompat.setShowAsAction(cancel, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

            MenuItem auth = menu.add(0, 1, 0, "授权");
            auth.setIcon(R.mipmap.ic_update);
            MenuItemCompat.setShowAsAction(auth, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case 0:
                // Leaving selection mode clears the flag, rebuilds the menu, and makes UpdateUI
                // clear the checked flags and hide the checkboxes.
                booShowing = false;
                getActivity().invalidateOptionsMenu();

                new UpdateUI().execute(0, 0);
                break;
            case 1:
                boolean isSelect = false;
                ArrayList<String> doorIds = new ArrayList<>();
                ArrayList<Integer> ids = new ArrayList<>();

                String groupName = "";
                int addrType = 0;

                // Door ids and ids are gathered from every checked group, while the name and
                // address type come from the last checked group. The group-click handler unchecks
                // all the others before checking one.
                for (GroupItem groupItem : items) {
                    if (groupItem.isChecked()) {
                        isSelect = true;
                        groupName = groupItem.getGroupName();
                        addrType = groupItem.getAddrType();
                        // The cast matches UpdateUI, which always passes an ArrayList to setItems.
                        ArrayList<ChildItem> childItems = (ArrayList<ChildItem>) groupItem.getItems();
                        for (ChildItem childItem : childItems) {
                            doorIds.add(childItem.getDoorId());
                            ids.add(childItem.getId());
                        }
                    }
                }
                if (isSelect) {
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("doorIds", doorIds);
                    bundle.putString("group_name", groupName);
                    bundle.putInt("group_addr_type", addrType);
                    // doorIds and ids are filled together, so index i of one belongs to index i of
                    // the other.
                    bundle.putIntegerArrayList("ids", ids);

                    Intent intent = new Intent(getActivity(), ApplyAuthActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), "请勾选至少一个门禁设备", Toast.LENGTH_SHORT).show();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * In selection mode a tap works as a single choice: it refuses a group whose total is 0,
     * unchecks every group, then checks the tapped one. Otherwise it toggles expansion with
     * animation. Returning true stops ExpandableListView's own expand handling.
     */
    AnimatedExpandableListView.OnGroupClickListener listViewOnGroupClickListener = new AnimatedExpandableListView.OnGroupClickListener() {
        @Override
        public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {

            if (booShowing) {
                GroupItem groupItem = items.get(groupPosition);
                // The total comes from the server's auth count, so a group can pass this check yet
                // show fewer children if some door lookups failed in UpdateUI.
                if (groupItem.getTotal() == 0) {
                    showToast("该分组没有门禁可授权");
                    return true;
                }

                for (GroupItem otherItem : items) {
                    otherItem.setIsChecked(false);
                }

                groupItem.setIsChecked(true);
                adapter.notifyDataSetChanged();
            } else {
                if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroupWithAnimation(groupPosition);
                } else {
                    listView.expandGroupWithAnimation(groupPosition);
                }
            }
            return true;
        }
    };

    /**
     * A long-press on any row enters selection mode and does nothing if the mode is already on.
     * Returning true consumes the press, so no click follows it.
     */
    AdapterView.OnItemLongClickListener listViewOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

            if (!booShowing) {
                booShowing = true;

                // Rebuilding the menu makes onCreateOptionsMenu run again with booShowing true, so
                // the cancel and authorize items appear.
                getActivity().invalidateOptionsMenu();

                new UpdateUI().execute(0, 0);
            }

            return true;
        }
    };

    /**
     * 广播，用来展开或收起分组
     */
    private class MyBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing groupPosition extra defaults to 0, so such a broadcast toggles the first
            // group.
            if (intent.getAction().equals("com.lansato.bleadmin.data.ACTION_SETTING_EXPANDED")) {
                int groupPosition = intent.getIntExtra("groupPosition", 0);
                if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroupWithAnimation(groupPosition);
                } else {
                    listView.expandGroupWithAnimation(groupPosition);
                }
            }
        }
    }

    /**
     * doInBackground reads groups and their doors from the database off the UI thread.
     * onPostExecute then swaps the result into items on the UI thread. The Integer parameters are
     * not read.
     */
    private class UpdateUI extends AsyncTask<Integer, Integer, ArrayList<GroupItem>>{

        @Override
        protected ArrayList<GroupItem> doInBackground(Integer... params) {

            // 从数据库读取分组及其门禁信息
            ArrayList<GroupItem> groupItems = new ArrayList<>();

            String username = CloudConfig.getCloudConfig().getString(getActivity(), "key_username");
            if (username != null) {
                ArrayList<GroupMap> groupMaps = GroupHelper.queryGroupMaps(getActivity(), username);
                for (GroupMap groupMap : groupMaps) {
                    GroupItem groupItem = new GroupItem();
                    groupItem.setGroupId(groupMap.getGroupID());
                    groupItem.setGroupName(groupMap.getGroupName());
                    groupItem.setTotal(groupMap.getTotal());
                    groupItem.setAddrType(groupMap.getAddrtype());

                    // 拆分中间的DoorID，输入给ChildItem
                    String[] doorIDs = groupMap.getDoorIDs().split(",");
                    ArrayList<ChildItem> childItems = new ArrayList<>();
                    for (String doorID : doorIDs) {
                        // Door ids with no row in the uploaded table are dropped, so a group can
                        // list fewer children than its total.
                        UploadedMap uploadedMap = UploadedHelper.getUploadedMap(getActivity(), username, doorID.trim());
                        if (uploadedMap != null) {
                            ChildItem childItem = new ChildItem();
                            childItem.setId(uploadedMap.getId());
                            childItem.setDoorId(uploadedMap.getDoorId());
                            childItem.setDoorName(uploadedMap.getDoorName());
                            childItem.setAddr(uploadedMap.getAddr());
                            childItem.setAddrType(uploadedMap.getAddrType());
                            childItem.setNote(uploadedMap.getNote());
                            childItem.setSn(uploadedMap.getSn());
                            childItems.add(childItem);
                        }
                    }

                    groupItem.setItems(childItems);
                    // Every GroupItem is built fresh, so no checked state carries over from the
                    // previous list. Outside selection mode the checked flag is also cleared
                    // explicitly.
                    if (booShowing) {
                        groupItem.setIsShow(true);
                    } else {
                        groupItem.setIsChecked(false);
                        groupItem.setIsShow(false);
                    }
                    groupItems.add(groupItem);
                }
            }
            return groupItems;
        }

        @Override
        protected void onPostExecute(ArrayList<GroupItem> groupItems) {
            super.onPostExecute(groupItems);

            // Clearing and refilling the same list keeps the adapter's reference valid, and
            // notifyDataSetChanged redraws it.
            items.clear();
            items.addAll(groupItems);

            adapter.notifyDataSetChanged();
        }
    }

    private void showToast(String message) {
        com.lansato.bleadmin.util.T.show(getActivity(), message);
    }
}
