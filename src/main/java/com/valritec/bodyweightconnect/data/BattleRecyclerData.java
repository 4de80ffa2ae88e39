package com.valritec.bodyweightconnect.data;

import j.a0.d.l_2;

import java.util.ArrayList;

/**
 * All three fields start null and nothing sets them on construction, so set each one before its
 * getter is read.
 */
public final class BattleRecyclerData {

    public ArrayList<FinishList> finishList;
    public Participants userData;
    public String userId;

    /**
     * A null field is passed to l_2.p before the return. The other two getters follow the same
     * pattern.
     */
    public final ArrayList<FinishList> getFinishList() {
        ArrayList finishList = this.finishList;
        if (finishList == null) {
            l_2.p("finishList");
        }
        return finishList;
    }

    public final Participants getUserData() {
        Participants userData = this.userData;
        if (userData == null) {
            l_2.p("userData");
        }
        return userData;
    }

    public final String getUserId() {
        String userId = this.userId;
        if (userId == null) {
            l_2.p("userId");
        }
        return userId;
    }

    public final void setFinishList(ArrayList<FinishList> finishList) {
        l_2.e(finishList, "<set-?>");
        this.finishList = finishList;
    }

    public final void setUserData(Participants userData) {
        l_2.e(userData, "<set-?>");
        this.userData = userData;
    }

    public final void setUserId(String userId) {
        l_2.e(userId, "<set-?>");
        this.userId = userId;
    }
}
