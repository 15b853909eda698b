/*
 * Posts a text body to postUrl with TLS trust taken from SecurePoster.pinnedTrust, and passes the
 * reply to DeviceRegistrar.parseDcStatusResponse. It follows the same steps as
 * CertPinnedHttpClient.postRequest: an SSLContext from the factory, a per-call pinnedClient with
 * two 20-second settings, and a b.f callback. This callback logs nothing on a failing reply and
 * catches only XmlPullParserException from the parser.
 */
package com.valdator.rdservice;

import android.app.Activity;

import b.t;
import b.u;
import b.x;
import b.y;
import b.z;


import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.xmlpull.v1.XmlPullParserException;

class SecureHttpClient {

	final TrustManager[] trustManagers = new TrustManager[]{
			new X509TrustManager() {
				@Override
				public void checkClientTrusted(final X509Certificate[] chain, final String authType ) {
				}
				@Override
				public void checkServerTrusted(final X509Certificate[] chain, final String authType ) {
				}
				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			}
	};


	u client;
	public static final t mediaType
			= t.a("text;");

	SecureHttpClient()
	{
		client = new u();
	}

	String postRequest(String postUrl, String postBody, Activity callerActivity) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		SSLContext sslcontext = SSLContext.getInstance("TLS");
		TrustManagerFactory mgrFact = SecurePoster.pinnedTrust(callerActivity);
		sslcontext.init(null, mgrFact.getTrustManagers(), null);
		SSLSocketFactory socketFactory = sslcontext.getSocketFactory();
		// Assumes the factory's first trust manager is an X509TrustManager; otherwise the cast
		// throws before any request is built.
		X509TrustManager x509 = (X509TrustManager) mgrFact.getTrustManagers()[0];

		y body = y.a(mediaType, postBody);
		x request = new x.a_2()
				.a(postUrl)
				.a(body)
				.a();
		u.a_2 builder =new u.a_2()
				.a(socketFactory, x509)
				.b(20, TimeUnit.SECONDS)
				.a(20, TimeUnit.SECONDS);
		u pinnedClient = builder.a();

		pinnedClient.a(request).a(new b.f() {

			@Override
			public void a(b.e call, z response) throws IOException {
				// When response.c() is false, parsing is skipped and the text of response.e() goes
				// to onSocketError.
				if (!response.c()) {
					DeviceRegistrar.onSocketError(response.e().toString());
					return;
				}
				try
				{
					// An XmlPullParserException from parsing is printed and its text forwarded to
					// onSocketError.
					DeviceRegistrar.parseDcStatusResponse(response.f().d());
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					DeviceRegistrar.onSocketError(e.toString());
				}
			}

			@Override
			public void a(b.e call, IOException e) {
				// The stack trace is printed before DeviceRegistrar receives the fixed text
				// "socket error".
				e.printStackTrace();
				DeviceRegistrar.onSocketError("socket error");
			}
		});

		// Always "ok"; the real result reaches DeviceRegistrar through the callback.
		return "ok";
	}
}
