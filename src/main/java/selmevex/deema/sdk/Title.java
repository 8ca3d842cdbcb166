/*
 * Holds a title asset's id and text and serialises them as two length-prefixed byte blocks.
 */
package selmevex.deema.sdk;

import selmevex.deema.sdk.utils.tools.VastLog;

import java.nio.ByteBuffer;

public class Title {
    private String id;
    private String title;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Layout is a 4-byte big-endian length, the id bytes, a second length, then the title bytes,
     * in the default charset; id "7" and title "Hi" give 4+1+4+2 = 11 bytes. A null id or title
     * throws NullPointerException.
     */
    public byte[] toByteArray(){
        int size = this.id.getBytes().length + 4 + 4 + this.title.getBytes().length;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.putInt(this.id.getBytes().length);
        VastLog.i("ContentValues","Title:id"+this.id.getBytes().length);
        buffer.put(this.id.getBytes());
        buffer.putInt(this.title.getBytes().length);
        VastLog.i("ContentValues","Title:title"+this.title.getBytes().length);
        buffer.put(this.title.getBytes());
        VastLog.i("ContentValues","Title:total** :"+size);
        return buffer.array();
    }

    /**
     * Returns the same size that toByteArray allocates, so callers can size buffers without
     * serialising.
     */
    public int getLinkByteSize(){
        int size = this.id.getBytes().length + 4 + 4 + this.title.getBytes().length;
        return size;
    }
}
