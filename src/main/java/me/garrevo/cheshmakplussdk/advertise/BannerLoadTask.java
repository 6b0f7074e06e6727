/*
 * Runnable that has the setup's ad manager load a banner, reading the activity, banner, listener
 * and placement id only when it runs.
 */
package me.garrevo.cheshmakplussdk.advertise;

class BannerLoadTask implements Runnable {

    final BannerSetupTask setupTask;

    BannerLoadTask(BannerSetupTask setupTask) {
        this.setupTask = setupTask;
    }

    @Override
    public void run() {
        setupTask.adManager.loadBannerAd(setupTask.activity, setupTask.bannerAd, setupTask.listener, setupTask.placementId);
    }
}
