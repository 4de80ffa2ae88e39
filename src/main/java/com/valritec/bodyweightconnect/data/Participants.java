/*
 * Stores one participant's record: identity, connection and readiness state, a finish list, a
 * summed finish time, remaining exercises, birth year and gender. Setters write fields without
 * checks, and userID, username, connectionState and timestamp are also public, so they can be set
 * directly.
 */
package com.valritec.bodyweightconnect.data;

import java.util.ArrayList;

public final class Participants {
    public String userID;
    public String username;
    private float finishedTimeSum;
    public String connectionState;
    /**
     * Starts as an empty list. getFinishList returns this same list, so callers change it in
     * place. setFinishList replaces it and accepts any value, null included.
     */
    private ArrayList<FinishList> finishList = new ArrayList<>();
    public String timestamp;
    /**
     * Defaults are 100 remaining exercises, birth year 2000, gender 0 and a finish time sum of 0.
     */
    private int remainingExercise = 100;
    private long birthyear = 2000L;
    private long gender;
    /**
     * This is a boxed Boolean that starts null, so isReady() returns null until setReady runs;
     * unboxing that result into a boolean throws NullPointerException.
     */
    private Boolean isReady;

    public final long getBirthyear() {
        return birthyear;
    }

    public final void setBirthyear(long birthyear) {
        this.birthyear = birthyear;
    }

    public final Boolean isReady() {
        return isReady;
    }

    public final void setReady(Boolean ready) {
        isReady = ready;
    }

    public final long getGender() {
        return gender;
    }

    public final void setGender(long gender) {
        this.gender = gender;
    }

    public final ArrayList<FinishList> getFinishList() {
        return finishList;
    }

    public final float getFinishedTimeSum() {
        return finishedTimeSum;
    }

    public final String getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public final String getUserID() {
        return userID;
    }

    public final void setUserID(String userID) {
        this.userID = userID;
    }

    public final String getUsername() {
        return username;
    }

    public final void setUsername(String username) {
        this.username = username;
    }

    public final String getConnectionState() {
        return connectionState;
    }

    public final void setConnectionState(String connectionState) {
        this.connectionState = connectionState;
    }

    public final int getRemainingExercise() {
        return remainingExercise;
    }

    public final void setRemainingExercise(int remainingExercise) {
        this.remainingExercise = remainingExercise;
    }

    public final void setFinishList(ArrayList<FinishList> finishList) {
        this.finishList = finishList;
    }

    public final void setFinishedTimeSum(float finishedTimeSum) {
        this.finishedTimeSum = finishedTimeSum;
    }

}
