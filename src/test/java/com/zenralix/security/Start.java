package com.zenralix.security;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start: Robolectric, the host, creates the application from the manifest and opens the launcher
 * activity, or the activity named by start.activity with the extras of start.extras
 * ("key=value,key2=i:3,@data=package:NAME,@action=ACTION"); then, while the program runs, it installs the
 * apps of start.install and removes those of start.remove (comma-separated), sends the broadcasts named in
 * start.broadcasts and the program's local broadcasts named in start.local (comma-separated actions), calls
 * the permission manager's call methods named in start.call and lets the clock run on for five seconds;
 * it prints the rows of the content URI start.query, the screen's texts and what the replacement servers
 * got (start.servers=true brings them up), and writes its PNG.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the OS creates the process's providers when it starts (Robolectric only on their first use)
        context.getContentResolver().acquireContentProviderClient("com.zenralix.security.miui.permmgr").close();
        Host.serveSecurityService();
        String name = System.getProperty("start.activity", "");
        Intent intent = name.isEmpty() ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                : new Intent().setClassName(context, name);
        for (String extra : System.getProperty("start.extras", "").split(",")) {
            if (!extra.contains("=")) {
                continue;
            }
            String key = extra.substring(0, extra.indexOf('='));
            String value = extra.substring(extra.indexOf('=') + 1);
            if (key.equals("@data")) {
                intent.setData(Uri.parse(value));
            } else if (key.equals("@action")) {
                intent.setAction(value);
            } else if (value.startsWith("i:")) {
                intent.putExtra(key, Integer.parseInt(value.substring(2)));
            } else if (value.startsWith("l:")) {
                intent.putExtra(key, Long.parseLong(value.substring(2)));
            } else if (value.startsWith("b:")) {
                intent.putExtra(key, Boolean.parseBoolean(value.substring(2)));
            } else {
                intent.putExtra(key, value);
            }
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        Host.settle(2000);
        StartApplication.installApps(context, System.getProperty("start.install", ""), true);
        for (String pkg : System.getProperty("start.remove", "").split(",")) {
            if (!pkg.isEmpty()) {
                Host.removeApp(context, pkg);
            }
        }
        for (String action : System.getProperty("start.broadcasts", "").split(",")) {
            if (!action.isEmpty()) {
                context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
            }
        }
        for (String action : System.getProperty("start.local", "").split(",")) {
            if (!action.isEmpty()) {
                com.zenralix.security.service.manager.LocalBroadcastManager.getInstance().sendBroadcast(new Intent(action));
            }
        }
        for (String method : System.getProperty("start.call", "").split(",")) {
            if (!method.isEmpty()) {
                context.getContentResolver().call(Uri.parse("content://com.zenralix.security.miui.permmgr"), method, null, null);
            }
        }
        // the clock runs on, so that the work the program posts for later (e.g. the gatherer's save and
        // upload a second after the test broadcast) happens as it would on a phone
        for (int i = 0; i < 50; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(60);
        }
        Host.settle(500);
        String query = System.getProperty("start.query", "");
        if (!query.isEmpty()) {
            try (android.database.Cursor c = context.getContentResolver().query(Uri.parse(query), null, null, null, null)) {
                System.out.println("=== " + query + ": " + String.join(" | ", c.getColumnNames()));
                while (c.moveToNext()) {
                    StringBuilder row = new StringBuilder();
                    for (int i = 0; i < c.getColumnCount(); i++) {
                        row.append(i == 0 ? "" : " | ").append(c.getType(i) == android.database.Cursor.FIELD_TYPE_BLOB ? "<blob>" : c.getString(i));
                    }
                    System.out.println(row);
                }
            }
        }
        if (StartApplication.upload != null) {
            System.out.println("=== servers: uploads " + StartApplication.upload.received.size() + " "
                    + StartApplication.upload.received.stream().map(java.util.Map::keySet).collect(java.util.stream.Collectors.toList())
                    + ", crash reports " + StartApplication.crash.received.size()
                    + ", suggestions asked for " + StartApplication.suggestions.asked());
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + cls.getName() + (activity.getTitle() == null ? "" : " \"" + activity.getTitle() + "\""));
        for (String t : Host.texts(activity)) {
            System.out.println(t);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog");
            for (String t : Host.texts(dialog)) {
                System.out.println(t);
            }
            root = dialog.getWindow().getDecorView();
        }
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String out = System.getProperty("start.out", "target/screen.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("=== screen: " + out);
    }
}
