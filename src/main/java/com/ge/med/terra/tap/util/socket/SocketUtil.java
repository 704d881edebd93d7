/*
 * Hands out plain and TLS client/server sockets. At class load a TLS properties file is read once,
 * and its key store, trust store and password are copied into the javax.net.ssl system properties.
 * The password is decrypted with an AES key from a second properties file unless encryption is
 * switched off. Each instance takes server and client SSL factories, keeps only the configured
 * cipher suites those factories support by default, and reads the configured client protocol
 * versions. Those lists are applied to each TLS socket before it is returned or connected, and the
 * two setters rebuild the suite lists for sockets created afterwards.
 */
package com.ge.med.terra.tap.util.socket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.bind.DatatypeConverter;

/**
 * Utility to get Socket based connections.
 *
 */
public class SocketUtil {

    // -------------------------------
    // Private Constants
    // -------------------------------

    private static final String TLS_CONFIG_FILE_PATH = "TLS_CONFIG_FILE_PATH";
    private static final String TLS_KEY_FILE_PATH = "TLS_KEY_FILE_PATH";
    private static final String KEY_PROPERTIES = ".key.properties";
    private static final String TLS_CONFIG_PROPERTIES = "tls_config.properties";

    private static final String ENCRYPTION_OFF = "off";
    private static final String ENCRYPTION_FALSE = "false";

    /**
     * Socket.connect treats a timeout of 0 as waiting without limit.
     */
    private static final int DEFAULT_TIMEOUT = 0; // no timeout

    private static final Logger logger = Logger.getLogger(SocketUtil.class.getName());


    /* Don't change the strings below - they are property key names. */

    /* path to java key store file */
    private static final String TLS_KEYSTORE = "tls.keystore";

    /* path to java trust store file */
    private static final String TLS_TRUSTSTORE = "tls.truststore";

    /* comma separated list of cipher suites to be enabled for server socket connection */
    private static final String TLS_SERVER_CIPHERSUITES = "tls.server.ciphersuites";

    /* comma separated list of cipher suites to be enabled for client socket connection */
    private static final String TLS_CLIENT_CIPHERSUITES = "tls.client.ciphersuites";

    /* key store password */
    private static final String TLS_KEYSTORE_PASSWORD = "tls.keystore.password";
    
    /* javax.net.ssl.keyStore */
    private static final String JAVAX_NET_SSL_KEY_STORE = "javax.net.ssl.keyStore";
    
    /* javax.net.ssl.trustStore */
    private static final String JAVAX_NET_SSL_TRUST_STORE = "javax.net.ssl.trustStore";
    
    /* javax.net.ssl.keyStorePassword */
    private static final String JAVAX_NET_SSL_KEY_STORE_PASSWORD = "javax.net.ssl.keyStorePassword";

    private static final String USR_SHARE_GEHC_SECURITY = "/usr/share/gehc_security";
    private static final String TLS_PASSWORD_ENCRYPTION = "tls.password.encryption";
    private static final String TLS_KEY_VALUE = "key";

    private static final String TLS_CLIENT_VERSION = "tls.client.versions";
    
    // -------------------------------
    // Private Members
    // -------------------------------
    private static Properties tlsConfigProps = new Properties();
    
    static {

        // Runs once per class load, before any constructor, so every instance reads the same
        // tlsConfigProps. The javax.net.ssl properties set here only affect the JDK's default SSL
        // context if it has not been created yet when getDefault is first called.
        loadTLSConfigurations();

    }


    private static void loadTLSConfigurations() {
        // A TLS_CONFIG_FILE_PATH system property overrides the default path; the default is
        // computed even when the override is present.
        String tlsConfigPath = System.getProperty(TLS_CONFIG_FILE_PATH, getTLSDefaultFilePath(TLS_CONFIG_FILE_PATH));

        logger.info("TLS Config path is : " + tlsConfigPath);

        tlsConfigProps = loadProp(tlsConfigPath);
        // A missing, unreadable or empty file leaves the props empty, so no store properties are
        // set and cipher suites and versions fall back to JDK defaults.
        if (!tlsConfigProps.isEmpty()) {
            setKeyAndTrustStoresAsSystemProperties(tlsConfigProps);

            if (logger.isLoggable(Level.FINEST)) {
                logger.finest("keyStore : " + System.getProperty(JAVAX_NET_SSL_KEY_STORE));
                logger.finest("TrustStore : " + System.getProperty(JAVAX_NET_SSL_TRUST_STORE));
            }
            logger.log(Level.INFO, "Finished loading TLS Configurations");
        }

    }

