package com.dravanex.scale.wsp.model.send;

import java.io.Serializable;

/**
 * A user slot on a dual-mode scale, by index.
 */
public class VisitUser implements Serializable {
    private int userIndex;

    public int getUserIndex() {
        return userIndex;
    }

    public void setUserIndex(int userIndex) {
        this.userIndex = userIndex;
    }
}
