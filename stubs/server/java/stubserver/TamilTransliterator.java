/*
 * Stands in for the online input-tools transliteration service the app posts typed Latin words to
 * (TransliterationManager). A rule table turns Latin letters into Tamil script: vowels stand alone at
 * the start of a syllable and become vowel signs after a consonant, a consonant with no vowel after
 * it takes the virama, and common digraphs (th, dh, sh, zh, ng, nj, ch, tr) are read as one sound.
 * Letters that Latin spells alike (n, l, r, t, s, e, o) give the other candidates.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The stub works from fixed tables on the local machine, with no network call, so the same input
 * always gives the same list. Its first candidate uses the usual reading of every piece. Each
 * further candidate changes exactly one consonant to one of its other choices, or one vowel to its
 * other-length spelling. A word therefore offers only single-change variants, in the order they
 * occur from left to right.
 */
final class TamilTransliterator {

    private static final String VIRAMA = "\u0BCD";

    /** Latin spelling, independent vowel, vowel sign, spelling of the other-length vowel (or null). */
    private static final String[][] VOWELS = {
            {"aa", "ஆ", "ா", null}, {"ai", "ஐ", "ை", null}, {"au", "ஔ", "ௌ", null}, {"ou", "ஔ", "ௌ", null},
            {"ae", "ஏ", "ே", "e"}, {"ee", "ஈ", "ீ", null}, {"ii", "ஈ", "ீ", null}, {"oo", "ஊ", "ூ", null},
            {"uu", "ஊ", "ூ", null}, {"oa", "ஓ", "ோ", "o"}, {"A", "ஆ", "ா", null}, {"I", "ஈ", "ீ", null},
            {"U", "ஊ", "ூ", null}, {"E", "ஏ", "ே", "e"}, {"O", "ஓ", "ோ", "o"}, {"a", "அ", "", null},
            {"i", "இ", "ி", null}, {"u", "உ", "ு", null}, {"e", "எ", "ெ", "E"}, {"o", "ஒ", "ொ", "O"}};

    /** Latin spelling, then the Tamil consonants it may stand for, the usual one first. */
    private static final String[][] CONSONANTS = {
            {"ksh", "க்ஷ"}, {"zh", "ழ", "ள", "ல"}, {"th", "த", "ட"}, {"dh", "த", "ட"}, {"sh", "ஷ", "ச"},
            {"ch", "ச"}, {"tr", "ற்ற", "ட்ர"}, {"ng", "ங"}, {"nj", "ஞ"}, {"ny", "ஞ"}, {"k", "க"}, {"g", "க"},
            {"q", "க"}, {"c", "க", "ச"}, {"s", "ச", "ஸ"}, {"S", "ஸ", "ச"}, {"t", "ட", "த"}, {"d", "ட", "த"},
            {"T", "ட"}, {"D", "ட"}, {"N", "ண", "ன"}, {"n", "ன", "ண", "ந"}, {"p", "ப"}, {"b", "ப"},
            {"m", "ம"}, {"y", "ய"}, {"r", "ர", "ற"}, {"R", "ற", "ர"}, {"l", "ல", "ள", "ழ"}, {"L", "ள", "ல"},
            {"z", "ழ"}, {"v", "வ"}, {"w", "வ"}, {"j", "ஜ"}, {"h", "ஹ"}, {"f", "ஃப"}, {"x", "க்ஸ"}};

    /** One piece of the input: a consonant (choices), a vowel (row in VOWELS) or literal text. */
    private static final class Unit {
        String[] choices;
        int vowel = -1;
        String literal;
    }

    /** Up to {@code max} distinct Tamil spellings of {@code text}, the most likely first. */
    static List<String> candidates(String text, int max) {
        List<Unit> units = parse(text);
        Set<String> out = new LinkedHashSet<>();
        out.add(render(units, -1, null));
        for (int i = 0; i < units.size() && out.size() < max; i++) {
            Unit u = units.get(i);
            if (u.choices != null) {
                for (int c = 1; c < u.choices.length && out.size() < max; c++) {
                    out.add(render(units, i, u.choices[c]));
                }
            } else if (u.vowel >= 0 && VOWELS[u.vowel][3] != null) {
                out.add(render(units, i, VOWELS[u.vowel][3]));
            }
        }
        return new ArrayList<>(out);
    }

