/*
 * Background task that reads a coupon's cached image bitmap and, back on the main thread, sets it
 * on the image view only if the view still exists and its placeholder still names this task.
 * Images of cleared coupons are turned monochrome before display.
 */
package nl.brinemex.BestDealsBySodexo.tasks;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.telnetro.brinemex.toolkit.models.BOXCoupon;
import com.telnetro.brinemex.toolkit.models.BOXFile;
import com.telnetro.utils.DisplayUtils;

import java.lang.ref.WeakReference;

public class ImageTask extends AsyncTask<BOXCoupon, Void, Bitmap> {
	
	private BOXCoupon _coupon;
	
	private final WeakReference<ImageView> _imageViewReference;

	public ImageTask(ImageView imageView) {
		_imageViewReference = new WeakReference<ImageView>(imageView);
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void executeTask(BOXCoupon coupon) {
    	// The coupon is stored before execution starts, so ImageLoader can compare it through
    	// getCoupon while the task runs.
    	_coupon = coupon;
        // From Honeycomb on, the thread pool executor lets several image loads run in parallel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, coupon);
        } else{ 
            this.execute(coupon);
        }
    }
	
	protected void onPostExecute(Bitmap bmp) {
		try {
			if (isCancelled()||(_imageViewReference == null)||(bmp == null)||(_coupon==null)||_imageViewReference.get()==null) {
				bmp = null;
			} else {
				
				if(_coupon.isCleared()) {
					bmp = DisplayUtils.convertMonochroom(bmp);
				}
				
				ImageView imageView = _imageViewReference.get();
				if(imageView!=null) {
					final ImageTask imageTask = ImageLoader.getImageTask(imageView);
					// The bitmap is dropped when the view has since received another task's
					// placeholder, so a recycled view does not show an older coupon's image.
					if (this == imageTask) {
						imageView.setImageBitmap(bmp);
					}	
				}
			}
		} catch (Exception e) {
		}
    }
	
	protected Bitmap doInBackground(BOXCoupon... args) {

		Bitmap result = null;
		
		try {	
		    	
			BOXCoupon coupon = args[0];		
			BOXFile file = coupon.getImageFile();
			 
			if (isCancelled() || (file == null)) {
				result = null;
			} else {	
				// Only an already cached file yields a bitmap; otherwise the result stays null and
				// the placeholder stays in place.
				if (file.isCached()) {
					result = file.getBitmap();
				}  
				if (isCancelled()) {
					result = null;
				}
			}
		
		} catch (Exception ex) {
			result = null;
		}
		 
		return result;
	}
	
	public BOXCoupon getCoupon() {
		return _coupon;
	}

}
