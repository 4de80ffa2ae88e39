/*
 * Holds the app's process-wide pose state as static fields: the latest coordinate for each of
 * fifteen body parts, floor and height references, step and readiness flags, a counter and a JSON
 * rule template. initKeyPoints writes one body part's coordinate per call. The getAngle variants
 * and getJumpingAngle turn three such points into a degree value. The instance getters and setters
 * on INSTANCE read and write the same statics that other code can reach directly, so a value
 * written by any path is seen by every reader. blink starts the activity's metronome and can also
 * flash a view green.
 */
package com.valritec.bodyweightconnect.data;

import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.Log;
import android.view.View;

import com.valritec.bodyweightconnect.PoseActivity;
import com.valritec.bodyweightconnect.R;

import kotlin.jvm.internal.Intrinsics;

/**
 * The only constructor is private, so INSTANCE is the single object; it carries no state of its
 * own, since every field is static.
 */
public final class ConstantValues {

    /**
     * Equals the key under which jsonFormat nests its firstStep and secondStep arrays.
     */
    public static final String EXERCISE_CONDITION = "exerciseCondition";

    public static final String EXERCISE_DATA = "exercise_data";

    /**
     * Calls through this object and direct static access touch the same fields, so the two styles
     * can be mixed freely.
     */
    public static final ConstantValues INSTANCE = new ConstantValues();

