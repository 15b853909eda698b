package com.valdator.rdservice;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Posts the status checks' RD status check as SecurePoster does. The answer goes to
 * DeviceRegistrar.parseRdStatusResponse; a failure is only logged, as the DC and UIDAI certificate
 * checks that run beside it report the socket error.
 */
class SecurePosterDebug extends SecurePoster {

	@Override
	void answer(String xml) throws IOException, XmlPullParserException {
		DeviceRegistrar.parseRdStatusResponse(xml);
	}

	@Override
	void failed(String error) {
		DeviceIntegrityChecker.logMessage("RD status check failed : " + error + "\n");
	}
}
