/*
 * Static helpers that each run one operation inside AccessController.doPrivileged, so that it runs
 * with this class's permissions instead of those of less trusted code further up the call stack.
 * The operations are building dialogs, loading and storing key stores, generating key pairs and
 * random values, opening and renaming files, and producing CMS signed data. Any checked exception
 * thrown inside an action reaches the caller wrapped in a PrivilegedActionException. Several
 * helpers translate errors the same way: a KALKANCardException that is the direct cause is
 * rethrown, and anything else is logged at SEVERE and replaced by an AppletException carrying
 * AECodes.COMMON. The helpers share no state, and selectFile calls inStream, which nests one
 * privileged block inside another.
 */
package kz.gov.quaberex.knca.applet.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.exception.KALKANCardException;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSProcessable;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedDataGenerator;
import kz.gov.quaberex.kalkan.pcsc.generators.AKAlgorithmParameterSpec;
import kz.gov.quaberex.kalkan.util.encoders.Hex;
import kz.gov.quaberex.knca.applet.exception.AECodes;
import kz.gov.quaberex.knca.applet.exception.AppletException;
import kz.gov.quaberex.knca.applet.filechooser.gui.FileChooserDialog;
import kz.gov.quaberex.knca.applet.passwordframe.gui.PasswordDialog;
import kz.gov.quaberex.knca.applet.signer.gui.SignerDialog;
import kz.gov.quaberex.knca.applet.tokenchooser.gui.TokenChooserDialog;

@SuppressWarnings("rawtypes")
public class Privileged {
	
	
	/**
	 * A new, invisible JFrame is created as the owner of every dialog, so each call gets its own
	 * parent window.
	 */
	@SuppressWarnings({ "serial" })
	public static FileChooserDialog 
		doConstructFileChooserDialog(final String fileExtension, final String currentDirectory) 
				throws PrivilegedActionException 
	{
		return AccessController.doPrivileged(new PrivilegedExceptionAction<FileChooserDialog>() {
			
			public FileChooserDialog run() throws Exception {
				FileChooserDialog fd = new FileChooserDialog(new JFrame(), fileExtension, currentDirectory);
				return fd;
			}
		});
	}
	
	@SuppressWarnings("serial")
	public static TokenChooserDialog 
		doConstructTokenChooserDialog(final Storage storage) throws PrivilegedActionException 
	{
		return AccessController.doPrivileged(new PrivilegedExceptionAction<TokenChooserDialog>() {
			public TokenChooserDialog run() throws Exception {
				TokenChooserDialog tc = new TokenChooserDialog(storage);
				return tc;
			}
		});
	}
	
	@SuppressWarnings("serial")
	public static SignerDialog 
		doPrivilegedSignerDialog(final Storage storage, final String container, final String keyType, final String xmlString, final Provider provider) throws PrivilegedActionException 
	{
		return AccessController.doPrivileged(new PrivilegedExceptionAction<SignerDialog>() {
			public SignerDialog run() throws Exception {
				return new SignerDialog(storage, container, keyType, xmlString, provider);
				
			}
		});
	}
	
	@SuppressWarnings("serial")
	public static PasswordDialog
		doPrivilegedPasswordDialog(final String message) 
				throws PrivilegedActionException 
	{
		return AccessController.doPrivileged(new PrivilegedExceptionAction<PasswordDialog>() {
			public PasswordDialog run() throws Exception {
				return new PasswordDialog(message);
			}
		});
	}
	
	/**
	 * Exceptions from load, such as an IOException for a wrong password, are not translated here
	 * and reach the caller as the cause of a PrivilegedActionException.
	 */
	@SuppressWarnings("serial")
	public static void loadKeyStore(final KeyStore store, final InputStream inputStream, final char[] password) 
			throws PrivilegedActionException 
	{
		AccessController.doPrivileged(new PrivilegedExceptionAction() {
			public Object run() throws Exception {
				store.load(inputStream, password); 
				return null;
			}
		});
		
	}
	 
