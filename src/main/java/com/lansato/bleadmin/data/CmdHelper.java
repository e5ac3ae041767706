package com.lansato.bleadmin.data;

/**
 * Holds the proxy server the app talks through. Nothing in this code sets one; logout clears it.
 */
public class CmdHelper {
    private static CmdHelper cmdHelper;
    private String proxyServer;

    private CmdHelper() {
    }

    public static synchronized CmdHelper getInstance() {
        if (cmdHelper == null) {
            cmdHelper = new CmdHelper();
        }
        return cmdHelper;
    }

    /**
     * Forgets helper's proxy server, called at logout.
     */
    public static void SET_CLEAR_PROXY_SERVER_CMD(CmdHelper helper) {
        helper.proxyServer = null;
    }
}
