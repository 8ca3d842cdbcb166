/*
 * Holds an ad description and its id and packs both as length-prefixed strings for Assets. Assets
 * calls getLinkByteSize to size its buffer and toByteArray to copy the bytes in.
 */
package selmevex.deema.sdk;

import selmevex.deema.sdk.utils.tools.VastLog;

import java.nio.ByteBuffer;

public class Description {

    private String id;
    private String description;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Writes id then description, each after a 4-byte big-endian length; for example, id "7" and
     * description "Hi" give 4+1+4+2 = 11 bytes. Both must be non-null.
     */
    public byte[] toByteArray() {

        int totalSize = 0;
        totalSize += 4 + id.getBytes().length;
        totalSize += 4 + description.getBytes().length;
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);
        buffer.putInt(id.getBytes().length);
        VastLog.i("ContentValues", "Description:id" + String.valueOf(id.getBytes().length));
        buffer.put(id.getBytes());
        buffer.putInt(description.getBytes().length);
        VastLog.i("ContentValues", "Description:description" + String.valueOf(description.getBytes().length));
        buffer.put(description.getBytes());

        VastLog.i("ContentValues", "Description:total** :" + String.valueOf(totalSize));
        return buffer.array();
    }

    public int getLinkByteSize() {
        int totalSize = 0;
        totalSize += 4 + id.getBytes().length;
        totalSize += 4 + description.getBytes().length;
        return totalSize;
    }
}
