package com.norvivel.android.mdm.safeclient.base.fileio;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * Accepts the entries whose name matches a wildcard mask ("*" any run of characters, "?" one
 * character, case ignored). Type 1 accepts files only, type 2 folders only, any other type both.
 */
public class WildcardFileFilter implements FileFilter {

    public static final int FILES = 1;
    public static final int FOLDERS = 2;

    private final Pattern pattern;
    private final int type;

    public WildcardFileFilter(String wildcard, int type) {
        this.type = type;
        StringBuilder regex = new StringBuilder();
        for (char c : wildcard.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        this.pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    @Override
    public boolean accept(File file) {
        if (type == FILES && !file.isFile()) {
            return false;
        }
        if (type == FOLDERS && !file.isDirectory()) {
            return false;
        }
        return pattern.matcher(file.getName()).matches();
    }
}
