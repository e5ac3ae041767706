/*
 * Binds a list of AuthAdapterItem records to list rows that show one access authorization each:
 * name, door count, address type and address, the validity start and end dates, and the grant
 * date. getView inflates a row once, caches its child views in a ViewHolder stored as the row's
 * tag, and on every bind resets colors and the left icon before applying the item's data. Rows
 * whose effective flag is 0 are drawn in gray with "expired" icons and status text. All other rows
 * get the "effective" icon and status.
 */
package com.lansato.bleadmin.ui.fragment.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lansato.bleadmin.R;
import com.lansato.bleadmin.ui.fragment.adapter.item.AuthAdapterItem;
import com.lansato.bleadmin.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;

public class AuthAdapter extends BaseAdapter {
    private static final String TAG = "AuthAdapter";
    /**
     * Held by reference rather than copied, so changes the caller makes to this list reach
     * getCount and getView once the adapter is refreshed; every position passed in must be below
     * its size.
     */
    private ArrayList<AuthAdapterItem> items;
    private Context context;

    public AuthAdapter(Context context, ArrayList<AuthAdapterItem> items) {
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
        // The id is just the position, so a row's id changes whenever rows are inserted or removed
        // before it.
        return position;
    }

    //重载getViewTypeCount和getItemViewType
    @Override
    public int getViewTypeCount() {
        // Two view types, so getItemViewType must only return 0 or 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes straight from the item; the framework sorts recycled rows by this value,
        // so a type outside 0 to 1 breaks view reuse.
        return items.get(position).getType();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Only a brand-new row is inflated and has its views looked up; a recycled row gets its
        // holder back from the tag, so findViewById runs once per row view.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.adapter_item_auth, null);
            holder.ivImage = view.findViewById(R.id.imageView);                 //左侧图标
            holder.tvName = view.findViewById(R.id.name);                        //门禁名
            holder.tvDoorNum = view.findViewById(R.id.doorNum);                  //门禁数量
            holder.tvAddrType = view.findViewById(R.id.addrType);                //地址类型
            holder.tvAddr = view.findViewById(R.id.address);                     //地址
            holder.tvApplytime = view.findViewById(R.id.applyTime);              //授权时间
            holder.tvStartTime = view.findViewById(R.id.startTime);              //有效开始时间
            holder.tvEndTime = view.findViewById(R.id.endTime);                  //有效结束时间
            holder.tvStart = view.findViewById(R.id.start);
            holder.tvEnd = view.findViewById(R.id.end);
            holder.tvApply = view.findViewById(R.id.apply);                      //授权
            holder.ivRightImage = view.findViewById(R.id.rightImageView);       //右上角图标
            holder.tvAuthType = view.findViewById(R.id.auth_type);               //授权类型(..中)
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        //恢复默认颜色
        holder.tvName.setTextColor(Color.parseColor("#000000"));
        // The reset is needed because rows are recycled: without it, a view that last showed an
        // expired item would keep its gray text when reused for an effective one.
        holder.tvDoorNum.setTextColor(Color.parseColor("#000000"));
        holder.tvAddrType.setTextColor(Color.parseColor("#000000"));
        holder.tvAddr.setTextColor(Color.parseColor("#000000"));
        holder.tvApplytime.setTextColor(Color.parseColor("#666666"));
        holder.tvStartTime.setTextColor(Color.parseColor("#666666"));
        holder.tvEndTime.setTextColor(Color.parseColor("#666666"));
        holder.tvStart.setTextColor(Color.parseColor("#666666"));
        holder.tvEnd.setTextColor(Color.parseColor("#666666"));
        holder.tvApply.setTextColor(Color.parseColor("#666666"));

        //获取数据项
        AuthAdapterItem item = items.get(position);

        //默认应该是正常授权
        holder.ivImage.setImageResource(R.mipmap.ic_auth_by_myself);
        // Only 0 counts as expired; any other value, such as 1 or -1, takes the effective branch.
        // The left icon is reset just above because only the expired branch changes it, while the
        // right icon and status text are set in both branches.
        int effective = item.getEffective();
        if (effective == 0) //失效了
        {
            //颜色变灰
            holder.tvName.setTextColor(Color.parseColor("#93999d"));
            holder.tvDoorNum.setTextColor(Color.parseColor("#93999d"));
            holder.tvAddrType.setTextColor(Color.parseColor("#93999d"));
            holder.tvAddr.setTextColor(Color.parseColor("#93999d"));
            holder.tvApplytime.setTextColor(Color.parseColor("#93999d"));
            holder.tvStartTime.setTextColor(Color.parseColor("#93999d"));
            holder.tvEndTime.setTextColor(Color.parseColor("#93999d"));
            holder.tvStart.setTextColor(Color.parseColor("#93999d"));
            holder.tvEnd.setTextColor(Color.parseColor("#93999d"));
            holder.tvApply.setTextColor(Color.parseColor("#93999d"));

            //切换已失效图标
            holder.ivImage.setImageResource(R.mipmap.ic_auth_by_myself_invalid);
            holder.ivRightImage.setImageResource(R.mipmap.ic_auth_invalid);

            //设置授权类型
            holder.tvAuthType.setText("已失效");
        } else //生效了
        {
            //设置右上角为生效
            holder.ivRightImage.setImageResource(R.mipmap.ic_auth_effective);

            //设置授权类型
            holder.tvAuthType.setText("已生效");
        }

        //设置门禁名
        holder.tvName.setText(item.getName());
        //设置门禁数量
        holder.tvDoorNum.setVisibility(View.VISIBLE);
        // Visibility is forced on every bind so that a reused view always shows the count; a door
        // count of 3 gives "-3个门禁".
        holder.tvDoorNum.setText("-" + item.getDoorNum() + "个门禁");
        //设置地址类型
        if (item.getAddrType() == 1) {
            holder.tvAddrType.setText("[家庭] ");
        } else if (item.getAddrType() == 2) {
            holder.tvAddrType.setText("[公司] ");
        } else {
            holder.tvAddrType.setText("[其他] ");
        }
        //设置详细地址
        holder.tvAddr.setText(item.getAddr());
        //设置有效期开始时间
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(item.getStartTime());
        holder.tvStartTime.setText(DateUtil.convert(calendar.getTime(), "yyyy年MM月dd日"));
        //设置有效期结束时间
        calendar.setTimeInMillis(item.getEndTime());
        holder.tvEndTime.setText(DateUtil.convert(calendar.getTime(), "yyyy年MM月dd日"));
        //设置授权时间
        if (item.getTime() == 0) {
            calendar.setTimeInMillis(item.getStartTime());
            holder.tvApplytime.setText(DateUtil.convert(calendar.getTime(), "yyyy年MM月dd日"));
        } else {
            calendar.setTimeInMillis(item.getTime());
            holder.tvApplytime.setText(DateUtil.convert(calendar.getTime(), "yyyy年MM月dd日"));
        }

        return view;
    }

    /**
     * Caches the row's child views. tvStart, tvEnd and tvApply are only recolored here, so their
     * text comes from the layout itself.
     */
    private class ViewHolder {
        private ImageView ivImage;          //左侧图标
        private TextView tvName;            //门禁名
        private TextView tvDoorNum;         //门禁数量
        private TextView tvAddrType;        //地址类型
        private TextView tvAddr;            //地址
        private TextView tvApplytime;       //授权时间
        private TextView tvStartTime;       //有效开始时间
        private TextView tvEndTime;         //有效结束时间
        private TextView tvStart;
        private TextView tvEnd;
        private TextView tvApply;           //授权
        private ImageView ivRightImage;     //右上角图标
        private TextView tvAuthType;        //授权类型(..中)
    }
}
