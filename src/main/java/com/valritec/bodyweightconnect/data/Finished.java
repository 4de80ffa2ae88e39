/*
 * Holds one user's finish record: the user id, a list of FinishList entries, a summed finish time,
 * quit and finish flags, a nullable ready flag and a timestamp. Numbers and booleans start at 0
 * and false, isReady and userId start null, and the list starts empty. timestamp must be assigned
 * before getTimestamp is called.
 */
package com.valritec.bodyweightconnect.data;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class Finished {

    private float finishedTimeSum;

    private String userId;

    private ArrayList<FinishList> finishList = new ArrayList();

    public boolean isFinish;
    public boolean isQuit;

    /**
     * Boxed, so null can be told apart from false until a value is written.
     */
    public Boolean isReady;

    public String timestamp;

    /**
     * Returns the live list, so callers can append to it without calling setFinishList.
     */
    public final ArrayList<FinishList> getFinishList() {
        return this.finishList;
    }

    public final float getFinishedTimeSum() {
        return this.finishedTimeSum;
    }

    /**
     * A null timestamp is passed to Intrinsics.throwUninitializedPropertyAccessException before the return, so set it before reading.
     */
    public final String getTimestamp() {
        String timestamp = this.timestamp;
        if (timestamp == null) {
            Intrinsics.throwUninitializedPropertyAccessException("timestamp");
        }

        return timestamp;
    }

    public final String getUserId() {
        return this.userId;
    }

    public final void setFinishList(ArrayList<FinishList> finishList) {
        Intrinsics.checkNotNullParameter(finishList, "<set-?>");
        this.finishList = finishList;
    }

    public final void setFinishedTimeSum(float finishedTimeSum) {
        this.finishedTimeSum = finishedTimeSum;
    }

    public final void setTimestamp(String timestamp) {
        Intrinsics.checkNotNullParameter(timestamp, "<set-?>");
        this.timestamp = timestamp;
    }

    public final void setUserId(String userId) {
        this.userId = userId;
    }
}
