/*
 * Decrypts the license file with an RSA public key embedded as PEM text. The constructor fixes the
 * file's location from Settings. decryptLicense then reads that file, decodes each line from
 * base64, runs it through RSA with PKCS#1 padding and joins the recovered blocks into one string.
 */
package com.dorvatix.services.crypto;

import com.dorvatix.utils.ProcessorUtils;
import com.dorvatix.utils.Settings;

import java.io.File;
import java.io.StringReader;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.openssl.PEMParser;

public class EncryptionService {

    private final String publicKey = "-----BEGIN PUBLIC KEY-----\nMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwQ0D/3Le8WEt4vX4qOpW\nfa77tLcA2wojjtivS5mgY4b59mInS/z1PBCgbX35J8a2rjYiVNCB+EMqlLWLf6FU\npawUQgJbweWj8hDIKJwrNpPCFP8Ahleyp202YlWtOJy0SD14hFV3Xe7GxmXQVr8B\nwUb/cvVHCIUtm716j6UTUTkvXt4HtrJ9MnLOoCiOUXLbnzfhrLomcwZ3nxjQsoar\nAaEBPCWA7c9MNPw+mKnyqKTS3Ulj7SlP0gOxgltnjQe+11TQkV46oTOAWd6/iOFs\ntwJy2EjWhTCeVGzOwGnZstg4rBJd6wtOCmMWDotmtCDsbyOq/2cCCrLIIozJUxWR\nnwIDAQAB\n-----END PUBLIC KEY-----\n";
    private String inputFile;

    public EncryptionService() throws EncryptionException {
        // The license file is always named di.license inside the configured license location.
        inputFile = Settings.getLicenseLocation() + File.separator + "di.license";
    }

    /**
     * Returns the joined plaintext, or whatever was decoded before a failure. Any exception is
     * printed and swallowed, so a missing file or a bad block yields an empty or partial string
     * rather than an error.
     */
    public String decryptLicense() {
        String decryptedData = "";
        try {
            PEMParser pemReader = new PEMParser(new StringReader(publicKey));
            SubjectPublicKeyInfo keyPair = (SubjectPublicKeyInfo) pemReader.readObject();
            AsymmetricKeyParameter privateKey = PublicKeyFactory.createKey(keyPair);
            AsymmetricBlockCipher e = new RSAEngine();
            e = new PKCS1Encoding(e);
            // false selects decryption, done here with the key parsed from the public PEM text.
            e.init(false, privateKey);

            String fileContent = ProcessorUtils.readExact(new File(inputFile));

            // Each line of the license file is one base64-encoded RSA block
            String[] chunks = fileContent.split("\n");
            // String.split drops trailing empty strings, so a final newline in the file adds no
            // empty block.
            for (String chunk : chunks) {
                byte[] hexEncodedCipher = e.processBlock(Base64.decodeBase64(chunk), 0, Base64.decodeBase64(chunk).length);
                // Decrypted bytes become text in the platform default charset.
                decryptedData += new String(hexEncodedCipher);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return decryptedData;
    }
}
