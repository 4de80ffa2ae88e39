/*
 * Holds one battle's state: a list of finished results, a list of participants and a start flag.
 * The lists start empty, and the getters hand out the live lists so callers can add to them in
 * place. The setters replace a whole list and reject null.
 */
package com.valritec.bodyweightconnect.data;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class Battle {

    private ArrayList<Finished> finished = new ArrayList();

    private ArrayList<Participants> participants = new ArrayList();

    /**
     * Boxed, so it stays null until setBattleStart runs, and callers must handle null as well as
     * true and false.
     */
    private Boolean isBattleStart;

    public final ArrayList<Finished> getFinished() {
        return this.finished;
    }

    public final ArrayList<Participants> getParticipants() {
        return this.participants;
    }

    public final Boolean isBattleStart() {
        return this.isBattleStart;
    }

    public final void setBattleStart(Boolean isBattleStart) {
        this.isBattleStart = isBattleStart;
    }

    public final void setFinished(ArrayList<Finished> finished) {
        Intrinsics.checkNotNullParameter(finished, "<set-?>");
        this.finished = finished;
    }

    public final void setParticipants(ArrayList<Participants> participants) {
        Intrinsics.checkNotNullParameter(participants, "<set-?>");
        this.participants = participants;
    }
}
