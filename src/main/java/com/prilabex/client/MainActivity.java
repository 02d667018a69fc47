package com.prilabex.client;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prilabex.client.usecase.CheckUpdateUsecase;
import com.prilabex.client.usecase.base.SingleObserver;

import java.io.File;
import java.util.Locale;

/**
 * Either opens the package in appName, when it is installed at a high enough version, or downloads
 * its latest build and hands the file to the system installer.
 */
public class MainActivity extends AppCompatActivity {

    private static final int REQUEST_WRITE_STORAGE = 112;
    private CheckUpdateUsecase checkUpdateUsecase;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        res = getResources();
        activity = this;

        textTitle = findViewById(R.id.textTitle);
        seekProgress = findViewById(R.id.seekProgress_p);
        textDescription = findViewById(R.id.textDescription);
        textDescription.setMovementMethod(LinkMovementMethod.getInstance());

        openButton = findViewById(R.id.open_button);

        // Checked before the progress text is set, so the installed branch below can overwrite
        // that text.
        isAppInstalled = appInstalledOrNot(appName);

        // Shows the field value of 50; only the installed branch moves it to 100.
        text = String.format(res.getString(R.string.title_progress), progress);
        textTitle.setText(text + "%");

        // Write access is requested without waiting for the answer; the screen carries on whatever
        // the user chooses.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            makeRequest();
        }

        checkUpdateUsecase = new CheckUpdateUsecase();

        if (isAppInstalled) {//установ.
            text = String.format(res.getString(R.string.title_progress), 100);
            textTitle.setText(text + "%");
            seekProgress.setProgress(100);
            textDescription.setText(res.getString(R.string.descriptions_installed));
            openButton.setText(res.getString(R.string.open));
        } else if (!Locale.getDefault().getLanguage().equals("ru")) {
            openButton.setVisibility(View.GONE);
        }

        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onResume refreshes isAppInstalled, so after the installer returns this same
                // button launches the package.
                if (isAppInstalled) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appName);
                    startActivity(launchIntent);
                } else {
                    if (isNetworkAvailable()) {
                        checkForUpdate();
                    } else {
                        Toast.makeText(activity, getResources().getString(R.string.check_internet), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    protected void makeRequest() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                if (grantResults.length == 0
                        || grantResults[0] !=
                        PackageManager.PERMISSION_GRANTED) { }
                return;
            }
        }
    }

    public void checkForUpdate(){
        // The dialog cannot be cancelled by the user; it stays up until an error, or until
        // onResume after a path has arrived.
        dialog = new Dialog(activity, R.style.Transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_load);
        // A dialog is not shown over a finishing activity, but the download below still starts.
        if (!activity.isFinishing()) {
            dialog.show();
        }

        checkUpdateUsecase.execute(new SingleObserver<String>(){
            @Override
            public void onNext(String path) {
                // The dialog is not closed here on success; onResume closes it once this flag is
                // set.
                loadCompleted = true;
                // An empty path starts no install.
                if(!path.isEmpty()){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri apkURI = FileProvider.getUriForFile(
                                activity,
                                BuildConfig.APPLICATION_ID + ".provider",
                                new File(path));
                        intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
                        // Lets the installer read the content URI it is handed.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
                    }
                    try {
                        startActivity(intent);
                    }catch (Exception e){
                        Toast.makeText(activity, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                        dialog.cancel();
                    }
                }
            }
            @Override
            public void onError(Throwable e) {
                Toast.makeText(activity, getResources().getString(R.string.error), Toast.LENGTH_LONG).show();
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // A download still in progress keeps its dialog; only a finished one is closed.
        if(loadCompleted && dialog != null){
            dialog.cancel();
        }

        isAppInstalled = appInstalledOrNot(appName);

        if (isAppInstalled) {//установ.
            text = String.format(res.getString(R.string.title_progress), 100);
            textTitle.setText(text + "%");
            seekProgress.setProgress(100);
            textDescription.setText(res.getString(R.string.descriptions_installed));
            openButton.setText(res.getString(R.string.open));
        }
    }

    /**
     * Counts the package as installed only at version code 12000 or above. A lower version or a
     * missing package gives false, so the download is offered instead.
     */
    private boolean appInstalledOrNot(String packageName) {
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pinfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            int versionCode = pinfo.versionCode;
            if(versionCode >= 12000){
                return true;
            }else{
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {}

        return false;
    }

    /**
     * Only checks for a connected active network, not that the update server can be reached.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null) {
            return false;
        } else
            return ni.isConnected();
    }


    int progress = 50;
    private TextView textTitle;
    private TextView textDescription;
    private String text;
    private ProgressBar seekProgress;
    private Button openButton;
    private Resources res;
    private String appName = "com.crowplayerteam.player";
    /**
     * Static, so the value outlives this activity instance; onCreate and onResume both rewrite it.
     */
    public static boolean isAppInstalled;
    Dialog dialog;

    private boolean loadCompleted = false;
}
