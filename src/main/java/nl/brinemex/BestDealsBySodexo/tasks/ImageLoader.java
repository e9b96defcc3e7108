/*
 * Starts coupon image loads for image views. Each view is tagged with a placeholder that points at
 * its running ImageTask, so a reused view either keeps a load already running for the same coupon
 * or cancels a load for a different one.
 */
package nl.brinemex.BestDealsBySodexo.tasks;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.telnetro.brinemex.toolkit.models.BOXCoupon;

public class ImageLoader {
	
    /**
     * Loads the coupon image into the view, cancelling any other pending load for it.
     * 
     * @param coupon
     * @param imageView
     */
    public void load(BOXCoupon coupon, ImageView imageView) {
        // A new task is started only when the view has no task already loading an equal coupon.
        if (cancelPotentialDownload(coupon, imageView)) {
            ImageTask task = new ImageTask(imageView);
            ImageDrawable placeholder = new ImageDrawable(task);
            imageView.setImageDrawable(placeholder);
            task.executeTask(coupon);
        }
    }
	
    private static boolean cancelPotentialDownload(BOXCoupon coupon, ImageView imageView) {
        ImageTask imageTask = getImageTask(imageView);

        if (imageTask != null) {
            BOXCoupon couponInTask = imageTask.getCoupon();            
            // A task for a different coupon, or with no coupon yet, is cancelled and true is
            // returned; for an equal coupon false is returned, so the running load goes on.
            if ((couponInTask == null)||(!coupon.equals(couponInTask))) {
                imageTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    public static ImageTask getImageTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            // Any other drawable, such as a bitmap from a finished load, means no load is pending,
            // and null is returned.
            if (drawable instanceof ImageDrawable) {
                ImageDrawable placeholder = (ImageDrawable)drawable;
                return placeholder.getImageTask();
            }
        }
        return null;
    }
}
