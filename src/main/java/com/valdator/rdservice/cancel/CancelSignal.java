package com.valdator.rdservice.cancel;

import java.util.concurrent.atomic.AtomicBoolean;

public class CancelSignal implements android.support.d.a.a_2 {

    private volatile android.support.d.a.a_2.a_3 listener; // Listener for cancellation event
    private AtomicBoolean cancelled = new AtomicBoolean(); // Whether cancellation has been requested


    // Stores the flag and notifies the listener when cancellation is requested
    public void setCancelled(boolean cancel) {
        // The flag is set first, so the listener already sees the cancelled state.
        cancelled.set(cancel);
        // Passing false only clears the flag and never notifies.
        if (cancel && listener != null) {
            listener.a();
        }
    }

}
