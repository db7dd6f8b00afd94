package app.rating.parse;

import text.MatchGroups;
import text.MatchResult;
import text.NumberParser;
import text.RegexMatcher;
import text.RegexOption;
import text.StringReplacer;
import text.StringUtils;

import app.orderhistory.TextWithY;

import app.logging.ErrorLogger;

import collections.ListUtils;
import collections.ListUtils2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class RatingParser {
    public static final RegexMatcher EMPTY_PATTERN;
    public static final RegexMatcher RATING_PATTERN;

    static {
        RATING_PATTERN = new RegexMatcher("^Пассажир(?:\\s+(.+))?$", RegexOption.IGNORE_CASE);
        EMPTY_PATTERN = new RegexMatcher("");
    }

    // Looks for a rating on the passenger line, then in the next three parts, then in the next two nearby rows.
    public static Double findRating(ArrayList list) {
        int index = 0;
        for(int size = list.size(); index < size; ++index) {
            Iterable parts = (Iterable) StringUtils.split(((TextWithY) list.get(index)).text, new char[0]);
            ArrayList lines = new ArrayList<>(ListUtils2.sizeOrDefault(parts, 10));
            for(String part : (Iterable<String>) parts) {
                ErrorLogger.addToList(part, lines);
            }

            Iterator iterator = lines.iterator();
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
                MatchResult match = RATING_PATTERN.find((CharSequence) lines.get(matchIndex));
                Double rating = null;
                if(match != null) {
                    String tail = (String) ListUtils.getOrNull(1, match.groups());
                    if(tail != null) {
                        Double parsed = parseRating(tail);
                        if(parsed != null) {
                            return parsed;
                        }
                    }
                }

                for(String following : (List<String>) ListUtils.take((Iterable) ListUtils.drop(lines, matchIndex + 1), 3)) {
                    rating = parseRating(following);
                    if(rating != null) {
                        break;
                    }
                }

                if(rating == null) {
                    int y = ((TextWithY) list.get(index)).y;
                    for(TextWithY next : (List<TextWithY>) ListUtils.take((Iterable) ListUtils.drop(list, index + 1), 2)) {
                        if(y > 0) {
                            int nextY = next.y;
                            if(nextY > 0 && nextY - y > 160) {
                                break;
                            }
                        }

                        Iterable nextParts = (Iterable) StringUtils.split(next.text, new char[0]);
                        ArrayList candidates = new ArrayList<>();
                        for(String part : (Iterable<String>) nextParts) {
                            Double value = parseRating(part);
                            if(value != null) {
                                candidates.add(value);
                            }
                        }

                        Double first = (Double) ListUtils.firstOrNull(candidates);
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
        String s = StringUtils.normalize(text).toString();
        MatchResult matchResult = EMPTY_PATTERN.find(s);
        if(matchResult != null) {
            String group = (String) ((MatchGroups) matchResult.groups()).get(1);
            if(group != null) {
                Double value = NumberParser.parseDouble(StringReplacer.replace(group, ',', '.'));
                if(value != null && value <= 5.0) {
                    return value;
                }
            }
        }

        return null;
    }
}
