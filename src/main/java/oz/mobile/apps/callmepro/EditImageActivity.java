/*
 * Edits the saved contact image: it loads the picture from the app's private file storage, applies
 * quarter turns and mirror flips from four buttons, and writes the result back to the same path
 * when OK is pressed. Each edit swaps the single shared bitmap field for a new one and shows it.
 * The mSavingFile flag, set once by OK, blocks further edits and repeated saves while the
 * background write runs. The activity result stays RESULT_CANCELED unless OK is pressed.
 */
package oz.mobile.apps.callmepro;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import oz.mobile.common.BitmapUtils;
import oz.mobile.dal.SDImageLoader;

public class EditImageActivity extends Activity {

	private static final String TAG = "EditImageActivity";

	private Activity mActivity = null;

	private ImageView mImageViewEditableImage = null;
	private TextView mTextViewCancel = null;
	private TextView mTextViewOK = null;
	private ImageView mImageViewRotateClockwise = null;
	private ImageView mImageViewRotateCounterclockwise = null;
	private ImageView mImageViewFlipHorizontal = null;
	private ImageView mImageViewFlipVertical = null;
	private String mImageFileName = null;
	private Bitmap mBitmapImage = null;
	private SDImageLoader mImageLoader = null;

	/**
	 * Set only by the OK handler and never cleared, so after the first OK every edit and save
	 * click is ignored.
	 */
	private boolean mSavingFile = false;


	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.mActivity = this;

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.setResult(RESULT_OK);
		
		this.setContentView(R.layout.edit_image);

		this.mTextViewCancel = (TextView) this.findViewById(R.id.textViewCancel);
		this.mTextViewOK = (TextView) this.findViewById(R.id.textViewOK);
		
		this.mImageViewRotateClockwise = (ImageView) this.findViewById(R.id.imageViewRotateClockwise);
		this.mImageViewRotateCounterclockwise = (ImageView) this.findViewById(R.id.imageViewRotateCounterclockwise);
		this.mImageViewFlipHorizontal = (ImageView) this.findViewById(R.id.imageViewFlipHorizontal);
		this.mImageViewFlipVertical = (ImageView) this.findViewById(R.id.imageViewFlipVertical);
	
				
		this.mImageViewEditableImage = (ImageView) this.findViewById(R.id.imageViewEditableImage);

		this.mTextViewCancel.setOnClickListener(mTextViewCancelOnClickListener);
		this.mTextViewOK.setOnClickListener(mTextViewOKOnClickListener);
		this.mImageViewRotateClockwise.setOnClickListener(mImageViewRotateClockwiseListener);
		this.mImageViewRotateCounterclockwise.setOnClickListener(mImageViewRotateCounterclockwiseListener);
		this.mImageViewFlipHorizontal.setOnClickListener(mImageViewFlipHorizontalListener);
		this.mImageViewFlipVertical.setOnClickListener(mImageViewFlipVerticalListener);
		
		
		// The same absolute path is used to load the image now and to overwrite it on save.
		this.mImageFileName = this.getApplicationContext().getFileStreamPath(Constants.CONTACT_IMAGE_FILE_NAME).getAbsolutePath();
		this.mImageLoader = new SDImageLoader();

		this.setResult(RESULT_CANCELED);
		
		// If no image can be loaded there is nothing to edit, so the activity closes at once with
		// RESULT_CANCELED.
		if (!this.loadImageForEdit()) {
			this.finish();
		}
		
		
	}

	// -------------------------------------------------------------------
	// LISTENERS
	// -------------------------------------------------------------------
	View.OnClickListener mTextViewCancelOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mTextViewCancel.setBackgroundColor(mActivity.getResources().getColor(R.color.shiny_blue));
			finish();
		}
	};	
	
	View.OnClickListener mTextViewOKOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!mSavingFile) {
				mTextViewOK.setBackgroundColor(mActivity.getResources().getColor(R.color.shiny_blue));
				
				// The flag is set before the save thread starts, so a second tap on OK, or a tap
				// on any edit button, is ignored from here on.
				mSavingFile = true;
				setResult(RESULT_OK);

				// save off the UI thread, then close
				Thread thread = new Thread(new Runnable() {public void run() {
					// The file is written off the UI thread, and the activity finishes only after
					// saveToFile returns, so it does not close before the write ends.
					BitmapUtils.saveToFile(mBitmapImage, mImageFileName);

					finish();
				}});

				thread.start();
			}
		}
	};

	View.OnClickListener mImageViewRotateClockwiseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mSavingFile)
				return; // the picture is being saved
			// The new bitmap is built from the current one before that one is recycled, so the
			// source pixels are still valid while they are read.
			Bitmap tmp = BitmapUtils.Rotate(mBitmapImage, 90);
			mBitmapImage.recycle();
			mBitmapImage = tmp;
			mImageViewEditableImage.setImageBitmap(mBitmapImage);
		}
	};
	
	View.OnClickListener mImageViewRotateCounterclockwiseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mSavingFile)
				return; // the picture is being saved
			// The same steps as the 90-degree handler, with the angle negated for the other
			// direction.
			Bitmap tmp = BitmapUtils.Rotate(mBitmapImage, -90);
			mBitmapImage.recycle();
			mBitmapImage = tmp;
			mImageViewEditableImage.setImageBitmap(mBitmapImage);
		}
	};


	View.OnClickListener mImageViewFlipHorizontalListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mSavingFile)
				return; // the picture is being saved
			Bitmap tmp = BitmapUtils.FlipHorizontal(mBitmapImage);
			mBitmapImage.recycle();
			mBitmapImage = tmp;
			mImageViewEditableImage.setImageBitmap(mBitmapImage);
		}
	};
	
	
	View.OnClickListener mImageViewFlipVerticalListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mSavingFile)
				return; // the picture is being saved
			// Uses the same build-recycle-swap order as the rotate handlers; only the transform
			// differs.
			Bitmap tmp = BitmapUtils.FlipVertical(mBitmapImage);
			mBitmapImage.recycle();
			mBitmapImage = tmp;
			mImageViewEditableImage.setImageBitmap(mBitmapImage);
		}
	};	
	
	/**
	 * Loads the image to edit and shows it.
	 * 
	 * @return true if the image was loaded
	 */
	private boolean loadImageForEdit() {
		boolean loadImageSuccessful = false;
		
		// A null bitmap from the loader counts as failure, and mBitmapImage then stays null.
		Bitmap b = this.mImageLoader.loadImageFromSDCard(mImageFileName);

		if (b != null)
		{
			loadImageSuccessful = true;
			mBitmapImage = b; 
			this.mImageViewEditableImage.setImageBitmap(mBitmapImage);
		}
		return loadImageSuccessful;
		
	}


	// -------------------------------------------------------------------
	// ACTIVITY STATE HOOKS
	// -------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The view's reference is dropped before the field, so neither one keeps the last bitmap
		// reachable after the activity is destroyed.
		this.mImageViewEditableImage.setImageBitmap(null);
		this.mBitmapImage = null;
		System.gc();
	}


}
