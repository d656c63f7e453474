/*
 * Extracts the value of one named attribute from an X.500 principal's RFC 2253 name. findValue
 * resets the shared positions, copies the name into a char array, then alternates parseKeyword
 * with a quoted, hex or plain value parser until a keyword matches. All parsers share cursor,
 * beginIndex, endIndex and trailingSpaceEnd. Plain and quoted parsing decode escapes in place by
 * writing back into chars. Malformed input throws IllegalStateException.
 */
package unnamed;

import javax.security.auth.x500.X500Principal;

public final class DistinguishedNameParser {
    /**
     * beginIndex and endIndex bound the current token in chars; the value parsers also use
     * endIndex as the write position for decoded characters, which stays at or behind cursor
     * because every escape is longer than the character it yields.
     */
    public int beginIndex;
    /**
     * Working copy of dn, refilled on each findValue call because parsing overwrites it in place.
     */
    public char[] chars;
    /**
     * Index of the next character to examine; each parse method starts here and leaves it just
     * past what it consumed.
     */
    public int cursor;
    public final String dn;
    public int endIndex;
    public final int length;
    /**
     * endIndex at the start of the latest run of unescaped spaces in parseString, so a value can
     * be cut before spaces that turn out to be trailing.
     */
    public int trailingSpaceEnd;

    public DistinguishedNameParser(X500Principal principal) {
        String name = principal.getName("RFC2253");
        this.dn = name;
        this.length = name.length();
    }

    /**
     * Reads an unquoted value from cursor up to an unescaped ',', '+' or ';' or the end, leaving
     * cursor on the stopping character. Example: "a\,b c ,O=x" yields "a,b c" with cursor on the
     * comma.
     */
    public final String parseString() {
        int i;
        int i2 = this.cursor;
        this.endIndex = i2;
        this.beginIndex = i2;
        while (true) {
            int i3 = this.cursor;
            if (i3 >= this.length) {
                return new String(this.chars, this.beginIndex, this.endIndex - this.beginIndex);
            }
            char[] cArr = this.chars;
            char c = cArr[i3];
            if (c != ' ') {
                if (c != ';') {
                    if (c != '\\') {
                        // Ordinary characters are copied down to endIndex, which shifts them left
                        // after any earlier escape.
                        if (c != '+' && c != ',') {
                            cArr[this.endIndex] = c;
                            this.endIndex++;
                            this.cursor = i3 + 1;
                            continue;
                        }
                    } else {
                        // readEscapedChar leaves cursor on the escape's last character, so one
                        // more step moves past it.
                        cArr[this.endIndex] = readEscapedChar();
                        this.endIndex++;
                        this.cursor++;
                        continue;
                    }
                }
                // A separator preceded by spaces is handled in the space branch, so no trimming is
                // needed here.
                return new String(cArr, this.beginIndex, this.endIndex - this.beginIndex);
            }
            // Remember where the spaces start so trailing spaces can be dropped
            int i4 = this.endIndex;
            this.trailingSpaceEnd = i4;
            int i5 = i3 + 1;
            this.cursor = i5;
            this.endIndex = i4 + 1;
            cArr[i4] = ' ';
            // Copies the rest of the space run so it survives if more value text follows.
            while (true) {
                i = this.cursor;
                if (i >= this.length || this.chars[i] != ' ') {
                    break;
                }
                char[] cArr2 = this.chars;
                int i6 = this.endIndex;
                this.endIndex = i6 + 1;
                cArr2[i6] = ' ';
                this.cursor = i + 1;
            }
            int i7 = this.length;
            // Spaces reaching the end of the DN are trailing and are cut off at trailingSpaceEnd.
            if (i == i7) {
                return new String(this.chars, this.beginIndex, this.trailingSpaceEnd - this.beginIndex);
            }
            char c2 = cArr[i];
            // Spaces followed by a separator are trailing too; otherwise they are inner spaces and
            // the loop continues.
            if (c2 == ',' || c2 == '+' || c2 == ';') {
                return new String(this.chars, this.beginIndex, this.trailingSpaceEnd - this.beginIndex);
            }
        }
    }

