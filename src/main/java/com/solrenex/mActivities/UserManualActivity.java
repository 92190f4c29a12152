package com.solrenex.mActivities;

import androidx.appcompat.app.AppCompatActivity;

public class UserManualActivity extends AppCompatActivity {
}
