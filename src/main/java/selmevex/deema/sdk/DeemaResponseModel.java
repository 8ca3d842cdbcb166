/*
 * Holds a native ad response and packs it into one length-prefixed, big-endian byte array.
 * toByteArray writes version, links, jstracker and assets, each after a 4-byte length, then each
 * imptracker with its own prefix. Links and Assets supply their nested bytes and sizes through
 * their own toByteArray and getLinkByteSize. getLinkByteSize repeats the size sum without
 * allocating.
 */
package selmevex.deema.sdk;

import selmevex.deema.sdk.utils.tools.VastLog;

import java.nio.ByteBuffer;

public class DeemaResponseModel {

    private String version;
    private Links links;
    private String[] imptrackers;
    private String jstracker;
    private Assets assets;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Links getLinks() {
        return links;
    }

    public void setLinks(Links links) {
        this.links = links;
    }

    public String[] getImptrackers() {
        return imptrackers;
    }

    public void setImptrackers(String[] imptrackers) {
        this.imptrackers = imptrackers;
    }

    public String getJstracker() {
        return jstracker;
    }

    public void setJstracker(String jstracker) {
        this.jstracker = jstracker;
    }

    public Assets getAssets() {
        return assets;
    }

    public void setAssets(Assets assets) {
        this.assets = assets;
    }

    /**
     * The size sums each field with its 4-byte prefix, plus a prefix per imptracker. Example:
     * version 3, links 34, jstracker 0, assets 72, one 3-byte imptracker give 7+38+4+4+76+3 = 132.
     * All fields must be non-null.
     */
    public byte[] toByteArray() {
        int totalSize = 0;
        // Sizes come from getBytes() in the default charset, the same call used when writing, so a
        // character counts as its encoded bytes; for example "é" counts 2 under UTF-8.
        totalSize += 4 + version.getBytes().length;
        totalSize += 4 + links.getLinkByteSize();
        totalSize += 4 * imptrackers.length;
        totalSize += 4 + jstracker.getBytes().length;
        totalSize += 4 + assets.getLinkByteSize();
        for (int i = 0; i < imptrackers.length; i++) {
            totalSize += imptrackers[i].getBytes().length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);

        // For an empty version both branches write the same thing: a length of 0 with no bytes
        // after it.
        if (version.getBytes().length > 0) {
            buffer.putInt(version.getBytes().length);
            VastLog.i("ContentValues", "DeemaResponseModel:version :" + String.valueOf(version.getBytes().length));
            buffer.put(version.getBytes());
        } else {
            buffer.putInt(0);
            VastLog.i("ContentValues", "DeemaResponseModel:version :" + String.valueOf(version.getBytes().length));

        }
        if (links.getLinkByteSize() > 0) {
            buffer.putInt(links.getLinkByteSize());
            VastLog.i("ContentValues", "DeemaResponseModel:links :" + String.valueOf(links.getLinkByteSize()));
            buffer.put(links.toByteArray());
        } else {
            buffer.putInt(0);
            VastLog.i("ContentValues", "DeemaResponseModel:links :" + String.valueOf(links.getLinkByteSize()));

        }
        if (links.getLinkByteSize() > 0) {
            buffer.putInt(jstracker.getBytes().length);
            VastLog.i("ContentValues", "DeemaResponseModel:jstracker :" + String.valueOf(jstracker.getBytes().length));
            buffer.put(jstracker.getBytes());
        } else {
            buffer.putInt(0);
            VastLog.i("ContentValues", "DeemaResponseModel:jstracker :" + String.valueOf(jstracker.getBytes().length));

        }

        // The first branch is always taken once title and description are set, because Assets'
        // size counts three 4-byte prefixes and is at least 12.
        if (assets.getLinkByteSize() > 0) {
            buffer.putInt(assets.getLinkByteSize());
            VastLog.i("ContentValues", "DeemaResponseModel:assets :" + String.valueOf(assets.getLinkByteSize()));
            buffer.put(assets.toByteArray());
        } else {
            buffer.putInt(0);
            VastLog.i("ContentValues", "DeemaResponseModel:assets :" + String.valueOf(assets.getLinkByteSize()));

        }

        // Imptrackers come last and no count is written, so a reader has to keep reading prefixed
        // strings until the buffer ends.
        for (int i = 0; i < imptrackers.length; i++) {
            buffer.putInt(imptrackers[i].getBytes().length);
            VastLog.i("ContentValues", "DeemaResponseModel:imptrackers :" + String.valueOf(imptrackers[i].getBytes().length));


            buffer.put(imptrackers[i].getBytes());

        }

        VastLog.i("ContentValues", "DeemaResponseModel:total** :" + String.valueOf(totalSize));
        // Returns the whole backing array, which the writes above fill exactly.
        return buffer.array();
    }

    /**
     * Must stay equal to the sum in toByteArray; if only one changes, the buffer size and the
     * reported size will differ.
     */
    public int getLinkByteSize() {
        int totalSize = 0;
        totalSize += 4 + version.getBytes().length;
        totalSize += 4 + links.getLinkByteSize();
        totalSize += 4 * imptrackers.length;
        totalSize += 4 + jstracker.getBytes().length;
        totalSize += 4 + assets.getLinkByteSize();
        for (int i = 0; i < imptrackers.length; i++) {
            totalSize += imptrackers[i].getBytes().length;
        }

        return totalSize;
    }
}
