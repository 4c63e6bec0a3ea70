/*
 * Part of a small replacement of the app's backend server (the real one can't be had), for local
 * runs and tests. This file: a multipart/form-data reader for the two upload endpoints (text
 * fields plus one file part).
 */
package com.meldelia.stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Multipart {

    static final class FilePart {
        final String fileName;
        final String contentType;
        final byte[] bytes;

        FilePart(String fileName, String contentType, byte[] bytes) {
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    final Map<String, String> fields = new LinkedHashMap<String, String>();
    final Map<String, FilePart> files = new LinkedHashMap<String, FilePart>();

    /** Returns null when the content type is not multipart/form-data with a boundary. */
    static String boundaryOf(String contentType) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
            return null;
        }
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String boundary = p.substring("boundary=".length());
                if (boundary.length() >= 2 && boundary.startsWith("\"") && boundary.endsWith("\"")) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
                return boundary.isEmpty() ? null : boundary;
            }
        }
        return null;
    }

    static Multipart parse(byte[] body, String boundary) {
        Multipart result = new Multipart();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int index = indexOf(body, delimiter, 0);
        if (index < 0) {
            throw new IllegalArgumentException("multipart boundary not found");
        }
        while (true) {
            int afterDelimiter = index + delimiter.length;
            // "--" right after a delimiter closes the body
            if (afterDelimiter + 1 < body.length && body[afterDelimiter] == '-' && body[afterDelimiter + 1] == '-') {
                break;
            }
            int headersStart = skipLineBreak(body, afterDelimiter);
            int headersEnd = indexOf(body, new byte[]{'\r', '\n', '\r', '\n'}, headersStart);
            int separatorLength = 4;
            if (headersEnd < 0) {
                headersEnd = indexOf(body, new byte[]{'\n', '\n'}, headersStart);
                separatorLength = 2;
            }
            if (headersEnd < 0) {
                throw new IllegalArgumentException("multipart part without headers");
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int contentStart = headersEnd + separatorLength;
            int next = indexOf(body, delimiter, contentStart);
            if (next < 0) {
                throw new IllegalArgumentException("multipart part not closed");
            }
            int contentEnd = next;
            // the line break before the next delimiter belongs to the delimiter
            if (contentEnd - 1 >= contentStart && body[contentEnd - 1] == '\n') {
                contentEnd--;
                if (contentEnd - 1 >= contentStart && body[contentEnd - 1] == '\r') {
                    contentEnd--;
                }
            }
            byte[] content = new byte[contentEnd - contentStart];
            System.arraycopy(body, contentStart, content, 0, content.length);
            result.addPart(headers, content);
            index = next;
        }
        return result;
    }

    private void addPart(String headers, byte[] content) {
        String name = null;
        String fileName = null;
        String contentType = null;
        for (String line : headers.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String headerName = line.substring(0, colon).trim().toLowerCase();
            String headerValue = line.substring(colon + 1).trim();
            if (headerName.equals("content-disposition")) {
                name = dispositionParameter(headerValue, "name");
                fileName = dispositionParameter(headerValue, "filename");
            } else if (headerName.equals("content-type")) {
                contentType = headerValue;
            }
        }
        if (name == null) {
            return;
        }
        if (fileName != null) {
            files.put(name, new FilePart(fileName, contentType, content));
        } else {
            fields.put(name, new String(content, StandardCharsets.UTF_8));
        }
    }

    private static String dispositionParameter(String disposition, String parameter) {
        for (String part : disposition.split(";")) {
            String p = part.trim();
            int equals = p.indexOf('=');
            if (equals < 0 || !p.substring(0, equals).trim().equalsIgnoreCase(parameter)) {
                continue;
            }
            String value = p.substring(equals + 1).trim();
            if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            return value;
        }
        return null;
    }

    private static int skipLineBreak(byte[] body, int index) {
        if (index < body.length && body[index] == '\r') {
            index++;
        }
        if (index < body.length && body[index] == '\n') {
            index++;
        }
        return index;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
