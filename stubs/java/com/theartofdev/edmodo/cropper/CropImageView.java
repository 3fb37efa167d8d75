// Stand-in for Android-Image-Cropper (not served here): the crop view's option types.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {
    /**
     * Unlike the library's CropImageView, which is a View, this class only holds the option enum.
     */
    private CropImageView() {
    }

    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
