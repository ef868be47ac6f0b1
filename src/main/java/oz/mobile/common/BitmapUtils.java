/*
 * Loads, resizes, rotates, flips, desaturates and saves Bitmaps. Loading reads a content URI
 * through the ContentResolver. loadImageWithMaxSize decodes twice: first only the bounds, to
 * choose a sample size, then the pixels. It then rescales the result toward a pixel budget and
 * minimum dimensions. Each transform builds its result with Bitmap.createBitmap and a Matrix.
 */
package oz.mobile.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils
{
    private static final String TAG = "BitmapUtils";
    
	// Loads a bitmap from the given URI
	public static Bitmap loadFromUri(Context context, Uri uri)
	{
        InputStream in = null;
        try
        {
            in = context.getContentResolver().openInputStream(uri);
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            // Null means the URI could not be opened, so callers must check the result.
            return null;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();

        // A sample size of 1 decodes at full resolution.
        options.inSampleSize = 1;

        // Returns null if the data is not a decodable image. The stream is closed in either case.
        Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);

        try
        {
            in.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return bitmap;
	}
	
	// Loads a bitmap image from the given Uri and scales it down so the image takes no more than the given maxPixels
	public static Bitmap loadImageWithMaxSize(Context context, Uri uri, int maxPixels, int min_width, int min_height)
	{	
		InputStream in = null;
		try
		{
	        in = context.getContentResolver().openInputStream(uri);
	 
			// Decode image size without loading
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	        // Only outWidth and outHeight are filled here. The stream is consumed, so it is closed
	        // and later reopened for the real decode.
	        BitmapFactory.decodeStream(in, null, o);
	        in.close();
	        
	        int scale = 1;
	        float scaleAdditional = 1; 
	        // Finds the smallest integer scale whose square brings the pixel count within
	        // maxPixels. For example, 4000x3000 (12,000,000 pixels) with a budget of 2,000,000
	        // tests 12M, then 3M, then 1.33M, and stops at scale 3.
	        while((o.outWidth * o.outHeight) * (1 / Math.pow(scale, 2)) > maxPixels)
	        {
	        	scale++;
	        }
	        
	        // Check if we might want to add extra size on the image
	        if(o.outHeight > 0 && o.outWidth > 0)
	        {
	        	boolean ratio_out_range = false;
	        	
	        	if(o.outHeight < min_height)
	        	{
	        		// This is the factor that would lift a too-short image to min_height. The
	        		// width check below keeps the larger of the two factors.
	        		scaleAdditional = (float)min_height / o.outHeight;
	        		ratio_out_range = true;
	        	}
	        	if(o.outWidth < min_width)
	        	{
	        		float s = (float)min_width / o.outWidth; 
	        		if(s > scaleAdditional)
	        		{
	        			scaleAdditional = s;
	        		}
	        		ratio_out_range = true;
	        	}
	        	
	        	// If any size not within range, we should pick the lowest sample scale
	        	if(ratio_out_range)
	        		scale = Math.min(2,scale);
	        }
	        
	        in = context.getContentResolver().openInputStream(uri);
	        
	        Bitmap scaled_bmp = null; 
	        if(scale > 1) 
	        {
	            // Decodes one step less subsampled than the loop found, so the bitmap stays above
	            // the budget and is then reduced exactly. In the example, scale 3 becomes
	            // inSampleSize 2, which gives 2000x1500.
	            scale--;  // decode with inSampleSize
	            o = new BitmapFactory.Options();
	            o.inSampleSize = scale;
	            Bitmap bmp = BitmapFactory.decodeStream(in, null, o);
	            
	            // resize to desired dimensions
	            int height = bmp.getHeight();
	            int width = bmp.getWidth();	            
	            
	    		/*
	    		 * width / height = orig-width / orig-height
	    		 * width = (orig-width / orig-height) * height 
	    		 * 
	    		 */	            
	            
	            double aspect_ratio = (double)width / (double)height;
	            
	            // Solves w*h = maxPixels at a fixed aspect ratio. In the example, r_h =
	            // sqrt(2,000,000 / 1.333) ≈ 1224.7 and r_w = 1224.7 / 1500 * 2000 ≈ 1633.
	            double r_h = Math.sqrt((double)maxPixels / aspect_ratio);
	            double r_w = (r_h / (double)height) * (double)width;
	            
	            
	            // If the width target falls below min_width, scaleAdditional is set to the factor
	            // that reaches it. The height check then keeps the larger of the two factors.
	            if(r_w < min_width)
	            	scaleAdditional = (float)((double)min_width / r_w);
	            
	            if(r_h < min_height)
	            {
	            	float s = (float)((double)min_height / r_h); 
	            	if(s > scaleAdditional)
	            		scaleAdditional = s;
	            }
	            r_w *= scaleAdditional;
	            r_h *= scaleAdditional;
	            
	            // The cast truncates, so 1633.0 by 1224.7 becomes 1633x1224. The subsampled bitmap
	            // is recycled once the scaled copy exists.
	            Bitmap bmp2 = Bitmap.createScaledBitmap(bmp, (int)r_w, (int)r_h, true);
	            bmp.recycle();
	            System.gc();
	            scaled_bmp = bmp2;

	        } 
	        else 
	        {
	        	// The image is already within budget, so it is decoded at full size with no
	        	// resizing or minimum-size step.
	        	scaled_bmp = BitmapFactory.decodeStream(in);
	        }
	        in.close();
	 
	        return scaled_bmp;
		}
		catch(NullPointerException | IOException e)
		{
			// A failed decode reaches this handler as a NullPointerException on bmp. Like an I/O
			// error, it returns null after closing the stream.
			try { if(in != null) in.close(); } catch(IOException e2) {}
			return null;
		}
	}	
	
	
	public static Bitmap Scale(Bitmap srcBitmap, float scaleX, float scaleY)
	{
		Bitmap scaledBitmap;
		
		// Create a matrix for the manipulation
    	Matrix matrix = new Matrix();
    	
    	// Resize the bitmap
		matrix.postScale(scaleX, scaleY);
		
		// Passing true as the filter argument smooths the scaled pixels.
		scaledBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
		
		return scaledBitmap;
	}
	
	public static Bitmap Rotate(Bitmap srcBitmap, int deg)
	{
		Bitmap rotatedBitmap;
		
		// Create a matrix for the manipulation
    	Matrix matrix = new Matrix();
    	
		matrix.postScale(1, 1);
		matrix.postRotate(deg);
		
		rotatedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
		
		return rotatedBitmap;
	}	
	
	public static Bitmap FlipHorizontal(Bitmap srcBitmap)
	{
		Bitmap flippedBitmap;

		// Create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// Mirrors across the vertical axis. createBitmap sizes the output from the transformed
		// bounds.
		matrix.setScale(-1, 1);
		matrix.postTranslate(srcBitmap.getWidth(), 0);
		
		flippedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
		return flippedBitmap;
	}
	
	public static Bitmap FlipVertical(Bitmap srcBitmap)
	{
		Bitmap flippedBitmap;

		// Create a matrix for the manipulation
		Matrix matrix = new Matrix();
		// Mirrors across the horizontal axis.
		matrix.setScale(1, -1);
		matrix.postTranslate(srcBitmap.getWidth(), 0);
		
		flippedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
		return flippedBitmap;
	}

	
	public static boolean saveToFile(Bitmap srcBitmap, String filePath)
	{
		boolean success = false;
		try 
		{
			FileOutputStream fos = new FileOutputStream(filePath);
			// Any exception, such as an unwritable path, leaves success false.
			success = srcBitmap.compress(Bitmap.CompressFormat.PNG, 90 /*ignored for PNG*/, fos);
			fos.close();
		} catch (Exception e) 
		{
		}
		return success;
	}
	
	// Converts a color bitmap into a black and white bitmap
	public static Bitmap convertToBlackAndWhite(Bitmap orginalBitmap)
	{
		ColorMatrix colorMatrix = new android.graphics.ColorMatrix();
		// Saturation 0 maps each color to a gray of the same luminance.
		colorMatrix.setSaturation(0);

		ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
		// A mutable ARGB_8888 copy lets the Canvas draw into it. The filter is applied by drawing
		// the copy onto itself.
		Bitmap blackAndWhiteBitmap = orginalBitmap.copy(Bitmap.Config.ARGB_8888, true);

		Paint paint = new Paint();
		paint.setColorFilter(colorMatrixFilter);

		Canvas canvas = new Canvas(blackAndWhiteBitmap);
		canvas.drawBitmap(blackAndWhiteBitmap, 0, 0, paint);

		return blackAndWhiteBitmap;
	}		
}
