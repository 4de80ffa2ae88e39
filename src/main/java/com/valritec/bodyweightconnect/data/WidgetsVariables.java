/*
 * Gathers in one mutable object the state shared by a pose-tracking workout screen. This covers
 * its text views, layouts, drawers and bars, the battle recycler view and adapter, a FirebaseAuth
 * instance, a battle sync object, a coroutine scope, display flags, locale codes and two exercise
 * lists. Nothing here computes anything: each value is stored by a setter or a direct assignment
 * and read back unchanged, so every holder of this object sees the same references. Reference
 * fields without an initializer stay null until something sets them, so readers must set them
 * first or handle null.
 */
package com.valritec.bodyweightconnect.data;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.valritec.bodyweightconnect.PoseActivity;
import com.valritec.bodyweightconnect.battle.BattleAdapter;

import java.util.ArrayList;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

/**
 * Most reference fields are public and also have a getter and setter. Either path reads and writes
 * the same field, and no setter validates its input or has side effects.
 */
public final class WidgetsVariables {

    /**
     * Starts true, like isIncludeBones and isFaceVisible. isAdmin, isBattle and cameraType start
     * false.
     */
    private boolean isFlickering = true;
    private boolean isAdmin;

    public final boolean isAdmin() {
        return this.isAdmin;
    }

    public final void setAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    /**
     * Returns the same object as the public auth field. It is null until setAuth runs or the field
     * is assigned.
     */
    public FirebaseAuth getAuth() {
        return auth;
    }

    public void setAuth(FirebaseAuth auth) {
        this.auth = auth;
    }

    public TextView getStrokesMessage() {
        return strokesMessage;
    }

    public void setStrokesMessage(TextView strokesMessage) {
        this.strokesMessage = strokesMessage;
    }

    public RelativeLayout getColorTransitionLayout() {
        return colorTransitionLayout;
    }

    public void setColorTransitionLayout(RelativeLayout colorTransitionLayout) {
        this.colorTransitionLayout = colorTransitionLayout;
    }

    public View getWallView() {
        return wallView;
    }

    public void setWallView(View wallView) {
        this.wallView = wallView;
    }

    /**
     * BattleFirebaseSync is written with its fully qualified name because it is not imported. The
     * getter returns null until a value is stored.
     */
    public com.valritec.bodyweightconnect.battlesync.BattleFirebaseSync getBattleExerciseFirebase() {
        return battleExerciseFirebase;
    }

    /**
     * The parameter is named exerciseFirebase but is stored in battleExerciseFirebase, the field
     * the getter above reads.
     */
    public void setBattleExerciseFirebase(com.valritec.bodyweightconnect.battlesync.BattleFirebaseSync exerciseFirebase) {
        this.battleExerciseFirebase = exerciseFirebase;
    }

    public RecyclerView getBattleRecyclerView() {
        return battleRecyclerView;
    }

    /**
     * Stores the recycler view reference only; pairing it with the adapter set below is left to
     * the caller.
     */
    public void setBattleRecyclerView(RecyclerView recyclerView) {
        this.battleRecyclerView = recyclerView;
    }

    /**
     * Returns the exact adapter instance that was stored, or null if none has been set.
     */
    public BattleAdapter getAdapterForBattle() {
        return adapterForBattle;
    }

    public void setAdapterForBattle(BattleAdapter adapter) {
        this.adapterForBattle = adapter;
    }

    private boolean isIncludeBones = true;
    private boolean isFaceVisible = true;
    /**
     * MainScope builds a scope on the main dispatcher with a supervisor job, so one failing child
     * coroutine does not cancel its siblings. Each WidgetsVariables instance creates its own scope
     * here.
     */
    private CoroutineScope uiThread = CoroutineScopeKt.MainScope();

    public CoroutineScope getUiThread() {
        return uiThread;
    }

    /**
     * Only the reference is replaced. The previous scope is not cancelled here, so coroutines
     * already launched in it keep running unless the caller cancels that scope.
     */
    public void setUiThread(CoroutineScope uiThread) {
        this.uiThread = uiThread;
    }

    public boolean isFlickering() {
        return isFlickering;
    }

    public void setFlickering(boolean flickering) {
        isFlickering = flickering;
    }

    public boolean isIncludeBones() {
        return isIncludeBones;
    }

    public void setIncludeBones(boolean includeBones) {
        this.isIncludeBones = includeBones;
    }

    public boolean isFaceVisible() {
        return isFaceVisible;
    }

    public void setFaceVisible(boolean faceVisible) {
        this.isFaceVisible = faceVisible;
    }

    /**
     * A plain boolean that defaults to false. Its getter uses the get prefix, so it reads as
     * getCameraType() rather than isCameraType().
     */
    private boolean cameraType;

    public boolean getCameraType() {
        return this.cameraType;
    }

    public void setCameraType(boolean cameraType) {
        this.cameraType = cameraType;
    }