    /**
     * JSON template made of exerciseName plus exerciseCondition, which holds firstStep and
     * secondStep arrays with one object per body part, named like the PointF fields here. Each
     * part maps to a list of rule objects whose keys are the OperationsName strings, and an empty
     * list means no rule for that part. In most rules condition names another body part and
     * conditionIsNumber is false; the secondStep nose rule instead has conditionIsNumber true and
     * a literal condition of 125. The rules come in le/ge pairs with mirrored add and subtract
     * values, for example shoulderL against wristL on axis y with add 70, then subtract 70.
     */
    public static final String jsonFormat = "            \n{\n    \"exerciseName\":\"exercise_practice\",\n    \"exerciseCondition\":{\n    \"firstStep\": [\n        {\n            \"nose\" : [\n                 \n            ]\n        },\n        {\n            \"earL\":[]\n        },\n        \n        {\n            \"earR\":[]\n        },\n\n        {\n            \"shoulderL\":[\n                \n                {\n                    \"operationOn\": \"shoulderL\",\n                    \"condition\" : \"wristL\",\n                    \"axis\" : \"y\",\n                    \"operation\" : \"le\",\n                    \"subtract\": \"0\",\n                    \"add\": \"70\",\n                    \"conditionIsNumber\" : false,\n                    \"logicalOperator\": \"AND\"\n                },\n                {\n                    \"operationOn\": \"shoulderL\",\n                    \"condition\" : \"wristL\",\n                    \"axis\" : \"y\",\n                    \"operation\" : \"ge\",\n                    \"subtract\": \"70\",\n                    \"add\": \"0\",\n                    \"conditionIsNumber\" : false,\n                    \"logicalOperator\": \"AND\"\n                },\n                {\n                    \"operationOn\": \"shoulderR\",\n                    \"condition\" : \"wristR\",\n                    \"axis\" : \"y\",\n                    \"operation\" : \"le\",\n                    \"subtract\": \"0\",\n                    \"add\": \"70\",\n                    \"conditionIsNumber\" : false,\n                    \"logicalOperator\": \"AND\"\n                },\n                {\n                    \"operationOn\": \"shoulderR\",\n                    \"condition\" : \"wristR\",\n                    \"axis\" : \"y\",\n                    \"operation\" : \"ge\",\n                    \"subtract\": \"70\",\n                    \"add\": \"0\",\n                    \"conditionIsNumber\" : false,\n                    \"logicalOperator\": \"AND\"\n                }\n            ]\n        },\n\n        {\n            \"shoulderR\":[]\n        },\n\n        {\n            \"elbowL\":[]\n        },\n\n        {\n            \"elbowR\":[]\n        },\n        {\n            \"wristL\":[]\n        },\n\n        {\n            \"wristR\":[]\n        },\n        {\n            \"hipL\":[\n                {\n                    \"operationOn\": \"hipL\",\n                    \"condition\" : \"kneeL\",\n                    \"axis\" : \"y\",\n                    \"operation\" : \"le\",\n                    \"subtract\": \"0\",\n                    \"add\": \"90\",\n                    \"conditionIsNumber\" : false,\n                    \"logicalOperator\": \"AND\"\n                },\n                {\n                    \"operationOn\": \"hipL\",\n                    \"condition\" : \"kneeL\",\n                    \"axis\" : \"y\",\n                    \"operation\" : \"ge\",\n                    \"subtract\": \"90\",\n                    \"add\": \"0\",\n                    \"conditionIsNumber\" : false,\n                    \"logicalOperator\": \"AND\"\n                }\n                ]\n        },\n        {\n            \"hipR\":[\n            \n            ]\n        },\n\n        {\n            \"kneeL\":[]\n        },\n\n        {\n            \"kneeR\":[]\n        },\n\n        {\n            \"ankleL\":[]\n        },\n\n        {\n            \"ankleR\":[]\n        }\n\n    ],\n    \"secondStep\":[\n        {\n            \"nose\" : [ \n            {\n                    \"operationOn\": \"nose\",\n                    \"condition\" : \"125\",\n                    \"axis\" : \"y\",\n                    \"operation\" : \"le\",\n                    \"subtract\": \"0\",\n                    \"add\": \"0\",\n                    \"conditionIsNumber\" : true,\n                    \"logicalOperator\": \"AND\"\n             }\n                 \n            ]\n        },\n        {\n            \"earL\":[]\n        },\n        \n        {\n            \"earR\":[]\n        },\n\n        {\n            \"shoulderL\":[\n               {\n                    \"operationOn\": \"shoulderL\",\n                    \"condition\" : \"wristL\",\n                    \"axis\" : \"y\",\n                    \"operation\" : \"le\",\n                    \"subtract\": \"0\",\n                    \"add\": \"100\",\n                    \"conditionIsNumber\" : false,\n                    \"logicalOperator\": \"AND\"\n                },\n                {\n                    \"operationOn\": \"shoulderL\",\n                    \"condition\" : \"wristL\",\n                    \"axis\" : \"y\",\n                    \"operation\" : \"ge\",\n                    \"subtract\": \"100\",\n                    \"add\": \"0\",\n                    \"conditionIsNumber\" : false,\n                    \"logicalOperator\": \"AND\"\n                },\n                {\n                    \"operationOn\": \"shoulderR\",\n                    \"condition\" : \"wristR\",\n                    \"axis\" : \"y\",\n                    \"operation\" : \"le\",\n                    \"subtract\": \"0\",\n                    \"add\": \"100\",\n                    \"conditionIsNumber\" : false,\n                    \"logicalOperator\": \"AND\"\n                },\n                {\n                    \"operationOn\": \"shoulderR\",\n                    \"condition\" : \"wristR\",\n                    \"axis\" : \"y\",\n                    \"operation\" : \"ge\",\n                    \"subtract\": \"100\",\n                    \"add\": \"0\",\n                    \"conditionIsNumber\" : false,\n                    \"logicalOperator\": \"AND\"\n                }\n\n            ]\n        },\n\n        {\n            \"shoulderR\":[]\n        },\n\n        {\n            \"elbowL\":[]\n        },\n\n        {\n            \"elbowR\":[]\n        },\n\n        {\n            \"wristL\":[]\n        },\n\n        {\n            \"wristR\":[]\n        },\n\n      {\n            \"hipL\":[\n            \n           ]\n        },\n        {\n            \"hipR\":[\n             \n      ]\n        },\n        {\n            \"kneeL\":[]\n        },\n\n        {\n            \"kneeR\":[]\n        },\n\n        {\n            \"ankleL\":[]\n        },\n\n        {\n            \"ankleR\":[]\n        }\n    ] \n}\n}\n        ";

