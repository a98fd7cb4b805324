package com.solrafen.norranex.storage;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import timber.log.Timber;

/**
 * Maps a key (usually a URL) to a stable file name, so the same key always gives the same file.
 */
public class Md5FilenameGenerator implements FilenameGenerator {

    /**
     * @param key key to be used in hashing alogoritm
     * @return The file name generated (without extension). This file will be filed locally with data with
     * speicifed "key".  Null is returned in the case of an error.
     * <p/>
     * Note that "." and special charaters such as "?" are not used.  This makes it possible to
     * append any file extension, such as ".png" or ".gif", to the file name when creating
     * the file, and it also makes it possible to use these file names in URL's with no fear that any characters
     * might prohibit proper referencing of this file.
     */
    @Override
	public String generate(String key) {
    	// getBytes uses the platform default charset, so a non-ASCII key can hash differently if
    	// that charset differs.
    	byte[] b = getMD5(key.getBytes());
        if (null != b) {
            // The 16-byte digest becomes a signed number, and abs drops the sign. The digests d
            // and its two's-complement negation then give the same name, so base 36 yields only
            // digits and lowercase letters, up to about 25 characters.
            BigInteger bi = new BigInteger(b);
            bi = bi.abs();
            return bi.toString(36);
        }
        else
            return null;
    }
  
    private byte[] getMD5(byte[] b) {
        // get MD5 checksum
        byte[] md5;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(b);
            md5 = md.digest();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a standard algorithm, so this is not expected. If it happens, generate
            // returns null and callers get no cached file.
            Timber.e(e);
        	md5 = null;
        }
        return md5;
    } 
    
}
