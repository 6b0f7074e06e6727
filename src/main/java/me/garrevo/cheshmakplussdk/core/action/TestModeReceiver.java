/*
 * Broadcast receiver that passes the intent's boolean "mode" extra to GarrevoPlus.setTestMode;
 * when the extra is missing, false is passed and test mode is switched off.
 */
package me.garrevo.cheshmakplussdk.core.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.garrevo.cheshmakplussdk.core.GarrevoPlus;

/**
 * Receives com.andrx.manager.control.mode; its boolean extra "mode" switches test mode.
 */
public class TestModeReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    GarrevoPlus.setTestMode(intent.getBooleanExtra("mode", false));
  }
}
