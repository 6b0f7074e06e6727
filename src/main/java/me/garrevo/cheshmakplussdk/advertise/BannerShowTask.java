package me.garrevo.cheshmakplussdk.advertise;

class BannerShowTask implements Runnable {

    final BannerSetupTask setupTask;

    BannerShowTask(BannerSetupTask setupTask) {
        this.setupTask = setupTask;
    }

    @Override
    public void run() {
        setupTask.adManager.loadBannerAd(setupTask.activity, setupTask.ad, setupTask.listener,setupTask.placementId);
    }
}
