package org.telmerel.eh.util;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Downloader {
	
	public static String TAG = "downloader";
	
	
	public static void copyInputStreamToFile(InputStream is, File dst) throws IOException {
		OutputStream output = null;
		
		try {
			output = new FileOutputStream(dst);
			byte[] buffer = new byte[1024]; // or other buffer size
			int read;

			// Copies in 1024-byte chunks until read returns -1 at end of stream; both streams are
			// closed in any case, and on an exception the partial dst is deleted and the exception
			// passed on to the caller.
			while ((read = is.read(buffer)) > 0) {
			    output.write(buffer, 0, read);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception while copying input stream to file!", e);
			dst.delete();
			throw e;
		} finally {
			if (output != null) output.close();
			is.close();
		}
	}
	
	/**
	 * Calculates the MD5 checksum of a file.
	 * @param is InputStream of file.
	 * @param downloadFile File to calculate MD5 checksum from.
	 * @return String of the hex representation of the calculated checksum.
	 */
	public static String calculateMD5(InputStream is, File downloadFile) {
		MessageDigest md;
	    try {
	        md = MessageDigest.getInstance("MD5");
	    } catch (NoSuchAlgorithmException e) {
	    	Log.e(TAG, "Exception while getting digest", e);
	        return null;
	    }

	    int read = 0;
	    OutputStream output = null;
	    
	    try {
	        byte[] bytes = new byte[1024];
	        
            output = new BufferedOutputStream(new FileOutputStream(downloadFile));

	        // Each chunk is hashed and written to downloadFile in the same pass, so the checksum
	        // matches exactly the bytes saved.
	        while ((read = is.read(bytes)) > 0) {
	                md.update(bytes, 0, read);
	                output.write(bytes, 0, read);
	                output.flush();
	        }
	        
	        is.close();
	        output.close();
	        
	        byte[] md5sum = md.digest();
	        
	        BigInteger bigInt = new BigInteger(1, md5sum);
	        // BigInteger drops leading zero bytes, so the hex string is left-padded to 32
	        // characters; a digest starting with 0x0a gives "0a..." rather than "a...".
	        String md5 = String.format("%32s", bigInt.toString(16)).replace(' ', '0');  
	        return md5;
	    } catch (IOException e) {
	    	Log.e(TAG, "Unable to process file for MD5!", e);
	    	try {
	    		is.close();
	    		if (output != null) output.close();
	    	} catch (IOException ignored) {
	    	}
	        return null;
	    } 
	}
}
