/*
 * A named Consumer type, usable wherever the bus expects a receiver.
 */
package com.fm.lib.communication.eventbus;

import io.reactivex.functions.Consumer;

public interface EventReceiver<T> extends Consumer<T>{

}
