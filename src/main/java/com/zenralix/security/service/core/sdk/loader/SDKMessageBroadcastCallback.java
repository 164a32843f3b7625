/*
 * Told each time the monitor or a loader changes the engine's SDKMessage.
 */
package com.zenralix.security.service.core.sdk.loader;

import com.zenralix.security.service.core.sdk.SDKMessage;

public interface SDKMessageBroadcastCallback {
	void broadcastSDKMessage(SDKMessage message);
}