    /**
     * Keeps this default code until setAppLocale replaces it; that setter rejects null.
     */
    private static String appLocale = "eg";
    /**
     * Public, so it can be assigned directly as well as through setAllUserReady; it starts false.
     */
    public static boolean isAllUserReady;
    /**
     * Private, so it is reached only through isCorrectPosture and setCorrectPosture on INSTANCE;
     * it starts false.
     */
    private static boolean isCorrectPosture;
    /**
     * Starts true and changes only through setFirstStep or direct assignment.
     */
    public static boolean isFirstStep = true;
    public static boolean isMute;
    public static boolean isOkayPostureInfrontOfCamera;

    /**
     * Each body-part PointF holds the last coordinate written for that part by initKeyPoints or
     * its setter.
     */
    public static PointF ankleL;

    public static PointF ankleR;
    /**
     * Starts at 0; setCOUNTER and direct writes both change it.
     */
    public static int COUNTER;

    /**
     * FLOOR, FLOORy, HEIGHT and MAX_HEIGHTy get no initial value, so they stay null until their
     * setters run. Unboxing one of the Float fields before then throws NullPointerException.
     */
    public static PointF FLOOR;

    public static Float FLOORy;

    public static Float HEIGHT;
    /**
     * Private; the static block sets it to 8, and it is reachable only through getMAX and setMAX.
     */
    private static int MAX;

    public static Float MAX_HEIGHTy;

    /**
     * Private, unlike the other body-part points, so outside code reaches it only through getEarL
     * and setEarL on INSTANCE.
     */
    private static PointF earL;

    public static PointF earR;

    public static PointF elbowL;

    public static PointF elbowR;

    public static PointF hipL;

    public static PointF hipR;

    public static PointF kneeL;

    public static PointF kneeR;

    public static PointF nose;

    public static PointF shoulderL;

    public static PointF shoulderR;
    /**
     * Starts at 5 from the static block until setTIMERSIZE or a direct write replaces it.
     */
    public static int TIMERSIZE;

    public static PointF wristL;

    public static PointF wristR;

    static {
        TIMERSIZE = 5;
        MAX = 8;
        // Every body-part point starts at (0,0) rather than null, so the angle methods work before
        // any pose arrives. With all three points at the origin, both atan2 calls return 0 and
        // getAngle yields 0.
        nose  = new PointF(0.0f, 0.0f);
        earL  = new PointF(0.0f, 0.0f);
        earR  = new PointF(0.0f, 0.0f);
        shoulderL  = new PointF(0.0f, 0.0f);
        shoulderR  = new PointF(0.0f, 0.0f);
        wristL  = new PointF(0.0f, 0.0f);
        wristR  = new PointF(0.0f, 0.0f);
        elbowL  = new PointF(0.0f, 0.0f);
        elbowR  = new PointF(0.0f, 0.0f);
        hipR  = new PointF(0.0f, 0.0f);
        hipL  = new PointF(0.0f, 0.0f);
        kneeR  = new PointF(0.0f, 0.0f);
        kneeL  = new PointF(0.0f, 0.0f);
        ankleL  = new PointF(0.0f, 0.0f);
        ankleR  = new PointF(0.0f, 0.0f);
    }

    private ConstantValues() {
    }

    /**
     * Calls context.startMetronome(context) on every call. Only when highlight is true does it
     * also replace the view's background with a transition from colour 0, which is fully
     * transparent, to R.color.green.
     */
    public static void blink(View layout, PoseActivity context, boolean highlight) {
        Intrinsics.checkNotNullParameter(layout, "layout");
        Intrinsics.checkNotNullParameter(context, "context");
        // Runs before the highlight check, so a call with highlight false still starts the
        // metronome.
        context.startMetronome(context);
        if (highlight) {
            // The array order sets the direction: index 0 is the starting layer and index 1 the
            // end layer, so the forward transition moves toward green.
            ColorDrawable[] drawables = new ColorDrawable[]{new ColorDrawable(0), new ColorDrawable(context.getColor(R.color.green))};
            TransitionDrawable drawable = new TransitionDrawable(drawables);
            layout.setBackground(drawable);
            // startTransition moves toward green over 400 ms, and reverseTransition is issued
            // straight after with the same duration. The view keeps this TransitionDrawable as its
            // background afterwards.
            drawable.startTransition(400);
            drawable.reverseTransition(400);
        }

    }

