/*
 * Value object pairing a stream format with its URL. Equality and hashing use both fields and
 * handle null, so two instances with the same format and URL match in sets and maps. Only code in
 * the extractor package can create them, through the package-private constructor.
 */
package com.valvatec.freemusicandrei.extractor;

public class StreamInfo {
    private StreamFormat format;
    private String url = "";

    StreamInfo(StreamFormat format, String url) {
        this.format = format;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public StreamFormat getFormat() {
        return format;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StreamInfo that = (StreamInfo) o;

        if (format != null ? !format.equals(that.format) : that.format != null) return false;
        return url != null ? url.equals(that.url) : that.url == null;
    }

    @Override
    public int hashCode() {
        // Starts from the format hash, or 0 for null, then folds in the URL as 31 * result +
        // urlHash.
        int result = format != null ? format.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "StreamInfo{" +
                "format=" + format +
                ", url='" + url + '\'' +
                '}';
    }
}
