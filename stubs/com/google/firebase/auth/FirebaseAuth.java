// Stand-in for Firebase Auth (a sign-in service, not rebuilt here). Nobody is signed in until the
// example's or a test's own call to signIn names a user.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private String uid;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public String getUid() {
        return uid;
    }

    public void signIn(String uid) {
        this.uid = uid;
    }
}
