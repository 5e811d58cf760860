/*
 * Builds RxEventBus instances from two static settings, a scheduler and an optional error handler.
 * Each bus copies the settings current at its newInstance call, so later changes affect only buses
 * created afterward.
 */
package com.fm.lib.communication.eventbus;

import io.reactivex.Scheduler;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class BusFactory {
    private static Scheduler busScheduler = Schedulers.computation();
    private static Consumer<Throwable> defaultErrorAction = null;

    public static void setDefaultErrorAction(Consumer<Throwable> defErrorAction) {
        defaultErrorAction = defErrorAction;
    }

    private BusFactory() {}

    public static void setScheduler(Scheduler scheduler) {
        busScheduler = scheduler;
    }

    public static EventBus<Event> newInstance() {
        RxEventBus bus = new RxEventBus<>();
        bus.setScheduler(busScheduler);
        // A null handler leaves the bus with its own default, which ignores receiver errors.
        if (defaultErrorAction != null) {
            bus.setDefaultErrorAction(defaultErrorAction);
        }

        return bus;
    }
}
