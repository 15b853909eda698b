/*
 * Posts a text body over an "SSL" context built from this class's own trust manager array, and
 * passes the reply with the caller's purpose code to DeviceRegistrar.parseScStatusResponse. The
 * array's one X509TrustManager delegates server-chain checks to pinnedTrustManager. postRequest
 * takes that manager from SecurePoster.pinnedTrust on every call before it builds the context.
 * Outcomes arrive through the b.f callback, as a parser call or an onSocketError message, while
 * postRequest itself returns a constant.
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
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.xmlpull.v1.XmlPullParserException;

class TrustAllHttpClient {

	/**
	 * Server checks throw whatever pinnedTrustManager throws. A handshake using this array before
	 * postRequest sets that field would hit a null reference.
	 */
	final TrustManager[] trustManagers = new TrustManager[]{
			new X509TrustManager() {
				@Override
				public void checkClientTrusted(final X509Certificate[] chain, final String authType ) {
				}
				@Override
				public void checkServerTrusted(final X509Certificate[] chain, final String authType ) throws CertificateException {
					pinnedTrustManager.checkServerTrusted(chain, authType);
				}
				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			}
	};


	/** What the pinned keystore (raw/valdator) trusts, as in SecureHttpClient; set by postRequest. */
	private X509TrustManager pinnedTrustManager;

	u client;
	public static final t mediaType
			= t.a("text;");

	TrustAllHttpClient()
	{
		client = new u();
	}

	String postRequest(String postUrl, String postBody, Activity callerActivity, int purpose) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

		// Must run before the context is built, because the delegating manager reads this field
		// during each server check. The lookup repeats on every call.
		pinnedTrustManager = (X509TrustManager) SecurePoster.pinnedTrust(callerActivity).getTrustManagers()[0];

		SSLContext sslContext = SSLContext.getInstance("SSL");
		// This context uses the delegating array, not the factory's managers directly, and a new
		// SecureRandom.
		sslContext.init(null, trustManagers, new SecureRandom());
		final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

		u.a_2 builder = client.x();
		builder.a(sslSocketFactory,(X509TrustManager)trustManagers[0]);
		builder.a(new HostnameVerifier()
		{
			@Override
			public boolean verify(String s, SSLSession sslSession)
			{
				return true;
			}
		});

		y body = y.a(mediaType, postBody);
		x request = new x.a_2()
				.a(postUrl)
				.a(body)
				.a();
		// okHttpClient takes the socket factory and the delegating manager, with the same two
		// 20-second settings as the other clients.
		u.a_2 clientBuilder =new u.a_2()
				.a(sslSocketFactory,(X509TrustManager)trustManagers[0])
				.b(20, TimeUnit.SECONDS)
				.a(20, TimeUnit.SECONDS);
		u okHttpClient = clientBuilder.a();

		okHttpClient.a(request).a(new b.f() {

			@Override
			public void a(b.e call, z response) throws IOException
			{
				// When response.c() is false, the text of response.e() goes to onSocketError and
				// parsing is skipped.
				if (!response.c()) {
					DeviceRegistrar.onSocketError(response.e().toString());
					return;
				}
				try
				{
					// purpose is forwarded unchanged. Only XmlPullParserException is reported to
					// onSocketError; the other two exceptions are just printed.
					DeviceRegistrar.parseScStatusResponse(response.f().d(), purpose);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					DeviceRegistrar.onSocketError(e.toString());
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (KeyManagementException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void a(b.e call, IOException e) {
				// Here DeviceRegistrar is told before the stack trace is printed, the reverse of
				// the other clients.
				DeviceRegistrar.onSocketError("socket error");
				e.printStackTrace();
			}
		});

		// Constant result, returned whatever the server answers.
		return "ok";
	}
}
