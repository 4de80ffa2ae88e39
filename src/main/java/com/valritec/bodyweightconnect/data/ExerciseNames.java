/*
 * Declares four exercise constants and builds, once at class load, a lookup from integer position
 * to BodyPart. Companion.fromInt reads that lookup and throws for a position with no entry.
 */
package com.valritec.bodyweightconnect.data;

import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;

import java.util.LinkedHashMap;
import java.util.Map;

public enum ExerciseNames {
    SQUATS(0),
    BURPEES(1),
    JUMPING_JACKS(2),
    HIP_RAISES(3);
    public static final Companion Companion = new Companion();
    private static final Map<Integer, BodyPart> map;

    private ExerciseNames(int position) {
    }

    // Body parts keyed by their position
    static {
        // Each BodyPart is stored under its getPosition value. If two parts shared a position, the
        // later one in declaration order would replace the earlier.
        BodyPart[] parts = BodyPart.values();
        int capacity = MapsKt.mapCapacity(parts.length);
        int initialCapacity = RangesKt.coerceAtLeast(capacity, 16);
        LinkedHashMap<Integer, BodyPart> entries = new LinkedHashMap<>(initialCapacity);

        for (int index = 0; index < parts.length; ++index) {
            BodyPart part = parts[index];
            entries.put(part.getPosition(), part);
        }

        map = entries;
    }

    public static final class Companion {
        private Companion() {
        }

        public final BodyPart fromInt(int position) {
            return MapsKt.getValue(ExerciseNames.map, position);
        }
    }
}