    /**
     * Returns the value of the first attribute whose keyword equals str ignoring case, or null.
     * Example: for "CN=foo, O=bar" and "o", "foo" is skipped, cursor lands on the comma, then
     * keyword "O" matches and "bar" is returned.
     */
    public String findValue(String str) {
        // Resets all shared positions so the parser can be queried more than once.
        this.cursor = 0;
        this.beginIndex = 0;
        this.endIndex = 0;
        this.trailingSpaceEnd = 0;
        this.chars = this.dn.toCharArray();
        String parseKeyword = parseKeyword();
        // Null here means the DN is empty or holds only spaces.
        if (parseKeyword == null) {
            return null;
        }
        while (true) {
            int i = this.cursor;
            // A keyword with '=' but nothing after it yields null.
            if (i == this.length) {
                return null;
            }
            char[] cArr = this.chars;
            char c = cArr[i];
            // A leading '"' selects quoted parsing, '#' hex parsing, a separator an empty value,
            // and anything else plain parsing.
            String parseString = c != '\"' ? c != '#' ? (c == '+' || c == ',' || c == ';') ? "" : parseString() : parseHexString() : parseQuotedString();
            if (str.equalsIgnoreCase(parseKeyword)) {
                return parseString;
            }
            int i2 = this.cursor;
            if (i2 >= this.length) {
                return null;
            }
            char c2 = cArr[i2];
            // After a value, the next character must be a separator, otherwise the DN is rejected.
            if (c2 != ',' && c2 != ';' && c2 != '+') {
                throw new IllegalStateException("Malformed DN: " + this.dn);
            }
            // '+' is stepped over like ',' or ';', so attributes within one RDN are searched too.
            this.cursor = i2 + 1;
            parseKeyword = parseKeyword();
            if (parseKeyword == null) {
                throw new IllegalStateException("Malformed DN: " + this.dn);
            }
        }
    }

    /**
     * Decodes the hex digits at i and i+1 into 0 to 255 without moving cursor. Digits map through
     * ASCII offsets: 48 for '0'-'9', 87 for 'a'-'f', 55 for 'A'-'F'. Example: "4F" gives (4 << 4)
     * + 15 = 79.
     */
    public final int readHexPair(int i) {
        int i2 = i + 1;
        if (i2 >= this.length) {
            throw new IllegalStateException("Malformed DN: " + this.dn);
        }
        int i3 = this.chars[i];
        if (i3 >= 48 && i3 <= 57) {
            i3 -= 48;
        } else if (i3 >= 97 && i3 <= 102) {
            i3 -= 87;
        } else if (i3 < 65 || i3 > 70) {
            throw new IllegalStateException("Malformed DN: " + this.dn);
        } else {
            i3 -= 55;
        }
        int i4 = this.chars[i2];
        if (i4 >= 48 && i4 <= 57) {
            i4 -= 48;
        } else if (i4 >= 97 && i4 <= 102) {
            i4 -= 87;
        } else if (i4 < 65 || i4 > 70) {
            throw new IllegalStateException("Malformed DN: " + this.dn);
        } else {
            i4 -= 55;
        }
        return (i3 << 4) + i4;
    }

    /**
     * Expects cursor on a backslash and moves it to the next character. The listed special
     * characters are returned literally; anything else starts an encoded byte. Example: "\,"
     * yields ',' and "\41" yields 'A'.
     */
    public final char readEscapedChar() {
        int i = this.cursor + 1;
        this.cursor = i;
        if (i == this.length) {
            throw new IllegalStateException("Unexpected end of DN: " + this.dn);
        }
        char[] cArr = this.chars;
        char c = cArr[i];
        if (c != ' ' && c != '%' && c != '\\' && c != '_' && c != '\"' && c != '#') {
            if (c != '*' && c != '+' && c != ',') {
                switch (c) {
                    case ';':
                    case '<':
                    case '=':
                    case '>':
                        break;
                    default:
                        return readUtf8Escape();
                }
            }
            return cArr[i];
        }
        return cArr[i];
    }

