/*
 * Keeps a per-install JSON record in a private file, holding device details, install and version
 * info, and per-day view counts and usage seconds. ReadFile loads the file; when it is missing,
 * unparsable or has fewer than eight keys, ReadFile replaces it with a fresh record from
 * DeviceData and writes that back. UpdateJson reads the record, changes the fields chosen by key
 * and writes the whole object back, so each call is a full read-modify-write. A viewDates or
 * StartTime call opens a timing session by stamping StartTime, and a later AppOnTime call closes
 * it by adding the elapsed seconds and zeroing StartTime.
 */
package com.garrinex;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class AppData {
    /**
     * Name of the file in the app's private files directory; WriteFile, ReadFile and DeleteFile
     * all use it.
     */
    private String FileName = "AppData.json";

    boolean WriteFile(Context context, String data) {
        try {
            // MODE_PRIVATE replaces any existing content, so each call stores exactly the given
            // text rather than appending; an IOException is logged and reported as false.
            OutputStreamWriter mWriter = new OutputStreamWriter(context.openFileOutput(FileName, Context.MODE_PRIVATE));
            mWriter.write(data);
            mWriter.close();
            return true;
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
            return false;
        }
    }

    /**
     * Always returns a non-null object: the parsed file, or a rebuilt record that is also saved
     * when the parsed one has fewer than eight keys.
     */
    JSONObject ReadFile(Context context) {
        String ret = "";

        try {
            InputStream inputStream = context.openFileInput(FileName);

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (IOException e) {
            // A missing file lands here as a FileNotFoundException, which leaves ret empty.
            e.printStackTrace();
        }

        JSONObject jsonObject;

        try {
            // An empty string is not valid JSON, so a missing or empty file throws here and yields
            // an empty object, which the size check below then rebuilds.
            jsonObject = new JSONObject(ret);
        }
        catch (JSONException e)
        {
            jsonObject = new JSONObject();
        }

        // Stored data is incomplete: rebuild it from the device
        if(jsonObject.length() < 8){
            try {
                jsonObject = (JSONObject) DeviceData(context);
                WriteFile(context, jsonObject.toString());
            } catch (JSONException e) {
                jsonObject = new JSONObject();
            }
        }


        return jsonObject;
    }

    /**
     * Builds the record for a first view: today's viewDates entry starts at V=1 and T=0, the
     * totals are 1 view and 0 seconds, and StartTime is now, so a new record already holds an open
     * session. The return type is Object, so callers cast it to JSONObject.
     */
    static Object DeviceData(Context context) throws JSONException{
        JSONObject jsonObject = new JSONObject();
        PackageManager packageManager = context.getPackageManager();
        Calendar mCalendar = Calendar.getInstance();
        SimpleDateFormat mdFormat = new SimpleDateFormat("yyyy-MM-dd");
        String InstallDate = null;
        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        long availableMegs = 0;
        if (activityManager != null) {
            activityManager.getMemoryInfo(mi);
            // totalMem is in bytes, and dividing by 1048576 gives whole MiB, e.g. 4294967296 bytes
            // becomes 4096; without an ActivityManager the value stays 0.
            availableMegs = mi.totalMem / 1048576L;
        }


        try {
            // firstInstallTime is epoch milliseconds, formatted as yyyy-MM-dd in the default time
            // zone; if the lookup fails, InstallDate stays null and put then stores no installDate
            // key.
            mCalendar.setTimeInMillis(packageManager.getPackageInfo(context.getPackageName(), 0).firstInstallTime);
            InstallDate = mdFormat.format(mCalendar.getTime());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // Look up the version code name matching the running SDK level
        Field[] fields = Build.VERSION_CODES.class.getFields();
        String osName = null;
        for (Field field : fields) {
            String fieldName = field.getName();
            int fieldValue = -1;
            try {
                // The fields are static, so the object argument is ignored; a field that cannot be
                // read as int keeps -1, which never equals SDK_INT.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException | IllegalAccessException | NullPointerException e) {
                e.printStackTrace();
            }

            // There is no break, so if several names share the running level the last one wins;
            // with no match osName stays null and aVer begins with "null,".
            if (fieldValue == Build.VERSION.SDK_INT) {
                osName = fieldName;
            }
        }

        JSONObject dateObj = new JSONObject();
        JSONObject viewObj = new JSONObject();

        viewObj.put("V", 1);
        viewObj.put("T", 0);
        dateObj.put(mdFormat.format(Calendar.getInstance().getTime()), viewObj);
        jsonObject.put("lastVDate", mdFormat.format(Calendar.getInstance().getTime()));
        jsonObject.put("viewDates", dateObj);
        jsonObject.put("installVer", "1.0.2");
        jsonObject.put("installDate", InstallDate);
        jsonObject.put("CurrentVer", "1.0.2");
        jsonObject.put("totalViews", 1);
        jsonObject.put("totalTime", 0);
        jsonObject.put("aVer", osName + "," + android.os.Build.VERSION.RELEASE);
        jsonObject.put("aBrand", android.os.Build.BRAND + "," + Build.MODEL);
        jsonObject.put("aRam", availableMegs);
        jsonObject.put("aID", android_id);
        jsonObject.put("aPackage", context.getPackageName());
        jsonObject.put("StartTime", Calendar.getInstance().getTimeInMillis());

        return jsonObject;
    }

    /**
     * Dispatches on key: viewDates counts a view, AppOnTime adds session time, CurrentVer and
     * StartTime reset those fields, and any other key stores data as a string. A JSONException
     * from a missing or wrongly typed field propagates before WriteFile, so this call's changes
     * are not saved.
     */
    void UpdateJson(Context context, String key, String data) throws JSONException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        JSONObject jsonObject = ReadFile(context);
        JSONObject dateObj;
        JSONObject viewObj;

        // Reached only when ReadFile's own rebuild failed and returned an empty object; an
        // exception from this retry propagates.
        if(jsonObject.length() < 8){
            jsonObject = (JSONObject) DeviceData(context);
        }

        switch (key) {
            case "viewDates":
                dateObj = jsonObject.getJSONObject(key);
                viewObj = new JSONObject();

                if (dateObj.has(dateFormat.format(Calendar.getInstance().getTime()))) {
                    viewObj = dateObj.getJSONObject(dateFormat.format(Calendar.getInstance().getTime()));
                    viewObj.put("V", viewObj.getInt("V") + 1);
                }else{
                    viewObj.put("V", 1);
                    viewObj.put("T", 0);
                }

                // Keep only a limited number of days
                if (dateObj.length() > 15)
                {
                    String TopKey = dateObj.keys().next();
                    dateObj.remove(TopKey);
                }

                dateObj.put(dateFormat.format(Calendar.getInstance().getTime()), viewObj);
                jsonObject.put("viewDates", dateObj);
                jsonObject.put("totalViews", jsonObject.getInt("totalViews") + 1);

                jsonObject.put("lastVDate", dateFormat.format(Calendar.getInstance().getTime()));
                // Stamping StartTime opens a session that the next AppOnTime call closes.
                jsonObject.put("StartTime", Calendar.getInstance().getTimeInMillis());
                break;

            case "AppOnTime":
                // A StartTime of 0 means no open session, so repeated AppOnTime calls add time
                // only once per start.
                if(jsonObject.getLong("StartTime") > 0) {
                    double AppOnTime = Calendar.getInstance().getTimeInMillis() - jsonObject.getLong("StartTime");
                    if (AppOnTime > 0) {
                        // Milliseconds are rounded up to whole seconds: 2500 ms becomes 3. A clock
                        // that moved backwards yields 0.
                        AppOnTime = Math.ceil(AppOnTime / 1000);
                    }else{
                        AppOnTime = 0;
                    }

                    dateObj = jsonObject.getJSONObject("viewDates");
                    viewObj = new JSONObject();

                    if (dateObj.has(dateFormat.format(Calendar.getInstance().getTime()))) {
                        viewObj = dateObj.getJSONObject(dateFormat.format(Calendar.getInstance().getTime()));
                        // If today has no entry yet, a new one is created that counts one view
                        // along with these seconds.
                        viewObj.put("T", viewObj.getDouble("T") + AppOnTime);
                    }else{
                        viewObj.put("V", 1);
                        viewObj.put("T", AppOnTime);
                    }

                    if (dateObj.length() > 15)
                    {
                        String TopKey = dateObj.keys().next();
                        dateObj.remove(TopKey);
                    }

                    dateObj.put(dateFormat.format(Calendar.getInstance().getTime()), viewObj);
                    jsonObject.put("viewDates", dateObj);
                    // totalTime keeps these seconds even after their day is pruned from viewDates.
                    jsonObject.put("totalTime", jsonObject.getDouble("totalTime") + AppOnTime);
                }

                // Cleared even when no session was open, so the next AppOnTime adds nothing until
                // a new start.
                jsonObject.put("StartTime", 0);
                break;

            case "CurrentVer":
                jsonObject.put("CurrentVer", "1.0.2");
                break;

            case "StartTime":
                jsonObject.put("StartTime", Calendar.getInstance().getTimeInMillis());
                break;

            default:
                jsonObject.put(key, data);
                break;
        }

        WriteFile(context, jsonObject.toString());
    }

    /**
     * With a null key the whole record is returned; otherwise get throws JSONException when the
     * key is absent.
     */
    Object GetJson(Context context, String key) throws JSONException{
        JSONObject jsonObject = ReadFile(context);
        if(jsonObject.length() < 8){
            jsonObject = (JSONObject) DeviceData(context);
        }

        return (key != null ? jsonObject.get(key) : jsonObject);
    }

    boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * With the file gone, the next ReadFile rebuilds a new record from DeviceData, which restarts
     * all counters.
     */
    public boolean DeleteFile(Context context){
        File folder = new File(context.getFilesDir(), FileName);
        return folder.delete();
    }

    /**
     * When Common.isAppIsInBackground returns true, the current timing session is closed through
     * AppOnTime; a JSONException is only printed.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public void CheckBackground(Context context)
    {
        if(Common.isAppIsInBackground(context))
        {
            try {
                UpdateJson(context, "AppOnTime", "");
            } catch (JSONException e){
                e.printStackTrace();
            }
        }
    }
}
