/*
 * Bundles one user's entry for a battle list: the user id, that user's participant data and that
 * user's finish list. All three start null, and reading one before it is assigned throws. The
 * setters reject null, so each value must be assigned before its getter is used.
 */
package com.valritec.bodyweightconnect.data;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class BattleRecyclerData {

    /**
     * The fields are public, so assigning them directly skips the setters' null check. A null
     * written this way makes the matching getter throw again.
     */
    public ArrayList<FinishList> finishList;
    public Participants userData;
    public String userId;

    /**
     * A null field is passed to Intrinsics.throwUninitializedPropertyAccessException before the return. The other two getters follow the same
     * pattern.
     */
    public final ArrayList<FinishList> getFinishList() {
        ArrayList finishList = this.finishList;
        if (finishList == null) {
            Intrinsics.throwUninitializedPropertyAccessException("finishList");
        }
        return finishList;
    }

    public final Participants getUserData() {
        Participants userData = this.userData;
        if (userData == null) {
            Intrinsics.throwUninitializedPropertyAccessException("userData");
        }
        return userData;
    }

    public final String getUserId() {
        String userId = this.userId;
        if (userId == null) {
            Intrinsics.throwUninitializedPropertyAccessException("userId");
        }
        return userId;
    }

    public final void setFinishList(ArrayList<FinishList> finishList) {
        Intrinsics.checkNotNullParameter(finishList, "<set-?>");
        this.finishList = finishList;
    }

    public final void setUserData(Participants userData) {
        Intrinsics.checkNotNullParameter(userData, "<set-?>");
        this.userData = userData;
    }

    public final void setUserId(String userId) {
        Intrinsics.checkNotNullParameter(userId, "<set-?>");
        this.userId = userId;
    }
}
