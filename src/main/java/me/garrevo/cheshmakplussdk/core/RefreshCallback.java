/*
 * Hook an ad object implements so RefreshAds.refresh() can restart it.
 */
package me.garrevo.cheshmakplussdk.core;

public interface RefreshCallback {

  void onRefresh();
}
