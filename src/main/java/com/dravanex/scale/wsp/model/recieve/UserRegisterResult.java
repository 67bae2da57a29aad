package com.dravanex.scale.wsp.model.recieve;

import java.io.Serializable;

/**
 * The dual-mode scale's answer to a registration: the user's index and whether it succeeded.
 */
public class UserRegisterResult implements Serializable {
    private final int userIndex;
    private final boolean success;

    public UserRegisterResult(int userIndex, boolean success) {
        this.userIndex = userIndex;
        this.success = success;
    }

    public int getUserIndex() {
        return userIndex;
    }

    public boolean isSuccess() {
        return success;
    }
}
