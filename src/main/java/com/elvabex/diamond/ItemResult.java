package com.elvabex.diamond;

// Statistics of a SHOUTcast v1 server, read from its 7.html status page.
public class ItemResult extends ItemInfo {

    private static final ItemResult EMPTY = new ItemResult();

    public int status; // stream status: 0 = offline (no source connected), otherwise online
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private String songTitle = "";

    // The "nothing to show" result, compared by identity.
    public static ItemResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    // Parses "<html><body>current,status,peak,max,unique,bitrate,song title</body></html>"; null if it is not such a page.
    static ItemResult parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ItemResult result = new ItemResult();
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.status = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The server escapes the title as HTML.
        result.songTitle = fields[6].trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
        return result;
    }
}
