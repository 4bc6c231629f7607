package com.torbedor.shell.adapters.contacts;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Splits a display name into prefix, given names, middle name, family name and suffix, and joins
 * them back, using comma-separated word lists such as "DR, MR, MRS". Words are compared without
 * case and dots, so "Ph.D." matches "PHD". Leading prefixes and trailing suffixes are taken
 * first; the last remaining word is the family name, together with any last-name prefixes before
 * it ("van Beethoven"); the first is the given name, joined with the next one by a conjunction
 * ("John & Mary"); the words between make the middle name.
 */
public class NameSplitter {

    public static class Name {
        public String prefix;
        public String givenNames;
        public String middleName;
        public String familyName;
        public String suffix;

        public Name() {
        }

        public String getPrefix() {
            return prefix;
        }

        public String getGivenNames() {
            return givenNames;
        }

        public String getMiddleName() {
            return middleName;
        }

        public String getFamilyName() {
            return familyName;
        }

        public String getSuffix() {
            return suffix;
        }
    }

    private final HashSet<String> prefixes;
    private final HashSet<String> lastNamePrefixes;
    private final HashSet<String> suffixes;
    private final HashSet<String> conjunctions;
    private final Locale locale;

    public NameSplitter(String prefixes, String lastNamePrefixes, String suffixes, String conjunctions, Locale locale) {
        this.locale = locale;
        this.prefixes = words(prefixes);
        this.lastNamePrefixes = words(lastNamePrefixes);
        this.suffixes = words(suffixes);
        this.conjunctions = words(conjunctions);
    }

    private HashSet<String> words(String list) {
        HashSet<String> set = new HashSet<String>();
        for (String word : list.split(",")) {
            if (word.trim().length() > 0)
                set.add(normalize(word));
        }
        return set;
    }

    private String normalize(String word) {
        return word.trim().replace(".", "").toUpperCase(locale);
    }

    public void split(Name name, String fullName) {
        if (fullName == null || fullName.trim().length() == 0)
            return;
        List<String> words = new ArrayList<String>(Arrays.asList(fullName.trim().replace(",", " ").split("\\s+")));
        int start = 0;
        int end = words.size();
        while (end - start > 1 && prefixes.contains(normalize(words.get(start))))
            start++;
        while (end - start > 1 && suffixes.contains(normalize(words.get(end - 1))))
            end--;
        name.prefix = join(words.subList(0, start));
        name.suffix = join(words.subList(end, words.size()));
        if (end - start == 1) {
            name.givenNames = words.get(start);
            return;
        }
        int family = end - 1;
        while (family - start > 1 && lastNamePrefixes.contains(normalize(words.get(family - 1))))
            family--;
        int given = start + 1;
        if (family - start > 2 && conjunctions.contains(normalize(words.get(start + 1))))
            given = start + 3;
        name.givenNames = join(words.subList(start, given));
        name.middleName = join(words.subList(given, family));
        name.familyName = join(words.subList(family, end));
    }

    public String join(Name name, boolean givenNameFirst, boolean includePrefix) {
        List<String> parts = new ArrayList<String>();
        if (includePrefix)
            parts.add(name.prefix);
        if (givenNameFirst) {
            parts.add(name.givenNames);
            parts.add(name.middleName);
            parts.add(name.familyName);
        } else {
            parts.add(name.familyName);
            parts.add(name.givenNames);
            parts.add(name.middleName);
        }
        parts.add(name.suffix);
        return join(parts);
    }

    /** The non-empty words joined by spaces, or null when there are none. */
    private static String join(List<String> words) {
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (!TextUtils.isEmpty(word))
                sb.append(sb.length() > 0 ? " " : "").append(word);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }
}
