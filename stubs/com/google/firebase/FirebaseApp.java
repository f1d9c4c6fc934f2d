// Stand-in for Firebase's FirebaseApp (not served for the support library; needs Google Play services):
// only the member the app calls.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    public static FirebaseApp initializeApp(Context context) {
        return new FirebaseApp();
    }
}