    /**
     * Example: with SEC_HOME set to /opt/sec, a TLS_CONFIG_FILE_PATH request on a "/" separator
     * system gives /opt/sec/certs/tls_config.properties. Without SEC_HOME the built-in base
     * directory is used. Any other name returns just the certs directory path ending in a
     * separator.
     */
    private static String getTLSDefaultFilePath(String tlsFilepath) {
        String defaultfilePath = System.getenv("SEC_HOME");
        if (defaultfilePath == null) {
            defaultfilePath = USR_SHARE_GEHC_SECURITY;
        }
        defaultfilePath = defaultfilePath + File.separator + "certs" + File.separator;
        if (TLS_CONFIG_FILE_PATH.equalsIgnoreCase(tlsFilepath)) {
            defaultfilePath = defaultfilePath + TLS_CONFIG_PROPERTIES;
        } else if (tlsFilepath.equalsIgnoreCase(TLS_KEY_FILE_PATH)) {
            defaultfilePath = defaultfilePath + KEY_PROPERTIES;
        } else {
            logger.log(Level.INFO, "Invalid file mentioned");

        }

        if (logger.isLoggable(Level.FINER)) {
            logger.log(Level.FINER, "TLS Config File Path is : " + defaultfilePath);
        }
        return defaultfilePath;
    }

    /**
     * Never returns null: a missing file or read error is logged and an empty Properties comes
     * back. The path is trimmed before use.
     */
    private static Properties loadProp(String configPath) {
        Properties prop = new Properties();
        File filePath = new File(configPath.trim());
        if (filePath.exists() && filePath.isFile()) {
            try (InputStream fin = new FileInputStream(filePath)) {
                prop.load(fin);
            } catch (FileNotFoundException e) {
                logger.log(Level.SEVERE, "Can't load [" + filePath.getAbsolutePath() + "] + properties file, FileNotFoundException", e);
            } catch (IOException e) {
                logger.log(Level.SEVERE, "Can't load [" + filePath.getAbsolutePath() + "] + properties file, IOException", e);
            }
        } else {
            logger.log(Level.WARNING, "TLS properties Path [" + filePath.getAbsolutePath() + "] not found.");
        }

        return prop;

    }

    private static void setKeyAndTrustStoresAsSystemProperties(Properties tlsProps) {
        String trustStore = tlsProps.getProperty(TLS_TRUSTSTORE);
        String keyStore = tlsProps.getProperty(TLS_KEYSTORE);
        String keyStorePassword = tlsProps.getProperty(TLS_KEYSTORE_PASSWORD);
        String passwordEncrytion = tlsProps.getProperty(TLS_PASSWORD_ENCRYPTION);

        setSSLTrustStore(trustStore);
        setSSLKeyStore(keyStore, keyStorePassword, passwordEncrytion);

    }

    /**
     * The system property is only set when the named path exists as a regular file.
     */
    private static void setSSLTrustStore(String trustStore) {
        if (trustStore != null && !trustStore.isEmpty()) {
            File filePath = new File(trustStore.trim());
            if (filePath.exists() && filePath.isFile()) {
                System.setProperty(JAVAX_NET_SSL_TRUST_STORE, trustStore);
            } else {
                logger.log(Level.SEVERE, "Trust store defined " + trustStore + " does not exists");
            }
        } else {
            logger.log(Level.SEVERE, "Trust store is not defined.");
        }

    }