    private static List<Unit> parse(String text) {
        List<Unit> units = new ArrayList<>();
        int i = 0;
        boolean wordStart = true;
        while (i < text.length()) {
            char ch = text.charAt(i);
            if (!isLatin(ch)) {
                Unit u = new Unit();
                u.literal = String.valueOf(ch);
                units.add(u);
                wordStart = true;
                i++;
                continue;
            }
            // a capital that only starts a word (keyboard auto-capitalisation) is read as lower case
            if (wordStart && Character.isUpperCase(ch) && i + 1 < text.length()
                    && Character.isLowerCase(text.charAt(i + 1))) {
                text = text.substring(0, i) + Character.toLowerCase(ch) + text.substring(i + 1);
            }
            Unit u = new Unit();
            int len = matchVowel(text, i, u);
            if (len == 0) {
                len = matchConsonant(text, i, u, wordStart);
            }
            if (len == 0) {
                // a capital with no rule of its own is read as its small letter
                String lower = text.substring(0, i) + Character.toLowerCase(ch) + text.substring(i + 1);
                len = matchVowel(lower, i, u);
                if (len == 0) {
                    len = matchConsonant(lower, i, u, wordStart);
                }
                if (len == 0) {
                    u.literal = String.valueOf(ch);
                    len = 1;
                }
            }
            units.add(u);
            wordStart = false;
            i += len;
        }
        return units;
    }

    private static int matchVowel(String text, int at, Unit u) {
        for (int row = 0; row < VOWELS.length; row++) {
            if (text.startsWith(VOWELS[row][0], at)) {
                u.vowel = row;
                return VOWELS[row][0].length();
            }
        }
        return 0;
    }

    private static int matchConsonant(String text, int at, Unit u, boolean wordStart) {
        for (String[] row : CONSONANTS) {
            String latin = row[0];
            if (!text.startsWith(latin, at)) {
                continue;
            }
            int end = at + latin.length();
            boolean vowelNext = end < text.length() && startsVowel(text, end);
            String[] choices = java.util.Arrays.copyOfRange(row, 1, row.length);
            if (latin.equals("n")) {
                if (wordStart || text.startsWith("th", end) || text.startsWith("dh", end)) {
                    choices = new String[]{"ந", "ன", "ண"};
                } else if (end < text.length() && "tdTD".indexOf(text.charAt(end)) >= 0) {
                    choices = new String[]{"ண", "ன", "ந"};
                }
            } else if (latin.equals("ng") && vowelNext) {
                choices = new String[]{"ங்க", "ங"};
            } else if (latin.equals("nj") && vowelNext && !wordStart) {
                choices = new String[]{"ஞ்ச", "ஞ"};
            } else if (latin.equals("tr") && wordStart) {
                choices = new String[]{"ட்ர", "ற்ற"};
            }
            u.choices = choices;
            return latin.length();
        }
        return 0;
    }

    private static boolean startsVowel(String text, int at) {
        for (String[] row : VOWELS) {
            if (text.startsWith(row[0], at)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isLatin(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z');
    }

    /** Renders the units; unit {@code swap} (if not -1) uses {@code swapWith} instead of its usual form. */
    private static String render(List<Unit> units, int swap, String swapWith) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < units.size(); i++) {
            Unit u = units.get(i);
            if (u.literal != null) {
                sb.append(u.literal);
            } else if (u.choices != null) {
                sb.append(i == swap ? swapWith : u.choices[0]);
                Unit next = i + 1 < units.size() ? units.get(i + 1) : null;
                if (next != null && next.vowel >= 0) {
                    sb.append(sign(next, i + 1 == swap ? swapWith : null));
                    i++;
                } else {
                    sb.append(VIRAMA);
                }
            } else {
                int row = vowelRow(u, i == swap ? swapWith : null);
                sb.append(VOWELS[row][1]);
            }
        }
        return sb.toString();
    }

    private static String sign(Unit vowel, String otherSpelling) {
        return VOWELS[vowelRow(vowel, otherSpelling)][2];
    }

    private static int vowelRow(Unit vowel, String otherSpelling) {
        if (otherSpelling != null) {
            for (int row = 0; row < VOWELS.length; row++) {
                if (VOWELS[row][0].equals(otherSpelling)) {
                    return row;
                }
            }
        }
        return vowel.vowel;
    }
}