    /**
     * Returns the unsigned angle at middle between the rays to start and end, always from 0 to 180
     * degrees.
     */
    public static float getAngle(PointF start, PointF middle, PointF end) {
        Intrinsics.checkNotNullParameter(start, "start");
        Intrinsics.checkNotNullParameter(middle, "middle");
        Intrinsics.checkNotNullParameter(end, "end");
        // Subtracting the two ray directions gives a value strictly between -360 and 360 degrees.
        float angle = (float) Math.toDegrees(Math.atan2(end.y - middle.y, end.x - middle.x) - Math.atan2(start.y - middle.y, start.x - middle.x));
        // A single +360 brings negatives into 0..360. For example, start (0,1), middle (0,0) and
        // end (1,0) give 0 - 90 = -90, which becomes 270.
        if (angle < 0.0f) {
            angle += 360.0f;
        }

        // Folds the reflex side back, so 270 becomes 90. The result is the same whichever ray is
        // passed as start.
        return angle > 180.0f ? 360 - angle : angle;
    }

    /**
     * Uses the same direction difference as getAngle but leaves negatives unwrapped, so the result
     * can fall anywhere from just above -360 up to 180.
     */
    public static float getAngle(PointF start, PointF middle, PointF end, boolean raw) {
        Intrinsics.checkNotNullParameter(start, "start");
        Intrinsics.checkNotNullParameter(middle, "middle");
        Intrinsics.checkNotNullParameter(end, "end");
        // Negative angles are not wrapped into the 0..360 range here
        float angle = (float) Math.toDegrees(Math.atan2(end.y - middle.y, end.x - middle.x) - Math.atan2(start.y - middle.y, start.x - middle.x));

        // Only values above 180 are folded. With start (0,1), middle (0,0) and end (1,0) this
        // returns -90 where getAngle returns 90, and swapping start and end gives 90.
        return angle > 180.0f ? 360 - angle : angle;
    }

    /**
     * These getters return the stored PointF itself, so changing its x or y changes the shared
     * value that every reader sees.
     */
    public final PointF getAnkleL() {
        return ankleL;
    }

    public final PointF getAnkleR() {
        return ankleR;
    }

    public final String getAppLocale() {
        return appLocale;
    }

    public final int getCOUNTER() {
        return COUNTER;
    }

    public final PointF getEarL() {
        return earL;
    }

    public final PointF getEarR() {
        return earR;
    }

    public final PointF getElbowL() {
        return elbowL;
    }

    public final PointF getElbowR() {
        return elbowR;
    }

    public final PointF getFLOOR() {
        return FLOOR;
    }

    public final Float getFLOORy() {
        return FLOORy;
    }

    public final Float getHEIGHT() {
        return HEIGHT;
    }

    public final PointF getHipL() {
        return hipL;
    }

    public final PointF getHipR() {
        return hipR;
    }

    /**
     * Measures the angle from vertical offsets only. Each ray's x component is fixed at -30, and
     * the y components are end.y - middle.y and start.y - middle.y; the result is then wrapped and
     * folded as in getAngle.
     */
    public static float getJumpingAngle(PointF start, PointF middle, PointF end) {
        Intrinsics.checkNotNullParameter(start, "start");
        Intrinsics.checkNotNullParameter(middle, "middle");
        Intrinsics.checkNotNullParameter(end, "end");
        // Both vectors use a fixed horizontal offset from the end point instead of the middle point's x
        float offset = 30;
        // Example: end.y - middle.y = 30 and start.y - middle.y = -30 give atan2(30,-30) = 135 and
        // atan2(-30,-30) = -135. The difference of 270 folds to 90, and start.x and middle.x play
        // no part in the result.
        float angle = (float) Math.toDegrees(Math.atan2(end.y - middle.y, end.x - (end.x + offset)) - Math.atan2(start.y - middle.y, end.x - (offset + end.x)));
        if (angle < 0.0f) {
            angle += 360.0f;
        }

        return angle > 180.0f ? 360 - angle : angle;
    }

