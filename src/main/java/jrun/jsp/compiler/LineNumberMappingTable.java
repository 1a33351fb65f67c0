package jrun.jsp.compiler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;

/**
 * Maps the lines of a compiled page's Java source back to the page's files and lines, read from
 * the JSR-45 source map (SMAP) kept in the class file.
 */
public class LineNumberMappingTable {
    // Java line -> {file id, page line}
    private Hashtable lines = new Hashtable();
    // file id -> file path
    private Hashtable files = new Hashtable();

    /**
     * Reads the *F (files) and *L (lines) sections of an SMAP.
     */
    public static LineNumberMappingTable createFromSMAP(String smap) {
        LineNumberMappingTable lnt = new LineNumberMappingTable();
        BufferedReader in = new BufferedReader(new StringReader(smap));
        // Lines before the first header belong to no section and are skipped; sections other than
        // *F and *L are ignored.
        String section = "";
        // A line without #id keeps the file id of the last line that had one, starting at 0.
        int fileId = 0;
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.startsWith("*")) {
                    section = line;
                }
                else if (section.equals("*F")) {
                    // "+ id name" is followed by the path; "id name" has none
                    boolean withPath = line.startsWith("+ ");
                    // Limit 2 keeps spaces inside the file name.
                    String[] f = line.substring(withPath ? 2 : 0).trim().split(" ", 2);
                    // In the "+" form the next line is the path, consumed here.
                    lnt.files.put(Integer.valueOf(f[0]), withPath ? in.readLine() : f[1]);
                }
                else if (section.equals("*L")) {
                    // InputStartLine[#LineFileID][,RepeatCount]:OutputStartLine[,OutputLineIncrement]
                    int colon = line.indexOf(':');
                    String input = line.substring(0, colon);
                    String output = line.substring(colon + 1);
                    int repeat = 1;
                    int comma = input.indexOf(',');
                    if (comma >= 0) {
                        repeat = Integer.parseInt(input.substring(comma + 1));
                        input = input.substring(0, comma);
                    }
                    int hash = input.indexOf('#');
                    if (hash >= 0) {
                        fileId = Integer.parseInt(input.substring(hash + 1));
                        input = input.substring(0, hash);
                    }
                    int increment = 1;
                    comma = output.indexOf(',');
                    if (comma >= 0) {
                        increment = Integer.parseInt(output.substring(comma + 1));
                        output = output.substring(0, comma);
                    }
                    int inStart = Integer.parseInt(input);
                    int outStart = Integer.parseInt(output);
                    for (int i = 0; i < repeat; i++) {
                        for (int j = 0; j < Math.max(increment, 1); j++) {
                            // A Java line named twice keeps the later mapping.
                            lnt.lines.put(Integer.valueOf(outStart + i * increment + j),
                                          new int[]{fileId, inStart + i});
                        }
                    }
                }
            }
        }
        catch (IOException e) { }
        return lnt;
    }

    /**
     * The page file a Java line came from, or null.
     */
    public String getSourceFile(int javaLine) {
        int[] l = (int[])lines.get(Integer.valueOf(javaLine));
        // Also null when the file id has no *F entry.
        return l == null ? null : (String)files.get(Integer.valueOf(l[0]));
    }

    /**
     * The page line a Java line came from, or 0.
     */
    public int getSourceLine(int javaLine) {
        int[] l = (int[])lines.get(Integer.valueOf(javaLine));
        return l == null ? 0 : l[1];
    }
}
