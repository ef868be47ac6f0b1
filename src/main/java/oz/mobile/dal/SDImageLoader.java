package oz.mobile.dal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Loads images stored as files on the device storage
 */
public class SDImageLoader {

	/**
	 * @param path
	 *            the full path of the image file.
	 * @return the decoded image, or null when there is no such file or it can't be decoded.
	 */
	public Bitmap loadImageFromSDCard(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}
}
