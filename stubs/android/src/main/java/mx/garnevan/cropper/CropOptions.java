/*
 * Stand-in for the maker's own image cropper library (mx.garnevan.cropper), which is not
 * published. It is written from its callers in this app, not from the library: see CropHelper.
 */
package mx.garnevan.cropper;

import java.io.Serializable;

/**
 * Options of one crop request, set by the callers through CropHelper.CropRequestBuilder.options.
 * Only fixAspectRatio with aspectRatioX/aspectRatioY changes the result: the stand-in has no
 * interactive crop window, so guidelines, autoZoom, multiTouchEnabled and optionEnabled are kept
 * for the callers but change nothing.
 */
public class CropOptions implements Serializable {

    public CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON_TOUCH;

    public boolean optionEnabled = false;

    public boolean autoZoom = true;

    public boolean multiTouchEnabled = false;

    /** When true, the crop keeps aspectRatioX:aspectRatioY; otherwise the whole image is kept. */
    public boolean fixAspectRatio = false;

    public int aspectRatioX = 1;

    public int aspectRatioY = 1;
}
