/*
 * Transparent placeholder drawable that an image view shows while its ImageTask runs; it holds the
 * task only weakly, so ImageLoader can find the task through the view and cancel it.
 */
package nl.brinemex.BestDealsBySodexo.tasks;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import java.lang.ref.WeakReference;

/**
 * keeps reference to the task for use of cancel
 */
public class ImageDrawable extends ColorDrawable {
	
    private final WeakReference<ImageTask> taskReference;

    public ImageDrawable(ImageTask imageTask) {
        super(Color.TRANSPARENT);
        taskReference = new WeakReference<ImageTask>(imageTask);
    }

    public ImageTask getImageTask() {
        // Returns null once the task has been garbage collected.
        return taskReference.get();
    }
    
}
