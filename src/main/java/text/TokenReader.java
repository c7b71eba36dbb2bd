package text;

/** Reads the non-empty, trimmed entries of a comma-separated list one by one. */
public final class TokenReader {
    public final String list;
    public int pos;

    public TokenReader(String list) {
        this.list = list;
    }

    public String nextToken() {
        while (pos < list.length()) {
            int end = list.indexOf(',', pos);
            if (end < 0) {
                end = list.length();
            }
            String token = list.substring(pos, end).trim();
            pos = end + 1;
            if (token.length() > 0) {
                return token;
            }
        }
        return null;
    }
}
