package com.qualcomm.suapp.eventbus;

import com.google.common.eventbus.Subscribe;
import com.qualcomm.suapp.eventbus.events.ErrorEvent;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class QcEventBusTest {

    private final List<String> received = new ArrayList<>();

    @Subscribe
    public void onError(ErrorEvent event) {
        received.add(event.getMessage());
    }

    @Test
    void deliversToARegisteredSubscriberBeforePostReturns() {
        QcEventBus.register(this);
        QcEventBus.register(this);

        QcEventBus.post(new ErrorEvent("adb not found"));
        QcEventBus.post("not an error event");

        assertEquals(List.of("adb not found"), received);
    }
}
