// Stand-in for PictureSelector (com.luck.picture.lib): media types (images only).
package com.luck.picture.lib.config;

public final class PictureMimeType {
    public static int ofImage() {
        return 1;
    }
}
