package com.solrenex.mActivities;

import androidx.appcompat.app.AppCompatActivity;

public class PDF_ViewActivity extends AppCompatActivity {
}