    /**
     * The password is still processed when the key store file is missing, as long as a key store
     * path is configured.
     */
    private static void setSSLKeyStore(String keyStore, String keyStorePassword, String passwordEncrytion) {
        if (keyStore != null && !keyStore.isEmpty()) {
            File filePath = new File(keyStore.trim());
            if (filePath.exists() && filePath.isFile()) {
                System.setProperty(JAVAX_NET_SSL_KEY_STORE, keyStore);
            } else {
                logger.log(Level.SEVERE, "Keystore defined " + keyStore + " does not exists");
            }
            if (keyStorePassword != null && !keyStorePassword.isEmpty()) {
                if (isPasswordEncryptionOn(passwordEncrytion)) {
                    decryptKeystorePassword(keyStorePassword);
                } else {
                    System.setProperty(JAVAX_NET_SSL_KEY_STORE_PASSWORD, keyStorePassword);
                }
            } else {
                logger.log(Level.SEVERE, "Keystore password is not defined.");
            }
        } else {
            logger.log(Level.SEVERE, "Key store is not defined.");
        }
    }

    /**
     * Only "off" or "false", in any case, disable decryption. A missing property (null) counts as
     * encryption on.
     */
    private static boolean isPasswordEncryptionOn(String passwordEncrytion) {
        return !ENCRYPTION_OFF.equalsIgnoreCase(passwordEncrytion) && !ENCRYPTION_FALSE.equalsIgnoreCase(passwordEncrytion);
    }

    /**
     * If the key file yields no properties, nothing is set and this method logs nothing itself;
     * loadProp has already warned.
     */
    private static void decryptKeystorePassword(String keyStorePassword) {

        Properties keyProps = loadTLSKeyFilePath();
        if (!keyProps.isEmpty()) {
            // decryptKey Base64-decodes the key text and then reads the result as hex. For
            // example, Base64 of the text "0A1B" gives the two bytes 0x0A 0x1B. If the hex step
            // fails, the Base64-decoded bytes are returned unchanged.
            byte[] cipherKey = decryptKey(keyProps.getProperty(TLS_KEY_VALUE));
            String decryptedKeystorePassword = decryptPassword(keyStorePassword, cipherKey);
            if (decryptedKeystorePassword != null) {
                System.setProperty(JAVAX_NET_SSL_KEY_STORE_PASSWORD, decryptedKeystorePassword.trim());
            } else {
                logger.log(Level.SEVERE, "unable to decrypt Key store password or key.properties ");
            }
        }
    }

    private static Properties loadTLSKeyFilePath() {
        String tlsKeyPath = System.getProperty(TLS_KEY_FILE_PATH, getTLSDefaultFilePath(TLS_KEY_FILE_PATH));
        logger.info("TLS Key path is : " + tlsKeyPath);

        return loadProp(tlsKeyPath);

    }

    private static byte[] decryptKey(String bytesEncoded) {

        byte[] decoded = DatatypeConverter.parseBase64Binary(bytesEncoded);

        try {
            return DatatypeConverter.parseHexBinary(new String(decoded, "UTF-8"));
        } catch (IllegalArgumentException ex) {
            logger.log(Level.SEVERE, "Hexadecimal key provided cannot be parsed.");
        } catch (UnsupportedEncodingException e) {
            logger.log(Level.SEVERE, " new String(decoded,\"UTF-8\") charset is not supported ");
        }
        return decoded;
    }

