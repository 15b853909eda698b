/*
 * Posts an XML body over TLS that trusts only a bundled keystore, then routes the reply through
 * two overridable hooks. postXml builds the SSL context from pinnedTrust, sends the request, and
 * the callback hands the outcome to answer or to failed. Subclasses such as SecurePosterDebug
 * change where results go by overriding only those two hooks.
 */
package com.valdator.rdservice;

import android.app.Activity;

import b.t;
import b.u;
import b.x;
import b.y;
import b.z;

import com.valdator.u20.rdservice.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Posts the Activate button's RD status check, pinned to the raw keystore as SecureHttpClient is.
 * The answer goes to DeviceRegistrar.parseRdStatusSimple; a failed call, an unsuccessful response or
 * an answer that does not parse goes to DeviceRegistrar.onFlowError.
 */
class SecurePoster {

	public static final t mediaType
			= t.a("text;");

	/**
	 * Returns "ok" whenever setup throws nothing, so the request's real outcome reaches the rest
	 * of the app only through answer or failed.
	 */
	String postXml(String postUrl, String postBody, Activity callerActivity) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		SSLContext sslcontext = SSLContext.getInstance("TLS");
		TrustManagerFactory mgrFact = pinnedTrust(callerActivity);
		sslcontext.init(null, mgrFact.getTrustManagers(), null);
		SSLSocketFactory socketFactory = sslcontext.getSocketFactory();
		// These trust managers come from the same factory as the SSL context, so both use the
		// bundled keystore.
		X509TrustManager x509 = (X509TrustManager) mgrFact.getTrustManagers()[0];

		y body = y.a(mediaType, postBody);
		x request = new x.a_2()
				.a(postUrl)
				.a(body)
				.a();
		u pinnedClient = new u.a_2()
				.a(socketFactory, x509)
				.b(20, TimeUnit.SECONDS)
				.a(20, TimeUnit.SECONDS)
				.a();

		pinnedClient.a(request).a(new b.f() {

			@Override
			public void a(b.e call, z response) throws IOException {
				// When response.c() is false, the body is never read and the text of response.e()
				// goes to failed.
				if (!response.c()) {
					failed(response.e().toString());
					return;
				}
				try
				{
					answer(response.f().d());
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					failed(e.toString());
				}
			}

			@Override
			public void a(b.e call, IOException e) {
				// Every IOException reaches failed only as the fixed text "socket error".
				e.printStackTrace();
				failed("socket error");
			}
		});

		return "ok";
	}

	/** What the pinned keystore raw/valdator trusts, loaded as SecureHttpClient loads it. */
	static TrustManagerFactory pinnedTrust(Activity callerActivity) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
		//SSL Pinning Certificate Load
		KeyStore keyStore = KeyStore.getInstance("BKS");
		// The finally block closes the resource stream even when load throws.
		InputStream inputStream = callerActivity.getResources().openRawResource(R.raw.valdator);
		try {
			keyStore.load(inputStream, "KEYSTORE_PASSWORD".toCharArray());
		} finally {
			inputStream.close();
		}
		TrustManagerFactory mgrFact = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Initializing the factory with this keystore makes its certificates the trust anchors, in
		// place of the platform's defaults.
		mgrFact.init(keyStore);
		return mgrFact;
	}

	void answer(String xml) throws IOException, XmlPullParserException {
		DeviceRegistrar.parseRdStatusSimple(xml);
	}

	void failed(String error) {
		DeviceRegistrar.onFlowError(error);
	}
}
