/*
 * Turns a server response into typed objects. It holds a status, a result text and a data object
 * whose rows are groups, and each group holds a list of doors (AuthBean). parse reads every key
 * with the strict get methods of org.json, which throw on a missing or mistyped key. So the caller
 * gets back either a fully filled tree or null. Callers walk getData().getRows() and then each
 * group's getAuth().
 */
package com.lansato.bleadmin.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DoorPartListResponseJson {

    /**
     * status : 1
     * result : aaa
     * data : {"rows":[{"id":"7","name":"group","addrtype":"1","auth":[{"id":1,"doorId":"...",
     *         "doorName":"...","addrtype":1,"addr":"...","note":"...","sn":"...","gs_mac":"...",
     *         "deviceId":3}]}]}
     */

    private int status;
    private String result;
    private DataBean data;

    /**
     * Returns null for null input, or when any key read below is missing or mistyped (one
     * incomplete group or door discards the whole response).
     */
    public static DoorPartListResponseJson parse(JSONObject jsonObject) {
        // Stays null for null input. The object is created inside the try, so a failure can reset
        // it to null.
        DoorPartListResponseJson reponseJson = null;
        if (jsonObject != null) {
            try {
                reponseJson = new DoorPartListResponseJson();
                reponseJson.setStatus(jsonObject.getInt("status"));
                reponseJson.setResult(jsonObject.getString("result"));
                // data must be an object holding a rows array. If the data key is missing,
                // getJSONObject throws and the catch returns null.
                JSONObject data = jsonObject.getJSONObject("data");
                DoorPartListResponseJson.DataBean dataBean = new DoorPartListResponseJson.DataBean();
                JSONArray rowsJson = data.getJSONArray("rows");
                ArrayList<DoorPartListResponseJson.DataBean.RowsBean> rowsBeanArrayList = new ArrayList<>();
                // Groups are read in array order. For example,
                // {"status":1,"result":"aaa","data":{"rows":[]}} gives status 1, result "aaa" and
                // a DataBean whose rows list is empty, not null.
                for (int i = 0; i < rowsJson.length(); i++) {
                    JSONObject jsonObject1 = rowsJson.getJSONObject(i);
                    DoorPartListResponseJson.DataBean.RowsBean rowsBean = new DoorPartListResponseJson.DataBean.RowsBean();
                    rowsBean.setId(jsonObject1.getString("id"));
                    rowsBean.setName(jsonObject1.getString("name"));
                    // The group's addrtype is read as a string. Each door's addrtype below is read
                    // as an int.
                    rowsBean.setAddrtype(jsonObject1.getString("addrtype"));
                    JSONArray authJson = jsonObject1.getJSONArray("auth");
                    ArrayList<DoorPartListResponseJson.DataBean.RowsBean.AuthBean> authBeanArrayList = new ArrayList<>();
                    // Each entry of the group's auth array becomes one AuthBean. A group with
                    // "auth":[] gets an empty list.
                    for (int j = 0; j < authJson.length(); j++) {
                        JSONObject jsonObject2 = authJson.getJSONObject(j);
                        DoorPartListResponseJson.DataBean.RowsBean.AuthBean authBean = new DoorPartListResponseJson.DataBean.RowsBean.AuthBean();
                        // id, addrtype and deviceId go through getInt and the other six door keys
                        // through getString. All nine must be present in every door.
                        authBean.setId(jsonObject2.getInt("id"));
                        authBean.setDoorId(jsonObject2.getString("doorId"));
                        authBean.setDoorName(jsonObject2.getString("doorName"));
                        authBean.setAddrtype(jsonObject2.getInt("addrtype"));
                        authBean.setAddr(jsonObject2.getString("addr"));
                        authBean.setNote(jsonObject2.getString("note"));
                        authBean.setSn(jsonObject2.getString("sn"));
                        authBean.setGs_mac(jsonObject2.getString("gs_mac"));
                        authBean.setDeviceId(jsonObject2.getInt("deviceId"));
                        authBeanArrayList.add(authBean);
                    }
                    // The door list is attached only after the loop has filled it. A group is
                    // added to rowsBeanArrayList only once it is complete.
                    rowsBean.setAuth(authBeanArrayList);
                    rowsBeanArrayList.add(rowsBean);
                }
                dataBean.setRows(rowsBeanArrayList);
                // data is set last. Because any exception resets reponseJson to null, a non-null
                // result always has data with a rows list.
                reponseJson.setData(dataBean);
            } catch (Exception e) {
                reponseJson = null;
                e.printStackTrace();
            }
        }
        return reponseJson;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Wraps the data object. rows is the only key that parse reads from it.
     */
    public static class DataBean {
        /**
         * Groups in the order the server sent them.
         */
        private List<RowsBean> rows;

        public List<RowsBean> getRows() {
            return rows;
        }

        public void setRows(List<RowsBean> rows) {
            this.rows = rows;
        }

        /**
         * One group from rows: id, name and addrtype as strings, plus the group's doors.
         */
        public static class RowsBean {
            private String id; //分组ID
            private String name; //分组名
            /**
             * Keeps the raw string the server sent, for example "1", without converting it.
             */
            private String addrtype;
            /**
             * The group's doors.
             */
            private List<AuthBean> auth;

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public String getAddrtype() {
                return addrtype;
            }

            public void setAddrtype(String addrtype) {
                this.addrtype = addrtype;
            }

            public List<AuthBean> getAuth() {
                return auth;
            }

            public void setAuth(List<AuthBean> auth) {
                this.auth = auth;
            }

            /**
             * One door inside a group's auth array. id, addrtype and deviceId are ints and the
             * rest are strings.
             */
            public static class AuthBean {
                private int id;
                private String doorId;
                private String doorName;
                /**
                 * Read with getInt, unlike the string addrtype of its group.
                 */
                private int addrtype;
                private String addr;
                private String note;
                private String sn;
                /**
                 * Filled from the gs_mac key and keeps that name, including the underscore.
                 */
                private String gs_mac;
                private int deviceId;

                public int getId() {
                    return id;
                }

                public void setId(int id) {
                    this.id = id;
                }

                public String getDoorId() {
                    return doorId;
                }

                public void setDoorId(String doorId) {
                    this.doorId = doorId;
                }

                public String getDoorName() {
                    return doorName;
                }

                public void setDoorName(String doorName) {
                    this.doorName = doorName;
                }

                public int getAddrtype() {
                    return addrtype;
                }

                public void setAddrtype(int addrtype) {
                    this.addrtype = addrtype;
                }

                public String getAddr() {
                    return addr;
                }

                public void setAddr(String addr) {
                    this.addr = addr;
                }

                public String getNote() {
                    return note;
                }

                public void setNote(String note) {
                    this.note = note;
                }

                public String getSn() {
                    return sn;
                }

                public void setSn(String sn) {
                    this.sn = sn;
                }

                public String getGs_mac() {
                    return gs_mac;
                }

                public void setGs_mac(String gs_mac) {
                    this.gs_mac = gs_mac;
                }

                public int getDeviceId() {
                    return deviceId;
                }

                public void setDeviceId(int deviceId) {
                    this.deviceId = deviceId;
                }
            }
        }
    }
}
