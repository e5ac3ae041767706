/*
 * Reads straight from the list it was given, with group and child positions used as list indices,
 * so changes the caller makes to that list show on the next bind. Both row kinds reuse convert
 * views through a holder kept in the view's tag. Every bind sets every widget again, so a recycled
 * row keeps nothing from its earlier group. A tap on the arrow sends a broadcast with the group's
 * position rather than expanding the group here.
 */
package com.lansato.bleadmin.ui.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansato.bleadmin.R;
import com.lansato.bleadmin.ui.fragment.adapter.item.ChildItem;
import com.lansato.bleadmin.ui.fragment.adapter.item.GroupItem;
import com.lansato.bleadmin.view.AnimatedExpandableListView;

import java.util.ArrayList;

/**
 * Binds GroupItem entries to adapter_group_item rows (name, door total, check box per isShow and
 * isChecked, and an arrow that asks GroupFragment to expand or collapse the group) and their
 * ChildItem doors to adapter_group_child rows.
 */
public class GroupAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
    /**
     * The caller's list is kept, not copied. Each group's getItems must not be null, or the count
     * and child lookups throw.
     */
    private ArrayList<GroupItem> items;
    private Context context;

    public GroupAdapter(Context context, ArrayList<GroupItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions; since hasStableIds returns false, the list does not rely on
        // them staying the same across changes.
        return groupPosition;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        return items.get(groupPosition).getItems().size();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return items.get(groupPosition).getItems().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        GroupHolder holder;
        if (view == null) {
            holder = new GroupHolder();
            // Inflated without a parent, so no layout params from the list are applied to the row.
            view = LayoutInflater.from(context).inflate(R.layout.adapter_group_item, null);
            holder.checkBox = view.findViewById(R.id.rightCheckBox);
            holder.tvName = view.findViewById(R.id.name);
            holder.tvTotal = view.findViewById(R.id.total);
            holder.ivArrow = view.findViewById(R.id.arrow);
            view.setTag(holder);
        } else {
            holder = (GroupHolder) view.getTag();
        }

        GroupItem item = items.get(groupPosition);
        holder.tvName.setText(item.getGroupName());
        // For example, a total of 3 shows "3个门禁". The stored total is shown, not a count of the
        // children.
        holder.tvTotal.setText(item.getTotal() + "个门禁");
        // GONE rather than INVISIBLE, so the hidden box takes no space in the row.
        holder.checkBox.setVisibility(item.isShow() ? View.VISIBLE : View.GONE);
        // Set on every bind, because a recycled view may still hold another group's tick.
        holder.checkBox.setChecked(item.isChecked());
        // Uses the framework's arrows: up when the group is expanded, down when it is collapsed.
        holder.ivArrow.setImageResource(isExpanded ? android.R.drawable.arrow_up_float
                : android.R.drawable.arrow_down_float);
        // A new listener on each bind captures this row's groupPosition, so a recycled view never
        // reports its old position.
        holder.ivArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sent as an ordinary broadcast with the position as an int extra; whatever
                // registered for this action does the expanding or collapsing.
                Intent intent = new Intent("com.lansato.bleadmin.data.ACTION_SETTING_EXPANDED");
                intent.putExtra("groupPosition", groupPosition);
                context.sendBroadcast(intent);
            }
        });
        return view;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        ChildHolder holder;
        if (view == null) {
            holder = new ChildHolder();
            view = LayoutInflater.from(context).inflate(R.layout.adapter_group_child, null);
            holder.tvName = view.findViewById(R.id.name);
            holder.tvAddress = view.findViewById(R.id.address);
            holder.tvSn = view.findViewById(R.id.tv_sn);
            view.setTag(holder);
        } else {
            holder = (ChildHolder) view.getTag();
        }

        ChildItem item = items.get(groupPosition).getItems().get(childPosition);
        holder.tvName.setText(item.getDoorName());
        // For example, the address "1号楼" shows as "地址:1号楼".
        holder.tvAddress.setText("地址:" + item.getAddr());
        holder.tvSn.setText("SN:" + item.getSn());
        return view;
    }

    /**
     * Caches the views found once per inflated group row; as a non-static inner class, it also
     * keeps a reference to the adapter.
     */
    class GroupHolder {
        CheckBox checkBox;
        TextView tvName;
        TextView tvTotal;
        ImageView ivArrow;
    }

    /**
     * Caches the three text views of a child row so rebinding does not search the view tree again.
     */
    class ChildHolder {
        TextView tvName;
        TextView tvAddress;
        TextView tvSn;
    }
}
