/*
 * Holds an ad image's id, raw bytes, optional Bitmap and size, and packs id, bytes, width and
 * height into a length-prefixed block for Assets. toByteArray and getLinkByteSize compute the same
 * size, which Assets uses to size its buffer. The Bitmap is read only by getImage and
 * getImageByteArray and is not part of the packed bytes.
 */
package selmevex.deema.sdk;

import android.graphics.Bitmap;

import selmevex.deema.sdk.utils.tools.VastLog;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class Image {

    private String id;
    private Bitmap image;
    private byte[] imageBytes;
    private int width;
    private int height;
    private String TAG = "DeemaSDKLog:Image";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Bitmap getImage() {
        VastLog.i(TAG, "getImage -> Bitmap");
        return this.image;
    }

    /**
     * Re-encodes the stored Bitmap as PNG on every call; the quality of 100 has no effect on
     * lossless PNG, and a null Bitmap throws.
     */
    public byte[] getImageByteArray() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }

    public void setImageBytes(byte[] image) {
        this.imageBytes = image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public byte[] toByteArray() {
        int totalSize = 0;
        if (imageBytes != null) {
            // Counts id bytes, image bytes, two 4-byte length prefixes and 16 bytes for width and
            // height with their prefixes; for example, a 2-byte id and 100 image bytes give
            // 2+100+4+4+16 = 126.
            totalSize += id.getBytes().length + imageBytes.length + 4 + 4 + 16;
        } else {
            totalSize += id.getBytes().length + 4 + 4 + 16;
        }

        ByteBuffer buffer = ByteBuffer.allocate(totalSize);
        buffer.putInt(id.getBytes().length);
        VastLog.i(TAG, "Image:id" + String.valueOf(id.getBytes().length));
        buffer.put(id.getBytes());

        if (imageBytes != null) {
            buffer.putInt(imageBytes.length);
            VastLog.i(TAG, "Image:image" + String.valueOf(imageBytes.length));

            buffer.put(imageBytes);
        } else {
            buffer.putInt(0);
            VastLog.i(TAG, "Image:image" + String.valueOf(0));

        }
        // Width and height are each written as a fixed length of 4 followed by the int, matching
        // the prefix-then-value layout of the other fields.
        buffer.putInt(4);
        VastLog.i(TAG, "Image:width" + String.valueOf(4));

        buffer.putInt(width);
        buffer.putInt(4);
        VastLog.i(TAG, "Image:height" + String.valueOf(4));

        buffer.putInt(height);

        VastLog.i(TAG, "Image:total** :" + String.valueOf(totalSize));
        return buffer.array();
    }

    public int getLinkByteSize() {
        int totalSize = 0;
        if (imageBytes != null) {
            totalSize += id.getBytes().length + imageBytes.length + 4 + 4 + 16;
        } else {
            totalSize += id.getBytes().length + 4 + 4 + 16;
        }

        return totalSize;
    }
}