    /**
     * Defaults to an empty string rather than null, so string methods can be called on it before
     * any exercise type is set.
     */
    private String exerciseType = "";

    public String getExerciseType() {
        return exerciseType;
    }

    public void setExerciseType(String exerciseType) {
        this.exerciseType = exerciseType;
    }

    public View getTopBar() {
        return topBar;
    }

    public void setTopBar(View topBar) {
        this.topBar = topBar;
    }

    public View getBottomBar() {
        return bottomBar;
    }

    public void setBottomBar(View bottomBar) {
        this.bottomBar = bottomBar;
    }

    public CoordinatorLayout getMainLayout() {
        return mainLayout;
    }

    public void setMainLayout(CoordinatorLayout mainLayout) {
        this.mainLayout = mainLayout;
    }

    public LinearLayout getBodyScanLayout() {
        return bodyScanLayout;
    }

    public void setBodyScanLayout(LinearLayout bodyScanLayout) {
        this.bodyScanLayout = bodyScanLayout;
    }

    public TextView getTimerTv() {
        return timerTv;
    }

    public void setTimerTv(TextView timerTv) {
        this.timerTv = timerTv;
    }

    public TextView getCounterTv() {
        return counterTv;
    }

    public void setCounterTv(TextView counterTv) {
        this.counterTv = counterTv;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public LinearLayout getExerciseLayout() {
        return exerciseLayout;
    }

    public void setExerciseLayout(LinearLayout exerciseLayout) {
        this.exerciseLayout = exerciseLayout;
    }

    public TextView getExerciseNameTv() {
        return exerciseNameTv;
    }

    public void setExerciseNameTv(TextView exerciseNameTv) {
        this.exerciseNameTv = exerciseNameTv;
    }

    public LinearLayout getNextLayout() {
        return nextLayout;
    }

    public void setNextLayout(LinearLayout nextLayout) {
        this.nextLayout = nextLayout;
    }

    public TextView getNextExerciseTv() {
        return nextExerciseTv;
    }

    public void setNextExerciseTv(TextView nextExerciseTv) {
        this.nextExerciseTv = nextExerciseTv;
    }

    public ImageView getNextIcon() {
        return nextIcon;
    }

    public void setNextIcon(ImageView nextIcon) {
        this.nextIcon = nextIcon;
    }

    public TextView getTotalTv() {
        return totalTv;
    }

    public void setTotalTv(TextView totalTv) {
        this.totalTv = totalTv;
    }

    /**
     * Returns the stored list itself, not a copy, so edits made through it are seen by every
     * holder of this object. It is null until set.
     */
    public ArrayList<ExerciseData> getExercises() {
        return exercises;
    }

    public void setExercises(ArrayList<ExerciseData> exercises) {
        this.exercises = exercises;
    }

    /**
     * Stored separately from exercises. Each list is set on its own, and this class does nothing
     * to keep the two consistent.
     */
    public ArrayList<ExerciseData> getExercisesWithoutRest() {
        return exercisesWithoutRest;
    }

    public void setExercisesWithoutRest(ArrayList<ExerciseData> exercisesWithoutRest) {
        this.exercisesWithoutRest = exercisesWithoutRest;
    }

    public LinearLayout getLeftDrawer() {
        return leftDrawer;
    }

    public void setLeftDrawer(LinearLayout leftDrawer) {
        this.leftDrawer = leftDrawer;
    }

    public ImageView getOpenDrawer() {
        return openDrawer;
    }

    public void setOpenDrawer(ImageView openDrawer) {
        this.openDrawer = openDrawer;
    }

    public LinearLayout getPaceDrawer() {
        return paceDrawer;
    }

    public void setPaceDrawer(LinearLayout paceDrawer) {
        this.paceDrawer = paceDrawer;
    }

    public TextView getAvgPaceTv() {
        return avgPaceTv;
    }

    public void setAvgPaceTv(TextView avgPaceTv) {
        this.avgPaceTv = avgPaceTv;
    }

    public TextView getFastPaceTv() {
        return fastPaceTv;
    }

    public void setFastPaceTv(TextView fastPaceTv) {
        this.fastPaceTv = fastPaceTv;
    }

    /**
     * The accessor names keep the field's capitalisation, workoutCOunter, so any renaming must
     * change the field, the getter and the setter together.
     */
    public TextView getWorkoutCOunter() {
        return workoutCOunter;
    }

    public void setWorkoutCOunter(TextView workoutCOunter) {
        this.workoutCOunter = workoutCOunter;
    }

    public RelativeLayout getTimerLayout() {
        return timerLayout;
    }

    public void setTimerLayout(RelativeLayout timerLayout) {
        this.timerLayout = timerLayout;
    }

    public TextView getSkipTimer() {
        return skipTimer;
    }

    public void setSkipTimer(TextView skipTimer) {
        this.skipTimer = skipTimer;
    }

    public ImageView getCloseImage() {
        return closeImage;
    }

    public void setCloseImage(ImageView closeImage) {
        this.closeImage = closeImage;
    }

    public LinearLayout getCloseLayout() {
        return closeLayout;
    }

    public void setCloseLayout(LinearLayout closeLayout) {
        this.closeLayout = closeLayout;
    }

    public ImageView getSpeakerImage() {
        return speakerImage;
    }

    public void setSpeakerImage(ImageView speakerImage) {
        this.speakerImage = speakerImage;
    }

    public RelativeLayout getProgressLayout() {
        return progressLayout;
    }

    public void setProgressLayout(RelativeLayout progressLayout) {
        this.progressLayout = progressLayout;
    }

    public TextView getScreenTitle() {
        return screenTitle;
    }

    public void setScreenTitle(TextView screenTitle) {
        this.screenTitle = screenTitle;
    }

    public TextView getScreenTimer() {
        return screenTimer;
    }

    public void setScreenTimer(TextView screenTimer) {
        this.screenTimer = screenTimer;
    }

    /**
     * Holds a strong reference to the PoseActivity, so the activity stays reachable for as long as
     * this object is.
     */
    public PoseActivity getContext() {
        return context;
    }

    public void setContext(PoseActivity context) {
        this.context = context;
    }

    public LinearLayout getWorkoutCounterLayout() {
        return workoutCounterLayout;
    }

    public void setWorkoutCounterLayout(LinearLayout workoutCounterLayout) {
        this.workoutCounterLayout = workoutCounterLayout;
    }

    public LinearLayout getRightDrawer() {
        return rightDrawer;
    }

    public void setRightDrawer(LinearLayout rightDrawer) {
        this.rightDrawer = rightDrawer;
    }

    /**
     * The voice and app locale codes both default to "en". They are separate fields, so setting
     * one leaves the other unchanged.
     */
    public String getVoiceLocale() {
        return voiceLocale;
    }

    public void setVoiceLocale(String voiceLocale) {
        this.voiceLocale = voiceLocale;
    }

    public String getAppLocale() {
        return appLocale;
    }

    public void setAppLocale(String appLocale) {
        this.appLocale = appLocale;
    }

    public boolean isBattle() {
        return isBattle;
    }

    public void setBattle(boolean battle) {
        isBattle = battle;
    }

    /**
     * Declared below its accessors; Java lets methods use a field declared later in the class. It
     * defaults to false.
     */
    private boolean isBattle;

    /**
     * These public view fields back the getters and setters above. Each is null until assigned
     * directly or through its setter.
     */
    public TextView counterTv;
    public TextView timerTv;
    public ProgressBar progressBar;
    private String voiceLocale = "en";
    private String appLocale = "en";

    public TextView totalTv;
    public TextView skipTimer;
    public TextView nextExerciseTv;
    public TextView workoutCOunter;
    public TextView screenTimer;
    /**
     * Like the other list field below, this one has no initializer, unlike battlePath and
     * exerciseType, so it reads as null until set.
     */
    public ArrayList<ExerciseData> exercises;
    public ArrayList<ExerciseData> exercisesWithoutRest;
    public TextView avgPaceTv;
    public TextView fastPaceTv;
    public TextView exerciseNameTv;
    public TextView screenTitle;
    public TextView strokesMessage;

    /**
     * Battle-mode widgets. They are null unless battle setup code assigns them, so non-battle
     * paths must not assume they exist.
     */
    public RecyclerView battleRecyclerView;
    public BattleAdapter adapterForBattle;

    public ImageView nextIcon;
    public ImageView openDrawer;
    public ImageView closeImage;
    public ImageView speakerImage;

    public LinearLayout leftDrawer;
    public LinearLayout paceDrawer;
    public LinearLayout exerciseLayout;
    public LinearLayout bodyScanLayout;
    public LinearLayout closeLayout;
    public LinearLayout nextLayout;
    public LinearLayout workoutCounterLayout;
    public LinearLayout rightDrawer;

    public RelativeLayout timerLayout;
    public RelativeLayout progressLayout;
    public RelativeLayout colorTransitionLayout;
    public View topBar;
    public View bottomBar;
    public CoordinatorLayout mainLayout;

    /**
     * The same reference that getContext and setContext use. Assigning it directly bypasses
     * nothing, because the setter adds no logic.
     */
    public PoseActivity context;
    public com.valritec.bodyweightconnect.battlesync.BattleFirebaseSync battleExerciseFirebase;
    /**
     * Empty by default, like exerciseType. setBattlePath stores whatever string it is given,
     * including null.
     */
    private String battlePath = "";
    public View wallView;

    /**
     * Null until a FirebaseAuth instance is assigned; this class never obtains one itself.
     */
    public FirebaseAuth auth;

    public String getBattlePath() {
        return battlePath;
    }

    /**
     * Replaces the path without checking it, so a later getBattlePath returns exactly the value
     * passed here.
     */
    public void setBattlePath(String battlePath) {
        this.battlePath = battlePath;
    }

}
