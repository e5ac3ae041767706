/*
 * Holds one group's id, name, door total, address type and its list of ChildItem doors for
 * GroupAdapter, along with the two flags that drive the row's check box.
 */
package com.lansato.bleadmin.ui.fragment.adapter.item;

import java.util.List;

/**
 * One group in GroupAdapter with its doors. isShow shows the check box, isChecked ticks it;
 * both start false.
 */
public class GroupItem {
    private boolean isShow;
    private boolean isChecked;
    private String groupId;
    private String groupName;
    /**
     * Shown as the group's door count. It is not kept equal to items.size(), so the two can
     * differ.
     */
    private int total;
    private int addrType;
    /**
     * Null until setItems is called. GroupAdapter calls size and get on it, so it must be set
     * before the adapter binds; the list is stored, not copied.
     */
    private List<ChildItem> items;

    public boolean isShow() {
        return isShow;
    }

    /**
     * The setter is named setIsShow, not setShow, and the same pattern holds for setIsChecked.
     */
    public void setIsShow(boolean isShow) {
        this.isShow = isShow;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getAddrType() {
        return addrType;
    }

    public void setAddrType(int addrType) {
        this.addrType = addrType;
    }

    public List<ChildItem> getItems() {
        return items;
    }

    public void setItems(List<ChildItem> items) {
        this.items = items;
    }
}
