package obrolio.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class CertUtil {

    /**
     * Decrypts data with the RSA public key of the X.509 certificate read from cert. Data longer
     * than one RSA block is taken as consecutive blocks. Throws when there is no certificate or
     * the data was not encrypted with the matching private key.
     */
    public static byte[] decrypt(byte[] data, InputStream cert) throws GeneralSecurityException {
        X509Certificate certificate =
                (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(cert);
        RSAPublicKey key = (RSAPublicKey) certificate.getPublicKey();
        int blockSize = (key.getModulus().bitLength() + 7) / 8;
        if (data.length == 0 || data.length % blockSize != 0) {
            throw new IllegalBlockSizeException("Data is not a whole number of RSA blocks");
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += blockSize) {
            out.writeBytes(cipher.doFinal(data, off, blockSize));
        }
        return out.toByteArray();
    }
}
