package com.dravanex.scale.wsp.model.recieve;

import java.io.Serializable;

/**
 * The dual-mode scale's answer to a visit: the user's index and whether it succeeded.
 */
public class UserVisitResult implements Serializable {
    private final int userIndex;
    private final boolean success;

    public UserVisitResult(int userIndex, boolean success) {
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
