/*
 * Methods exposed to JavaScript in a web view let page script open links, share text, schedule or
 * cancel notifications, and read or reset the AppData record. Results go back to the page as
 * booleans or JSON strings.
 */
package com.garrinex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

public class JSReceiver {

        private Context context;
        private FirebaseAnalytics mFirebaseAnalytics;
        private AppData appData = new AppData();
        private Activity activity;

        JSReceiver(Context context) {
            this.context= context;
            // The context must be an Activity; any other kind fails this cast.
            activity = (Activity) this.context;

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }


        @JavascriptInterface
        public boolean OpenUrl(String url){
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        }

    @JavascriptInterface
    public boolean ScheduleNotification(String Title, String Body, String Url ,String IUrl, long time , int nid){
        // The FireBaseMsg instance only serves to call its helper method, which works through the
        // passed context.
        FireBaseMsg fireBaseMsg = new FireBaseMsg();
       fireBaseMsg.ScheduleNotification(context,Title,Body,Url,IUrl,time,nid);
        return true;
    }

    @JavascriptInterface
    public boolean DeleteNotification(int nid){
        FireBaseMsg fireBaseMsg = new FireBaseMsg();
        fireBaseMsg.DeleteNotification(context,nid);
        return true;
    }

        @JavascriptInterface
        public boolean AppShare(String Title, String body , String url, String vCode){
            Intent sharingIntent= new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            // The shared text is body, " : ", title, a space and url, in that order.
            sharingIntent.putExtra(Intent.EXTRA_TEXT, body+" : "+Title+" "+url);
            sharingIntent.setType("text/plain");
            sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(sharingIntent);
            return true;
        }

        @JavascriptInterface
        public String DataShare(String keys) throws JSONException{
            JSONObject data = new JSONObject();

            // Checked first, so a key containing Package_ is never looked up in the record; every
            // occurrence is removed, e.g. "Package_com.example.app" becomes "com.example.app".
            if(keys.contains("Package_")) {
                PackageManager packageManager = context.getPackageManager();
                keys = keys.replace("Package_", "");
                data.put("Status", appData.isPackageInstalled(keys, packageManager));
            } else if(keys.equals("NULL")){
                JSONObject jsonObject = new JSONObject();
                // Overwrites the file with an empty object, so the next ReadFile rebuilds a fresh
                // record.
                appData.WriteFile(context ,jsonObject.toString());
                data.put("AppData", jsonObject);
            } else if(keys.equals("All")) {
                data.put("AppData",appData.ReadFile(context));
            } else if(keys.length() > 2){
               JSONObject jsonObject = appData.ReadFile(context);
               if(jsonObject.length() < 8){
                   data.put(keys, false);
               } else {
                   data.put(keys, jsonObject.has(keys) ? jsonObject.get(keys) : false);
               }
            } else{
                data.put("Status", false);
            }

            return data.toString();
        }
}
