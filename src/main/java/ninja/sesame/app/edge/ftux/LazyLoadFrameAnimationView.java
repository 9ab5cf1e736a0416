/*
 * Plays a frame animation from an XML resource whose item elements give a drawable id and a
 * duration. loadFrames reads each frame's raw bytes on a background thread and appends them to
 * frames on the main thread. start() then posts AnimFrameTicker on the main looper. Each tick
 * shows the decoded current frame, recycles the previous frame's bitmap and decodes the next one
 * in the background, so only a few bitmaps are held at once. When the list runs out, stop() is
 * called or maxAnimTime passes, the last frame is decoded and shown and the onComplete runnable is
 * posted once.
 */
package ninja.sesame.app.edge.ftux;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;

import java.util.ArrayList;

import app.core.DebugLog;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;

public class LazyLoadFrameAnimationView extends AppCompatImageView {

	private boolean completePosted = false;
	private Runnable onCompleteRunnable = null;

	/**
	 * Holds a frame's encoded image bytes and its display time in milliseconds. drawable is the
	 * decoded bitmap, or null before decoding and after recycling.
	 */
	class Frame {
		byte[] data;
		long duration;
		Drawable drawable;

		private Frame() {}
	}

	private boolean firstFrameShown = false;

	/**
	 * Decodes the last frame from its bytes again, since its drawable may already be recycled. The
	 * firstFrameShown flag is never reset, so this decode happens once per view.
	 */
	final void showLastFrame() {
		boolean hasOnComplete = onCompleteRunnable != null;

		if (!completePosted && hasOnComplete) {
			//post onComplete if it hasn't been posted already
			handler.post(onCompleteRunnable);
			completePosted = true;
		}

		if (!firstFrameShown && !frames.isEmpty()) {
			Frame frame = frames.get(frames.size() - 1);
			Bitmap bmp = BitmapFactory.decodeByteArray(frame.data, 0, frame.data.length);
			setImageDrawable(new BitmapDrawable(getContext().getResources(), bmp));
			firstFrameShown = true;
		}
	}

	/**
	 * frameIndex is the frame the next tick will show, and -1 before start(). A maxAnimTime of
	 * zero or less means no time limit.
	 */
	int frameIndex = -1;
	Handler handler = new Handler(Looper.getMainLooper());
	boolean waitingForFrame = false;
	long maxAnimTime = -1;

	boolean finished = false;
	ArrayList<Frame> frames = new ArrayList<Frame>();

	class AnimFrameTicker implements Runnable {
		private long startTime = -1;

		/**
		 * Nulling the drawable makes later checks treat the frame as not decoded.
		 */
		final void recycleFrame(Frame frame) {
			if (frame != null && frame.drawable != null) {
				((BitmapDrawable) frame.drawable).getBitmap().recycle();
				frame.drawable = null;
			}
		}

		@Override
		public void run() {
			final Context ctx = getContext();

			//get prev, current, and next frames from this point in the current animation
			Frame prevFrame = frameIndex > 0 ? frames.get(frameIndex - 1) : null;
			Frame currentFrame = frameIndex < frames.size() ? frames.get(frameIndex) : null;
			// With 3 frames and frameIndex 2, prev is frames[1], current is frames[2] and next is
			// null.
			final Frame nextFrame = frameIndex < frames.size() - 1 ? frames.get(frameIndex + 1) : null;

			// Frame 0 has no earlier tick to prefetch it, so it is decoded here on the main
			// thread. The clock starts here too.
			if (!finished && frameIndex == 0) {
				//decode first frame and record animation start time
				assert currentFrame != null;
				Bitmap bmp = BitmapFactory.decodeByteArray(currentFrame.data, 0, currentFrame.data.length);
				currentFrame.drawable = new BitmapDrawable(getContext().getResources(), bmp);
				this.startTime = System.currentTimeMillis();
			}

			//calculate elapsed animation time
			long elapsed = System.currentTimeMillis() - startTime;

			//finish if time has expired
			if (finished || (maxAnimTime > 0 && elapsed >= maxAnimTime)) {
				//recycle current, prev, and next drawables, for final bitmap
				recycleFrame(prevFrame);
				recycleFrame(currentFrame);
				recycleFrame(nextFrame);
				// Setting finished makes an in-flight background decode skip its work, or recycle
				// its bitmap in onPostExecute.
				finished = true;
			}

			//show current frame
			boolean waiting = false;
			if (!finished && currentFrame != null) {
				// This shares a lock with the background decode. Either this tick sees the
				// drawable and advances, or it sets waitingForFrame before the decode checks the
				// flag, so the repost is not lost.
				synchronized (LazyLoadFrameAnimationView.this) {
					if (currentFrame.drawable != null) {
						setImageDrawable(currentFrame.drawable);
						++frameIndex;
					} else {
						//we stay on the current frame, as it hasn't loaded yet
						waiting = waitingForFrame = true;
					}
				}
			}

			//recycle previous frame
			if (!waiting) {
				// While waiting, frameIndex is unchanged, so the rescheduled tick sees the same
				// previous frame and recycles it then.
				recycleFrame(prevFrame);
			}

			//decode upcoming frames in background
			if (!finished && nextFrame != null && !waiting) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... args) {
						if (!finished) {
							Bitmap bmp = BitmapFactory.decodeByteArray(nextFrame.data, 0, nextFrame.data.length);
							synchronized (LazyLoadFrameAnimationView.this) {
								nextFrame.drawable = new BitmapDrawable(ctx.getResources(), bmp);
								if (waitingForFrame) {
									waitingForFrame = false;
									// Restarts the ticker that stopped while waiting. It re-reads
									// frameIndex and now finds the frame decoded.
									handler.post(frameTicker);
								}
							}
						}

						return null;
					}

