// Replacement for the GCM service, which can't be reached: it refuses an empty sender ID, as the
// service does, and otherwise issues a new registration token for the sender.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String register(String senderId) throws IOException {
		if (senderId == null || senderId.isEmpty()) {
			throw new IOException("INVALID_SENDER");
		}
		return senderId + ":" + UUID.randomUUID();
	}
}
