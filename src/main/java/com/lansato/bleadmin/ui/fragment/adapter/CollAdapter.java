/*
 * Shows a list of CollAdapterItem records as rows with a name, an address type label, and address,
 * remark and SN lines. Each row also has a checkbox whose visibility and checked state come from
 * the item's isShow and isChecked flags. Row views are inflated once and then reused through a
 * ViewHolder kept in the view's tag.
 */
package com.lansato.bleadmin.ui.fragment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lansato.bleadmin.R;
import com.lansato.bleadmin.ui.fragment.adapter.item.CollAdapterItem;

import java.util.ArrayList;

public class CollAdapter extends BaseAdapter {
    private ArrayList<CollAdapterItem> items;
    private Context context;

    public CollAdapter(Context context, ArrayList<CollAdapterItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Views are inflated and looked up only for a new row; a recycled row reuses the holder
        // found in its tag.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.adapter_fragment_coll, null);
            holder.tvName =  view.findViewById(R.id.name);
            holder.tvAddressType = view.findViewById(R.id.address_type);
            holder.tvAddress = view.findViewById(R.id.address);
            holder.tvNote = view.findViewById(R.id.remark);
            holder.sn = view.findViewById(R.id.tv_sn);
            holder.checkBox = view.findViewById(R.id.rightCheckBox);

            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }

        CollAdapterItem item = items.get(position);
        holder.tvName.setText(item.getTvName());

        // 1 maps to home and 2 to company; every other value, including the default 0, shows as
        // other.
        if (item.getTvAddressType() == 1) {
            holder.tvAddressType.setText("(家庭)");
        } else if (item.getTvAddressType() == 2) {
            holder.tvAddressType.setText("(公司)");
        } else {
            holder.tvAddressType.setText("(其他)");
        }
        holder.tvAddress.setText("地址:" + item.getTvAddress());
        // String concatenation turns a null note into the text "备注:null", and the same holds for
        // the address and SN lines.
        holder.tvNote.setText("备注:" + item.getTvNote());
        holder.sn.setText("SN:" + item.getSn());
        // Both visibility and checked state are set on every bind because views are recycled. The
        // row shows only what the item's flags hold, so changing the selection means updating the
        // item and refreshing the adapter.
        if (item.isShow()) {
            holder.checkBox.setVisibility(View.VISIBLE);
        }
        else {
            holder.checkBox.setVisibility(View.GONE);
        }
        if (item.isChecked()) {
            holder.checkBox.setChecked(true);
        }
        else {
            holder.checkBox.setChecked(false);
        }

        return view;
    }

    class ViewHolder {
        TextView tvName;
        TextView tvAddressType;
        TextView tvAddress;
        TextView tvNote;
        TextView sn;
        CheckBox checkBox;
    }
}
