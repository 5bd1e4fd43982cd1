/*
 * Runs the main screen. Nearly every lifecycle, key, service and broadcast event is forwarded to a
 * MainScreenController and to a ModeHelper picked from the config's das_mode value. onCreate loads
 * the App config before anything reads it, and then builds views, helper and controller in that
 * order. An inner BroadcastReceiver passes one custom action to handleIntentEvent, which toggles
 * the network-unavailable label, restarts the service and then hands every typed event to the
 * controller. The activity also offers clipboard, share-chooser and uninstall-prompt helpers, and
 * on resume it asks for a remote data refresh when the preferences say one is due.
 */
package com.ixlavex.talkbridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while an instance is alive.
     */
    public static MainActivity instance = null;

    protected AppPreferences contentHelper = null;
    protected ModeHelper modeHelper = null;
    /**
     * Set by exitApp. Once true, handleIntentEvent ignores every broadcast.
     */
    public boolean finishing = false;
    protected Handler handler = null;
    protected LayoutViews views = new LayoutViews();
    /**
     * Keeps "false" until onResume sees a VIEW intent whose URI path is exactly /link/<segment>.
     */
    protected String linkPath = "false";

    /**
     * Tracks whether intentReceiver is currently registered, so that registerIntentReceiver can be
     * called repeatedly without registering or unregistering twice.
     */
    protected boolean receiverRegistered;
    public ActivityIntentReceiver intentReceiver;
    public IntentFilter intentFilter;

    /**
     * Holds references to the main layout's views. bindViews must run after setContentView, or
     * findView has no views to find.
     */
    protected class LayoutViews extends ActivityViewFinder{
        RelativeLayout contentView;
        RelativeLayout wrapperView;
        TextView unavailableText;
        ListView locationList;
        @Override
        protected Activity getActivity() {
            return MainActivity.this;
        }

        public void bindViews(){
            contentView = findView(R.id.theScreen);
            wrapperView = findView(R.id.screenWrapper);
            unavailableText = findView(R.id.networkUnavaliable);
            locationList = findView(R.id.selectLocation);
        }
    }

    /**
     * Created in onCreate. Every forwarding method below assumes it is already set.
     */
    protected BaseScreenController controller;

    public void onClickHandler(View v){
        controller.onClickHandler(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The receiver is registered before super.onCreate, so broadcasts can arrive before the
        // views are bound. The config must be downloaded and loaded before the background colour
        // and mode are read from it.
        App app = (App)getApplication();
        registerIntentReceiver(true);
        instance = this;
        super.onCreate(savedInstanceState);

        app.downloadConfig();
        app.loadConfig();

        handler = new Handler(getMainLooper());
        contentHelper = new AppPreferences(this);
        setContentView(R.layout.activity_main);
        views.bindViews();
        // Runs the inherited layout listener once by hand, now that the views are bound.
        layoutListener.onGlobalLayout();
        String screenBackground = app.config.optString("das_thscrkol","#000000");
        // Color.parseColor throws on a malformed colour string from the config, so a bad
        // das_thscrkol value stops onCreate here.
        views.contentView.setBackgroundColor(Color.parseColor(screenBackground));

        // Any value other than 1 or 2, including a missing key, selects DefaultModeHelper.
        int das_mode = app.config.optInt("das_mode",0);
        if(das_mode == 1) modeHelper = new ModeOneHelper(this);
        else if(das_mode == 2)  modeHelper = new ModeTwoHelper(this);
        else modeHelper = new DefaultModeHelper(this);

        // The mode helper is initialised before the controller is created, so the controller's
        // init can rely on it.
        modeHelper.init(false);
        controller = new MainScreenController(this);
        controller.init();
        controller.ensureServiceRunning();

        // Size-change callbacks reach the controller only when the inflated wrapper is a
        // RelativeLayoutExt; a plain RelativeLayout gets none.
        if(views.wrapperView instanceof RelativeLayoutExt){
            ((RelativeLayoutExt) views.wrapperView).setCustomEventListener(new RelativeLayoutExt.SizeChangeListener() {
                @Override
                public void onSizeChanged() {
                    controller.onLayoutSizeChanged();
                }
            });
        }
    }
    @Override
    protected void onDestroy() {
        // Unregisters first so that no broadcast reaches the controller while it is being torn
        // down.
        registerIntentReceiver(false);
        controller.onDestroy();
        instance = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        modeHelper.onStop();
        controller.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        controller.onFocusChanged(hasFocus);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed here and never reaches the default handling.
        if(keyCode == KeyEvent.KEYCODE_MENU){
            controller.onMenuPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        controller.onHeaderToggle(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again after a possible unregister; the call does nothing if the receiver is
        // already registered.
        registerIntentReceiver(true);
        Intent intent = getIntent();
        // getIntent returns the launching intent, so the same link is parsed again on every
        // resume. For example, path /link/abc gives segments [link, abc] and linkPath "abc", while
        // /link or /link/a/b leaves linkPath unchanged.
        if(Intent.ACTION_VIEW.equals(intent.getAction())){
            Uri uri = intent.getData();
            List<String> path = uri.getPathSegments();
            if(path.size() == 2 && path.get(0).equals("link"))
            {
                linkPath = uri.getLastPathSegment();
            }
        }

        modeHelper.onResume();
        controller.onResume();

        if(contentHelper.isUpdateDue()){
            loadRemoteData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        modeHelper.onPause();
        controller.onPause();
    }

    @Override
    protected void onStateChanged(boolean enabled) {
        controller.onStateChanged(enabled);
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
        controller.onServiceConnected(className,service);
    }

    public void onServiceDisconnected(ComponentName className) {
        controller.onServiceDisconnected(className);
    }

    protected void exitApp(){
        finishing = true;
        finish();
    }

    /**
     * Expects a "type" extra. The three known types are handled here first, and then every
     * non-null type, unknown ones included, is passed to the controller.
     */
    public void handleIntentEvent(Intent intent){
        if(finishing) return;
        Bundle bundle = intent.getExtras();
        String type = bundle.getString("type");
        if(type != null) {
            switch (type){
                case "net-avaliable":
                    // onNetworkRestored fires only on a change from unavailable to available, that
                    // is, while the label is still showing.
                    if(views.unavailableText.getVisibility() == View.VISIBLE){
                        modeHelper.onNetworkRestored();
                    }
                    views.unavailableText.setVisibility(View.GONE);
                    break;
                case "net-unavaliable":
                    views.unavailableText.setVisibility(View.VISIBLE);
                    break;
                case "fs-destroyed":
                    if(!finishing) controller.ensureServiceRunning();
                    break;

            }

            controller.handleIntentEvent(intent);
        }
    }

    @Override
    public void onReady() {
        controller.onReady();
    }

    @Override
    public void onFinished(boolean skipped) {
        controller.onFinished(skipped);
        if(skipped){
            moveTaskToBack(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is forwarded only while a FacebookSession exists, so results that arrive
        // without one are dropped.
        if(FacebookSession.instance != null)
        {
            FacebookSession.instance.onActivityResult(requestCode, resultCode, data);
        }
    }

    @SuppressLint("NewApi")
    public void copyToClipboard(String label, String text, String msg) {
        if(text != null && text.length() > 0)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(text);
            } else {
                if(label == null || label.length() == 0) label = "from TalkBridge";
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                android.content.ClipData clip = android.content.ClipData.newPlainText(label, text);
                clipboard.setPrimaryClip(clip);
            }
            if(msg  != null)
            {
                Toast toast = Toast.makeText(getApplicationContext(), "Skopiowano" + msg, Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Scans every installed application in turn and matches the exact package name.
     */
    public boolean isPackageInstalled(String pkgName){
         List<ApplicationInfo> packages;
         PackageManager pm;
         pm = getPackageManager();
         packages = pm.getInstalledApplications(0);
        for (ApplicationInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(pkgName)) return true;
        }
        return false;
    }

    /**
     * Only opens the system uninstall dialog for one fixed package, and only if it is installed;
     * the user still has to confirm.
     */
    public void uninstallOldApp()
    {
        String uninstallpkg = "sw69.szesc.obcy";
        if(isPackageInstalled(uninstallpkg))
        {
            Uri packageUri = Uri.parse("package:"+uninstallpkg);
            Intent uninstallIntent =
                    new Intent(Intent.ACTION_DELETE, packageUri);
            startActivity(uninstallIntent);
        }
    }

    /**
     * Builds a chooser for a plain-text share message. Every app whose package name contains one
     * of three substrings is also added as an extra labelled target. The substrings are tested in
     * order, and the first match decides which label text that target's intent carries.
     */
    public void shareSite(){
        PackageManager pm=getPackageManager();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "http://talkbridge.example - Spędź czas wśród obcych.");
        sendIntent.setType("text/plain");

        List<ResolveInfo> activitiesShare=pm.queryIntentActivities(sendIntent, 0);
        List<LabeledIntent> activitiesOwn = new ArrayList<LabeledIntent>();
        for (int i = 0; i < activitiesShare.size(); i++)
        {
            ResolveInfo info=activitiesShare.get(i);
            String packageName = info.activityInfo.packageName;

            if (packageName.contains("twitter")
                    || packageName.contains("facebook")
                    || packageName.contains("mms"))
            {
                    Intent in = new Intent();
                    in.setComponent(new ComponentName(packageName, info.activityInfo.name));
                    in.setAction(Intent.ACTION_SEND);
                    in.setType("text/plain");

                    if (packageName.contains("twitter")) {
                        in.putExtra(Intent.EXTRA_TEXT, "Twitter");
                    } else if(packageName.contains("facebook")) {
                        in.putExtra(Intent.EXTRA_TEXT, "Facebook");
                    }else if(packageName.contains("mms")){
                        in.putExtra(Intent.EXTRA_TEXT, "SMS");
                    }

                    activitiesOwn.add(new LabeledIntent
                            (in, packageName, info.loadLabel(pm),
                                    info.icon));

            }
        }
        // A presized array lets toArray fill it in place.
        LabeledIntent[] viewIntentArray = activitiesOwn.toArray(new LabeledIntent[activitiesOwn.size()]);
        Intent openInChooser = Intent.createChooser(sendIntent, "Zaproś znajomych na TalkBridge :)");
        openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, viewIntentArray);
        startActivity(openInChooser);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only landscape and portrait notify the mode helper; other orientation values, such as
        // undefined, are ignored.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ){
            modeHelper.onOrientationChanged();
        }

    }

    /**
     * Acts only on the single custom action; any other action that reaches it is ignored.
     */
    public class ActivityIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals("com.ixlavex.szobcy.activity_intent_event")) {
                handleIntentEvent(intent);
            }
        }
    }

    /**
     * Creates the receiver and filter the first time it is called. It returns early when the
     * requested state already holds. On API 33 and above, the not-exported flag limits delivery to
     * broadcasts sent from this app.
     */
    public void registerIntentReceiver(boolean shouldBeRegistered){
        if(intentReceiver == null){
            intentReceiver = new ActivityIntentReceiver();
            intentFilter = new IntentFilter();
            intentFilter.addAction("com.ixlavex.szobcy.activity_intent_event");
            receiverRegistered = false;
        }
        if(shouldBeRegistered == receiverRegistered) return;

        if(shouldBeRegistered)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(intentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(intentReceiver,intentFilter);
            }
        }
        else if(receiverRegistered) {
            unregisterReceiver(intentReceiver);
        }

        // Updated only after the register or unregister call returns, so an exception from either
        // leaves the old state.
        receiverRegistered = shouldBeRegistered;
    }

    /**
     * Fires the request and returns at once. A null result or invalid JSON is logged or ignored,
     * and the preferences keep their previous values.
     */
    public void loadRemoteData(){
        (new StringRequestTask("http://talkbridge.example/androidData.json", new StringRequestTask.StringResultCallback() {
            @Override
            public void onResult(String result) {
                if (result != null) {
                    try {

                        JSONObject json = new JSONObject(result);
                        contentHelper.applyRemoteConfig(json);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        })).execute();
    }
}