    /**
     * Decodes one UTF-8 character written as backslash-hex pairs, from cursor on the first hex
     * digit to cursor on the last digit consumed. Example: "\C3\A9" gives 195 & 31 = 3 with one
     * continuation, 169 & 63 = 41, and (3 << 6) + 41 = 233, 'é'.
     */
    public final char readUtf8Escape() {
        int i;
        int count;
        int readHexPair = readHexPair(this.cursor);
        this.cursor++;
        if (readHexPair < 128) {
            return (char) readHexPair;
        }
        // Values 128 to 191 are continuation bytes and no lead byte is above 247, so these decode
        // to '?'.
        if (readHexPair < 192 || readHexPair > 247) {
            return '?';
        }
        // Lead byte decides how many continuation bytes follow
        if (readHexPair <= 223) {
            i = readHexPair & 31;
            count = 1;
        } else if (readHexPair <= 239) {
            i = readHexPair & 15;
            count = 2;
        } else {
            i = readHexPair & 7;
            count = 3;
        }
        for (int i2 = 0; i2 < count; i2++) {
            // Steps past the previous pair to where the next backslash must be; a missing
            // backslash gives '?'.
            int i3 = this.cursor + 1;
            this.cursor = i3;
            if (i3 == this.length || this.chars[i3] != '\\') {
                return '?';
            }
            this.cursor = i3 + 1;
            int readHexPair2 = readHexPair(i3 + 1);
            this.cursor++;
            // Continuation bytes must match 10xxxxxx, and each contributes its low six bits.
            if ((readHexPair2 & 192) != 128) {
                return '?';
            }
            i = (i << 6) + (readHexPair2 & 63);
        }
        return (char) i;
    }

    /**
     * Reads a '#'-prefixed hex value, returning its text with the '#' kept and A-F lowercased.
     * Example: "#0A0B,CN=x" returns "#0a0b" with cursor on the comma.
     */
    public final String parseHexString() {
        int i = this.cursor;
        // At least four characters must follow the '#'.
        if (i + 4 >= this.length) {
            throw new IllegalStateException("Unexpected end of DN: " + this.dn);
        }
        this.beginIndex = i;
        this.cursor = i + 1;
        while (true) {
            int i2 = this.cursor;
            if (i2 != this.length) {
                char[] cArr = this.chars;
                char c = cArr[i2];
                if (c == '+' || c == ',' || c == ';') {
                    this.endIndex = i2;
                    break;
                } else if (c == ' ') {
                    this.endIndex = i2;
                    this.cursor = i2 + 1;
                    // A space ends the value; the spaces after it are skipped so findValue sees
                    // the separator next.
                    while (this.cursor < this.length && this.chars[this.cursor] == ' ') {
                        this.cursor++;
                    }
                    break;
                } else {
                    if (c >= 'A' && c <= 'F') {
                        // Adding 32 turns 'A'-'F' into 'a'-'f' in the working array.
                        cArr[i2] = (char) (c + ' ');
                    }
                    this.cursor++;
                }
            } else {
                this.endIndex = i2;
                break;
            }
        }
        int i3 = this.endIndex;
        int i4 = this.beginIndex;
        int i5 = i3 - i4;
        // The span includes the '#', so an odd length of at least 5 means an even count of at
        // least four hex digits.
        if (i5 >= 5 && (i5 & 1) != 0) {
            byte[] bArr = new byte[i5 / 2];
            int i6 = i4 + 1;
            // Decoding every pair makes readHexPair throw on any non-hex character; the text is
            // returned, not the bytes.
            for (int i7 = 0; i7 < bArr.length; i7++) {
                bArr[i7] = (byte) readHexPair(i6);
                i6 += 2;
            }
            return new String(this.chars, this.beginIndex, i5);
        }
        throw new IllegalStateException("Unexpected end of DN: " + this.dn);
    }

