/*
 * Rewrites text files in place, replacing each {T}key{/T} marker with that key's value from a
 * properties file. main takes the properties path and a comma-separated list of files or folders.
 * tokenize loads the properties first and stops if that fails. It then expands every destination
 * recursively into a set of writable, visible regular files and processes each one. A failure on
 * one destination or file is printed, and the rest still run.
 */
package com.ixvoza.deploy.tokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Main application entry point for tokenizing files.
 * Any file that contains the string "{T}" gets parsed and tokens are replaced with values from the
 * properties file
 */
public class Tokenizer {


    public static void main(String[] args) {

        Tokenizer tokenizer = new Tokenizer();

        if (args.length != 2) {
            tokenizer.printUsage();
        } else {
            String source = args[0];
            // For example, "app.conf,config" gives two destinations, and each may be a file or a
            // folder.
            String[] destinations = args[1].split(",");
            tokenizer.tokenize(source, destinations);
        }

    }

    private void tokenize(String source, String[] destinations) {
        Properties properties = loadProperties(source);
        if (properties == null) return;
        // The HashSet makes a file reached twice by the same path get processed only once.
        Set<File> files = fileList(destinations);
        System.out.println("Files to process: " + files.size());
        for (File file : files) {
            tokenizeFile(properties, file);
        }
    }

    private Properties loadProperties(String source) {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(source)) {
            properties.load(in);
        } catch (IOException e) {
            System.err.println("Unable to load properties from: " + source);
            // On a load failure no file is processed, so none is rewritten without its values.
            return null;
        }
        return properties;
    }

    private void tokenizeFile(Properties properties, File file) {
        try {
            String string = convertFileToString(file);
            // Files without the marker are left untouched, but a file with it is rewritten even
            // when no key matches.
            if (string.contains("{T}")) {
                Set<Object> keys = properties.keySet();
                for (Object key : keys) {
                    // Quoting makes regex characters in the key literal, and CASE_INSENSITIVE lets
                    // both {t}db.host{/t} and {T}DB.HOST{/T} match key db.host; with value x,
                    // "{T}db.host{/T}:80" becomes "x:80".
                    String tokenizedKey = "\\{T\\}" + Pattern.quote((String) key) + "\\{/T\\}";
                    Pattern pattern = Pattern.compile(tokenizedKey, Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(string);
                    // quoteReplacement keeps any $ or \ in the value literal; keys are applied in
                    // key-set order, so a token produced by one value may be replaced by a later
                    // key.
                    string = matcher.replaceAll(Matcher.quoteReplacement(properties.getProperty((String) key)));
                }
                System.out.println("Replacing tokens in: " + file);
                // FileWriter truncates the file before the new content is written.
                try (FileWriter writer = new FileWriter(file)) {
                    writer.append(string);
                }
            }
        } catch (IOException e) {
            System.err.println("Unable to tokenize: "+file);
        }
    }

    private Set<File> fileList(String[] destinations) {
        Set<File> files = new HashSet<>();
        for (int i = 0; i < destinations.length; i++) {
            String pathname = destinations[i];
            try {
                File destination = new File(pathname);
                List<File> listing = getFileListing(destination);
                for (File file : listing) {
                    // Folders returned by the listing are dropped here, as are hidden or read-only
                    // files.
                    if (file.isFile() && !file.isHidden() && file.canWrite()) {
                        files.add(file);
                    }
                }
            } catch (FileNotFoundException e) {
                System.err.println("File not found: " + pathname);
            }
        }
        return files;
    }


    private static List<File> getFileListing(File folder) throws FileNotFoundException {

        List<File> result = new ArrayList<>();

        // This is caught in fileList, which reports the path and moves on to the next destination.
        if (!folder.exists()) throw new FileNotFoundException(folder.getPath());
        if (folder.isDirectory()) {
            File[] entries = folder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Names ending in .jar are excluded at every depth, folders included, so such
                    // folders are never descended into.
                    if (name.endsWith(".jar")) return false;
                    return true;
                }
            });
            // A folder that cannot be read lists as null and is skipped.
            List<File> filesDirs = entries == null ? new ArrayList<File>() : Arrays.asList(entries);
            for (File file : filesDirs) {
                result.add(file);
                // Subfolders are added and also recursed into; only their contents survive the
                // filter in fileList.
                if (!file.isFile()) {
                    List<File> deeperList = getFileListing(file);
                    result.addAll(deeperList);
                }
            }
        } else {
            // A path that exists but is not a directory is returned as a one-element listing.
            result.add(folder);
        }

        return result;
    }

    private void printUsage() {
        System.err.println("Usage: java -jar Tokenizer [source] [destination1,destination2,...");
        System.err.println("destinations are \",\" separated and can be any combination of files and folders");
    }

    private String convertFileToString(File file) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));

            String line = null;
            StringBuilder stringBuilder = new StringBuilder();
            String ls = System.getProperty("line.separator");

            // readLine strips line terminators, so each line gets the platform separator back; the
            // rewritten file therefore uses platform line endings and ends with one.
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append(ls);
            }

            return stringBuilder.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }
}
