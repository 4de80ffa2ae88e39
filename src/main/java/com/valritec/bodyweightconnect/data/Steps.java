/*
 * Holds two step-name string constants; the private constructor leaves INSTANCE as the only
 * instance.
 */
package com.valritec.bodyweightconnect.data;

public final class Steps {

    public static final Steps INSTANCE = new Steps();

    public final static String FIRST_STEP = "firstStep";
    public final static String SECOND_STEP = "secondStep";

    private Steps() {
    }

}
