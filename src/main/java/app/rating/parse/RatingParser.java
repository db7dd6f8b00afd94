/*
 * Extracts a rating of at most 5 from text rows that carry a vertical position. findRating scans
 * rows in order for a line matching RATING_PATTERN, tries parseRating on nearby text in a fixed
 * order and returns the first value found. parseRating turns one string into a Double or null.
 */
package app.rating.parse;

import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

import app.orderhistory.TextWithY;

import app.logging.ErrorLogger;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class RatingParser {
    public static final Regex EMPTY_PATTERN;
    public static final Regex RATING_PATTERN;

    static {
        // Matches a whole line of the word alone or followed by whitespace and a tail, captured as
        // group 1; case is ignored.
        RATING_PATTERN = new Regex("^Пассажир(?:\\s+(.+))?$", RegexOption.IGNORE_CASE);
        EMPTY_PATTERN = new Regex("");
    }

    // Looks for a rating on the passenger line, then in the next three parts, then in the next two nearby rows.
    public static Double findRating(ArrayList list) {
        // Rows must be TextWithY. A row with no matching line, or one whose searches all fail,
        // lets the scan move on to later rows.
        int index = 0;
        for(int size = list.size(); index < size; ++index) {
            Iterable parts = (Iterable) StringsKt.split(((TextWithY) list.get(index)).text, new char[0], false, 0);
            ArrayList lines = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(parts, 10));
            for(String part : (Iterable<String>) parts) {
                ErrorLogger.addToList(part, lines);
            }

            Iterator iterator = lines.iterator();
            // matchIndex ends as the index of the first matching line, or -1 when none match.
            int matchIndex = 0;
            while(true) {
                if(!iterator.hasNext()) {
                    matchIndex = -1;
                    break;
                }

                Object line = iterator.next();
                if(RATING_PATTERN.matches((String) line)) {
                    break;
                }

                ++matchIndex;
            }

            if(matchIndex >= 0) {
                // find re-runs the pattern to get group 1, so a value on the same line wins first.
                MatchResult match = RATING_PATTERN.find((CharSequence) lines.get(matchIndex), 0);
                Double rating = null;
                if(match != null) {
                    String tail = (String) CollectionsKt.getOrNull(match.getGroupValues(), 1);
                    if(tail != null) {
                        Double parsed = parseRating(tail);
                        if(parsed != null) {
                            return parsed;
                        }
                    }
                }

                // Next come up to three lines after the match in the same row.
                for(String following : (List<String>) CollectionsKt.take((Iterable) CollectionsKt.drop(lines, matchIndex + 1), 3)) {
                    rating = parseRating(following);
                    if(rating != null) {
                        break;
                    }
                }

                if(rating == null) {
                    // Last come up to two following rows. The search stops early when both y
                    // values are positive and the next row is more than 160 further down: y 400
                    // and 580 differ by 180 and end it, while 540 would be checked. A y of 0 or
                    // less skips the distance check.
                    int y = ((TextWithY) list.get(index)).y;
                    for(TextWithY next : (List<TextWithY>) CollectionsKt.take((Iterable) CollectionsKt.drop(list, index + 1), 2)) {
                        if(y > 0) {
                            int nextY = next.y;
                            if(nextY > 0 && nextY - y > 160) {
                                break;
                            }
                        }

                        Iterable nextParts = (Iterable) StringsKt.split(next.text, new char[0], false, 0);
                        ArrayList candidates = new ArrayList<>();
                        for(String part : (Iterable<String>) nextParts) {
                            Double value = parseRating(part);
                            if(value != null) {
                                candidates.add(value);
                            }
                        }

                        // The first part of that row that parses is returned.
                        Double first = (Double) CollectionsKt.firstOrNull(candidates);
                        if(first != null) {
                            return first;
                        }
                    }
                }
                else {
                    return rating;
                }
            }
        }

        return null;
    }

    public static Double parseRating(String text) {
        // Trims, takes capture group 1 of the first EMPTY_PATTERN match, turns commas into dots so
        // a group of 4,8 reads as 4.8, and returns the value only if it is at most 5.0; otherwise
        // null.
        String s = StringsKt.trim((CharSequence) text).toString();
        MatchResult matchResult = EMPTY_PATTERN.find(s, 0);
        if(matchResult != null) {
            String group = matchResult.getGroupValues().get(1);
            if(group != null) {
                Double value = StringsKt.toDoubleOrNull(StringsKt.replace(group, ',', '.', false));
                if(value != null && value <= 5.0) {
                    return value;
                }
            }
        }

        return null;
    }
}
