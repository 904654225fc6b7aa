/*
 * Tells the user how to grant a denied permission group and offers a button that opens the system
 * settings page for this app. onCreate reads the group id from the launching intent and fills in
 * the header, description and third step through three lookup methods. Steps one and two are the
 * same for every group. Each lookup treats only the storage group specially and falls back to the
 * location text for any other value.
 */
package com.aldedor.valterex.ui;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.aldedor.valterex.R;
import com.aldedor.valterex.common.BaseActionBarActivity;

public class PermissionsHelpActivity extends BaseActionBarActivity implements View.OnClickListener {

    public static final String EXTRA_PERMISSION_GROUP_ID = "EXTRA_PERMISSION_GROUP_ID";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions_help);
        getSupportActionBar().setTitle(R.string.PERMISSIONS_HELP_ACTIVITY_TITLE);
        showBackButtonInToolbar();

        // If the extra is missing this is null, and the lookups below treat it like any
        // non-storage id, so the location texts are shown.
        String permissionGroupId = getIntent().getStringExtra(EXTRA_PERMISSION_GROUP_ID);

        ((TextView) findViewById(R.id.tv_header)).setText(getHeader(permissionGroupId));
        ((TextView) findViewById(R.id.tv_description)).setText(getDescription(permissionGroupId));


        ((TextView)findViewById(R.id.tv_steps_header)).setText(R.string.PERMISSIONS_HELP_STEPS);

        ((TextView)findViewById(R.id.tv_step_1)).setText(R.string.PERMISSIONS_HELP_STEP_1);
        ((TextView)findViewById(R.id.tv_step_2)).setText(R.string.PERMISSIONS_HELP_STEP_2);
        ((TextView)findViewById(R.id.tv_step_3)).setText(getStep3(permissionGroupId));

        findViewById(R.id.btn_app_settings).setOnClickListener(this);

    }

    public int getHeader(String permissionGroupId) {
        // Calling equals on the constant rather than on the argument means a null id gives false
        // instead of throwing.
        return Manifest.permission_group.STORAGE.equals(permissionGroupId) ?
                R.string.PERMISSIONS_HELP_ACTIVITY_HEADER_STORAGE : R.string.PERMISSIONS_HELP_ACTIVITY_HEADER_LOCATION;
    }

    public int getStep3(String permissionGroupId) {
        return Manifest.permission_group.STORAGE.equals(permissionGroupId) ?
                R.string.PERMISSIONS_HELP_STEP_3_STORAGE : R.string.PERMISSIONS_HELP_STEP_3_LOCATION;
    }

    public int getDescription(String permissionGroupId) {
        return Manifest.permission_group.STORAGE.equals(permissionGroupId) ?
                R.string.PERMISSION_HELP_DETAILS_STORAGE : R.string.PERMISSION_HELP_DETAILS_LOCATION;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_app_settings:
                Intent myAppSettings = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                // The package: URI opens the details page of this app rather than the full app
                // list.
                myAppSettings.setData(Uri.parse("package:" + getPackageName()));
                myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // NO_HISTORY and EXCLUDE_FROM_RECENTS stop the settings screen from staying in the
                // back stack or the recents list once the user leaves it.
                myAppSettings.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                myAppSettings.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(myAppSettings);
            break;
        }
    }
}
