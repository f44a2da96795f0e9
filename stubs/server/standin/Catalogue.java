/*
 * Holds the fixed track list that every answer of this server comes from, instead of a live index:
 * one item per line of a tab-separated file that is neither blank nor a # comment. Search keeps
 * the items that share a lowercased whole word with the query, ranked by words shared, then by
 * views.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The stand-in's tracks, read from stubs/catalogue.tsv, and the searches over them.
 */
final class Catalogue {

    static final class Item {
        final int number;
        final String videoId;
        final String title;
        final String channel;
        final String duration;
        final List<String> genres;
        final long views;
        final List<String> regions;

        Item(int number, String[] columns) {
            this.number = number;
            videoId = columns[0];
            title = columns[1];
            channel = columns[2];
            duration = columns[3];
            genres = Arrays.asList(columns[4].split(" "));
            views = Long.parseLong(columns[5]);
            regions = Arrays.asList(columns[6].split(" "));
        }

        /** The SoundCloud id of the same track. */
        long trackId() {
            return 1000 + number;
        }

        /** Length in ms, from the ISO-8601 duration. */
        long durationMillis() {
            return java.time.Duration.parse(duration).toMillis();
        }

        private Set<String> words() {
            Set<String> words = new HashSet<>(genres);
            words.addAll(tokens(title + " " + channel));
            return words;
        }
    }

    private final List<Item> items = new ArrayList<>();

    Catalogue(String path) throws IOException {
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                items.add(new Item(items.size(), line.split("\t")));
            }
        }
    }

    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        for (String token : text.toLowerCase(Locale.ROOT).split("[\\s+,.!?]+")) {
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        return tokens;
    }

    /** The items that share a word with the query, most shared words first, then most viewed. */
    List<Item> search(String query, int max) {
        final List<String> wanted = tokens(query == null ? "" : query);
        List<Item> found = new ArrayList<>();
        for (Item item : items) {
            if (score(item, wanted) > 0) {
                found.add(item);
            }
        }
        Collections.sort(found, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                int byScore = Integer.compare(score(b, wanted), score(a, wanted));
                return byScore != 0 ? byScore : Long.compare(b.views, a.views);
            }
        });
        return found.subList(0, Math.min(max, found.size()));
    }

    private static int score(Item item, List<String> wanted) {
        int score = 0;
        for (String word : wanted) {
            if (item.words().contains(word)) {
                score++;
            }
        }
        return score;
    }

    /** The most viewed items, of one region when given. */
    List<Item> mostPopular(String region, int max) {
        List<Item> found = new ArrayList<>();
        for (Item item : items) {
            if (region == null || region.isEmpty() || item.regions.contains(region.toLowerCase(Locale.ROOT))) {
                found.add(item);
            }
        }
        Collections.sort(found, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                return Long.compare(b.views, a.views);
            }
        });
        return found.subList(0, Math.min(max, found.size()));
    }

    /** The items of one genre word, most viewed first. */
    List<Item> genre(String genre, int max) {
        List<Item> found = new ArrayList<>();
        for (Item item : mostPopular(null, items.size())) {
            if (item.genres.contains(genre)) {
                found.add(item);
            }
        }
        return found.subList(0, Math.min(max, found.size()));
    }

    Item byVideoId(String videoId) {
        for (Item item : items) {
            if (item.videoId.equals(videoId)) {
                return item;
            }
        }
        return null;
    }

    Item byTrackId(long trackId) {
        for (Item item : items) {
            if (item.trackId() == trackId) {
                return item;
            }
        }
        return null;
    }
}
