package com.renleria;

import androidx.appcompat.app.AppCompatActivity;

/** Base of the collage screen: an AppCompat activity, so the vendor dialogs' stand-ins can show. */
public class BaseFitableActivity extends AppCompatActivity {
}
