/*
 * Builds a TLS socket factory that trusts only the single CA certificate stored in the app's
 * assets. The constructor parses that certificate and stores it as the only entry in an empty
 * KeyStore. It then builds trust managers from that store and initialises a TLS SSLContext with
 * them. Each createSocket overload forwards to the factory from that context. Both cipher suite
 * getters report the fixed array held here instead of the delegate's lists.
 */
package com.jallatix.incruitview.common.network;

import android.content.Context;
import android.content.res.AssetManager;

import com.jallatix.incruitview.util.Dlog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class HTTPSSocketFactory extends SSLSocketFactory {
	/**
	 * Delegate created by the constructor; it stays null if any step there throws.
	 */
	private SSLSocketFactory factory;
	/**
	 * The same array instance is returned by both getDefaultCipherSuites and
	 * getSupportedCipherSuites.
	 */
	private String[] suites = {
			"TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305",
			"TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305",
			"TLS_ECDHE_ECDSA_WITH_CHACHA20_SHA",
			"TLS_ECDHE_RSA_WITH_CHACHA20_SHA",
			"TLS_DHE_RSA_WITH_CHACHA20_POLY1305",
			"TLS_RSA_WITH_CHACHA20_POLY1305",
			"TLS_DHE_RSA_WITH_CHACHA20_SHA",
			"TLS_RSA_WITH_CHACHA20_SHA",
			"TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384",
			"TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
			"TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
			"TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
			"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
			"TLS_DHE_DSS_WITH_AES_256_GCM_SHA384",
			"TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
			"TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",
			"TLS_DHE_RSA_WITH_AES_256_CBC_SHA384",
			"TLS_DHE_DSS_WITH_AES_256_CBC_SHA256",
			"TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
			"TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
			"TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
			"TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
			"SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA",
			"SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA",
			"TLS_RSA_WITH_AES_256_CBC_SHA256",
			"TLS_RSA_WITH_AES_256_CBC_SHA",
			"TLS_RSA_WITH_AES_128_CBC_SHA256",
			"TLS_RSA_WITH_AES_128_CBC_SHA",
	};


	public HTTPSSocketFactory(Context context) {

		try {
			// Load the CA certificate bundled in the assets
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			AssetManager assetManager = context.getAssets();
			// A missing asset makes open throw IOException, which the outer catch prints, leaving
			// factory null.
			InputStream caInput = new BufferedInputStream(assetManager.open("GLOBALSIGN_RSA_OV_SSL_CA_2018.crt"));
			Certificate ca = null;

			try {
				// A parse failure is logged and leaves ca null; the finally block closes the
				// stream either way, and the KeyStore is still built afterwards.
				ca = cf.generateCertificate(caInput);
				System.out.println(" ca= " + ((X509Certificate) ca).getSubjectDN());
			} catch (Exception e) {
				Dlog.e(" ========= Certificate Exception!!! =============");
				e.printStackTrace();
			} finally {
				caInput.close();
			}

			// Create a KeyStore containing our trusted CAs
			String keyStoreType = KeyStore.getDefaultType();
			KeyStore keyStore = KeyStore.getInstance(keyStoreType);
			// load(null, null) creates an empty store, which must be done before any entry can be
			// set.
			keyStore.load(null, null);
			// Under alias "ca", this one certificate becomes the only trust anchor for the trust
			// managers built from this store.
			keyStore.setCertificateEntry("ca", ca);

			// Create a TrustManager that trusts the CAs in our KeyStore
			String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
			tmf.init(keyStore);

			// Create an SSLContext that uses our TrustManager
			SSLContext mSSLContext = SSLContext.getInstance("TLS");
			// Null key managers mean no client certificate is offered; a new SecureRandom seeds
			// the context.
			mSSLContext.init(null, tmf.getTrustManagers(), new SecureRandom());
			factory = mSSLContext.getSocketFactory();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call builds a new instance, so the certificate is read from assets again every time.
	 */
	public static SocketFactory getDefault(Context context) {

		return new HTTPSSocketFactory(context);
	}

	@Override
	public Socket createSocket(Socket socket, String s, int i, boolean flag)
			throws IOException {
		// Wraps an already connected socket in TLS; flag is the autoClose argument, so when it is
		// true, closing the TLS socket also closes the underlying one.
		return factory.createSocket(socket, s, i, flag);
	}

	@Override
	public Socket createSocket(InetAddress inaddr, int i,
							   InetAddress inaddr2, int j) throws IOException {
		return factory.createSocket(inaddr, i, inaddr2, j);
	}

	@Override
	public Socket createSocket(InetAddress inaddr, int i) throws IOException {
		return factory.createSocket(inaddr, i);
	}

	@Override
	public Socket createSocket(String s, int i, InetAddress inaddr, int j)
			throws IOException {
		return factory.createSocket(s, i, inaddr, j);
	}

	@Override
	public Socket createSocket(String s, int i) throws IOException {
		return factory.createSocket(s, i);
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return suites;
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return suites;
	}

}
