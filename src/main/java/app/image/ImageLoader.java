package app.image;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;

import app.common.AppUtils;

/**
 * Loads images (an url, a file path, a File, a Uri or a drawable id) into image views through
 * Glide, plain, with rounded corners or as a circle.
 */
public class ImageLoader {

  public static void load(ImageView view, Object model) {
    Glide.with(view).load(model).into(view);
  }

  /** With corners rounded by {@code radiusDp}. */
  public static void load(ImageView view, Object model, float radiusDp) {
    Glide.with(view).load(model).transform(new CenterCrop(), new RoundedCorners(Math.max(1, AppUtils.dpToPx(radiusDp)))).into(view);
  }

  /** With a placeholder (may be null), cut to a circle when {@code circle}. */
  public static void load(ImageView view, Object model, Drawable placeholder, boolean circle) {
    load(view, model, placeholder, circle, null);
  }

  /** As above, telling {@code listener} when the image is ready or failed. */
  public static void load(ImageView view, Object model, Drawable placeholder, boolean circle, RequestListener<Drawable> listener) {
    RequestBuilder<Drawable> request = Glide.with(view).load(model);
    if (placeholder != null) {
      request = request.placeholder(placeholder);
    }
    if (circle) {
      request = request.circleCrop();
    }
    if (listener != null) {
      request = request.listener(listener);
    }
    request.into(view);
  }
}
