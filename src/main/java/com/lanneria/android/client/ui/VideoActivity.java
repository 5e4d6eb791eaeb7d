package com.lanneria.android.client.ui;

import android.app.Activity;
import android.os.Bundle;

public class VideoActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(getIntent().getStringExtra("conference_session_name"));
  }
}
