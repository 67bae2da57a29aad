/*
 * Process-wide queue of users to delete. WSPDecoderImpl sends one 0x32 frame per queued user index
 * after the scale's hello, then replaces the queue with an empty list.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.wsp.model.send.VisitUser;

import java.util.ArrayList;
import java.util.List;

/**
 * The users a dual-mode scale is to delete on its next connection.
 */
public class WspUserDeleteConfig {
    private static final WspUserDeleteConfig instance = new WspUserDeleteConfig();
    private List<VisitUser> deleteUser = new ArrayList<>();

    public static WspUserDeleteConfig getInstance() {
        return instance;
    }

    public List<VisitUser> getDeleteUser() {
        return deleteUser;
    }

    /**
     * Stores the caller's list itself, so that list is the one read later.
     */
    public void setDeleteUser(List<VisitUser> deleteUser) {
        this.deleteUser = deleteUser;
    }
}