    public final PointF getKneeL() {
        return kneeL;
    }

    public final PointF getKneeR() {
        return kneeR;
    }

    public final int getMAX() {
        return MAX;
    }

    public final Float getMAX_HEIGHTy() {
        return MAX_HEIGHTy;
    }

    public final PointF getNose() {
        return nose;
    }

    public final PointF getShoulderL() {
        return shoulderL;
    }

    public final PointF getShoulderR() {
        return shoulderR;
    }

    public final int getTIMERSIZE() {
        return TIMERSIZE;
    }

    public final PointF getWristL() {
        return wristL;
    }

    public final PointF getWristR() {
        return wristR;
    }

    /**
     * Stores one detected key point's coordinate in the static field for its body part. Calling it
     * for each key point of a pose updates the matching fields, and a later call for the same part
     * overwrites the earlier value.
     */
    public static void initKeyPoints(KeyPoint keyPoint) {
        Intrinsics.checkNotNullParameter(keyPoint, "keyPoint");
        String TAG = "ConstantValues";
        // Any body part without a case here falls to default, which only logs and changes no
        // field.
        switch(keyPoint.getBodyPart()) {
            case NOSE:
                // Stores the reference returned by getCoordinate as is, replacing the PointF that
                // was there before.
                nose = keyPoint.getCoordinate();
                break;
            case LEFT_EAR:
                earL = keyPoint.getCoordinate();
                break;
            case RIGHT_EAR:
                earR = keyPoint.getCoordinate();
                break;
            case LEFT_SHOULDER:
                shoulderL = keyPoint.getCoordinate();
                break;
            case RIGHT_SHOULDER:
                shoulderR = keyPoint.getCoordinate();
                break;
            case LEFT_ELBOW:
                elbowL = keyPoint.getCoordinate();
                break;
            case RIGHT_ELBOW:
                elbowR = keyPoint.getCoordinate();
                break;
            case LEFT_WRIST:
                wristL = keyPoint.getCoordinate();
                break;
            case RIGHT_WRIST:
                wristR =  keyPoint.getCoordinate();
                break;
            case LEFT_HIP:
                hipL = keyPoint.getCoordinate();
                break;
            case RIGHT_HIP:
                hipR = keyPoint.getCoordinate();
                break;
            case LEFT_KNEE:
                kneeL = keyPoint.getCoordinate();
                break;
            case RIGHT_KNEE:
                kneeR = keyPoint.getCoordinate();
                break;
            case LEFT_ANKLE:
                ankleL = keyPoint.getCoordinate();
                break;
            case RIGHT_ANKLE:
                ankleR = keyPoint.getCoordinate();
                break;
            default:
                Log.d(TAG, "checkPoses: No Pose found.");
                break;
        }

    }

    public final boolean isAllUserReady() {
        return isAllUserReady;
    }

    public final boolean isCorrectPosture() {
        return isCorrectPosture;
    }

    public final boolean isFirstStep() {
        return isFirstStep;
    }

    public final boolean isMute() {
        return isMute;
    }

    public final boolean isOkayPostureInfrontOfCamera() {
        return isOkayPostureInfrontOfCamera;
    }

    /**
     * These setters write the same statics that other code may assign directly; the last write
     * wins.
     */
    public final void setAllUserReady(boolean isAllUserReady) {
        ConstantValues.isAllUserReady = isAllUserReady;
    }

    public final void setAnkleL(PointF ankleL) {
        Intrinsics.checkNotNullParameter(ankleL, "<set-?>");
        ConstantValues.ankleL = ankleL;
    }

    public final void setAnkleR(PointF ankleR) {
        Intrinsics.checkNotNullParameter(ankleR, "<set-?>");
        ConstantValues.ankleR = ankleR;
    }

