package selmevex.deema.sdk;

import selmevex.deema.sdk.utils.tools.VastLog;

import java.nio.ByteBuffer;

/**
 * Ad assets written as three length-prefixed blocks: title, description, image.
 */
public class Assets {
    private Title title;
    private Description description;
    private Image image;
    private String TAG = "DeemaSDKLog:Assets";

    public Title getTitle() {
        return title;
    }

    public void setTitle(Title title) {
        this.title = title;
    }

    public Description getDescription() {
        return description;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public Image getImage() {
        VastLog.i(TAG, "getImage -> Image");

        return this.image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * Each block is a 4-byte big-endian length followed by its bytes. For example, title 10,
     * description 20 and image 30 give 3*4+60 = 72 bytes. Title and description must be set; an
     * ad without an image (two assets) leaves it null.
     */
    public byte[] toByteArray() {
        int totalSize = 0;
        totalSize += 4 + title.getLinkByteSize();
        totalSize += 4 + description.getLinkByteSize();
        totalSize += 4 + (image != null ? image.getLinkByteSize() : 0);
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);

        buffer.putInt(title.getLinkByteSize());
        VastLog.i(TAG, "Assets:title" + String.valueOf(title.getLinkByteSize()));
        buffer.put(title.toByteArray());

        buffer.putInt(description.getLinkByteSize());
        VastLog.i(TAG, "Assets:description" + String.valueOf(description.getLinkByteSize()));
        buffer.put(description.toByteArray());

        // A missing image still gets a 0 length prefix, so a reader always finds three prefixes.
        if (image != null) {
            buffer.putInt(image.getLinkByteSize());
            VastLog.i(TAG, "Assets:image" + String.valueOf(image.getLinkByteSize()));
            buffer.put(image.toByteArray());
        } else {
            buffer.putInt(0);
            VastLog.i(TAG, "Assets:image" + String.valueOf(0));

        }

        VastLog.i(TAG, "Assets:total** :" + String.valueOf(totalSize));
        return buffer.array();
    }

    /**
     * Must give the same total as toByteArray, since parents size their buffers from it.
     */
    public int getLinkByteSize() {
        int totalSize = 0;
        totalSize += 4 + title.getLinkByteSize();
        totalSize += 4 + description.getLinkByteSize();
        totalSize += 4 + (image != null ? image.getLinkByteSize() : 0);

        return totalSize;
    }
}
