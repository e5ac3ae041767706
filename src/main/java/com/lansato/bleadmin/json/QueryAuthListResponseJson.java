/*
 * Turns an authorization-list response into a status, a result text and a data object that holds a
 * total and a list of rows. parse reads each key with the strict get methods of org.json. Any
 * missing or mistyped key makes the whole result null, so callers only ever see fully filled rows.
 * Callers go through getData().getRows() and the getters of each row.
 */
package com.lansato.bleadmin.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QueryAuthListResponseJson {

    /**
     * status : 1
     * result : aaa
     * data : {"total":12,"rows":[{"serialNumber":"...","ownerName":"...","ownerUsername":"...",
     *         "doorId":"A,B","addrType":1,"addr":"...","startTime":0,"endTime":0,"status":1,
     *         "remark":"...","time":0}]}
     */

    private int status;
    private String result;
    private DataBean data;

    /**
     * Returns null for null input, or when any key read below is missing or mistyped (one
     * incomplete row discards the whole response). Times are epoch milliseconds.
     */
    public static QueryAuthListResponseJson parse(JSONObject jsonObject) {
        // Stays null for null input. The object is created inside the try, so the catch can put it
        // back to null.
        QueryAuthListResponseJson reponseJson = null;
        if (jsonObject != null) {
            try {
                reponseJson = new QueryAuthListResponseJson();
                reponseJson.setStatus(jsonObject.getInt("status"));
                reponseJson.setResult(jsonObject.getString("result"));
                JSONObject data = jsonObject.getJSONObject("data");
                QueryAuthListResponseJson.DataBean dataBean = new QueryAuthListResponseJson.DataBean();
                // total is read separately from the rows array and is never checked against its
                // length.
                dataBean.setTotal(data.getInt("total"));
                JSONArray rowsJson = data.getJSONArray("rows");
                ArrayList<QueryAuthListResponseJson.DataBean.RowsBean> rowsBeanArrayList = new ArrayList<>();
                // Rows are read in array order. For example, "rows":[] gives an empty list and
                // total is still whatever the server sent.
                for (int i = 0; i < rowsJson.length(); i++) {
                    JSONObject jsonObject1 = rowsJson.getJSONObject(i);
                    QueryAuthListResponseJson.DataBean.RowsBean rowsBean = new QueryAuthListResponseJson.DataBean.RowsBean();
                    rowsBean.setSerialNumber(jsonObject1.getString("serialNumber"));
                    rowsBean.setOwnerName(jsonObject1.getString("ownerName"));
                    rowsBean.setOwnerUsername(jsonObject1.getString("ownerUsername"));
                    rowsBean.setDoorId(jsonObject1.getString("doorId"));
                    // addrType is read with getInt, so a value such as 1 becomes the int 1.
                    rowsBean.setAddrType(jsonObject1.getInt("addrType"));
                    rowsBean.setAddr(jsonObject1.getString("addr"));
                    // The three times are read with getLong, so values above 2,147,483,647 still
                    // fit.
                    rowsBean.setStartTime(jsonObject1.getLong("startTime"));
                    rowsBean.setEndTime(jsonObject1.getLong("endTime"));
                    // status is read as an int, while the request sends status as a string.
                    rowsBean.setStatus(jsonObject1.getInt("status"));
                    rowsBean.setRemark(jsonObject1.getString("remark"));
                    rowsBean.setTime(jsonObject1.getLong("time"));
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

    public static class DataBean {
        /**
         * The count the server reports, taken from data's total key.
         */
        private int total;
        /**
         * An ArrayList, in the order the server sent the rows.
         */
        private List<RowsBean> rows;

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public List<RowsBean> getRows() {
            return rows;
        }

        public void setRows(List<RowsBean> rows) {
            this.rows = rows;
        }

        /**
         * One authorization row with eleven values, all copied from the row object of the same
         * name.
         */
        public static class RowsBean {
            private String serialNumber;
            private String ownerName;
            private String ownerUsername;
            private String doorId; //门ID, several joined by ","
            /**
             * Read with getInt, while QueryAuthListJson sends addrType as a string.
             */
            private int addrType;
            private String addr;
            private long startTime;
            private long endTime;
            private int status; //1 生效, 3 监管授权
            private String remark;
            private long time; //授权时间, 0 when unknown

            public String getSerialNumber() {
                return serialNumber;
            }

            public void setSerialNumber(String serialNumber) {
                this.serialNumber = serialNumber;
            }

            public String getOwnerName() {
                return ownerName;
            }

            public void setOwnerName(String ownerName) {
                this.ownerName = ownerName;
            }

            public String getOwnerUsername() {
                return ownerUsername;
            }

            public void setOwnerUsername(String ownerUsername) {
                this.ownerUsername = ownerUsername;
            }

            public String getDoorId() {
                return doorId;
            }

            public void setDoorId(String doorId) {
                this.doorId = doorId;
            }

            public int getAddrType() {
                return addrType;
            }

            public void setAddrType(int addrType) {
                this.addrType = addrType;
            }

            public String getAddr() {
                return addr;
            }

            public void setAddr(String addr) {
                this.addr = addr;
            }

            public long getStartTime() {
                return startTime;
            }

            public void setStartTime(long startTime) {
                this.startTime = startTime;
            }

            public long getEndTime() {
                return endTime;
            }

            public void setEndTime(long endTime) {
                this.endTime = endTime;
            }

            public int getStatus() {
                return status;
            }

            public void setStatus(int status) {
                this.status = status;
            }

            public String getRemark() {
                return remark;
            }

            public void setRemark(String remark) {
                this.remark = remark;
            }

            public long getTime() {
                return time;
            }

            public void setTime(long time) {
                this.time = time;
            }
        }
    }
}
