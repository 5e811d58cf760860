/*
 * Routes events by name through one PublishSubject per name, created on first subscribe or send.
 * Each receiver and name pair holds its own subscription, which delivers on the configured
 * scheduler, so a send does not wait for receivers and a receiver subscribed after a send never
 * sees that event. A second map records receivers per owner so that unsubscribeOwner can dispose
 * of them together. The public methods synchronize on the bus and share these maps.
 */
package com.fm.lib.communication.eventbus;

import io.reactivex.Scheduler;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class RxEventBus<T extends EventBus.Event> implements EventBus<T> {
    /**
     * Maps each event name to every receiver's live subscription, with a receiver appearing at
     * most once per name.
     */
    private final Map<String /*Event Name*/, Map<Consumer<T>, Disposable>> mEventReceivers = new HashMap<>();
    private final Map<Object /*Receivers Owner*/, Set<Consumer<T>>> mOwnerReceivers = new HashMap<>();
    private final Map<String /*Event Name*/, PublishSubject<T>> mSubjectMap = new HashMap<>();
    private Scheduler mScheduler = Schedulers.computation();
    /**
     * The default swallows exceptions thrown by receivers.
     */
    private Consumer<Throwable> defaultErrorAction = new Consumer<Throwable>() {
        @Override
        public void accept(@io.reactivex.annotations.NonNull Throwable throwable) throws Exception {
            
        }
    };

    public void setDefaultErrorAction(@NonNull Consumer<Throwable> defaultErrorAction) {
        this.defaultErrorAction = defaultErrorAction;
    }

    public Scheduler getScheduler() {
        return mScheduler;
    }

    public void setScheduler(@NonNull Scheduler scheduler) { mScheduler = scheduler; }

    /**
     * Lazily creates the subject for a name; subjects are never removed, even after every receiver
     * of that name is gone.
     */
    private PublishSubject<T> getSubject(String subjectKey) {
        PublishSubject<T> subject = mSubjectMap.get(subjectKey);
        if (subject == null) {
            subject = PublishSubject.create();
            mSubjectMap.put(subjectKey, subject);
        }
        return subject;
    }

    private void subscribeReceiver(@NonNull final Consumer<T> receiver, @NonNull final String eventName) {
        Map<Consumer<T>, Disposable> eventReceivers = mEventReceivers.get(eventName);
        if (eventReceivers == null) {
            eventReceivers = new HashMap<>();
            mEventReceivers.put(eventName, eventReceivers);
        }
        // Subscribing the same receiver to a name again replaces its old subscription rather than
        // delivering events twice.
        Disposable subscription = eventReceivers.get(receiver);
        if (subscription != null) {
            subscription.dispose();
        }

        // Receiver exceptions go to the error action instead of down the stream, so a failing
        // receiver keeps its subscription for later events.
        eventReceivers.put(
                receiver,
                getSubject(eventName).observeOn(mScheduler)
                        .map(new Function<T, T>() {
                            @Override
                            public T apply(@io.reactivex.annotations.NonNull T t) throws Exception {
                                try {
                                    receiver.accept(t);
                                }
                                catch (Exception e) {
                                    defaultErrorAction.accept(e);
                                }
                                return t;
                            }
                        })
                        .subscribe()
        );
    }

    @Override
    public final synchronized void subscribeOwner(final @NonNull Object owner, @NonNull final Consumer<T> receiver, @NonNull final String... eventNames) {
        // The owner collects the receiver only as names are subscribed, so an empty name list
        // leaves the owner map untouched.
        for (String key : eventNames) {
            subscribeReceiver(receiver, key);
            Set<Consumer<T>> ownerReceivers = mOwnerReceivers.get(owner);
            if (ownerReceivers == null) {
                ownerReceivers = new HashSet<>();
                mOwnerReceivers.put(owner, ownerReceivers);
            }
            ownerReceivers.add(receiver);
        }
    }

    @Override
    public final synchronized void subscribe(@NonNull final Consumer<T> receiver, @NonNull final String... eventNames) {
        for (String key : eventNames) {
            subscribeReceiver(receiver, key);
        }
    }

    @Override
    public final synchronized void unsubscribeOwner(final @NonNull Object owner) {
        Set<Consumer<T>> receivers = mOwnerReceivers.remove(owner);
        if (receivers != null) {
            for (final Consumer<T> receiver : receivers) {
                // Drops the receiver from every name, including names it was subscribed to without
                // this owner or under another owner.
                unsubscribe(receiver);
            }
        }
    }

    @Override
    public final synchronized void unsubscribe(@NonNull final Consumer<T> receiver) {
        // Scans every event name because subscriptions are stored only by name; inner maps emptied
        // here stay in place.
        for (Map.Entry<String, Map<Consumer<T>, Disposable>> entry : mEventReceivers.entrySet()) {
            Map<Consumer<T>, Disposable> receiverSubscriptions = entry.getValue();
            if (receiverSubscriptions != null) {
                Disposable subscription = receiverSubscriptions.get(receiver);
                if (subscription != null) {
                    subscription.dispose();
                }
                receiverSubscriptions.remove(receiver);
            }
        }
    }

    @Override
    public final synchronized void send(@NonNull T event) {
        // Delivery to each receiver is scheduled on mScheduler, so this returns after queueing,
        // and an event sent to a name with no subscribers is discarded.
        getSubject(event.getName()).onNext(event);
    }

}
