/*
 * Builds JKS key stores, either by reading a password-protected key store file or by wrapping one
 * X.509 certificate file under a given alias. Both methods rethrow runtime exceptions unchanged,
 * log any checked failure and rethrow it as an IOException carrying only its text, and close the
 * file stream in finally.
 */
package kf.util.net;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.apache.log4j.Logger;

public class KeyStoreUtil {

	private final static Logger logger = Logger.getLogger(KeyStoreUtil.class);

	/**
	 * pass must be non-null; a wrong password or damaged file surfaces as IOException.
	 */
	public static KeyStore load(String keyStorePath, String pass) throws IOException{
		InputStream is = null;

		try{
			KeyStore keyStore = KeyStore.getInstance("JKS");
			is = new FileInputStream(keyStorePath);
			keyStore.load(is, pass.toCharArray());
			return keyStore;
		}catch(Exception e){
			if(e instanceof RuntimeException) throw (RuntimeException)e;
			logger.warn("keystore error occurred", e);
			throw new IOException(e.toString());
		}finally{
			if(is != null) is.close();
		}
	}

	public static KeyStore loadFromCert(String certPath, String alias) throws IOException{
		InputStream is = null;

		try{
			is = new FileInputStream(certPath);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate cert = cf.generateCertificate(is);
			KeyStore keyStore = KeyStore.getInstance("JKS");
			// load(null) creates an empty store, which must be done before setCertificateEntry
			// will accept an entry.
			keyStore.load(null);
			keyStore.setCertificateEntry(alias, cert);
			return keyStore;
		}catch(Exception e){
			if(e instanceof RuntimeException) throw (RuntimeException)e;
			logger.warn("keystore error occurred", e);
			throw new IOException(e.toString());
		}finally{
			if(is != null) is.close();
		}
	}
}
