package utils;

import java.util.Random;

/**
 * The genres of the Explore page and the SoundCloud client ids. genres holds the names shown,
 * genreNames the search query of each, in the same order.
 */
public class GenreList {

    public static final String[] genres = {
            "pop", "rock", "hip hop", "electronic", "jazz", "classical", "country", "reggae",
            "blues", "metal", "r&b", "latin", "folk", "dance", "soul"
    };

    public static final String[] genreNames = {
            "pop music", "rock music", "hip hop music", "electronic music", "jazz music",
            "classical music", "country music", "reggae music", "blues music", "metal music",
            "r&b music", "latin music", "folk music", "dance music", "soul music"
    };

    public static final String[] clientIds = {
            "YOUR_SOUNDCLOUD_CLIENT_ID_1", "YOUR_SOUNDCLOUD_CLIENT_ID_2"
    };

    public static int clientIdIndex() {
        return new Random().nextInt(clientIds.length);
    }
}