	/**
	 * The container, key ID and length travel to the generator inside an AKAlgorithmParameterSpec,
	 * so the chosen algorithm's generator must accept that spec in initialize.
	 */
	@SuppressWarnings({ "unchecked", "serial" })
	public static KeyPair 
		genKeyPair(final String container, final String keyPairAlg, final String keyID, final int keyLengh) 
				throws PrivilegedActionException 
	{
		return (KeyPair)AccessController.doPrivileged(new PrivilegedExceptionAction() {
			
			public KeyPair run() throws Exception {
				try {
					KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(keyPairAlg);
					 
					AKAlgorithmParameterSpec spec = new AKAlgorithmParameterSpec(container, keyID, keyLengh);
					
					keyPairGen.initialize(spec);
			    	KeyPair keyPair = keyPairGen.genKeyPair();
					
			    	return keyPair;
			    	
				} catch (Exception e) {
					// Only the immediate cause is inspected. A card exception nested any deeper is
					// logged and becomes the generic COMMON error.
					if (e.getCause() instanceof KALKANCardException) {
						final KALKANCardException ice = (KALKANCardException)e.getCause();
						throw ice;
					} else {
						Logger.getLogger(Privileged.class.getName()).log(Level.SEVERE, null, e);
						throw new AppletException(AECodes.COMMON.toString());
					}
					
				}
			} 
		});
	}
	