					@Override
					protected void onPostExecute(Void v) {
						if (finished) {
							recycleFrame(nextFrame);
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			// After frame 2 of 3 is shown, frameIndex is 3, so the next tick finds no current
			// frame and shows the last one.
			if (finished || currentFrame == null) {
				showLastFrame();
			} else {
				if (!waiting) {
					// A waiting tick is not rescheduled, because the background decode reposts it.
					handler.postDelayed(this, currentFrame.duration);
				}
			}
		}
	}

	AnimFrameTicker frameTicker = new AnimFrameTicker();

	public LazyLoadFrameAnimationView(Context context) {
		this(context, null);
	}

	public LazyLoadFrameAnimationView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LazyLoadFrameAnimationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		if (attrs != null) {
			// If the animSrc attribute is present in the layout, loading starts during
			// construction.
			int animSrc = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res-auto", "animSrc", -1);
			if (animSrc != -1) {
				loadFrames(animSrc);
			}
		}
	}

	/**
	 * Frames load asynchronously. If this runs before loadFrames finishes, frames is empty and it
	 * goes straight to showLastFrame.
	 */
	public void start() {
		if (frames.isEmpty()) {
			showLastFrame();
		} else {
			//animator timeout
			if (maxAnimTime > 0) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						stop();
						showLastFrame();
					}
				}, maxAnimTime);
			}
			finished = false;
			frameIndex = 0;
			handler.post(frameTicker);
		}

	}

	/**
	 * Items without a drawable attribute are skipped, and a missing duration defaults to 100 ms.
	 * On any error, the frames parsed so far are still appended.
	 */
	public void loadFrames(int animSrc) {
		new AsyncTask<Object, Object, Void>() {
			ArrayList<Frame> loaded = new ArrayList<Frame>();

			@Override
			protected Void doInBackground(Object... params) {
				Context ctx = (Context) params[0];
				int animSrc = (Integer) params[1];

				try {
					XmlResourceParser parser = ctx.getResources().getXml(animSrc);

					int eventType = parser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						if (eventType == XmlPullParser.START_TAG) {
							String name = parser.getName();
							if (name.equals("item")) {
								int duration = 100;
								int drawableId = -1;

								for (int i = 0; i < parser.getAttributeCount(); ++i) {
									String attrName = parser.getAttributeName(i);
									if (attrName.equals("drawable")) {
										String drawableName = parser.getAttributeValue(i);
										//drawable attribute values have the form "@<resource id>"
										drawableId = Integer.parseInt(drawableName.substring(1));
									} else if (attrName.equals("duration")) {
										duration = parser.getAttributeIntValue(i, duration);
									}
								}

								if (drawableId != -1) {
									Frame frame = new Frame();
									frame.duration = duration;
									frame.data = IOUtils.toByteArray(
											ctx.getResources().openRawResource(drawableId));
									loaded.add(frame);
								}
							}
						}
						eventType = parser.next();
					}
				} catch (Throwable t) {
					DebugLog.logInfo("ERROR: could not pre-load animation frames");
					DebugLog.logException("LazyLoadFrameAnimationView", t);
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				// This runs on the main thread and appends, so calling loadFrames twice joins both
				// lists.
				frames.addAll(loaded);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getContext(), animSrc);
	}

	/**
	 * Sets only the flag. The next tick recycles its bitmaps and shows the last frame.
	 */
	public void stop() {
		finished = true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
		} catch (Throwable t) {
			// Any drawing failure ends the animation on the last frame, which may post onComplete.
			DebugLog.logInfo("Failed to draw animation frame %d of %d; quitting animation", frameIndex, frames.size());
			showLastFrame();
		}
	}

	/**
	 * start() reads this value to schedule its timeout, so it must be set before start(). Each
	 * tick also checks it.
	 */
	public void setMaxAnimTime(long maxAnimTime) {
		this.maxAnimTime = maxAnimTime;
	}

	/**
	 * Called when the last frame is first shown to the user.
	 */
	public void setOnCompleteRunnable(Runnable onCompleteRunnable) {
		// Resetting the flag lets a new runnable be posted even if an earlier one already was.
		this.onCompleteRunnable = onCompleteRunnable;
		completePosted = false;
	}
}
