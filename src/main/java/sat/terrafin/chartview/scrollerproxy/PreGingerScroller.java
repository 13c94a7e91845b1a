/*
 * Adapts android.widget.Scroller to the ScrollerProxy interface by forwarding each call to one
 * wrapped instance. It also nests InnerScroller, two static helpers that DES-encrypt text to
 * Base64 and decrypt it back with a string key. Text from enscroll decrypts with descroll only
 * under the same key.
 */
package sat.terrafin.chartview.scrollerproxy;

import android.content.Context;
import android.util.Base64;
import android.widget.Scroller;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class PreGingerScroller extends ScrollerProxy { 

	private final Scroller mScroller;

	public PreGingerScroller(Context context) {
		mScroller = new Scroller(context);
	}

	@Override
	public boolean computeScrollOffset() {
		return mScroller.computeScrollOffset();
	}

	@Override
	public void fling(int startX, int startY, int velocityX, int velocityY,
			int minX, int maxX, int minY, int maxY, int overX, int overY) {
		// overX and overY are dropped because Scroller.fling accepts only the eight position and
		// bound arguments, so this fling never overscrolls.
		mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY,
				maxY);
	}

	@Override
	public void forceFinished(boolean finished) {
		mScroller.forceFinished(finished);
	}

	@Override
	public int getCurrX() {
		return mScroller.getCurrX();
	}

	@Override
	public int getCurrY() {
		return mScroller.getCurrY();
	}
	
	@Override
	public boolean isFinished () {
		return mScroller.isFinished();
	}
	
	public static class InnerScroller{
		public static String enscroll(String key, String userData)
		{
			try {
				final String secretKey = key;

				String text = userData;
				if(secretKey==null || text==null)
					return null;

				// DESKeySpec uses the first 8 bytes of the UTF-8 key and throws for fewer than 8,
				// which the catch below turns into a null result.
				byte[] keyBytes = secretKey.getBytes("UTF8");
				DESKeySpec myKey = new DESKeySpec(keyBytes);

				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
				SecretKey theKey = keyFactory.generateSecret(myKey);
				byte[] plainTextBytes = text.getBytes("UTF8");
				Cipher cipher = Cipher.getInstance("DES");

				cipher.init(Cipher.ENCRYPT_MODE, theKey);

				byte[] cipherText = cipher.doFinal(plainTextBytes);
				// Base64.DEFAULT wraps long output and appends a newline, so callers comparing the
				// returned strings must allow for that.
				String encrptedString = Base64.encodeToString(cipherText, Base64.DEFAULT);
				return encrptedString;
			} 
			catch (Exception exception)
			{
				// Any failure, such as a short key, gives null instead of an exception.
				return null;
			}

		}

		public static String descroll(String key, String encryptedText)
		{

			try {
				if(encryptedText ==null || key == null)
					return null;
				String text = encryptedText;
				// Base64.decode throws IllegalArgumentException on malformed input, which is
				// caught as null. The key must match the one given to enscroll, or doFinal fails
				// or yields wrong bytes.
				byte[] msg = Base64.decode(text, Base64.DEFAULT);
				final String secretKey = key;
				DESKeySpec myKey = new DESKeySpec(secretKey.getBytes("UTF8"));
				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
				SecretKey keytemp = keyFactory.generateSecret(myKey);

				Cipher cipher = Cipher.getInstance("DES");
				// Go to the DeCryption Mode.
				cipher.init(Cipher.DECRYPT_MODE, keytemp);

				byte[] plainTextBytes = cipher.doFinal(msg);

				// Decodes with the platform default charset, which is UTF-8 on Android and so
				// matches the encoding used by enscroll.
				String descrptedString = new String(plainTextBytes);

				return descrptedString;
			}
			catch (Exception exception) 
			{
				return null;
			}

		}
	}
}
