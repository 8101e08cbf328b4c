// Stand-in for the app's own server (https://media.example/app/): the ad-block lists and the redeem-code check, on 127.0.0.1 with its own certificate; map media.example to 127.0.0.1 (-Djdk.net.hosts.file=stubs/data/hosts) and trust trustStore().
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AppServer {
	public static final String HOST = "media.example", PASS = "standin";
	private final HttpsServer server;
	/** A PKCS12 trust store (password PASS) holding the server's certificate. */
	public final File trustStore;

	private AppServer(int port, File lists) throws Exception {
		File ks = File.createTempFile("appserver", ".p12");
		ks.delete();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "site", "-keyalg", "RSA",
				"-keysize", "2048", "-validity", "30", "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12", "-keystore", ks.getPath(),
				"-storepass", PASS, "-keypass", PASS).inheritIO().start();
		if (keytool.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore key = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(ks)) {
			key.load(in, PASS.toCharArray());
		}
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("site", key.getCertificate("site"));
		trustStore = ks;
		try (OutputStream out = new FileOutputStream(ks)) {
			trust.store(out, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(key, PASS.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		// The lists are the files of that folder; every redeem code is refused as invalid.
		server.createContext("/app/adb/", ex -> {
			File f = new File(lists, new File(ex.getRequestURI().getPath()).getName());
			if (f.isFile())
				Http.send(ex, 200, "text/plain", Files.readAllBytes(f.toPath()));
			else
				Http.send(ex, 404, "text/plain", "404 Not Found");
		});
		server.createContext("/app/redeem.php", ex -> Http.send(ex, 403, "text/plain", "403 Forbidden Invalid"));
		server.start();
	}

	public static AppServer start(int port, File lists) throws Exception {
		return new AppServer(port, lists);
	}

	public void stop() {
		server.stop(0);
		trustStore.delete();
	}

	/** Arguments: [port, default 443] [ad-block list folder, default stubs/data/adb]. Runs until killed. */
	public static void main(String[] args) throws Exception {
		AppServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 443, new File(args.length > 1 ? args[1] : "stubs/data/adb"));
		System.out.println("-Djdk.net.hosts.file=stubs/data/hosts -Djavax.net.ssl.trustStore=" + s.trustStore + " -Djavax.net.ssl.trustStorePassword=" + PASS);
		Thread.currentThread().join();
	}
}
