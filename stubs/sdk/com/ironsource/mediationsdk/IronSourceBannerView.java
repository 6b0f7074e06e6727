// Stand-in of the IronSource SDK for builds and tests; not the vendor's code.
package com.ironsource.mediationsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/** A plain view of the standard banner size; a click on it reports onClick. */
public class IronSourceBannerView extends View {

    public interface Listener {

        void onLoaded(IronSourceBannerView view);

        void onFailed(IronSourceBannerView view, String message);

        void onClick(IronSourceBannerView view);
    }

    private Listener listener;

    public IronSourceBannerView(Context context) {
        super(context);
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(this);
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Loads after a successful IronSource.init. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (IronSource.isInitialized()) {
                listener.onLoaded(this);
            } else {
                listener.onFailed(this, "not initialized");
            }
        });
    }
}
