/*
 * Runs each download on HelperService's worker thread, not in foreground mode. It checks the HTTP
 * status and MIME type before touching the target, then streams the body into the file. Byte
 * counts are published by putting them into the start intent, whose extras every later broadcast
 * copies. A failure, or a stop through onDestroy's stopped flag, deletes the file at the target.
 * So a file left there is either a complete download or one that already existed and was not
 * overwritten.
 */
package com.renmerix.ilayaraja.romantic.vol02.songs;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads EXTRA_FROM_URI over HTTP into EXTRA_TO_PATH and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR. A target that exists is kept unless EXTRA_OVERWRITE is set.
 */
public class FileDownloader extends HelperService {

    private static final int PROGRESS_STEP = 64 * 1024; // Bytes between two PROGRESS broadcasts

    public FileDownloader() {
        super(false);
    }

    @Override
    final void handle(Intent intent) {
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // An existing file counts as a finished download without any network access, so a caller
        // that wants a fresh copy must set EXTRA_OVERWRITE.
        if (file.exists() && !intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false)) {
            broadcast("DOWNLOADED", intent);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER));
            int status = connection.getResponseCode();
            // Only 2xx statuses pass. For example, 404 ends in the catch, with a message starting
            // "HTTP 404" as EXTRA_ERROR_MESSAGE.
            if (status / 100 != 2)
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Parameters and case are stripped before the lookup, so "Audio/MPEG; charset=x" is
            // matched as "audio/mpeg". The refused list must therefore hold lower-case bare types.
            // A missing header or a missing list refuses nothing.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Refused content type " + type);

            broadcast("DOWNLOADING", intent);
            // getContentLength is -1 when the length is unknown. The total is put into the intent
            // only after DOWNLOADING has gone out, so that broadcast does not carry it; PROGRESS
            // and the later broadcasts do.
            long total = connection.getContentLength();
            intent.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
            // Declared outside the try so that the check after the loop can see the last read
            // result.
            int read = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[AudioCacheService.getBufferSize()];
                long current = 0;
                long reported = 0;
                // stopped is checked before each read, so a stop takes effect after at most one
                // more buffer. A read that is blocked waiting on the network is not interrupted.
                while (!stopped && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    current += read;
                    // Reading a 150000-byte body in 8192-byte chunks reports at 65536, 131072 and
                    // 150000. When total is -1, current never equals it, so up to 65535 final
                    // bytes go unreported before DOWNLOADED.
                    if (current == total || current - reported >= PROGRESS_STEP) {
                        reported = current;
                        intent.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, current);
                        broadcast("PROGRESS", intent);
                    }
                }
            }
            // The stop flag ended the loop. read then holds the last chunk's count, or 0 if the
            // stop came before the first read, and never -1.
            if (read != -1) { // Stopped before the end
                file.delete();
                broadcast("CANCELLED", intent);
                return;
            }
            broadcast("DOWNLOADED", intent);
        } catch (IOException ex) {
            // This deletes whatever was written, including a target that existed before when
            // EXTRA_OVERWRITE was set.
            file.delete();
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, ex.getMessage());
            broadcast("ERROR", intent);
        } finally {
            // Runs on every path, including the early CANCELLED return.
            if (connection != null)
                connection.disconnect();
        }
    }
}
