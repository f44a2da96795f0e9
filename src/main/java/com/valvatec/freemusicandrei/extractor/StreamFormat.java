package com.valvatec.freemusicandrei.extractor;

/**
 * The format of one stream that the player endpoint lists: its itag, mime type and bitrate. Equal
 * when all three are, so StreamInfo can rest its equals and hashCode on it.
 */
public class StreamFormat {
    private final int itag;
    private final String mimeType;
    private final int bitrate;

    StreamFormat(int itag, String mimeType, int bitrate) {
        this.itag = itag;
        this.mimeType = mimeType;
        this.bitrate = bitrate;
    }

    public int getBitrate() {
        return bitrate;
    }

    /**
     * Audio-only streams have an audio mime type; the others carry video.
     */
    public boolean isAudioOnly() {
        return mimeType != null && mimeType.startsWith("audio/");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        StreamFormat that = (StreamFormat) o;
        return itag == that.itag && bitrate == that.bitrate
                && (mimeType != null ? mimeType.equals(that.mimeType) : that.mimeType == null);
    }

    @Override
    public int hashCode() {
        int result = itag;
        result = 31 * result + (mimeType != null ? mimeType.hashCode() : 0);
        result = 31 * result + bitrate;
        return result;
    }

    @Override
    public String toString() {
        return "StreamFormat{itag=" + itag + ", mimeType='" + mimeType + "', bitrate=" + bitrate + "}";
    }
}
