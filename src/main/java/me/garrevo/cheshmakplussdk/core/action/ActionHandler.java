package me.garrevo.cheshmakplussdk.core.action;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import me.garrevo.cheshmakplussdk.core.log.Logger;

import org.json.JSONObject;

/**
 * Does the action a web ad page asks for: opens its "url", in the app named by "pkg" when given.
 */
public class ActionHandler {

  public ActionHandler(JSONObject action, Context context) {
    // A missing "url" becomes an empty Uri.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(action.optString("url", "")));
    // Required because the context may not be an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    String pkg = action.optString("pkg", "");
    // Restricts the intent to that app. If the app is absent, startActivity throws and the failure
    // is logged below.
    if (!pkg.isEmpty()) {
      intent.setPackage(pkg);
    }
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Logger.log("ActionHandler", "no app for " + action);
    }
  }
}
