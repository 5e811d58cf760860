package com.fm.lib.communication.eventbus;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

public interface EventBus<T extends EventBus.Event> {
	// Subscribe a EventReceiver who is owned by Owner.
	// When using this method, you can invoke method - unsubscribeOwner(Object owner) with owner to conveniently unsubscribe
	// all receivers who are registered to subscribeOwner method with owner.
	void subscribeOwner(@NonNull Object owner, @NonNull Consumer<T> receiver, @NonNull String... eventNames);

	/**
	 * Receivers added here are not tracked by owner; remove them with unsubscribe.
	 */
	void subscribe(@NonNull Consumer<T> receiver, @NonNull String... eventNames);

	void unsubscribe(@NonNull Consumer<T> receiver);

	void unsubscribeOwner(@NonNull Object owner);

	void send(@NonNull T event);

	/**
	 * Events are routed by this name; equal names share one stream.
	 */
	public interface Event {
		public String getName();
	}
}
