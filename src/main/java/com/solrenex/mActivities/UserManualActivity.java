package com.solrenex.mActivities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.solrenex.R;

/**
 * The app's user manual. Started from SelectRoleActivity's Next (which finishes itself) and from
 * the dashboard's drawer; Next goes on to the dashboard: the one below in the task when there is
 * one (started again with the role now stored), else a new one.
 */
public class UserManualActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_manual);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.next).setOnClickListener(v -> {
            Intent intent = new Intent(this, DashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        });
    }
}