    public final void setAppLocale(String appLocale) {
        Intrinsics.checkNotNullParameter(appLocale, "<set-?>");
        ConstantValues.appLocale = appLocale;
    }

    public final void setCOUNTER(int counter) {
        COUNTER = counter;
    }

    public final void setCorrectPosture(boolean isCorrectPosture) {
        ConstantValues.isCorrectPosture = isCorrectPosture;
    }

    public final void setEarL(PointF earL) {
        Intrinsics.checkNotNullParameter(earL, "<set-?>");
        ConstantValues.earL = earL;
    }

    public final void setEarR(PointF earR) {
        Intrinsics.checkNotNullParameter(earR, "<set-?>");
        ConstantValues.earR = earR;
    }

    public final void setElbowL(PointF elbowL) {
        Intrinsics.checkNotNullParameter(elbowL, "<set-?>");
        ConstantValues.elbowL = elbowL;
    }

    public final void setElbowR(PointF elbowR) {
        Intrinsics.checkNotNullParameter(elbowR, "<set-?>");
        ConstantValues.elbowR = elbowR;
    }

    /**
     * Unlike the body-part setters, setFLOOR, setFLOORy, setHEIGHT and setMAX_HEIGHTy accept null,
     * which returns the field to its unset state.
     */
    public final void setFLOOR(PointF floor) {
        FLOOR = floor;
    }

    public final void setFLOORy(Float floorY) {
        FLOORy = floorY;
    }

    /**
     * Passing true restores the value the field starts with.
     */
    public final void setFirstStep(boolean isFirstStep) {
        ConstantValues.isFirstStep = isFirstStep;
    }

    public final void setHEIGHT(Float height) {
        HEIGHT = height;
    }

    public final void setHipL(PointF hipL) {
        Intrinsics.checkNotNullParameter(hipL, "<set-?>");
        ConstantValues.hipL = hipL;
    }

    public final void setHipR(PointF hipR) {
        Intrinsics.checkNotNullParameter(hipR, "<set-?>");
        ConstantValues.hipR = hipR;
    }

    public final void setKneeL(PointF kneeL) {
        Intrinsics.checkNotNullParameter(kneeL, "<set-?>");
        ConstantValues.kneeL = kneeL;
    }

    public final void setKneeR(PointF kneeR) {
        Intrinsics.checkNotNullParameter(kneeR, "<set-?>");
        ConstantValues.kneeR = kneeR;
    }

    public final void setMAX(int max) {
        MAX = max;
    }

    public final void setMAX_HEIGHTy(Float maxHeightY) {
        MAX_HEIGHTy = maxHeightY;
    }

    public final void setMute(boolean isMute) {
        ConstantValues.isMute = isMute;
    }

    public final void setNose(PointF nose) {
        Intrinsics.checkNotNullParameter(nose, "<set-?>");
        ConstantValues.nose = nose;
    }

    public final void setOkayPostureInfrontOfCamera(boolean isOkayPostureInfrontOfCamera) {
        ConstantValues.isOkayPostureInfrontOfCamera = isOkayPostureInfrontOfCamera;
    }

    public final void setShoulderL(PointF shoulderL) {
        Intrinsics.checkNotNullParameter(shoulderL, "<set-?>");
        ConstantValues.shoulderL = shoulderL;
    }

    public final void setShoulderR(PointF shoulderR) {
        Intrinsics.checkNotNullParameter(shoulderR, "<set-?>");
        ConstantValues.shoulderR = shoulderR;
    }

    public final void setTIMERSIZE(int timerSize) {
        TIMERSIZE = timerSize;
    }

    public final void setWristL(PointF wristL) {
        Intrinsics.checkNotNullParameter(wristL, "<set-?>");
        ConstantValues.wristL = wristL;
    }

    public final void setWristR(PointF wristR) {
        Intrinsics.checkNotNullParameter(wristR, "<set-?>");
        ConstantValues.wristR = wristR;
    }
}