    /**
     * Reads a keyword, skipping spaces around it and around the '=' that must follow, and leaves
     * cursor at the value. Returns null only when nothing but spaces remains.
     */
    public final String parseKeyword() {
        while (true) {
            int i2 = this.cursor;
            if (i2 >= this.length || this.chars[i2] != ' ') {
                break;
            }
            this.cursor = i2 + 1;
        }
        int i3 = this.cursor;
        if (i3 == this.length) {
            return null;
        }
        this.beginIndex = i3;
        this.cursor = i3 + 1;
        while (true) {
            int i4 = this.cursor;
            if (i4 >= this.length) {
                break;
            }
            char c = this.chars[i4];
            if (c == '=' || c == ' ') {
                break;
            }
            this.cursor = i4 + 1;
        }
        int i5 = this.cursor;
        // Reaching the end here means no '=' follows the keyword.
        if (i5 < this.length) {
            this.endIndex = i5;
            // Spaces may sit between keyword and '=', but the next non-space character must be
            // '='.
            if (this.chars[i5] == ' ') {
                while (true) {
                    int i6 = this.cursor;
                    if (i6 >= this.length || this.chars[i6] != ' ') {
                        break;
                    }
                    this.cursor = i6 + 1;
                }
                if (this.chars[this.cursor] != '=' || this.cursor == this.length) {
                    throw new IllegalStateException("Unexpected end of DN: " + this.dn);
                }
            }
            this.cursor++;
            while (true) {
                int i7 = this.cursor;
                if (i7 >= this.length || this.chars[i7] != ' ') {
                    break;
                }
                this.cursor = i7 + 1;
            }
            int i8 = this.endIndex;
            int i9 = this.beginIndex;
            // Strip an "OID." prefix from the keyword
            if (i8 - i9 > 4) {
                char[] cArr = this.chars;
                if (cArr[i9 + 3] == '.') {
                    if ((cArr[i9] == 'O' || cArr[i9] == 'o') && (cArr[i9 + 1] == 'I' || cArr[i9 + 1] == 'i')) {
                        if (cArr[i9 + 2] == 'D' || cArr[i9 + 2] == 'd') {
                            this.beginIndex += 4;
                        }
                    }
                }
            }
            int i10 = this.beginIndex;
            // endIndex was fixed before the '=' and spaces were skipped, so the keyword excludes
            // them.
            return new String(this.chars, i10, i8 - i10);
        }
        throw new IllegalStateException("Unexpected end of DN: " + this.dn);
    }

    /**
     * Reads a value between double quotes, starting with cursor on the opening quote, and returns
     * the unescaped content without the quotes. Separators inside quotes stay as text, and a
     * missing closing quote throws.
     */
    public final String parseQuotedString() {
        int i = this.cursor + 1;
        this.cursor = i;
        this.beginIndex = i;
        this.endIndex = i;
        while (true) {
            int i2 = this.cursor;
            if (i2 == this.length) {
                throw new IllegalStateException("Unexpected end of DN: " + this.dn);
            }
            char[] cArr = this.chars;
            char c = cArr[i2];
            // Spaces after the closing quote are skipped so findValue's separator check sees the
            // next character.
            if (c == '\"') {
                this.cursor = i2 + 1;
                while (true) {
                    int i3 = this.cursor;
                    if (i3 >= this.length || this.chars[i3] != ' ') {
                        break;
                    }
                    this.cursor = i3 + 1;
                }
                int i4 = this.beginIndex;
                return new String(this.chars, i4, this.endIndex - i4);
            }
            if (c == '\\') {
                cArr[this.endIndex] = readEscapedChar();
            } else {
                cArr[this.endIndex] = c;
            }
            this.cursor++;
            this.endIndex++;
        }
    }
}
