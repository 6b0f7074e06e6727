package me.garrevo.example;

import android.app.Application;

import me.garrevo.cheshmakplussdk.core.GarrevoPlus;

// The example app: starts the library once.
public class ExampleApp extends Application {

  @Override
  public void onCreate() {
    super.onCreate();
    // Application.onCreate runs before any activity, so the library starts before the first ad
    // exists.
    GarrevoPlus.with(this);
  }
}
