/*
 * Turns a device-list response into objects: a status code and result text at the top, then a data
 * object with a total and a list of rows, one row per device. parse is the only place the shown
 * code fills an instance. It reads every key with the strict org.json getters, so the whole
 * response is accepted or rejected as one. The nested DataBean and RowsBean are plain holders that
 * parse fills through their setters.
 */
package com.lansato.bleadmin.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryListResponseJson {

    /**
     * status : 2
     * result : aaa
     * data : {"total":"2","rows":[{"doorId":"111123","name":"name","addrtype":"1","addr":"addr"},{"doorId":"111123","name":"name","addrtype":"1","addr":"addr"}]}
     */

    private int status;
    /**
     * result is the server's description text and is required; a valid status alone is not enough
     * for parse to succeed.
     */
    private String result;
    private DataBean data;

    /**
     * Returns null for a null input and also for any parse failure. A missing key or a value that
     * can't be converted, at the top level, in data or in any single row, throws; the catch then
     * drops the partly built object. For example, a response whose second row lacks "gs_mac"
     * yields null, not a list with one row. Callers must null-check before calling getData.
     */
    public static QueryListResponseJson parse(JSONObject jsonObject) {
        QueryListResponseJson reponseJson = null;
        if (jsonObject != null) {
            try {
                reponseJson = new QueryListResponseJson();
                reponseJson.setStatus(jsonObject.getInt("status"));
                reponseJson.setResult(jsonObject.getString("result"));
                JSONObject data = jsonObject.getJSONObject("data");
                QueryListResponseJson.DataBean dataBean = new QueryListResponseJson.DataBean();
                // total is kept as the server's string and is not checked against the number of
                // rows actually read.
                dataBean.setTotal(data.getString("total"));
                JSONArray rowsJson = data.getJSONArray("rows");
                ArrayList<QueryListResponseJson.DataBean.RowsBean> rowsBeanArrayList = new ArrayList<>();
                // Rows are copied in array order, and an empty "rows" array gives an empty list
                // rather than null.
                for (int i = 0; i < rowsJson.length(); i++) {
                    JSONObject jsonObject1 = rowsJson.getJSONObject(i);
                    QueryListResponseJson.DataBean.RowsBean rowsBean = new QueryListResponseJson.DataBean.RowsBean();
                    // The same "id" key feeds two fields: it is read here as an int into deviceId
                    // and further down as a string into deivcetable_id. A value that getInt can't
                    // convert fails the whole parse.
                    rowsBean.setDeviceId(jsonObject1.getInt("id"));
                    rowsBean.setDoorId(jsonObject1.getString("doorId"));
                    // Every space is stripped from the name, not just the ends, so "Front Door"
                    // becomes "FrontDoor". Other whitespace such as tabs is left in place.
                    rowsBean.setName(jsonObject1.getString("name").replaceAll(" ", ""));
                    rowsBean.setAddr(jsonObject1.getString("addr"));
                    rowsBean.setAddrtype(jsonObject1.getString("addrtype"));
                    rowsBean.setNote(jsonObject1.getString("note"));
                    rowsBean.setDeivcetable_id(jsonObject1.getString("id"));
                    rowsBean.setSn(jsonObject1.getString("sn"));
                    // Each row must carry the gs_mac key, though an empty string value is
                    // accepted; only an absent key fails.
                    rowsBean.setGs_mac(jsonObject1.getString("gs_mac"));
                    // Capability flags are read with getInt, which also accepts a numeric string
                    // such as "1". Per the field comments 0 means unsupported and 1 supported, but
                    // no range check is made.
                    rowsBean.setBt_able(jsonObject1.getInt("bt_able"));
                    rowsBean.setPwd_able(jsonObject1.getInt("pwd_able"));
                    rowsBean.setQrcode_able(jsonObject1.getInt("qrcode_able"));
                    rowsBean.setRemote_able(jsonObject1.getInt("remote_able"));
                    rowsBean.setFaceauth_able(jsonObject1.getInt("faceauth_able"));
                    rowsBeanArrayList.add(rowsBean);
                }
                dataBean.setRows(rowsBeanArrayList);
                reponseJson.setData(dataBean);
            } catch (Exception e) {
                reponseJson = null;
                e.printStackTrace();
            }
        }
        return reponseJson;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getResult() {
        return result;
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
     * Holds the data part of the response. parse sets rows only after every row has been read, and
     * rows stays null on an instance that parse did not fill.
     */
    public static class DataBean {
        /**
         * total : 2
         * rows : [{"doorId":"111123","name":"name","addrtype":"1","addr":"addr"},{"doorId":"111123","name":"name","addrtype":"1","addr":"addr"}]
         */

        private String total;
        private List<RowsBean> rows;

        public String getTotal() {
            return total;
        }

        public void setTotal(String total) {
            this.total = total;
        }

        public List<RowsBean> getRows() {
            return rows;
        }

        public void setRows(List<RowsBean> rows) {
            this.rows = rows;
        }

        /**
         * One device entry from the list, with its ids, display name, address fields and
         * capability flags.
         */
        public static class RowsBean {
            /**
             * doorId : 111123
             * name : name
             * addrtype : 1
             * addr : addr
             */
            private String id;//"1813",
            private int deviceId;
        /*    "doorId": "222222", //门的ID  注意：这个ID是通过AddDevice接口得到的ID
            "id": 373,//上面的id   用在  changedevicename和deletedevice接口
            "name": "BLACK", //设备名字
            "addr": "专用授权码",
            "addrtype": "4",
            "note": "...", //添加该设备时的备注 ，可直接显示
            "sn": "B69BED3B0EB1", */

            private String deivcetable_id;
            private String doorId;

            private String name;
            private String addr;
            private String addrtype;
            private String sn;
            private String note;
            private String gs_mac;//"gs_mac": "", //SN，设备标识码

            private int bt_able;//##"bt_able": 0, //设备蓝牙授权能力，0 不支、1 支持
            private int pwd_able;//##"pwd_able": 1, //设备密码授权能力，0 不支持、1 支持
            private int qrcode_able;//##"qrcode_able": 1, //设备二维码授权能力，0 不支持、1 支持
            private int remote_able;//##"remote_able": 1, //设备远程授权能力，0 不支持、1 支持
            private int faceauth_able;//##"faceauth_able": 1,//设备人脸授权能力，0 不支持、1 支持

            public String getDeivcetable_id() {
                return deivcetable_id;
            }

            public void setDeivcetable_id(String deivcetable_id) {
                this.deivcetable_id = deivcetable_id;
            }

            public int getRemote_able() {
                return remote_able;
            }

            public void setRemote_able(int remote_able) {
                this.remote_able = remote_able;
            }

            public int getFaceauth_able() {
                return faceauth_able;
            }

            public void setFaceauth_able(int faceauth_able) {
                this.faceauth_able = faceauth_able;
            }

            public int getPwd_able() {
                return pwd_able;
            }

            public void setPwd_able(int pwd_able) {
                this.pwd_able = pwd_able;
            }

            public int getBt_able() {
                return bt_able;
            }

            public void setBt_able(int bt_able) {
                this.bt_able = bt_able;
            }

            public int getQrcode_able() {
                return qrcode_able;
            }

            public void setQrcode_able(int qrcode_able) {
                this.qrcode_able = qrcode_able;
            }

            public int getDeviceId() {
                return deviceId;
            }

            public void setDeviceId(int deviceId) {
                this.deviceId = deviceId;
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

            public String getNote() {
                return note;
            }

            public void setNote(String note) {
                this.note = note;
            }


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

            public String getDoorId() {
                return doorId;
            }

            public void setDoorId(String doorId) {
                this.doorId = doorId;
            }

            public String getAddrtype() {
                return addrtype;
            }

            public void setAddrtype(String addrtype) {
                this.addrtype = addrtype;
            }

            public String getAddr() {
                return addr;
            }

            public void setAddr(String addr) {
                this.addr = addr;
            }
        }
    }
}