	/**
	 * Seeds an "AKRNG" SecureRandom with the container name's bytes in the platform default
	 * charset. It then takes 12 bytes from generateSeed and returns them hex-encoded, giving 24
	 * characters.
	 */
	@SuppressWarnings("serial")
	public static String 
		getRandom(final String container) 
				throws PrivilegedActionException 
	{
		return AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
			
			public String run() throws Exception {
				
				try {
					SecureRandom sr = SecureRandom.getInstance("AKRNG");
		    		sr.setSeed(container.getBytes());
					byte[] random = sr.generateSeed(12);
			
					return Hex.encodeStr(random);
					
				} catch (NoSuchAlgorithmException e) {
					
					if (e.getCause() instanceof KALKANCardException) {
						final KALKANCardException ice = (KALKANCardException)e.getCause();
						throw ice;
					} else {
						Logger.getLogger(Privileged.class.getName()).log(Level.SEVERE, null, e);
						throw new AppletException(AECodes.COMMON.toString());
					}
				}
				
			}
		});
	}
	
	
	/**
	 * PKCS12 and JKS stores are written to the file named by fullContainerName under the given
	 * password. Any other store type is given a null stream and a null password, leaving the
	 * keystore implementation to persist the entries itself.
	 */
	@SuppressWarnings("serial")
	public static void 
		store(final String fullContainerName, final KeyStore keyStore, final char[] password) 
				throws PrivilegedActionException 
	{
		AccessController.doPrivileged(new PrivilegedExceptionAction() {
			@Override
			public Object run() throws Exception {
				try {
					if (keyStore.getType().equals(Storage.PKCS12.getName()) || keyStore.getType().equals(Storage.JKS.getName())) {
			    		
						// Try-with-resources closes the file even when store throws, before the
						// error reaches the translation below.
						try (FileOutputStream outputStream = new FileOutputStream(fullContainerName)) {
			    			keyStore.store(outputStream, password);
						}
			    	} else {
						keyStore.store(null, null);
			    	}
				} catch (Exception e) {
					
					if (e.getCause() instanceof KALKANCardException) {
						final KALKANCardException ice = (KALKANCardException)e.getCause();
						throw ice;
					} else {
						Logger.getLogger(Privileged.class.getName()).log(Level.SEVERE, null, e);
						throw new AppletException(AECodes.COMMON.toString());
					}
							
				}
				return null;
			}
		});
	}
	
	/**
	 * Only the opening of the file is privileged. The caller owns the returned stream and must
	 * close it.
	 */
	@SuppressWarnings("serial")
	public static FileInputStream inStream(final String path) throws PrivilegedActionException {
		return AccessController.doPrivileged(new PrivilegedExceptionAction<FileInputStream>() {

			@Override
			public FileInputStream run() throws Exception {
				FileInputStream fis = new FileInputStream(path);
				return fis;
			}	
		});
	}
		
	/**
	 * Scans the directory named by container for the first key store file that loads with the
	 * password and contains keyId as an alias, and returns its absolute path. A null container, or
	 * no match, returns null. Files are chosen by whether the name contains ".p12", ".P12", ".jks"
	 * or ".JKS" anywhere, so "a.p12.bak" is tried but "a.Jks" is not. Every candidate is loaded as
	 * the storage's type from the given provider, whatever its extension.
	 */
	@SuppressWarnings("serial")
	public static String
		selectFile(final Storage storage, final String container, final char[] password, final String keyId, final Provider provider) 
				throws PrivilegedActionException 
	{
		return AccessController.doPrivileged(new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				KeyStore keyStore;
				final File[] listFile;

				try {
					if (container != null) {
					    
				    	listFile = new File(container).listFiles();
				    	
				    	for (File f : listFile) {
				    		InputStream inStream = null; 
	    					
				    		if (f.getName().contains(".p12") || f.getName().contains(".P12") || f.getName().contains(".jks") || f.getName().contains(".JKS")) {										
								try {
									keyStore = KeyStore.getInstance(storage.getName(), provider.getName());
									inStream = Privileged.inStream(f.getAbsolutePath());
				    				
									keyStore.load(inStream, password);
				    			} catch (IOException e) {	    				
				    				continue;
				    			} finally {
				    				if (inStream != null) {
					    				inStream.close();
					    			}
				    			}
								
								if (keyStore != null && keyStore.containsAlias(keyId)) {
				    				return f.getAbsolutePath();
				    			}				    				
							}
				    	}
						
					} else {
						return null;
					}
					
				} catch (Exception e) {
					
					if (e.getCause() instanceof KALKANCardException) {
						final KALKANCardException ice = (KALKANCardException)e.getCause();
						throw ice;
					} else {
						Logger.getLogger(Privileged.class.getName()).log(Level.SEVERE, null, e);
						throw new AppletException(AECodes.COMMON.toString());
					}
	    				
		    	}
				return null;
			}
		});
	}
	
	/**
	 * Adds a trusted certificate entry under alias, translating a KeyStoreException with the
	 * shared card-or-generic rule.
	 */
	@SuppressWarnings("serial")
	public static void 
		setCert(final KeyStore store, final String  alias, final Certificate cert) 
				throws PrivilegedActionException 
	{
		AccessController.doPrivileged(new PrivilegedExceptionAction<Void>() {
			@Override
			public Void run() throws Exception {
				
				try {
					store.setCertificateEntry(alias, cert);
					
				} catch (KeyStoreException e) {
					
					if (e.getCause() instanceof KALKANCardException) {
						final KALKANCardException ice = (KALKANCardException)e.getCause();
						throw ice;
					} else {
						Logger.getLogger(Privileged.class.getName()).log(Level.SEVERE, null, e);
						throw new AppletException(AECodes.COMMON.toString());
					}
				}

				return null;
			}
		});
	}
    
	/**
	 * File.renameTo signals failure by returning false, so that result is turned into an
	 * IOException naming both files. The caller receives it as the cause of a
	 * PrivilegedActionException.
	 */
	@SuppressWarnings("serial")
	public static void 
		renameFile(final File srcFile, final File dstFile) 
				throws PrivilegedActionException 
	{
		AccessController.doPrivileged(new PrivilegedExceptionAction<Boolean>() {

			@Override
			public Boolean run() throws Exception {
				if (!srcFile.renameTo(dstFile)) {
					throw new IOException("Cannot rename " + srcFile + " to " + dstFile);
				}
				return null;
			}
		});
	}

	/**
	 * Passes attach straight through to generate, and selects the provider by its name.
	 */
	@SuppressWarnings({ "unchecked", "serial" })
	public static CMSSignedData 
		doPrivilegedGenerateCMS(final CMSSignedDataGenerator generator, final CMSProcessable content, final boolean attach, final Provider provider) 
				throws PrivilegedActionException 
	{
		return (CMSSignedData)AccessController.doPrivileged(new PrivilegedExceptionAction() {

			@Override
			public CMSSignedData run() throws Exception {
				return generator.generate(content, attach, provider.getName());
			}
		});
	}
}