    /**
     * Returns null for a null or empty key and for any failure in the cipher, such as a key not
     * 16, 24 or 32 bytes long or a bad padding. The plaintext bytes are turned into a String with
     * the platform default charset.
     */
    private static String decryptPassword(String encryptedPassword, byte[] cipherKey) {

        if (cipherKey != null && cipherKey.length > 0) {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                SecretKeySpec secretKey = new SecretKeySpec(cipherKey, "AES");
                cipher.init(Cipher.DECRYPT_MODE, secretKey);
                byte[] encryptedPasswordBytes = DatatypeConverter.parseBase64Binary(encryptedPassword);
                return new String(cipher.doFinal(encryptedPasswordBytes));

            } catch (Exception e) {
                logger.severe("Unable to decrypt password " + e.getMessage());
            }
        }
        return null;
    }


    /**
     * Instance state built by the constructors: factories first, then the configured and filtered
     * suite lists and the client versions derived from them.
     */
    private SSLServerSocketFactory sslServerSocketFactory;
    private String[] configuredServerCipherSuites;

    private SSLSocketFactory sslClientSocketFactory;
    private String[] configuredClientCipherSuites;

    private String[] filteredServerCipherSuites;
    private String[] filteredClientCipherSuites;

    private String[] clientSSLVersions;

    // -------------------------------
    // Constructors
    // -------------------------------

    public SocketUtil() {
        initializeWithDefaultConfig();
    }

    public SocketUtil(SSLServerSocketFactory sslServerFactory, SSLSocketFactory sslClientFactory) {
        // A null factory argument falls back to the JDK default factory.
        sslServerSocketFactory = (sslServerFactory != null) ? sslServerFactory : (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        sslClientSocketFactory = (sslClientFactory != null) ? sslClientFactory : (SSLSocketFactory) SSLSocketFactory.getDefault();

        // Must follow the factory assignments, because the filtering asks each factory for its
        // default suites.
        initializeCipherSuites();
        initializeSSLVersions();


    }

    private void initializeWithDefaultConfig() {
        sslServerSocketFactory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        sslClientSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

        initializeCipherSuites();
        initializeSSLVersions();

    }

    private void initializeCipherSuites() {
        configuredServerCipherSuites = readCipherSuitesFromConfig(tlsConfigProps.getProperty(TLS_SERVER_CIPHERSUITES));
        configuredClientCipherSuites = readCipherSuitesFromConfig(tlsConfigProps.getProperty(TLS_CLIENT_CIPHERSUITES));

        filteredServerCipherSuites = getFilteredServerSocketCipherSuites();
        filteredClientCipherSuites = getFilteredClientSocketCipherSuites();
    }

    private void initializeSSLVersions() {
        String sslClientVersionsConfigured = tlsConfigProps.getProperty(TLS_CLIENT_VERSION, null);
        logger.log(Level.INFO, "Configured tls client versions are " + sslClientVersionsConfigured);
        if (sslClientVersionsConfigured != null) {
            // Entries keep any spaces here; setClientProtocols trims each one before matching.
            clientSSLVersions = sslClientVersionsConfigured.split(",");
        } else {
            logger.warning("No TLS client versions are configured in TLS Properties, Hence jdk takes default versions");

        }
    }

    private String[] readCipherSuitesFromConfig(String cipherSuitesStr) {

        String[] cipherSuitesArray = null;
        if (cipherSuitesStr != null && !cipherSuitesStr.isEmpty()) {
            // Entries are kept exactly as split, so they must match the JDK suite names character
            // for character in filterCipherSuites.
            cipherSuitesArray = cipherSuitesStr.split(",");
        } else {
            logger.warning("No Cipher Suites are configured in TLS Properties.");
        }
        return cipherSuitesArray;
    }

    /**
     * With no configured list, the defaults are filtered against themselves, so every default
     * suite is enabled.
     */
    private String[] getFilteredServerSocketCipherSuites() {
        return filterCipherSuites(sslServerSocketFactory.getDefaultCipherSuites(),
                (configuredServerCipherSuites != null) ? configuredServerCipherSuites : sslServerSocketFactory.getDefaultCipherSuites());
    }

    private String[] getFilteredClientSocketCipherSuites() {
        return filterCipherSuites(sslClientSocketFactory.getDefaultCipherSuites(),
                (configuredClientCipherSuites != null) ? configuredClientCipherSuites : sslClientSocketFactory.getDefaultCipherSuites());
    }

    /**
     * Keeps configured order and drops names absent from the defaults. Configured [A, B, C]
     * against defaults [C, A] gives [A, C], with a warning for B.
     */
    private String[] filterCipherSuites(String[] defaultCipherSuites, String[] cipherSuites) {

        List<String> filteredCipherSuites = new ArrayList<>();
        List<String> defaultCipherSuitesList = Arrays.asList(defaultCipherSuites);

        for (String cipher : cipherSuites) {
            if (defaultCipherSuitesList.contains(cipher)) {
                filteredCipherSuites.add(cipher);
            } else {
                logger.warning("Configured Cipher : " + cipher + " not supported");
            }
        }
        return filteredCipherSuites.toArray(new String[filteredCipherSuites.size()]);

    }

    /**
     * An empty list is still applied, leaving the socket with no enabled suites.
     */
    private void setFilteredCipherSuites(SSLServerSocket sslServerSocket) {
        if (filteredServerCipherSuites.length == 0) {
            logger.log(Level.WARNING, "Secure Connection may fail as none of the configured Cipher suite is supported.");
        }
        sslServerSocket.setEnabledCipherSuites(filteredServerCipherSuites);
    }

    private void setFilteredCipherSuites(SSLSocket sslClientSocket) {
        if (filteredClientCipherSuites.length == 0) {
            logger.log(Level.WARNING, "Secure Connection may fail as configured Cipher suites are not supported.");
        }
        sslClientSocket.setEnabledCipherSuites(filteredClientCipherSuites);
    }

    /**
     * Without configured versions the socket keeps the JDK's enabled protocols. Configured
     * "TLSv1.2, TLSv1.3" is trimmed per entry. If versions are configured but none is supported,
     * the IOException makes getSSLSocket fail before connecting.
     */
    private void setClientProtocols(SSLSocket sslClientSocket) throws IOException {

        List<String> filterVersionList = new ArrayList<>();

        List<String> supportedVersionList = Arrays.asList(sslClientSocket.getSupportedProtocols());

        if (clientSSLVersions != null && clientSSLVersions.length > 0) {
            for (String versionsConfigured : clientSSLVersions) {
                if (supportedVersionList.contains(versionsConfigured.trim())) {
                    filterVersionList.add(versionsConfigured.trim());
                } else
                    logger.log(Level.WARNING, "Configured TLS client version " + versionsConfigured + " is invalid");
            }
        }
        if (!filterVersionList.isEmpty()) {
            sslClientSocket.setEnabledProtocols(filterVersionList.toArray(new String[filterVersionList.size()]));
        } else if (clientSSLVersions != null && clientSSLVersions.length > 0) {
            logger.log(Level.WARNING, "None of the Configured TLS client versions are supported by jdk");
            throw new IOException("Unable to set Configured TLS versions in SSL client socket");
        }
    }


    /**
     * A null argument brings back the factory defaults. Only sockets created after the call see
     * the new list.
     */
    public void setSSLClientCipherSuites(String[] clientCipherSuites) {
        configuredClientCipherSuites = clientCipherSuites;
        filteredClientCipherSuites = getFilteredClientSocketCipherSuites();
    }

    public void setSSLServerCipherSuites(String[] serverCipherSuites) {
        configuredServerCipherSuites = serverCipherSuites;
        filteredServerCipherSuites = getFilteredServerSocketCipherSuites();
    }

    /**
     * The socket is bound by the factory and its suites are restricted before it is handed out, so
     * accepted connections negotiate only the filtered suites.
     */
    public SSLServerSocket getSSLServerSocket(int port) throws IOException {
        SSLServerSocket sslServerSocket = (SSLServerSocket) sslServerSocketFactory.createServerSocket(port);

        setFilteredCipherSuites(sslServerSocket);

        return sslServerSocket;
    }

    public ServerSocket getServerSocket(int port) throws IOException {
        return new ServerSocket(port);
    }

    public SSLSocket getSSLSocket(String remoteHostName, int port) throws IOException {
        return getSSLSocket(remoteHostName, port, DEFAULT_TIMEOUT);
    }

    /**
     * The socket is created unconnected so suites and protocols are set before connect and the
     * handshake that follows it.
     */
    public SSLSocket getSSLSocket(String remoteHostName, int port, int timeout) throws IOException {
        SSLSocket sslSocket = (SSLSocket) sslClientSocketFactory.createSocket();

        setFilteredCipherSuites(sslSocket);
        setClientProtocols(sslSocket);

        sslSocket.connect(new InetSocketAddress(remoteHostName, port), timeout);

        return sslSocket;
    }

    /**
     * Returns an unconnected plain socket; the caller connects it.
     */
    public Socket getSocket() throws IOException {
        return new Socket();
    }

    public Socket getSocket(String remoteHostName, int port) throws IOException {
        return getSocket(remoteHostName, port, DEFAULT_TIMEOUT);
    }

    public Socket getSocket(String remoteHostName, int port, int timeout) throws IOException {
        Socket sock = new Socket();
        sock.connect(new InetSocketAddress(remoteHostName, port), timeout);

        return sock;
    }
}
