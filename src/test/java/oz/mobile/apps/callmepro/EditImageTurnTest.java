/*
 * Checks, with real native pixels, that each turn button in EditImageActivity rotates the stored
 * contact picture. For each button it writes a 2 by 1 PNG (red left, blue right) to
 * contact_image.png and opens the activity. It then clicks the button and OK, waits for the
 * finish, and reads the saved file's top-left pixel.
 */
package oz.mobile.apps.callmepro;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The turn buttons turn the way they say, with real pixels */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditImageTurnTest extends AppTest {

	@Test
	public void clockwiseTurnsTheLeftEdgeUpAndCounterclockwiseDown() throws Exception {
		File image = RuntimeEnvironment.getApplication().getFileStreamPath("contact_image.png");
		int[] buttons = { R.id.imageViewRotateClockwise, R.id.imageViewRotateCounterclockwise };
		// A clockwise turn makes the strip a column with the left pixel on top (red), and a
		// counterclockwise turn puts the right pixel on top (blue).
		int[] topColour = { Color.RED, Color.BLUE };
		for (int i = 0; i < 2; i++) {
			Bitmap redLeftBlueRight = Bitmap.createBitmap(new int[] { Color.RED, Color.BLUE }, 2, 1, Bitmap.Config.ARGB_8888);
			try (FileOutputStream out = new FileOutputStream(image)) {
				redLeftBlueRight.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			EditImageActivity activity = Robolectric.buildActivity(EditImageActivity.class).setup().get();
			activity.findViewById(buttons[i]).performClick();
			activity.findViewById(R.id.textViewOK).performClick();
			// Polls 10 ms at a time for up to about two seconds until saving finishes the
			// activity.
			for (int wait = 0; wait < 200 && !activity.isFinishing(); wait++) Thread.sleep(10);
			assertEquals(topColour[i], BitmapFactory.decodeFile(image.getPath()).getPixel(0, 0));
		}
	}
}
