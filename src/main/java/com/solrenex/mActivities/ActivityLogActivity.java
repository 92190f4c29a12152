package com.solrenex.mActivities;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityLogActivity extends AppCompatActivity {
}
