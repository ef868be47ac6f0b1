package oz.mobile.apps.callmepro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * This class represents a view containing an image which can be picked by the
 * user and dragged around on the screen. It has touch up listeners for when a
 * drop occurs to either right or left
 */
public final class DragImageView extends View {
	/* --------------------------------- Constants --------------------------------- */
	private static final String TAG = "DragImageView";

	// SELECT TOUCH ENABLED/DISABLED
	private final boolean CAN_ALWAYS_MOVE = true;
	private final boolean IGNORE_BOUNDS = true;

	/* ----------------------------- Instance Variables ---------------------------- */

	/* The default image of the incoming call */
	private Bitmap mDefaultBitmap = null;

	/* The onTouch image of the incoming call */
	private Bitmap mOnTouchBitmap = null;

	/* The width representing the width of the image */
	private int mImageWidth = 175;

	/* The Height representing the height of the image */
	private int mImageHeight = 179;

	/* represent the view of the background to be set visible or not visible */
	private ImageView mImageViewBackground = null;

	/* represent the drop place to the right of the screen */
	public boolean FixedRight = false;

	/* represent the drop place to the Left of the screen */
	public boolean FixedLeft = false;

	/* The callback of drop right, If needed */
	private GenericCallBack mTochUpRight = null;

	/* The callback of drop left, If needed */
	private GenericCallBack mTochUpLeft = null;

	/* The width representing the screen width of the view */
	private int mScreenWidth;

	/* The bounding rectangle of the draggable view */
	private Rect mImagePosition;

	/* The region of the image's bounding rectangle */
	private Region mImageRegion;

	/* The X screen coordinate of previous touch event */
	private int prevX;

	/* The Y screen coordinate of previous touch event */
	private int prevY;

	/* defines whether the image is being moved or not */
	private boolean canImageMove;

	/* Distance a touch may move before it counts as a drag */
	private int mTouchSlop;

	/* Constructor for the class */
	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDefaultBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.incoming_call_ics_phone_icon);
		mOnTouchBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.incoming_call_ics_phone_select_icon);
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mImagePosition = new Rect(mScreenWidth / 2 - (mImageWidth / 2), 175, mScreenWidth / 2 + (mImageWidth / 2),
				mImageHeight + 175);
		mImageRegion = new Region();
		mImageRegion.set(mImagePosition);

		final ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();

		canImageMove = false;
	}

	/**
	 * This method only set the particular width to this view
	 * 
	 * @param width
	 *            contains the width of the picture
	 * */
	public void setWidth(int width) {
		mImageWidth = width;
	}

	/**
	 * This method set the particular height to this view
	 * 
	 * @param height
	 *            contains the height of the picture
	 * */
	public void setHeight(int height) {
		mImageHeight = height;
	}

	/**
	 * This method set the particular location to this view
	 * 
	 * @param x
	 *            contains the upmost left X position of the image
	 * @param y
	 *            contains the upmost left Y position of the image
	 * */
	public void setPosition(int x, int y) {
		mImagePosition = new Rect(x, y, mImageWidth + x, mImageHeight + y);
		mImageRegion.set(mImagePosition);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int positionX = (int) event.getRawX();
		int positionY = (int) event.getRawY();
		int slopY = 0;
		int slopX = 0;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			if (mImageRegion.contains(positionX, positionY) || IGNORE_BOUNDS) {
				if (mImageViewBackground != null) {
					mImageViewBackground.setVisibility(View.VISIBLE);
				}
				setVisibility(View.VISIBLE);
				prevX = positionX;
				prevY = positionY;
				canImageMove = true;
			}
		}
			break;
		case MotionEvent.ACTION_UP: {
			if (mTochUpRight != null && FixedRight) {
				// dropped on the right
				mTochUpRight.done(null);

			} else if (mTochUpLeft != null && FixedLeft) {
				// dropped on the left
				mTochUpLeft.done(null);
			} else {
				if (mImageViewBackground != null) {
					mImageViewBackground.setVisibility(View.INVISIBLE);
				}
				canImageMove = false;
				mImagePosition = new Rect(mScreenWidth / 2 - (mImageWidth / 2), 175, mScreenWidth / 2 + (mImageWidth / 2),
						mImageHeight + 175);
				mImageRegion.set(mImagePosition);
				invalidate();
				FixedLeft = false;
				FixedRight = false;
			}
		}
			break;
		case MotionEvent.ACTION_MOVE: {
			if (canImageMove) {
				slopY = Math.abs(positionY - prevY);
				slopX = Math.abs(positionX - prevX);
				if (slopX > mTouchSlop || slopY > mTouchSlop) {
					int dx = positionX - prevX;
					int dy = positionY - prevY;

					// bounds are not enforced
					if (mImagePosition.left + dx > 0 && mImagePosition.right + dx < mScreenWidth
							&& mImagePosition.top + dy > 0 && mImagePosition.bottom + dy < (0)) {
					}

					// right drop zone
					if (positionX > mScreenWidth - 80 && positionY > 120 && dx > 0) {
						mImagePosition.left = mScreenWidth + 45 - mImageWidth;
						mImagePosition.top = 165;
						FixedRight = true;
					} else if (positionX < 100 && positionY > 120 && dx < 0) { // left drop zone
						mImagePosition.left = -45;
						mImagePosition.top = 165;
						FixedLeft = true;
					} else if (!FixedLeft && !FixedRight) {
						mImagePosition.left = mImagePosition.left + dx;
						mImagePosition.top = mImagePosition.top + dy;
					} else {
						mImagePosition.left = mImagePosition.left + dx;
						mImagePosition.top = mImagePosition.top + dy;
						FixedLeft = false;
						FixedRight = false;
					}
					mImagePosition.right = mImagePosition.left + mImageWidth;
					mImagePosition.bottom = mImagePosition.top + mImageHeight;
					mImageRegion.set(mImagePosition);
					prevX = positionX;
					prevY = positionY;
					invalidate();
				}
			}
		}
			break;
		}
		return true;
	}

	public void setLeftTouchUpListener(GenericCallBack cb) {
		mTochUpLeft = cb;
	}

	public void setRightTouchUpListener(GenericCallBack cb) {
		mTochUpRight = cb;
	}

	public void setBackgroundImage(ImageView sourceImageView) {
		mImageViewBackground = sourceImageView;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	public void onDraw(Canvas canvas) {
		if (canImageMove) {
			canvas.drawBitmap(mOnTouchBitmap, null, mImagePosition, null);
		} else {
			canvas.drawBitmap(mDefaultBitmap, null, mImagePosition, null);
		}
	}
}
