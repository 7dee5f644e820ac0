package core;

import android.view.View;

// Takes the clicks on the overlay shown while an ad loads, so nothing under it reacts.
public final class AdOverlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
    }
}
