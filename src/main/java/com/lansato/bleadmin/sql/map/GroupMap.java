/*
 * Carries one group's id, name, door count, joined door id list and address type. total is stored
 * as given and is not derived from doorIDs.
 */
package com.lansato.bleadmin.sql.map;

/**
 * Plain holder for one table_group row. doorIDs holds the group's door ids joined by ", ".
 */
public class GroupMap {
    private String groupID;
    private String groupName;
    private int total;
    /**
     * For example, doors "a" and "b" are stored as "a, b", so splitting the list needs both the
     * comma and the space.
     */
    private String doorIDs;
    /**
     * Spelled addrtype here, unlike addrType in the other holders, so its accessors are
     * getAddrtype and setAddrtype.
     */
    private int addrtype;

    public String getGroupID() {
        return groupID;
    }

    public void setGroupID(String groupID) {
        this.groupID = groupID;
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

    public String getDoorIDs() {
        return doorIDs;
    }

    public void setDoorIDs(String doorIDs) {
        this.doorIDs = doorIDs;
    }

    public int getAddrtype() {
        return addrtype;
    }

    public void setAddrtype(int addrtype) {
        this.addrtype = addrtype;
    }
}
