/*
 * Holds an ad's click url and click tracker urls and packs them for DeemaResponseModel as
 * length-prefixed strings: the url first, then each tracker with its own 4-byte prefix and no
 * count.
 */
package selmevex.deema.sdk;

import selmevex.deema.sdk.utils.tools.VastLog;

import java.nio.ByteBuffer;

public class Links {

    private String url;
    private String[] clicktrackers;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String[] getClicktrackers() {
        return clicktrackers;
    }

    public void setClicktrackers(String[] clicktrackers) {
        this.clicktrackers = clicktrackers;
    }

    public byte[] toByteArray() {

        // For example, a 10-byte url and trackers of 5 and 6 bytes give 4+10+2*4+11 = 33 bytes. An
        // empty tracker array yields only the url block, and a null url or array throws.
        int totalSize = 0;
        totalSize += 4 + url.getBytes().length;
        totalSize += 4 * clicktrackers.length;
        for (int i = 0; i < clicktrackers.length; i++) {
            totalSize += clicktrackers[i].getBytes().length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);

        buffer.putInt(url.getBytes().length);
        VastLog.i("ContentValues", "Links:url" + String.valueOf(url.getBytes().length));
        buffer.put(url.getBytes());

        for (int i = 0; i < clicktrackers.length; i++) {
            buffer.putInt(clicktrackers[i].getBytes().length);
            VastLog.i("ContentValues", "Links:clicktrackers" + String.valueOf(clicktrackers[i].getBytes().length));

            buffer.put(clicktrackers[i].getBytes());
        }


        VastLog.i("ContentValues", "Links:total** :" + String.valueOf(totalSize));
        return buffer.array();
    }

    /**
     * Must stay equal to the sum in toByteArray, because DeemaResponseModel sizes its buffer from
     * this value before putting those bytes.
     */
    public int getLinkByteSize() {
        int totalSize = 0;
        totalSize += 4 + url.getBytes().length;
        totalSize += 4 * clicktrackers.length;
        for (int i = 0; i < clicktrackers.length; i++) {
            totalSize += clicktrackers[i].getBytes().length;
        }
        return totalSize;
    }
}
