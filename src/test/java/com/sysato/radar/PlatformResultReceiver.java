package com.sysato.radar;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's own ResultReceiver shadow calls onReceiveResult on the sender's thread; this one
 * runs the platform's send, which posts the result to the receiver's handler as a device does.
 */
@Implements(ResultReceiver.class)
public class PlatformResultReceiver {

	@RealObject
	private ResultReceiver real;

	@Implementation
	protected void send(int resultCode, Bundle resultData) {
		reflector(Sender.class, real).send(resultCode, resultData);
	}

	@ForType(ResultReceiver.class)
	interface Sender {
		@Direct
		void send(int resultCode, Bundle resultData);
	}
}
